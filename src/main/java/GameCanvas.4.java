import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * This is a full-screen canvas whose paint method is the game loop. Most fields are static, so
 * they outlive any single instance.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
  private static DirectGraphics directGraphics;
  private int scoreTotal;
  private int distanceTotal;
  private int grandTotal;
  private static MenuScreen menu = null;
  static final int CANVAS_TYPE;
  public static Image[] images;
  static Sprite[] spriteObjects;
  static int[] frameData;
  static short[] frameOffsets;
  static short[] frameLengths;
  static byte[][][] layerData;
  static int mapWidth;
  static int mapHeight;
  static int offsetX;
  static int offsetY;
  static int[] layerOffsets;
  static int viewWidth;
  static int viewHeight;
  static int tileWidth;
  static int tileHeight;
  public static int worldWidth;
  private boolean paintEnabled;
  static boolean inputLocked;
  boolean needsRepaint;
  private boolean paused;
  private static boolean hidden;
  static boolean debugMode;
  static int focusIndex;
  static int clientAnimationId;
  static boolean[] keyStates;
  static int roundIndex;
  static int bonusScore;
  private static int stageScore;
  private static int timeBonus;
  private static int animFrame;
  static int pauseTicks;
  static boolean soundEnabled;
  static int levelIndex;
  static boolean[] itemFlags;
  static int comboTimer;
  static int hitCount;
  static boolean roundOver;
  static boolean bossMode;
  static short[][] enemyTable;
  static short[][] itemTable;
  static int bonusTimer;
  static boolean restartFlag;
  static boolean[] buttonStates;
  private static boolean failed;
  static short selectedItem;
  static int dialogIndex;
  static int stageIndex;
  private static int[] pickedIndexes;
  static short[][] stageTable;
  static int menuOffset;
  private static int heroStep;
  /**
   * screenState selects the branch that paint runs each frame, and -1000 is the boot state.
   */
  static int screenState;
  static int introTimer;
  static Graphics currentGraphics;
  private int lastGameState;
  private static Font font;
  private static int resultTicks;
  private static int backTarget;
  static final Font smallFont;
  private static boolean firstPlay;
  public static String[] menuItems;
  private Image lowerMenuImage;
  private static int[] itemWidths;
  private static int[] itemHeights;
  private static byte cursorRow;
  private static boolean[] itemChecked;
  private static boolean fadeActive;
  /**
   * pendingActionId is the target that updateState moves towards.
   */
  private static int pendingActionId;
  private static int cursorPos;
  private static byte listIndex;
  private byte modeCursor;
  private Image chooseIconImage;
  private int iconHalfW;
  private int iconH;
  private Image iconSheet;
  private Image iconShadow;
  private static Image fadeImage;
  private static byte flashCountA;
  private static byte flashCountB;
  private static byte delay;
  private static byte dirFlag;
  private static byte rivalIndex;
  private static boolean rolling;
  static int delayTicks;
  private static int fadeState;
  private static boolean scrollReset;
  private static int scrollMax;
  private static int cellIndex;
  private static int pageIndex;
  private static int rowIndex;
  private static int menuCursor;
  private static boolean selectMode;
  private static int selectRow;
  private static int scrollPos;
  private static boolean confirmShown;
  /**
   * loadStage is the progress value for the loading states, held within 0..100.
   */
  private static int loadStage;
  private static int pageCount2;
  private static int moveCooldown;
  private static int moveCooldownReset;
  private static int curtainOffset;
  private static int curtainDelay;
  private static byte pageScroll;
  private Image pingfenImage;
  private Image pingfenZiImage;
  private Frame spriteFrame;
  private Image cacheImageB;
  private static int blinkA;
  private static int blinkB;
  private Image cacheImageA;
  private Image mainMenuImage;
  private static int menuImageW;
  private static int menuItemH;
  private static int introFrames;
  private static byte blinkPhase;
  private static boolean enterPending;
  private static int optionOffset;
  private int dragX;
  private int dragY;
  private Image grid;
  private static int idleCounter;
  private boolean loadPending;
  private static int scrollTarget;
  private static int baseY2;
  private static int baseOffset;
  private static int scrollBias;
  private static int boxX;
  private static int boxY;
  private static int boxW;
  private static int boxH;
  private static int listX;
  private static int listY;
  private static int listW;
  private static int listH;
  private byte moveUp;
  private byte moveDown;
  private Image arrowImage;
  static boolean soundAvailable;
  static boolean vibrateOn;
  private static boolean soundOn;
  private static int modeId;
  private static byte choice;
  private byte[] modeOptions;

  /**
   * paint is the whole frame. It updates the menu, ticks counters, reads keys, runs the drawing
   * and logic for the current screenState, and then forwards soft keys. An exception in the state
   * body is printed and the frame carries on after the catch.
   */
  protected final void paint(Graphics paramGraphics) {
    currentGraphics = paramGraphics;
    paramGraphics.setFont(font);
    currentGraphics.setFont(font);
    menu.update();
    if (menu.exitRequested) {
      exitApp();
    }
    try {
      // Both counters tick once per painted frame and stop at zero, so their units are frames.
      if (delayTicks > 0) {
        delayTicks -= 1;
      }
      if (moveCooldown > 0) {
        moveCooldown -= 1;
      }
      directGraphics = DirectUtils.getDirectGraphics(paramGraphics);

      // Key state must be refreshed before any isKeyDown check, including the overlay's.
      updateKeyState();
      // While hidden, only this overlay runs and the state machine is frozen. The method returns
      // before introTimer and frameCount advance, so soft keys are forwarded here, since the
      // forwarding at the end is skipped.
      if (hidden) {
        paramGraphics.setColor(0);
        paramGraphics.fillRect(0, 0, 176, 208);
        paramGraphics.setColor(65535);
        paramGraphics.drawString("按#号键继续", 88, 104, 17);
        // Key 32768 is the only way out of the overlay.
        if (isKeyDown(32768)) {
          hidden = false;
        }
        if (isKeyDown(65536)) {
          keyReleased(-6);
        }
        else if (isKeyDown(131072)) {
          keyReleased(-7);
        }

        return;
      }

      // This logs only when the state has changed since the previous frame.
      if (this.lastGameState != screenState) {
        System.out.println(new StringBuffer("s_gameStatus=").append(screenState).toString());
      }
      this.lastGameState = screenState;
      // paintState draws before the state's own body, so anything the state draws lands on top of
      // it.
      paintState(paramGraphics);

      switch (screenState) {
      case -1000: 
        updateBoot();

        break;

      case 0: 
        currentGraphics.setColor(16777215);
        currentGraphics.fillRect(0, 0, 176, 208);
        currentGraphics.setColor(0);
        currentGraphics.drawString("CPLOGO", 88, 104, 17);
        // The logo chain runs 46 → 0 → 1, and each step moves on once introTimer passes 40.
        // introTimer only advances at the end of a frame that completes the try.
        if (introTimer > 40) {
          setState(1);
        }
        break;

      case 46: 
        currentGraphics.setColor(16777215);
        currentGraphics.fillRect(0, 0, 176, 208);
        currentGraphics.setColor(0);
        currentGraphics.drawString("移动LOGO", 88, 104, 17);
        if (introTimer > 40) {
          setState(0);
        }
        break;

      case 1: 
        currentGraphics.setColor(16777215);
        currentGraphics.fillRect(0, 0, 176, 208);
        currentGraphics.setColor(0);
        currentGraphics.drawString("任意键开始", 88, 104, 17);
        if (anyKeyPressed()) {
          setState(7);
        }
        break;

      case 110: 
        menu.paintScreen(currentGraphics);
        if (isKeyDown(65536)) {
          firstPlay = true;
          modeId = 5;
          menu.onKeyEvent(-6);
        } else if (isKeyDown(131072)) {
          firstPlay = false;
          modeId = 0;
          menu.onKeyEvent(-7);
        }
        break;
      case 121: 
        currentGraphics.setColor(16711935);
        currentGraphics.drawString("英雄之路模式说明 ", 88, 10, 17);
        drawDialogText(1481, currentGraphics, 88, 30, 156, 17, 16777215);
        currentGraphics.setClip(0, 0, 176, 208);
        drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, 176 - arrowImage.getWidth() - 3, 208 - arrowImage.getHeight() - 2, 0);

        // Pending transitions are advanced first. Input is read only when isIdle2 reports no
        // transition running, and every menu state below follows this pattern.
        updateState(pendingActionId);
        if ((isIdle2()) && ((
          (isKeyDown(1048576)) || 
          (isKeyDown(131072)) || 
          (isKeyDown(512))))) {
          setPendingAction(120);
        }
        break;
      case 3: 
        menu.paintConfirmExit(currentGraphics);
        if (isKeyDown(131072)) {
          exitApp();
        } else if (isKeyDown(65536)) {
          menu.handleKey(-6);
          menu.requestExit(true);
        }

        break;
      case 5: 
        if (isKeyDown(1048576)) {
          exitApp();
        }

        break;
      case 54: 
        drawBackground(currentGraphics);
        drawBox(currentGraphics, boxX, boxY, boxW, boxH);
        drawTitleBar(currentGraphics, (byte)14, 0);
        setCursor(currentGraphics, (byte)0, (byte)-1, 0);
        if (anyKeyPressed()) {
          setState(55);
        }

        break;
      case 58: 
        drawBackground(currentGraphics);
        drawBox(currentGraphics, GameData.dialogRects[9][4], GameData.dialogRects[9][5], GameData.dialogRects[9][6], GameData.dialogRects[9][7]);

        drawTitleBar(currentGraphics, (byte)15, 0);
        setCursor(currentGraphics, (byte)0, (byte)0, 0);

        if (anyKeyPressed()) {
          setState(73);
        }

        break;
      case 55: 
        drawBackground(currentGraphics);
        drawBox(currentGraphics, boxX, boxY, boxW, boxH);
        drawTitleBar(currentGraphics, (byte)14, 0);
        setCursor(currentGraphics, (byte)-1, (byte)1, 0);

        if (isKeyDown(131072)) {
          setState(73);
        }

        break;
      case 56: 
        drawBackground(currentGraphics);
        drawBox(currentGraphics, boxX, boxY, boxW, boxH);

        drawTitleBar(currentGraphics, (byte)14, 0);
        setCursor(currentGraphics, (byte)-1, (byte)1, 0);

        if (isKeyDown(131072)) {
          setState(73);
        }

        break;

      case 57: 
        drawBackground(currentGraphics);
        drawBox(currentGraphics, boxX, boxY, boxW, boxH);

        drawTitleBar(currentGraphics, (byte)14, 0);
        setCursor(currentGraphics, (byte)1, (byte)1, 0);
        if (anyKeyPressed()) {
          setState(60);
        }

        break;

      case 60: 
        drawBackground(currentGraphics);
        drawBox(currentGraphics, boxX, boxY, boxW, boxH);
        drawTitleBar(currentGraphics, (byte)14, 0);
        setCursor(currentGraphics, (byte)-1, (byte)-1, 0);

        break;

      case 9: 
        if (heroStep == 0) {
          initHero();
        }
        updateLoading();

        drawTiledBackground(currentGraphics);
        drawProgress(currentGraphics, heroStep);
        break;

      case 7: {
        currentGraphics.drawImage(cacheImageB, 88, 104, 3);
        drawRow(currentGraphics, menuCursor);

        // These are target states or special codes. 800 opens the quit confirm, and 801 starts
        // PlatformLauncher on its own thread and ends the MIDlet. Any other value saves the menu
        // flag and transitions to that state.
        int[] arrayOfInt = { 67, 801, 10000, 22, 6, 800 };
        if (selectMode) {
          drawSideBox(currentGraphics, GameData.dialogRects[9][4], GameData.dialogRects[9][5]);
          drawMenuText(1407, currentGraphics, 88, GameData.dialogRects[9][5] + 18, GameData.dialogRects[9][6], 17, 33535);
          setCursor(currentGraphics, (byte)2, (byte)3, 0);
          if (isKeyDown(131072)) {
            selectMode = false;
          } else if ((isKeyDown(1048576)) || (isKeyDown(512)) || (isKeyDown(65536))) {
            setPendingAction(3);
          }
          tickDialog();
        }

        updateState(pendingActionId);
        if (isIdle2()) {
          if ((isKeyDown(4)) || (isKeyDown(256))) {
            // Up from 3 lands on 1 and down from 1 lands on 3, so index 2 is stepped over. Both
            // ends wrap across the six entries.
            if (menuCursor == 3) {
              menuCursor = 1;
            } else if (--menuCursor < 0) menuCursor = (arrayOfInt.length - 1);
            resetFrameCount();
          }
          else if ((isKeyDown(8)) || (isKeyDown(1024))) {
            if (menuCursor == 1) {
              menuCursor = 3;
            } else if (++menuCursor > arrayOfInt.length - 1) menuCursor = 0;
            resetFrameCount();
          }
          else if ((isKeyDown(1048576)) || (isKeyDown(65536)) || 
            (isKeyDown(512))) {
            if (arrayOfInt[menuCursor] == 800) {
              selectMode = true;
            } else if (arrayOfInt[menuCursor] == 801) {
              Thread localThread;
              (localThread = new Thread(new PlatformLauncher(this))).start();
              ((MIDlet)Main.instance).notifyDestroyed();
            }
            else {
              GameData.setMenuFlag(true);
              GameData.apply();
              setPendingAction(arrayOfInt[menuCursor]);
            }
          } else if (isKeyDown(131072)) {
            selectMode = true;
          }
        }
        break;
      }

      case 81: 
      case 92: 
      case 93: 
      case 96: 
        drawTiledBackground(currentGraphics);

        drawProgress(currentGraphics, loadStage);
        updateState(pendingActionId);

        if (isIdle2()) {
          // loadStage advances one step per idle frame and holds at 100. Each numbered step does
          // one slice of loading, so the progress bar moves between slices.
          if (++loadStage > 100) {
            loadStage = 100;
          }

          switch (loadStage) {
          case 18: 
            stageIndex = 0;
            stageScore = 0;
            this.scoreTotal = 0;
            distanceTotal = 0;
            grandTotal = 0;
            break;

          case 19: 
            nextStage();
            break;

          case 20: 
            if (mainMenuImage == null) mainMenuImage = loadImage("/mainmenustr.img");
            menuImageW = mainMenuImage.getWidth();
            menuItemH = (mainMenuImage.getHeight() / 6);
            break;

          case 27: 
            if (arrowImage == null) arrowImage = loadImage("/choosejiantou.img");
            cacheImageA = loadImage("/headtop_herochoosebar.img");
            break;

          case 32: 
            if (chooseIconImage == null) chooseIconImage = loadImage("/chooseusericon.img");
            iconHalfW = (chooseIconImage.getWidth() >> 1);
            iconH = chooseIconImage.getHeight();
            if (iconSheet == null) iconSheet = loadImage("/chooseplayname.img");
            if (iconShadow == null) iconShadow = loadImage("/paizi.img");
            break;

          case 34: 
            if (lowerMenuImage == null) lowerMenuImage = loadImage("/LowerMenuStr.img");
            break;

          case 36: 
            if (grid == null) grid = loadImage("/heroface.img");
            break;

          case 38: 
            GameData.setMenuFlag(true);
            GameData.apply();

            break;

          case 60: 
            if (cacheImageB == null) cacheImageB = loadImage("/titlemenu.img");
            cacheImageB.getWidth();
            cacheImageB.getHeight();
            loadImage("/sj.img");
            break;

          // Step 100 picks the next state. It is fixed for 92, 93 and 96, otherwise it comes from
          // the held key, with main menu 7 as the default.
          case 100: 
            if (screenState == 92) {
              setPendingAction(94);
            }
            else if (screenState == 93) {
              setPendingAction(95);
            }
            else if (screenState == 96) {
              setPendingAction(98);
            } else if (isKeyHeld(4))
              setPendingAction(70);
            else if (isKeyHeld(1))
              setPendingAction(80);
            else if (isKeyHeld(131072))
              setPendingAction(120);
            else
              setPendingAction(7);
            loadPending = false;
          }

          // State 96 also refreshes the menu on every idle frame and sets up sprites and
          // pageCount2 at step 17. parseInt throws on a non-numeric entry, and the catch below
          // only prints it.
          if (screenState == 96) {
            refreshMenu();
            if (loadStage == 17) {
              initSprites();
              pageCount2 = Integer.parseInt(menuItems[209]);
            }
          }
        }
        break;

      case 90: 
        drawTiledBackground(currentGraphics);

        drawProgress(currentGraphics, loadStage);
        updateState(pendingActionId);
        if (isIdle2()) {
          // Here the increment happens before the switch. Step 90 jumps to 99, so the next idle
          // frame reaches 100 and moves to 52.
          switch (++loadStage) {
          case 5: 
            initSprites();
            break;

          case 70: 
            if (cacheImageB == null) cacheImageB = loadImage("/titlemenu.img");
            cacheImageB.getWidth();
            cacheImageB.getHeight();
            break;

          case 90: 
            loadStage = 99;
            break;

          case 100: 
            pageCount2 = Integer.parseInt(menuItems[209]);
            setPendingAction(52);
          }

          refreshMenu();

        }

        break;

      case 52: 
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 0, 176, 208);
        if (isKeyDown(131072)) {
          setState(98);
        }
        // This returns straight away, so introTimer, the soft-key forwarding and frameCount are
        // not updated in this state.
        return;

      case 98: 
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 0, 176, 208);

        currentGraphics.drawImage(cacheImageB, 88, 104, 3);
        // Input is accepted only after introFrames exceeds 5. introFrames stops at 100.
        if (introFrames > 5) {
          // blinkA grows as 2n + 1: 1, 3, 7, 15, 31, 63, 127, then 255 is capped to 240.
          if ((blinkA += blinkA + 1) > 240) {
            blinkA = 240;
            blinkB += blinkB + 1;
          }
          blinkB = 130;
          // blinkPhase counts 1..7 and then wraps to 0. The prompt is drawn on phases 4 to 7, so
          // four frames out of every seven.
          if ((++blinkPhase) > 3)
          {
            GameData.drawOutlinedString(currentGraphics, "按任意键开始", 0, 254687, 88, 178, 17);
          }

          if (blinkPhase > 6) {
            blinkPhase = 0;
          }
          if (anyKeyPressed()) {
            enterPending = false;
            setState(7);
          }
        }

        if (++introFrames > 100) introFrames = 100;
        break;

      case 53: 
        paramGraphics.setColor(0);
        paramGraphics.fillRect(0, 0, 176, 208);
        paramGraphics.setColor(16777215);
        paramGraphics.drawString("1." + "服务器", 0, 0, 0);
        paramGraphics.drawString("3." + "客户端", 0, 20, 0);
        paramGraphics.drawString("7." + "单机", 0, 40, 0);
        paramGraphics.drawString("9." + "无敌", 0, 60, 0);
        paramGraphics.drawString("按左右调整ai难度" + "0-2", 0, 80, 0);
        paramGraphics.drawString("ai级别" + Frame.s_aiLevel, 0, 100, 0);
        paramGraphics.drawString("0." + "教学模式", 0, 120, 0);
        paramGraphics.drawString("2." + "木桶关", 0, 140, 0);
        paramGraphics.drawString("8." + "黄金贼关", 0, 160, 0);
        paramGraphics.drawString("返回", 0, 188, 0);
        if (isKeyHeld(2)) paramGraphics.drawString("GOD mod", 80, 188, 0);
        // Every path through this debug menu returns, so introTimer, the soft-key forwarding after
        // the try, and frameCount are not updated in this state.
        if (isKeyDown(32)) {
          addMask(16);
          setState(54);
          return;
        }

        if (isKeyDown(128)) {
          addMask(16);
          setState(56);
          return;
        }

        if (isKeyDown(2048)) {
          setState(9);
          return;
        }

        if (isKeyDown(8192)) {
          if (isKeyHeld(2)) {
            addBits(2);
            return;
          }
          addMask(2);
          return;
        }

        if (isKeyDown(65536)) {
          setState(52);
          return;
        }

        // The AI level wraps within 0..2 in both directions.
        if (isKeyDown(4)) {
          if (--Frame.s_aiLevel < 0) {
            Frame.s_aiLevel = 2;
            return;
          }
        } else if (isKeyDown(8)) {
          if (++Frame.s_aiLevel == 3) {
            Frame.s_aiLevel = 0;
            return;
          }
        }
        else {
          if (isKeyDown(16)) {
            addMask(1);
            setState(9);
            return;
          }

          if (isKeyDown(64)) {
            clientAnimationId = -1;
            addMask(8);
            setState(9);
            return;
          }

          if (isKeyDown(4096)) {
            clientAnimationId = -1;
            addMask(32);
            setState(9);
            return;
          }
        }
        return;

      case 59: {
        drawBackground(currentGraphics);
        drawBox(currentGraphics, boxX, boxY - scrollTarget + scrollBias, boxW, boxH);
        drawBorderLines(currentGraphics, listX, listY - scrollTarget + scrollBias, listW, listH);

        Vector localVector = null;
        int m = localVector.size() / 4;

        if (localVector.size() % 4 != 0) {
          m++;
          localVector.size();
        }

        // cellIndex counts across pages at four rows per page, so page 2 row 1 is entry 9.
        cellIndex = (rowIndex + (pageIndex << 2));
        int n = Font.getDefaultFont().getHeight() + 2;

        for (int i2 = 0; i2 < 4; i2++) {
          if (i2 == rowIndex) {
            drawBorder(currentGraphics, listX + 4, listY + 19 + i2 * n - scrollTarget + scrollBias, listW - 8, n);
            if (itemWidths[i2] > listW - 8 - 4) {
              itemHeights[i2] += 3;
              if (itemHeights[i2] > itemWidths[i2]) itemHeights[i2] = (-listW - 8 - 4);
            }
          }

          paramGraphics.setColor(12572160);
          if (i2 + (pageIndex << 2) < localVector.size()) {
            currentGraphics.setClip(listX + 4 + 2, listY + 2 + 19 + i2 * n - scrollTarget + scrollBias, listW - 8 - 4, n - 4);
            currentGraphics.drawString((String)localVector.elementAt(i2 + (pageIndex << 2)), listX + 3 + 4 - itemHeights[i2], listY + 3 + 19 + i2 * n - scrollTarget + scrollBias, 0);
            currentGraphics.setClip(0, 0, 176, 208);
          }
        }

        drawCounter(currentGraphics, listX - 2, listY + listH + 9 - scrollTarget + scrollBias, 158, pageIndex, m);//分栏

        drawTitleBar(currentGraphics, (byte)16, 0);
        setCursor(currentGraphics, (byte)0, (byte)1, 0);

        updateState(pendingActionId);
        if (isIdle2()) {
          if (isKeyDown(131072)) {
            setState(73);
          }
          else if ((isKeyDown(1048576)) || (isKeyDown(512)) || 
            (isKeyDown(65536))) {
            setState(57);
          }
          else if ((isKeyDown(1)) || (isKeyDown(64))) {
            if (--rowIndex < 0) {
              rowIndex = 0;
            }
            for (int i2 = 0; i2 < itemWidths.length; i2++) {
              itemHeights[i2] = 0;
            }
            cellIndex = (rowIndex + (pageIndex << 2));
            if (itemWidths[cellIndex] > listW - 8 - 4) {
              itemHeights[cellIndex] = (-listW - 8 - 4);
            }
          } else if ((isKeyDown(2)) || (isKeyDown(4096))) {
            if (++rowIndex > localVector.size() - 1) {
              rowIndex = (byte)(localVector.size() - 1);
            }
            for (int i2 = 0; i2 < itemWidths.length; i2++) {
              itemHeights[i2] = 0;
            }
            cellIndex = (rowIndex + (pageIndex << 2));
            if (itemWidths[cellIndex] > listW - 8 - 4) {
              itemHeights[cellIndex] = (-listW - 8 - 4);
            }
          } else if (isKeyDown(16384)) {
            if (--pageIndex < 0) {
              pageIndex = 0;
            } else {
              moveUp = 2;
            }
            for (int i2 = 0; i2 < itemWidths.length; i2++) {
              itemHeights[i2] = 0;
            }
            cellIndex = (rowIndex + (pageIndex << 2));
            if (itemWidths[cellIndex] > listW - 8 - 4) {
              itemHeights[cellIndex] = (-listW - 8 - 4);
            }
          } else if (isKeyDown(32768)) {
            if (++pageIndex == m - 1) rowIndex = 0;
            if (pageIndex > m - 1) {
              pageIndex = (m - 1);
            } else {
              moveDown = 2;
            }
            for (int i2 = 0; i2 < itemWidths.length; i2++) {
              itemHeights[i2] = 0;
            }
            cellIndex = (rowIndex + (pageIndex << 2));
            if (itemWidths[cellIndex] > listW - 8 - 4) {
              itemHeights[cellIndex] = (-listW - 8 - 4);
            }
          }
        }
        break;
      }

      case 107: 
        paintGame(paramGraphics);
        updatePlayers();
        GameData.updateFade();
        // This gives a 20-frame fade-in before live play in state 10.
        if (++GameData.fadeStep >= 20) {
          setState(10);
        }
        break;

      case 10: 
        updateTransitions();
        // Game logic and frame updates run only when no transition is active. Drawing and player
        // updates run on every frame.
        if (isIdle()) {
          if (canAdvance()) {
            updateGame();
          }
          Frame.updateAll();
        }
        paintGame(paramGraphics);
        updateScroll();
        updatePlayers();
        updateEffects();
        break;

      case 61: 
        paintGame(paramGraphics);
        if (isIdle()) {
          startRound();
        }
        resetCountdown();
        Frame.updateAll();
        break;

      case 62: {
        updateTransitions();
        paintGame(paramGraphics);
        if (isIdle()) {
          updateGame();
        }
        if (!isKeyHeld(1024))
          updatePlayers();
        updateEffects();
        // Nothing starts until both buttonStates are set. Holding 4 goes to 63, and holding 1024
        // with 2048 goes to 102, both only when Frame.elapsedTicks[10] is 0 and restartFlag is
        // clear. Otherwise two frames are spawned and play continues in 64.
        if ((buttonStates[0]) && (buttonStates[1])) {
          if ((isKeyHeld(4)) && (Frame.elapsedTicks[10] == 0) && (!restartFlag)) {
            setState(63);
          } else if ((isKeyHeld(1024)) && (isKeyHeld(2048)) && (Frame.elapsedTicks[10] == 0) && (!restartFlag)) {
            setState(102);
          } else {
            int m = 5 + Frame.elapsedTicks[10];
            if (restartFlag) {
              restartFlag = false;
            }
            // + binds tighter than <<, so the whole sum is shifted. With offsetX 0 this x is 478
            // << 8 = 122368, and y 38400 is 150 << 8. The spawn below uses 259 << 8.
            Frame.spawn(12, m, offsetX + 176 + 83 + 125 + 94 << 8, 38400, false);

            Frame.spawn(12, 4, offsetX + 176 + 83 << 8, 38400, false);

            setState(64);
          }
        }
        Frame.updateAll();
        resetBattle();
        break;
      }

      case 102: 
        paintGame(paramGraphics);
        updateGame();
        if (Frame.stageCleared) {
          Frame.stageCleared = false;
          setState(104);
        }
        resetBattle();
        break;

      case 64: 
        updateTransitions();
        paintGame(paramGraphics);
        if (isIdle()) {
          updateGame();
        }
        updatePlayers();

        updateCombat();
        updateEffects();
        Frame.updateAll();
        break;

      case 104: 
        paintGame(paramGraphics);
        updatePlayers();
        if (isDone()) {
          if (idleCounter >= GameData.stageScript.length) {
            resetBattle();
            setState(101);
          }
          else if (GameData.stageScript[(idleCounter - 1)][4] == 1) {
            resetBattle();
            addMask(3072);
            setState(9);
          }
          else
          {
            GameData.updateFade();
            if (++GameData.fadeStep > 20) {
              addFlag(8192);
              setState(63);
            }
            // paintEnabled makes the reset below run once each time the done phase is entered. The
            // not-done branch sets it and this block clears it.
            if (this.paintEnabled) {
              addBits(2048);

              // This is the same reset sequence as in states 66, 82 and 105. Keep the calls in
              // this order everywhere.
              resetGame();
              Frame.resetAll();
              initLayout();
              resetBoard();
              resetRound();

              this.paintEnabled = false;
            }
          }
        }
        else
        {
          this.paintEnabled = true;
          resetBattle();
        }

        break;

      case 63: 
        paintGame(paramGraphics);
        updateGame();
        updatePlayers();
        if ((buttonStates[0]) && (buttonStates[1])) {
          if (isKeyHeld(8192)) {
            addBits(8192);
          }
          Frame.spawn(12, 5 + Frame.elapsedTicks[10], offsetX + 176 + 83 + 125 + 94 << 8, 38400, false);

          Frame.spawn(12, 4, offsetX + 176 + 83 << 8, 38400, false);
          setState(64);
        }
        break;

      case 68: 
      case 69: 
      case 80: 
      case 84: 
      case 85: 
        drawBackground(currentGraphics);
        rivalIndex = -1;

        if (dirFlag != -1) {
          focusIndex = GameData.heroOrder[dirFlag];
        }
        if (screenState == 80) {
          addMask(1);
          if ((clientAnimationId = focusIndex + 1) > 5) {
            clientAnimationId = 0;
          }
          drawGrid(currentGraphics, dirFlag);
          handleSoftKeys();
        } else if (screenState == 84) {
          drawHeroCards(currentGraphics, boxX, boxY - getScrollOffset(), dirFlag, rivalIndex, 86);
        } else if (screenState == 85) {
          clientAnimationId = GameData.heroOrder[dirFlag];
          drawHeroCards(currentGraphics, boxX, boxY - getScrollOffset(), dirFlag, rivalIndex, 87);
        } else {
          if (isKeyHeld(512)) {
            clientAnimationId = GameData.randomInt(0, 5);
          }
          drawHeroCards(currentGraphics, boxX, boxY - getScrollOffset(), dirFlag, rivalIndex, 13);
        }
        drawIcon(currentGraphics, GameData.heroOrder[dirFlag]);

        currentGraphics.drawImage(cacheImageA, 88, 6, 17);
        setCursor(currentGraphics, (byte)0, (byte)1, baseY2 - baseOffset);

        // While rolling, rivalIndex is redrawn on every even delay value, and flashCountB is armed
        // when delay reaches 0. The input block below is skipped while rolling is true.
        if ((rolling) && (delay > 0)) {
          if (delay % 2 == 0) {
            rivalIndex = (byte)GameData.randomInt(0, 5);
          }
          if (--delay == 0) {
            flashCountB = 8;
          }
        }
        updateState(pendingActionId);
        if ((isIdle2()) && (!rolling)) {
          if ((isKeyDown(1048576)) || (isKeyDown(65536)) || 
            (isKeyDown(512)))
          {
            flashCountA = 8;
            rolling = true;
          }
          else if ((isKeyDown(4)) || (isKeyDown(256))) {
            if (--dirFlag < 0) {
              dirFlag = 5;
            }
            dragY = 3;
          }
          else if ((isKeyDown(8)) || (isKeyDown(1024))) {
            if (++dirFlag > 5) {
              dirFlag = 0;
            }
            dragX = 3;
          }
          else if ((isKeyDown(1)) || (isKeyDown(64)) || 
            (isKeyDown(2)) || (isKeyDown(4096))) {
            // jump between the two rows of the 2x2 selection grid
            boolean bool2 = true;
            // Only indices 0..3 match a cell here, mapping 0↔2 and 1↔3. Vertical keys leave
            // dirFlag 4 and 5 unchanged.
            for (byte i1 = 0; i1 < 2; i1++) {
              for (byte i2 = 0; i2 < 2; i2++) {
                if (((i1 << 1) + i2 == dirFlag) && (bool2)) {
                  if (i1 == 0) {
                    dirFlag = (byte)(i2 + 2);
                  } else {
                    dirFlag = (byte)(i2 + 0);
                  }
                  bool2 = false;
                }
              }
            }
          }
          else if (isKeyDown(131072)) {
            if (screenState == 80) {
              setPendingAction(67);
            }
            else if (screenState == 84) {
              setPendingAction(73);
            }
            else if (screenState == 85) {
              setPendingAction(73);
            }
            else { setPendingAction(8);
            }
          }
        }

        break;

      case 73: {
        drawBackground(currentGraphics);

        byte[] arrayOfByte = { 0, 1, 2 };
        for (byte s1 = 0; s1 < arrayOfByte.length; s1++) {
          drawFrame(currentGraphics, boxX, boxY + s1 * (boxH + 20) - scrollTarget + scrollBias, boxW, boxH, modeCursor == s1);

          drawSprite(arrayOfByte[s1], boxX + (boxW >> 1), boxY + (boxH >> 1) - 9 + s1 * (boxH + 20) - scrollTarget + scrollBias, 17, modeCursor == s1);
        }
        drawTitleBar(currentGraphics, (byte)11, -baseY2 + baseOffset);
        setCursor(currentGraphics, (byte)0, (byte)1, baseY2 - baseOffset);

        updateState(pendingActionId);

        if (!isIdle2()) break;
        // On confirm, cursor 0 goes to 84, 1 to 85 and 2 to 83. The cursor clamps at both ends
        // rather than wrapping, and the move cooldown restarts only on a real move.
        if ((isKeyDown(1048576)) || (isKeyDown(1048576)) || 
          (isKeyDown(65536))) {
          if (modeCursor == 0) setPendingAction(84); else if (modeCursor == 1) setPendingAction(85); else if (modeCursor == 2) setPendingAction(83);
        } else if ((isKeyDown(1)) || (isKeyDown(64)))
        {
          if (--modeCursor < 0) {
            modeCursor = 0;
          } else
            moveCooldown = moveCooldownReset;
        } else if ((isKeyDown(2)) || (isKeyDown(4096)))
        {
          if (++modeCursor > arrayOfByte.length - 1) {
            modeCursor = ((byte)(arrayOfByte.length - 1));
          } else
            moveCooldown = moveCooldownReset;
        } else if (isKeyDown(131072)) {
          setPendingAction(67);
        }

        break;
      }

      case 67: {
        // This is rebuilt every frame as {1, 0}. Option 1 goes to 70. Option 0 goes to 253 while
        // choice is 0 and OrderClient is not activated, and to 121 otherwise.
        byte[] arrayOfByte1 = new byte[2];
        arrayOfByte1[0] = 1;
        this.modeOptions = arrayOfByte1;
        drawSelectionList(currentGraphics, this.modeOptions, listIndex);

        setCursor(currentGraphics, (byte)0, (byte)1, baseY2 - baseOffset);

        updateState(pendingActionId);
        if (isIdle2()) {
          if ((isKeyDown(1)) || (isKeyDown(64))) {
            if (--listIndex < 0) {
              listIndex = ((byte)(this.modeOptions.length - 1));
            } else {
              moveCooldown = moveCooldownReset;
            }
            resetDirtyCounter();
          } else if ((isKeyDown(2)) || (isKeyDown(4096))) {
            if (++listIndex > this.modeOptions.length - 1) {
              listIndex = 0;
            } else
              moveCooldown = moveCooldownReset;
            resetDirtyCounter();
          } else if ((isKeyDown(1048576)) || (isKeyDown(65536)) || 
            (isKeyDown(512))) {
            if (this.modeOptions[listIndex] == 1) {
              setPendingAction(70);
            } else if (this.modeOptions[listIndex] == 0) {
              if ((choice == 0) && (!OrderClient.activated)) {
                setState(253);
              } else {
                setPendingAction(121);
              }
            }
          } else if (isKeyDown(131072))
            setPendingAction(7);
        }
        break;
      }

      case 71: {
        drawBackground(currentGraphics);
        int[] arrayOfInt1 = { 9, 74 };
        byte[] arrayOfByte2 = new byte[1];
        drawPanel(currentGraphics, arrayOfByte2[listIndex]);

        drawTitleBar(currentGraphics, (byte)2, -baseY2 + baseOffset);
        setCursor(currentGraphics, (byte)0, (byte)1, baseY2 - baseOffset);

        updateState(pendingActionId);
        if (isIdle2()) {
          if ((isKeyDown(4)) || (isKeyDown(256))) {
            if (--listIndex < 0) {
              listIndex = ((byte)(arrayOfInt1.length - 1));
            } else {
              moveCooldown = moveCooldownReset;
            }
            resetDirtyCounter();
          } else if ((isKeyDown(8)) || (isKeyDown(1024))) {
            if (++listIndex > arrayOfInt1.length - 1) {
              listIndex = 0;
            } else {
              moveCooldown = moveCooldownReset;
            }
            resetDirtyCounter();
          } else if ((isKeyDown(65536)) || (isKeyDown(1048576)) || 
            (isKeyDown(512))) {
            // Choosing 9 also sets mask bit 4 before the transition.
            if (arrayOfInt1[listIndex] == 9) {
              addMask(4);
            }
            setPendingAction(arrayOfInt1[listIndex]);
          } else if (isKeyDown(131072)) {
            setPendingAction(70);
          }
        }

        break;
      }
      case 74: 
        drawBackground(currentGraphics);
        break;

      case 76: 
        showResults();
        break;

      case 77: 
        drawBackground(currentGraphics);
        drawBox(currentGraphics, GameData.dialogRects[9][4], GameData.dialogRects[9][5], GameData.dialogRects[9][6], GameData.dialogRects[9][7]);

        drawMenuText(1374, currentGraphics, 88, GameData.dialogRects[9][5] + 19, GameData.dialogRects[9][6], 2, 16777215);

        break;

      case 78: 
        drawBackground(currentGraphics);
        drawBox(currentGraphics, GameData.dialogRects[9][4], GameData.dialogRects[9][5], GameData.dialogRects[9][6], GameData.dialogRects[9][7]);

        drawMenuText(1374, currentGraphics, 88, GameData.dialogRects[9][5] + 19, GameData.dialogRects[9][6], 2, 16777215);

        if (isHeld(Frame.keyState, 131072)) {
          setState(backTarget);
        }
        break;

      case 66: 
        updateTransitions();
        if (isIdle()) {
          updateGame();
        }
        paintGame(paramGraphics);
        updatePlayers();
        if (isIdle()) {
          if (canContinue()) {
            continueGame();
          }
          else if (!failed) {
            confirmShown = true;
          }
        }

        // In a failed round, confirm goes to score upload 114 and back goes to 81. Otherwise the
        // continue prompt restarts the round with stageScore set to zero.
        if (failed) {
          if (isKeyHeld(131072)) {
            drawBox(currentGraphics, GameData.dialogRects[9][4], GameData.dialogRects[9][5], GameData.dialogRects[9][6], GameData.dialogRects[9][7] + 15);

            currentGraphics.setColor(16711935);
            currentGraphics.drawString("挑战失败", 88, GameData.dialogRects[9][5] + 7, 17);

            currentGraphics.drawString("是否上传积分", 88, GameData.dialogRects[9][5] + 7 + 10 + 15, 17);

            setCursor(currentGraphics, (byte)0, (byte)1, 0);
          }

          setCursor(currentGraphics, (byte)0, (byte)1, 0);

          if ((isKeyDown(65536)) || (isKeyDown(1048576)) || 
            (isKeyDown(512)))
          {
            setState(114);
          }
          else if (isKeyDown(131072)) {
            setState(81);
          }
        }
        else if (confirmShown)
        {
          drawBox(currentGraphics, GameData.dialogRects[9][4], GameData.dialogRects[9][5], GameData.dialogRects[9][6], GameData.dialogRects[9][7] + 15);

          if (isKeyHeld(32768)) {
            drawDialogText(1479, currentGraphics, 88, GameData.dialogRects[9][5] + 16, GameData.dialogRects[9][6], 17, 33535);
            drawDialogText(1480, currentGraphics, 88, GameData.dialogRects[9][5] + 16 + 15, GameData.dialogRects[9][6], 17, 33535);
          }
          else
          {
            drawDialogText(1475, currentGraphics, 88, GameData.dialogRects[9][5] + 14 - 2, GameData.dialogRects[9][6], 17, 33535);
            drawDialogText(1476, currentGraphics, 88, GameData.dialogRects[9][5] + 14 + 2 + 15, GameData.dialogRects[9][6], 17, 33535);
          }

          setCursor(currentGraphics, (byte)0, (byte)1, 0);

          if ((isKeyDown(65536)) || (isKeyDown(1048576)) || 
            (isKeyDown(512))) {
            // Holding 32768 also sets flag 65536 before the reset.
            if (isKeyHeld(32768)) {
              addFlag(65536);
            }
            resetGame();
            Frame.resetAll();
            initLayout();
            resetBoard();
            resetRound();
            stageScore = 0;
            setState(61);
          }
          else if (isKeyDown(131072)) {
            setState(81);
          }
        }

        finishDialog();
        Frame.updateAll();
        break;

      case 70: 
      case 120: {
        drawBackground(currentGraphics);
        drawGrid(currentGraphics, dirFlag);

        handleSoftKeys();

        if (dirFlag != -1) {
          focusIndex = GameData.heroOrder[dirFlag];
        }

        // Once a rival is shown, the displayed animation is the first picked hero.
        if (rivalIndex != -1) {
          clientAnimationId = pickedIndexes[0];
        }

        drawIcon(currentGraphics, GameData.heroOrder[dirFlag]);

        currentGraphics.drawImage(cacheImageA, 88, 6, 17);

        setCursor(currentGraphics, (byte)0, (byte)1, baseY2 - baseOffset);
        if ((rolling) && (delay > 0)) {
          if (delay % 2 == 0) {
            if ((rivalIndex = (byte)GameData.randomInt(0, 5)) == dirFlag) {
              if ((rivalIndex == 0) || (rivalIndex == 5)) rivalIndex = 3;
            }
          }
          if (--delay == 0) flashCountB = 8;
        }
        updateState(pendingActionId);
        if ((isIdle2()) && (!rolling)) {
          if ((isKeyDown(65536)) || (isKeyDown(1048576)) || 
            (isKeyDown(512))) {
            flashCountA = 8;
            rolling = true;
            // A clash with dirFlag is only moved when it lands on 0 or 5, which become 3. A clash
            // at 1 to 4 is kept.
            if ((rivalIndex = (byte)GameData.randomInt(0, 5)) == dirFlag) {
              if ((rivalIndex == 0) || (rivalIndex == 5)) rivalIndex = 3;
            }
            byte[] m = GameData.heroOrder;
            // pick five distinct heroes other than the selected one
            Vector localVector2 = new Vector();
            // The pool holds every hero index except the selected hero's value. Removing each pick
            // keeps the five distinct. It needs heroOrder.length of at least six so that five
            // remain.
            for (int i2 = 0; i2 < m.length; i2++) {
              if (i2 != GameData.heroOrder[dirFlag]) {
                localVector2.addElement(new StringBuffer(String.valueOf(i2)).toString());
              }
            }
            for (int i2 = 0; i2 < 5; i2++) {
              byte s1 = (byte)GameData.randomInt(0, localVector2.size() - 1);
              String str1 = (String)localVector2.elementAt(s1);
              pickedIndexes[i2] = Integer.parseInt(str1);
              localVector2.removeElementAt(s1);
            }
          } else if ((isKeyDown(4)) || (isKeyDown(256))) {
            if (--dirFlag < 0) {
              dirFlag = 5;
            }
            dragY = 3;
          } else if ((isKeyDown(8)) || 
            (isKeyDown(1024))) {
            if (++dirFlag > 5) {
              dirFlag = 0;
            }
            dragX = 3;
          } else if ((isKeyDown(1)) || (isKeyDown(64)) || 
            (isKeyDown(2)) || (isKeyDown(4096))) {
            // jump between the two rows of the selection grid
            boolean bool = true;
            // The row stride is 2 but the inner loop covers three columns, so the indices overlap
            // and the first match wins: 0→3, 1→4, 2→5, 3→1, 4→2. Index 5 matches nothing and stays
            // where it is.
            for (byte i1 = 0; i1 < 2; i1++) {
              for (byte i2 = 0; i2 < 3; i2++) {
                if (((i1 << 1) + i2 == dirFlag) && (bool)) {
                  if (i1 == 0) {
                    dirFlag = (byte)(i2 + 3);
                  } else {
                    dirFlag = (byte)(i2 + 0);
                  }
                  bool = false;
                }
              }
            }
          } else if (isKeyDown(131072)) {
            setPendingAction(67);
          }
        }
        break;
      }

      case 86: 
        drawBackground(currentGraphics);
        drawTitleBar(currentGraphics, (byte)13, -baseY2 + baseOffset);
        setCursor(currentGraphics, (byte)0, (byte)1, baseY2 - baseOffset);

        updateState(pendingActionId);
        if (isIdle2()) {
          if ((isKeyDown(1048576)) || (isKeyDown(65536)) || 
            (isKeyDown(512))) {
            // The three checkboxes become flags 128, 256 and 64, together with mask 16, before
            // moving to 54.
            addMask(16);
            if (itemChecked[0])
              addFlag(128);
            if (itemChecked[1])
              addFlag(256);
            if (itemChecked[2])
              addFlag(64);
            setPendingAction(54);
          } else if ((isKeyDown(4)) || (isKeyDown(256))) {
            itemChecked[cursorRow] = true;
          } else if (isKeyDown(8)) {
            itemChecked[cursorRow] = false;
          } else if (isKeyDown(1)) {
            if (--cursorRow < 0) {
              cursorRow = 0;
            } else
              moveCooldown = moveCooldownReset;
          } else if ((!isKeyDown(2)) && (!isKeyDown(1024)) && (isKeyDown(131072))) {
            setPendingAction(84);
          }
        }

        break;

      case 87: 
        addMask(16);
        setState(56);

        break;
      case 83: 
        drawBackground(currentGraphics);
        drawBox(currentGraphics, boxX, boxY - scrollTarget + scrollBias, boxW, boxH);
        drawTitleBar(currentGraphics, (byte)12, -baseY2 + baseOffset);
        setCursor(currentGraphics, (byte)-1, (byte)1, baseY2 - baseOffset);

        updateState(pendingActionId);
        if ((isIdle2()) && (isKeyDown(131072))) {
          setPendingAction(73);
        }
        break;

      case 22: 
      case 89: {
        if (screenState == 89) {
          drawBackdrop(currentGraphics);
        } else {
          drawBackground(currentGraphics);
        }
        drawFooter(currentGraphics);
        currentGraphics.setClip(listX, listY - scrollTarget + scrollBias, listW, listH);

        // On the first frame after a tab change, the entries are drawn 176 px to the right,
        // outside the clip, only to measure their total height into scrollMax. Later frames draw
        // them in place.
        if (scrollReset) {
          scrollMax = drawMenuEntries(listX + 4 + 176, listY + 2 - scrollPos, selectRow, listW - 8 - 8);

          scrollReset = false;
        }
        else {
          drawMenuEntries(listX + 4, listY + 2 - scrollPos - scrollTarget + scrollBias, selectRow, listW - 8 - 8);
        }

        currentGraphics.setClip(0, 0, 176, 208);
        int i1 = 0;
        // The page count is 0 when the overflow is under 15 px, otherwise 1 plus overflow / 15. An
        // overflow of 40 gives 1 + 2 = 3. pageScroll is clamped to this count below.
        if (scrollMax - listY - listH > 0) {
          int i2 = scrollMax - listY - listH;
          i1 = 1;
          if (i2 / 15 == 0) i1 = 0;
          i1 += i2 / 15;
          drawBarGraph(currentGraphics, listX + listW - 8, listY - scrollTarget + scrollBias, listH, pageScroll, i1);
        }

        drawCounter(currentGraphics, listX + (listW >> 1) - (listW - 30 >> 1) + 9, listY + listH + 20 - scrollTarget + scrollBias, listW - 30 - 20, selectRow, 2);

        setCursor(currentGraphics, (byte)-1, (byte)1, baseY2 - baseOffset);

        updateState(pendingActionId);
        if (isIdle2()) {
          // From state 89, back returns to in-game menu 11. From state 22 it returns to the main
          // menu.
          if (isKeyDown(131072)) {
            if (screenState == 89) {
              setPendingAction(11);
              tickDialog();
            } else {
              setPendingAction(7);
            }
          }
          else if ((isKeyDown(1)) || (isKeyDown(64))) {
            scrollPos -= 15;

            pageScroll--;

            if (scrollPos < 0) {
              scrollPos = 0;
            }
            if (pageScroll < 0) {
              pageScroll = 0;
            }
          }
          else if ((isKeyDown(2)) || (isKeyDown(4096))) {
            scrollPos += 15;

            pageScroll += 1;

            if (scrollMax - listY - listH > 0) {
              if (scrollPos > scrollMax - listY - listH) {
                scrollPos = (scrollMax - listY - listH);
              }
            }
            else
            {
              scrollPos = 0;
            }

            if (pageScroll > i1) {
              pageScroll = ((byte)i1);
            }
          }
          else if ((isKeyDown(4)) || (isKeyDown(256))) {
            // Changing tab (selectRow 0 or 1) resets scrolling and triggers a new measuring pass.
            if (--selectRow < 0) {
              selectRow = 0;
            }
            else
            {
              scrollReset = true;
              scrollPos = 0;
              pageScroll = 0;
              moveUp = 2;
            }
          }
          else if ((isKeyDown(8)) || (isKeyDown(1024))) {
            if (++selectRow > 1) {
              selectRow = 1;
            }
            else
            {
              scrollReset = true;
              scrollPos = 0;
              pageScroll = 0;
              moveDown = 2;
            }
          }
        }
        break;
      }
      case 11: {
        paintGame(paramGraphics);
        updatePlayers();
        updateEffects();
        // These are state ids. Resume returns to backTarget without a transition, 89 opens the
        // help pages, and 800 opens the quit confirm.
        int[] arrayOfInt3 = { backTarget, 89, 800 };

        // The options panel slides in 40 px per frame until optionOffset reaches 0, and tickDialog
        // runs on each sliding frame.
        if (optionOffset > 0) {
          optionOffset -= 40;
          tickDialog();
        }
        else
        {
          optionOffset = 0;
        }
        drawOptions(currentGraphics, arrayOfInt3, cursorPos);
        setCursor(currentGraphics, (byte)0, (byte)1, baseY2 - baseOffset);
        if (selectMode) {
          drawSideBox(currentGraphics, GameData.dialogRects[9][4], GameData.dialogRects[9][5]);
          drawMenuText(1408, currentGraphics, 88, GameData.dialogRects[9][5] + 19, GameData.dialogRects[9][6], 17, 33535);
          if (isKeyDown(131072)) {
            selectMode = false;
          }
          else if ((isKeyDown(1048576)) || (isKeyDown(512)) || (isKeyDown(65536))) {
            selectMode = false;
            GameData.setGameFlag(true);
            GameData.apply();
            setPendingAction(81);
          }

          tickDialog();
        }
        updateState(pendingActionId);
        if (isIdle2()) {
          if (isKeyDown(131072)) {
            setState(backTarget);
          }
          else if ((isKeyDown(1)) || (isKeyDown(64))) {
            if (--cursorPos < 0) {
              cursorPos = (arrayOfInt3.length - 1);
            } else
              moveCooldown = moveCooldownReset;
            resetDirtyCounter();
          }
          else if ((isKeyDown(2)) || (isKeyDown(4096))) {
            if (++cursorPos > arrayOfInt3.length - 1) {
              cursorPos = 0;
            } else
              moveCooldown = moveCooldownReset;
            resetDirtyCounter();
          }
          else if ((isKeyDown(1048576)) || (isKeyDown(65536)) || 
            (isKeyDown(512))) {
            if (arrayOfInt3[cursorPos] == 800) {
              selectMode = true;
            }
            else if (arrayOfInt3[cursorPos] == backTarget) {
              setState(arrayOfInt3[cursorPos]);
            }
            else
            {
              GameData.setGameFlag(true);
              GameData.apply();
              setPendingAction(arrayOfInt3[cursorPos]);
            }
          }
        }
        break;
      }
      case 6: {
        drawBackground(currentGraphics);
        drawHeader(currentGraphics);

        currentGraphics.setClip(listX, listY - scrollTarget + scrollBias, listW, listH);

        if (scrollReset) {
          // This is the same measuring pass as in state 89. x 268 is 180 px right of the normal
          // 88, so the text falls outside the clip while drawMenuLines returns the content height.
          scrollMax = drawMenuLines(268, listY + 2 - scrollPos, selectRow, listW - 8 - 8);

          scrollReset = false;
        }
        else {
          drawMenuLines(88, listY + 2 - scrollPos - scrollTarget + scrollBias, selectRow, listW - 8 - 8);
        }

        currentGraphics.setClip(0, 0, 176, 208);

        int i1 = 0;
        // This is the same page count with a 120 px step: an overflow of 300 gives 1 + 2 = 3.
        if (scrollMax - listY - listH > 0) {
          int i2 = scrollMax - listY - listH;
          i1 = 1;
          if (i2 / 120 == 0) i1 = 0;
          i1 += i2 / 120;
          drawBarGraph(currentGraphics, listX + listW - 6, listY - scrollTarget + scrollBias, listH, pageScroll, i1);
        }

        drawCounter(currentGraphics, listX + (listW >> 1) - (listW - 30 >> 1) + 9, listY + listH + 20 - scrollTarget + scrollBias, listW - 30 - 20, selectRow, 2);

        setCursor(currentGraphics, (byte)-1, (byte)1, baseY2 - baseOffset);

        updateState(pendingActionId);
        if (isIdle2()) {
          if (isKeyDown(131072)) {
            setPendingAction(7);
          }
          else if ((isKeyDown(1)) || (isKeyDown(64))) {
            scrollPos -= 120;

            pageScroll -= 1;
            if (scrollPos < 0) {
              scrollPos = 0;
            }
            if (pageScroll < 0) {
              pageScroll = 0;
            }
          }
          else if ((isKeyDown(2)) || (isKeyDown(4096))) {
            scrollPos += 120;

            pageScroll += 1;

            if (scrollMax - listY - listH > 0) {
              if (scrollPos > scrollMax - listY - listH)
                scrollPos = (scrollMax - listY - listH);
            } else {
              scrollPos = 0;
            }
            if (pageScroll > i1) {
              pageScroll = ((byte)i1);
            }
          }
          else if ((isKeyDown(4)) || (isKeyDown(256))) {
            if (--selectRow < 0) {
              selectRow = 0;
            }
            else {
              scrollReset = true;
              scrollPos = 0;
              pageScroll = 0;
              moveUp = 2;
            }
          }
          else if ((isKeyDown(8)) || (isKeyDown(1024))) {
            if (++selectRow > 1) {
              selectRow = 1;
            }
            else {
              scrollReset = true;
              scrollPos = 0;
              pageScroll = 0;
              moveDown = 2;
            }
          }
        }
        break;
      }

      case 100: 
        drawBackground(currentGraphics);

        currentGraphics.drawImage(fadeImage, 88, 104, 3);

        drawMenuText(1409, paramGraphics, 88, 141, 176, 17, 13723391);

        setCursor(currentGraphics, (byte)2, (byte)3, 0);
        // Either answer sets the volume level and then loads through state 96. fadeImage is
        // released because it is only shown on this screen.
        if (isKeyDown(65536)) {
          modeId = 5;
          setState(96);
          fadeImage = null;
        }
        else if (isKeyDown(131072)) {
          modeId = 0;
          setState(96);
          fadeImage = null;
        }

        break;

      case 79: 
        drawBackground(currentGraphics);
        drawBox(currentGraphics, boxX, boxY, boxW, boxH);

        drawTitleBar(currentGraphics, (byte)14, 0);
        setCursor(currentGraphics, (byte)-1, (byte)-1, 0);

        break;

      case 82: 
        if (isIdle()) {
          updateGame();
        }
        paintGame(paramGraphics);
        updatePlayers();
        paramGraphics.setColor(0);
        drawBox(currentGraphics, GameData.dialogRects[9][4], GameData.dialogRects[9][5], GameData.dialogRects[9][6], GameData.dialogRects[9][7]);

        drawDialogText(1478, currentGraphics, 88, GameData.dialogRects[9][5] + 19, GameData.dialogRects[9][6], 17, 33535);

        setCursor(currentGraphics, (byte)0, (byte)1, 0);

        if ((isKeyDown(65536)) || (isKeyDown(1048576)) || 
          (isKeyDown(512)))
        {
          resetGame();
          Frame.resetAll();
          initLayout();
          resetBoard();
          resetRound();
          setState(61);
        }
        else if (isKeyDown(131072)) {
          setState(81);
        }

        Frame.updateAll();

        break;

      case 114: 
        drawNotice();
        dialogIndex = 0;
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 0, 176, 208);
        currentGraphics.setColor(16777215);

        // needsRepaint switches to the success screen. It is only cleared here, when the screen is
        // left.
        if (needsRepaint) {
          currentGraphics.drawString("积分上传成功", 88, 104, 17);

          setCursor(currentGraphics, (byte)-1, (byte)1, 0);

          if (isKeyDown(131072)) {
            needsRepaint = false;
            this.paused = false;
            setState(81);
          }
          return;
        }
        if (!this.paused) {
          currentGraphics.drawString("您当前的积分为：" + animFrame, 22, 64, 0);

          currentGraphics.drawString("是否提交成绩？", 22, 84, 0);
          currentGraphics.drawString("选择 是 提交成绩", 22, 104, 0);
          currentGraphics.drawString("选择 否 返回角色", 22, 124, 0);
          currentGraphics.drawString("选择界面", 22, 144, 0);

          if ((isKeyDown(65536)) || (isKeyDown(1048576)) || 
            (isKeyDown(512))) {
            this.paused = true;

            // paused stays true until the success screen is dismissed. This means the upload task
            // starts once and the prompt takes no input in the meantime.
            startFrameTask(animFrame);
          } else if (isKeyDown(131072)) {
            this.paused = false;
            setState(81);
          }

          setCursor(currentGraphics, (byte)2, (byte)3, 0);
        }

        if (this.paused) {
          currentGraphics.drawString("积分上传中", 88, 84, 17);
          currentGraphics.drawString("请稍候...", 88, 104, 17);
        }
        break;

      case 101: 
        drawTiledBackground(currentGraphics);
        drawProgress(currentGraphics, loadStage);
        if (!isKeyHeld(32768)) {
          GameData.drawOutlinedString(currentGraphics, "恭喜通关!", 16777215, 16711782, 88, 110, 17);
        }
        if (++loadStage > 100) {
          loadStage = 100;
        }
        // This switch runs on every frame, not only when idle, and it skips ahead. Step 2 starts
        // the next stage, 6 jumps to 30, 31 loads the rating assets and jumps to 60, 61 jumps to
        // 90, and 100 leaves.
        switch (loadStage) {
        case 2: 
          nextStage();
          System.gc();
          break;

        case 61: 
          loadStage = 90;
          break;

        case 6: 
          loadStage = 30;
          break;

        case 31: 
          if (isKeyHeld(32768)) {
            loadImage("/sj.img");
          } else {
            if (pingfenImage == null) {
              pingfenImage = loadImage("/pingfenxx.img");
            }
            if (pingfenZiImage == null) {
              pingfenZiImage = loadImage("/pingfenzi.img");
            }
            ensureImageLoaded(16, true);
            spriteObjects[16].image = images[16];

            // State 91 draws spriteFrame and the two rating images loaded here, so it relies on
            // passing through this step first.
            spriteFrame = Frame.spawn(16, 8, 0, 0, false);
            spriteFrame.flags |= 0x10;
          }

          loadStage = 60;

          break;

        case 100: 
          if (isKeyHeld(32768))
          {
            setState(111);
          }
          else
          {
            setState(91);
          }
          break;
        }

        break;

      case 109: 
        paintGame(paramGraphics);
        resetBattle();
        if (isDone()) {
          setState(62);
        }
        break;

      case 99: 
        drawBackdrop(currentGraphics);
        if (fadeActive) {
          paramGraphics.setColor(0);
          // The curtain closes 15 px per frame from each side. With curtainOffset 90 the top band
          // is 14 px and the bottom band starts at y 194. At 0 the two bands cover the screen.
          if ((curtainOffset -= 15) < 0) curtainOffset = 0;
          paramGraphics.fillRect(0, 0, 176, 104 - curtainOffset);
          paramGraphics.fillRect(0, 104 + curtainOffset, 176, 104);
        }

        updateState(pendingActionId);
        // After the curtain, the state waits for fadeState 0 and for curtainDelay to count down
        // before moving on to 61.
        if ((isIdle2()) && (fadeState == 0) && 
          (--curtainDelay <= 0))
        {
          curtainDelay = 0;
          setPendingAction(61);
        }

        break;

      case 13: {
        drawBackground(currentGraphics);
        int[] arrayOfInt1 = { 9, 74 };
        byte[] arrayOfByte2 = new byte[1];
        drawPanel(currentGraphics, arrayOfByte2[listIndex]);

        drawTitleBar(currentGraphics, (byte)2, -baseY2 + baseOffset);
        setCursor(currentGraphics, (byte)0, (byte)1, baseY2 - baseOffset);

        updateState(pendingActionId);
        if (isIdle2()) {
          if ((isKeyDown(4)) || (isKeyDown(256))) {
            if (--listIndex < 0) {
              listIndex = ((byte)(arrayOfInt1.length - 1));
            } else {
              moveCooldown = moveCooldownReset;
            }
            resetDirtyCounter();
          } else if ((isKeyDown(8)) || (isKeyDown(1024))) {
            if (++listIndex > arrayOfInt1.length - 1) {
              listIndex = 0;
            } else {
              moveCooldown = moveCooldownReset;
            }
            resetDirtyCounter();
          } else if ((isKeyDown(65536)) || (isKeyDown(1048576)) || 
            (isKeyDown(512))) {
            setPendingAction(arrayOfInt1[listIndex]);
          } else if (isKeyDown(131072)) {
            setPendingAction(69);
          }
        }

        break;
      }

      case 18: 
      case 88: 
        if (screenState == 88) {
          drawBackdrop(currentGraphics);
        } else {
          drawBackground(currentGraphics);
        }
        drawSoundOptions(currentGraphics, modeId);
        setCursor(currentGraphics, (byte)-1, (byte)1, baseY2 - baseOffset);

        updateState(pendingActionId);
        if (isIdle2()) {
          if (isKeyDown(131072)) {
            if (screenState == 88) {
              setPendingAction(11);
              tickDialog();
            } else {
              setPendingAction(7);
            }
          }
          else if ((isKeyDown(2)) || (isKeyDown(4096))) {
            // Without sound support, the vertical keys force soundOn to true.
            if (soundAvailable) {
              soundOn = !soundOn;
            } else {
              soundOn = true;
            }
          }
          else if ((isKeyDown(1)) || (isKeyDown(64))) {
            if (soundAvailable) {
              soundOn = !soundOn;
            } else {
              soundOn = true;
            }
          }
          else if ((isKeyDown(4)) || (isKeyDown(256))) {
            // When sound is on, horizontal keys pick volume level 0 or 5, which is applied at once
            // only outside in-game state 88. When sound is off, they toggle vibration.
            if (soundOn) {
              modeId = 0;
              dragX = 2;
              if (screenState != 88) {
                applyVolume(modeId);
              }
            } else {
              vibrateOn = !vibrateOn;
              Main.applySettings();
            }
          }
          else if ((isKeyDown(8)) || (isKeyDown(1024))) {
            if (soundOn) {
              if (!firstPlay) {
                firstPlay = true;
              }
              modeId = 5;
              dragY = 2;
              if (screenState != 88) {
                applyVolume(modeId);
              }
            } else {
              vibrateOn = !vibrateOn;
              Main.applySettings();
            }
          }
        }
        break;

      case 65: 
        updateTransitions();
        if (isIdle()) {
          updateGame();
        }
        paintGame(paramGraphics);
        updatePlayers();
        if (isIdle()) {
          resultTicks++;
          if (Frame.scoreActive) {
            updateScore();
          }
          // No decision is made until resultTicks has counted 60 idle frames.
          if (resultTicks / 60 > 0) {
            bonusTimer = 0;
            if ((!isKeyHeld(4)) && (!isKeyHeld(32768))) {
              if (isKeyHeld(131072)) {
                if (Frame.elapsedTicks[15] >= 1) {
                  stageScore += bonusScore + timeBonus;
                  // animFrame accumulates each accepted stage score. It is the value that state
                  // 114 shows and submits.
                  animFrame += stageScore;
                  setState(76);
                } else {
                  setState(66);
                }
              } else {
                setState(66);
              }
            } else if (Frame.elapsedTicks[15] >= 2) {
              advanceStage();
            } else if ((choice == 0) && (!OrderClient.activated)) {
              setState(252);
            } else {
              setState(66);
            }
          }
        }
        Frame.updateAll();
        break;

      case 91: {
        scrollBias = 200;
        drawBackground(currentGraphics);
        drawResultPanel(paramGraphics, 30, 24);
        drawRegion(pingfenZiImage, 0, 0, pingfenZiImage.getWidth(), pingfenZiImage.getHeight() / 3, 0, 40, 37, 0);
        drawRegion(pingfenZiImage, 0, pingfenZiImage.getHeight() / 3, pingfenZiImage.getWidth(), pingfenZiImage.getHeight() / 3, 0, 40, 81, 0);
        drawRegion(pingfenZiImage, 0, pingfenZiImage.getHeight() / 3 << 1, pingfenZiImage.getWidth(), pingfenZiImage.getHeight() / 3, 0, 40, 125, 0);

        // star ratings for the three result rows
        int score = this.scoreTotal;
        int scoreStars;
        // The thresholds are strict: a scoreTotal of 20 gives 4 stars and 21 gives 5. Anything of
        // 5 or less still earns one star.
        if (score > 20) {
          scoreStars = 5;
        } else if (score > 15) {
          scoreStars = 4;
        } else if (score > 10) {
          scoreStars = 3;
        } else if (score > 5) {
          scoreStars = 2;
        } else {
          scoreStars = 1;
        }
        for (byte b1 = 0; b1 < 5; b1++) {
          if (b1 < scoreStars) {
            // Lit stars come from x 0 of the sheet and unlit ones from x 18, each 18×19, placed 18
            // px apart from x 47. The distance row uses the sheet's top row, and the other two
            // rows use its second.
            drawRegion(pingfenImage, 0, 19, 18, 19, 0, 47 + b1 * 18, 55, 0);
          } else {
            drawRegion(pingfenImage, 18, 19, 18, 19, 0, 47 + b1 * 18, 55, 0);
          }
        }
        // Distance and total are divided by 5 first, so a distanceTotal of 260 becomes 52 and
        // earns 4 stars.
        int distance = distanceTotal / 5;
        int distanceStars;
        if (distance > 60) {
          distanceStars = 5;
        } else if (distance > 50) {
          distanceStars = 4;
        } else if (distance > 40) {
          distanceStars = 3;
        } else if (distance > 30) {
          distanceStars = 2;
        } else {
          distanceStars = 1;
        }
        for (byte b1 = 0; b1 < 5; b1++) {
          if (b1 < distanceStars) {
            drawRegion(pingfenImage, 0, 0, 18, 19, 0, 47 + b1 * 18, 99, 0);
          } else {
            drawRegion(pingfenImage, 18, 0, 18, 19, 0, 47 + b1 * 18, 99, 0);
          }
        }
        int total = grandTotal / 5;
        int totalStars;
        if (total > 200) {
          totalStars = 5;
        } else if (total > 150) {
          totalStars = 4;
        } else if (total > 100) {
          totalStars = 3;
        } else if (total > 50) {
          totalStars = 2;
        } else {
          totalStars = 1;
        }
        for (byte b1 = 0; b1 < 5; b1++) {
          if (b1 < totalStars) {
            drawRegion(pingfenImage, 0, 19, 18, 19, 0, 47 + b1 * 18, 143, 0);
          } else {
            drawRegion(pingfenImage, 18, 19, 18, 19, 0, 47 + b1 * 18, 143, 0);
          }
        }
        // Because + binds tighter than <<, this is (sum of stars * 2) / 3 - 2. Each star count is
        // 1..5, so sums of 3..15 give ranks 0..8 and actions 8..0. For example, 3 + 3 + 3 gives 18
        // / 3 - 2 = 4.
        int rank = (scoreStars + totalStars + distanceStars << 1) / 3 - 2;
        spriteFrame.setAction(8 - rank, false);
        spriteFrame.posX = 23040;
        spriteFrame.posY = 7680;
        spriteFrame.draw(currentGraphics);
        setCursor(currentGraphics, (byte)0, (byte)-1, 0);
        if ((isKeyDown(65536)) || (isKeyDown(1048576)) || (isKeyDown(512))) {
          setState(81);
        }
        break;
      }

      case 94: 
        drawBackground(currentGraphics);
        drawBox(currentGraphics, boxX, boxY, boxW, boxH);
        drawTitleBar(currentGraphics, (byte)18, 0);
        setCursor(currentGraphics, (byte)0, (byte)-1, 0);
        if ((isKeyDown(1048576)) || (isKeyDown(65536)) || (isKeyDown(512))) {
          setState(8);
        }
        break;

      case 95: 
        drawBackground(currentGraphics);
        drawBox(currentGraphics, GameData.dialogRects[9][4], GameData.dialogRects[9][5], GameData.dialogRects[9][6], GameData.dialogRects[9][7]);
        drawTitleBar(currentGraphics, (byte)19, 0);
        setCursor(currentGraphics, (byte)-1, (byte)1, 0);
        if ((isKeyDown(1048576)) || (isKeyDown(131072)) || (isKeyDown(512))) {
          setState(8);
        }
        break;

      case 97: 
        drawBackground(currentGraphics);
        drawBox(currentGraphics, boxX, boxY - scrollTarget + scrollBias, boxW, boxH);
        drawTitleBar(currentGraphics, (byte)8, -baseY2 + baseOffset);
        setCursor(currentGraphics, (byte)-1, (byte)1, baseY2 - baseOffset);

        updateState(pendingActionId);
        if ((isIdle2()) && (isKeyDown(131072))) {
          setPendingAction(7);
        }
        break;

      case 105: 
        paintGame(paramGraphics);
        GameData.updateFade();
        // The fade-out counts fadeStep down to 0. It then resets the round, sets mask bits 3072,
        // and fades back in through 106.
        if (--GameData.fadeStep <= 0) {
          resetGame();
          Frame.resetAll();
          initLayout();
          resetBoard();
          resetRound();
          addMask(3072);
          setState(106);
        }
        break;

      case 106: 
        paintGame(paramGraphics);
        updateGame();
        GameData.updateFade();
        // The fade-in counts to 20, after which fadeStep is parked at 40. A cleared stage 4
        // finishes the game via 101. Any other cleared stage moves to the next stage and reloads
        // via 9.
        if (++GameData.fadeStep >= 20) {
          GameData.fadeStep = 40;
          if (Frame.stageCleared) {
            Frame.stageCleared = false;
            if (stageIndex == 4) {
              setState(101);
              System.out.println("通关");
              break;
            }
            nextStage();
            setState(9);
            System.out.println("进入下一关");
          }
        }
        break;

      default: 
        break;
      }

      // This line is reached only when the state body neither threw nor returned.
      introTimer += 1;
    } catch (Exception localException) {
      localException.printStackTrace();
    }

    // The soft keys are forwarded to keyReleased using the FullCanvas soft-key codes -6 and -7.
    // This runs even after an exception has been caught above.
    if (isKeyDown(65536)) {
      keyReleased(-6);
    } else if (isKeyDown(131072)) {
      keyReleased(-7);
    }
    paramGraphics.setColor(16777215);
    // frameCount counts every frame that reaches this line. That excludes early returns but
    // includes frames where an exception was caught.
    GameData.frameCount += 1;
  }
}
