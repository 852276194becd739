import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas
  implements Runnable
{
  private static String[] resourceNames;

  static final int mapSize;
  public static Image[] imageCache;

  static int[] frameTable;
  static byte[][][] tileData;
  static int screenState2;
  static int[] offsets;
  private static int animationId;
  static int frameCounter2;
  static int focusIndex;
  static int clientAnimationId;
  static int anim;
  private static int[] pickedIndexes;

  static boolean dirty;

  static int levelIndex;

  static short[][] levelEntries;

  static int levelStride;

  static int screenState;
  static int introTimer;
  static Graphics currentGraphics;
  private Image lowerMenuImage;
  private Image background;
  private Frame stage;
  private static boolean fadingIn;
  private static boolean fadingOut;
  private static boolean actionPending;
  private static int pendingActionId;
  private Image commonBack;
  private byte backHeight;
  private Image chooseIconImage;
  private int iconHalfW;
  private int iconH;
  private Image iconSheet;
  private Image iconShadow;

  private static byte[] slotFlash;
  private static boolean[] slotRevealed;
  private static boolean[] slotActive;

  private static boolean[] slotDone;
  private static boolean[] slotChosen;
  private static byte flashCountA;
  private static byte flashCountB;
  private static byte delay;
  private static boolean inputLocked2;
  private static int fadeState;
  private Image cacheImageB;
  private Image cacheImageA;
  private Image mainMenuImage;
  private static int menuImageW;
  private static int menuItemH;
  private Image eventBox;
  private static Image badge;
  private boolean shown;
  private boolean shownAlt;
  private static byte fadeLevel;
  private byte[] frameSeq;
  private static byte dirtyCounter;
  private static String[] optionLabels;
  private static int optionOffset;
  private int dragX;
  private int dragY;
  private Image grid;
  private static int[] gridOrigin;
  private byte cursorRow2;
  private static int scrollTarget;
  private static int baseY2;
  private static int baseOffset;
  private static int scrollBias;
  private static Image dialogBox;
  private byte moveUp;
  private byte moveDown;
  private Image arrowImage;
  private static boolean soundOn;

  /**
   * A preload skips player images other than focusIndex and clientAnimationId. Otherwise, an image
   * loads only if its Sprite.ids bit for the current group is set. Bit 1024 uses animationId
   * itself as the group, which must be 0..63 for the shift.
   */
  private static void ensureImageLoaded(int index, boolean preload) throws IOException {
    int group = GameData.stageGroups[animationId];
    if (hasBit(1024)) {
      group = animationId;
    }
    if (preload) {
      if (isPlayerIndex(index) && focusIndex != index && clientAnimationId != index) {
        return;
      }
      if (imageCache[index] == null) {
        imageCache[index] = Image.createImage(resourceNames[index]);
        return;
      }
    } else if ((Sprite.ids[index] & (1L << group)) != 0L && imageCache[index] == null) {
      // only load images that belong to the current stage group
      imageCache[index] = Image.createImage(resourceNames[index]);
    }
  }

  /**
   * Reads length bytes as an unsigned big-endian value. For example, bytes 0x01 0x02 give 258.
   * With more than four bytes the earliest ones are shifted out of the int.
   */
  static int readBigEndian(byte[] data, int offset, int length) {
    int i = 0;
    for (int j = 0; j < length; j++) {
      i <<= 8;
      // The mask stops a negative byte from sign-extending and overwriting the higher bytes
      // already read.
      i |= data[(offset + j)] & 0xFF;
    }
    return i;
  }

  /**
   * lo is masked so a negative low byte cannot set the high bits. For example, hi = 1 and lo = -1
   * give 0x01FF, which is 511.
   */
  static short toShort(byte hi, byte lo) {
    return (short)(hi << 8 | lo & 0xFF);
  }

  /**
   * Drops references so System.gc can reclaim them. Each image must be reloaded before it is drawn
   * again.
   */
  private void releaseImages() {
    this.stage = null;
    this.cacheImageA = null;
    this.iconShadow = null;
    this.chooseIconImage = null;
    this.iconSheet = null;
    this.mainMenuImage = null;
    this.cacheImageB = null;
    this.lowerMenuImage = null;
    this.grid = null;

    System.gc();
  }

  private static void setStateFadingIn()
  {
    fadingIn = true;
    fadingOut = false;
  }

  private static void setStateFadingOut() {
    fadingIn = false;
    fadingOut = true;
  }

  private static void setPendingAction(int actionId) {
    pendingActionId = actionId;
    actionPending = true;
  }

  private static boolean isIdle2() {
    return (!fadingIn) && (!fadingOut) && (!actionPending);
  }

  /**
   * Advances one frame of the transition state and returns true only on the frame an action
   * finishes and setState runs. fadingOut is checked first and clears all three flags, so it also
   * drops any pending action.
   */
  private static boolean updateState(int nextState)
  {
    boolean ret = false;
    // fadeState makes scrollBias jitter. Starting from 4 it adds +1, -1, +1, -1, so the net change
    // is zero once it reaches 0.
    if (fadeState > 0) {
      scrollBias += (fadeState % 2 == 0 ? 1 : -1);
      fadeState -= 1;
    }
    if (fadingOut) {
      baseOffset = baseY2;
      fadingIn = false;
      fadingOut = false;
      actionPending = false;
    }
    else if (fadingIn) {
      // State 96 skips the 20-tick fade-in and switches straight to fading out.
      if (screenState == 96) {
        setStateFadingOut();
      } else {
        baseOffset = baseY2;
        scrollBias = scrollTarget;
        GameData.tick();
        GameData.tickCounter += 1;
        if (GameData.tickCounter >= 20)
          setStateFadingOut();
      }
    }
    else if (actionPending) {
      GameData.tick();
      GameData.tickCounter -= 1;
      if (GameData.tickCounter <= 0) {
        setState(nextState);
        ret = true;
      }
    }
    return ret;
  }

  private static int getScrollOffset() {
    return scrollTarget - scrollBias;
  }

  private void drawRow(Graphics g, int row)
  {
    drawRegion(this.mainMenuImage, 0, row * menuItemH, 
      menuImageW, menuItemH, 0, 88, 178, 17);
    if (isIdle2()) {
      this.shown = true;
      this.shownAlt = this.shown;
      fadeLevel = (byte)(fadeLevel + 1);
    }
    else {
      this.shown = false;
      this.shownAlt = false;
    }
  }

  private static void resetFrameCount() {
    fadeLevel = 0;
  }

  private static void resetDirtyCounter() {
    dirtyCounter = 0;
  }

  private void drawPanel(Graphics g, byte index)
  {
    if (isIdle2()) {
      this.shown = true;
      this.shownAlt = this.shown;
      // Clips to frameSeq[0] pixels wide, shifted by half the width difference between the last
      // and first frameSeq entries.
      g.setClip(83 + (this.frameSeq[(this.frameSeq.length - 1)] >> 1) - (this.frameSeq[0] >> 1), 229, 
        this.frameSeq[0], GameData.spriteRects[index][3]);
      drawSprite(index, 83, 229, 0, true);
      // This restores the full 176x208 clip so later drawing is not cut to the panel.
      g.setClip(0, 0, 176, 208);
      if ((screenState != 71) && (screenState != 13) && (screenState == 11)) {
        return;
      }
    }
    else {
      this.shown = false;
      this.shownAlt = false;
    }
  }

  private void drawSelectionList(Graphics g, byte[] items, int selected)
  {
    // The background is tiled 176 / width + 1 times so the last copy covers any remainder. A 50 px
    // image is drawn 4 times, covering 200 px.
    for (byte i = 0; i < 176 / this.background.getWidth() + 1; i = (byte)(i + 1)) {
      g.drawImage(this.background, 0 + i * this.background.getWidth(), 0, 0);
    }

    drawFrame(g, 30, 24);

    for (byte i = 0; i < items.length; i = (byte)(i + 1)) {
      if (selected == i)
        drawSprite(items[i], 60, 68 + i * 41, 0, false);
      else
        drawSprite(items[i], 60, 68 + i * 41, 0, true);
    }
  }

  private void drawHeader(Graphics g) {
    drawFrame(g, 30, 24);
  }

  private void drawFooter(Graphics g) {
    drawFrame(g, 30, 24);
  }

  // Draws the framed dialog box with its four corner pieces at the given position.
  private static void drawFrame(Graphics g, int x, int y) {
    // Inner width is 116 minus two corner widths, and height is 148 minus one corner height. The
    // four corners are then drawn from the same dialogBox image.
    int left = x + dialogBox.getWidth();
    int boxHeight = 148;
    int boxWidth = 116;
    int top = y;
    int width = boxWidth - (dialogBox.getWidth() << 1);
    int height = boxHeight - dialogBox.getHeight();
    int blue1 = 1995775;
    int white = 16777215;
    int backColor = 2110268;

    g.setColor(backColor);
    g.fillRect(left, top, width, height);

    g.setColor(blue1);
    g.fillRect(left, top, width, 2);
    g.setColor(white);
    g.fillRect(left, top + 2, width, 2);

    g.setColor(blue1);
    g.fillRect(left - dialogBox.getWidth(), top + dialogBox.getHeight(), 2, height - dialogBox
      .getHeight());
    g.setColor(white);
    g.fillRect(left - dialogBox.getWidth() + 2, top + dialogBox.getHeight(), 2, height - 
      dialogBox.getHeight());
    g.setColor(backColor);
    g.fillRect(left - dialogBox.getWidth() + 2 + 2, top + dialogBox.getHeight(), 16, 
      height - dialogBox.getHeight());

    g.setColor(blue1);
    g.fillRect(left + width + dialogBox.getWidth() - 2, top + dialogBox.getHeight(), 2, 
      height - dialogBox.getHeight());
    g.setColor(white);
    g.fillRect(left + width + dialogBox.getWidth() - 4, top + dialogBox.getHeight(), 2, 
      height - dialogBox.getHeight());
    g.setColor(backColor);
    g.fillRect(left + width + dialogBox.getWidth() - 4 - 16, top + dialogBox.getHeight(), 16, 
      height - dialogBox.getHeight());

    g.setColor(blue1);
    g.fillRect(left, top + height + dialogBox.getHeight() - 1 - 1, width, 2);
    g.setColor(white);
    g.fillRect(left, top + height + dialogBox.getHeight() - 3 - 1, width, 2);
    g.setColor(backColor);
    g.fillRect(left, top + height, width, 16);

    drawRegion(dialogBox, 0, 0, dialogBox.getWidth(), dialogBox.getHeight(), 0, left, top, 24);

    drawRegion(dialogBox, 0, 0, dialogBox.getWidth(), dialogBox.getHeight(), 2, left + 
      width, top, 20);

    drawRegion(dialogBox, 0, 0, dialogBox.getWidth(), dialogBox.getHeight(), 3, left + 
      width, top + height, 20);

    drawRegion(dialogBox, 0, 0, dialogBox.getWidth(), dialogBox.getHeight(), 6, left, top + 
      height, 24);

    if (badge != null)
      g.drawImage(badge, left + width + 11, top + height + 13, 40);
  }

  private void drawOptions(Graphics g, int[] items, int selected)
  {
    // optionOffset slides the frame and labels left together. optionLabels must have at least
    // items.length entries.
    int x = 30 - optionOffset;

    drawFrame(g, x, 51);

    for (byte i = 0; i < items.length; i = (byte)(i + 1)) {
      if (selected == i) {
        GameData.drawText(g, optionLabels[i], 16711680, 16777215, x + 58, 41 + i * 27 + 
          30, 17);
      }
      else {
        GameData.drawText(g, optionLabels[i], 0, 16777215, x + 58, 41 + i * 27 + 30, 17);
      }
    }
  }

  /**
   * The left half of chooseIconImage marks an active slot and the right half a chosen one. Both
   * can appear on the same slot.
   */
  private void drawSlot(int slotIndex, boolean active, boolean chosen)
  {
    if (active) {
      drawRegion(this.chooseIconImage, 0, 0, this.iconHalfW, this.iconH, 0, GameData.slotPositions[slotIndex][0], GameData.slotPositions[slotIndex][1] - 
        getScrollOffset(), 3);
    }

    if (chosen)
      drawRegion(this.chooseIconImage, this.iconHalfW, 0, this.iconHalfW, this.iconH, 0, GameData.slotPositions[slotIndex][0], GameData.slotPositions[slotIndex][1] - 
        getScrollOffset(), 3);
  }

  /**
   * Only acts while inputLocked2 is set. Each listed state sets its own mask bit before queuing
   * action 9, and other states do nothing.
   */
  private static void handleSoftKeys()
  {
    if (inputLocked2)
    {
      if (screenState == 80) {
        addMaskBits(1);
        setPendingAction(9);
      } else if (screenState == 70) {
        addMaskBits(4);
        setPendingAction(9);
      } else {
        if (screenState != 120)
          return;
        addMaskBits(131072);
        setPendingAction(9);
      }
    }
  }

  private void drawIcon(Graphics g, int iconIndex) {
    // The shadow is drawn first so the icon covers it. Anchor 3 centres both at (88, 170 minus the
    // scroll offset).
    g.drawImage(this.iconShadow, 88, 170 - getScrollOffset(), 3);
    drawRegion(this.iconSheet, GameData.iconRects[iconIndex][0], GameData.iconRects[iconIndex][1], 
      GameData.iconRects[iconIndex][2], GameData.iconRects[iconIndex][3], 0, 88, 170 - 
      getScrollOffset(), 3);
  }

  private void drawGrid(Graphics g, int selected) {
    for (byte y = 0; y < 2; y = (byte)(y + 1)) {
      for (byte x = 0; x < 3; x = (byte)(x + 1)) {
        drawRegion(this.grid, 0 + x * 36, 0 + y * 40, 36, 40, 0, gridOrigin[0] + x * 44, 
          gridOrigin[1] + y * 55, 0);

        // Cells are numbered y * 3 + x, from 0 to 5. The selection frame blinks, drawn only when
        // introTimer is a multiple of 3.
        if ((selected != y * 3 + x) || (introTimer % 3 != 0)) continue;
        g.drawImage(this.chooseIconImage, gridOrigin[0] + x * 44, gridOrigin[1] + y * 
          55, 0);
      }
    }

    // dragX and dragY fall by 1 per frame and stop at 0.
    this.dragX -= 1;
    if (this.dragX < 0) {
      this.dragX = 0;
    }
    this.dragY -= 1;
    if (this.dragY < 0)
      this.dragY = 0;
  }

  /**
   * Each frame, slotFlash moves 6 toward 20 for the two active slots and toward 0 for the others,
   * clamped to the range 0..20.
   */
  private void drawCards(Graphics g, int revealedA, int revealedB, int activeA, int activeB, int state)
  {
    int i;
    for (i = 0; i < slotFlash.length; i++) {
      if ((activeB == i) || (activeA == i)) {
        slotFlash[i] += 6;
        if (slotFlash[i] >= 20)
          slotFlash[i] = 20;
      } else {
        slotFlash[i] -= 6;
        if (slotFlash[i] <= 0)
          slotFlash[i] = 0;
      }
    }
    if (flashCountA > 0) {
      // The value is tested before the decrement, so a count of 4 gives hidden, shown, hidden,
      // shown and ends with the slot visible.
      slotRevealed[activeA] = flashCountA % 2 != 0;
      flashCountA = (byte)(flashCountA - 1);
      if (flashCountA == 0) {
        slotDone[activeA] = true;
        // These states queue the action as soon as the flash ends. Any other state waits on delay
        // instead.
        if ((state == 13) || (state == 9) || (state == 86) || (state == 87))
        {
          setPendingAction(state);
          inputLocked2 = false;
        }
        else delay = 20;
      }
    }
    if (flashCountB > 0)
    {
      slotActive[activeB] = flashCountB % 2 != 0;
      flashCountB = (byte)(flashCountB - 1);
      if (flashCountB == 0) {
        pickedIndexes[0] = GameData.slotValues[activeB];

        // pick five random slots whose value differs from the chosen one
        byte[] availableSlots = GameData.slotValues;
        // Indexes are kept as strings in a Vector. Removing each pick means the five extra indexes
        // never repeat, and pickedIndexes needs at least six entries.
        Vector slots = new Vector();
        for (int j = 0; j < availableSlots.length; j++) {
          if (availableSlots[j] != GameData.slotValues[pickedIndexes[0]]) {
            slots.addElement(new StringBuffer(String.valueOf(j)).toString());
          }
        }
        int j = 1; for (int section = 6; j < section; j++) {
          byte k = (byte)GameData.randomRange(0, slots.size() - 1);
          String slotIndex = (String)slots.elementAt(k);
          pickedIndexes[j] = Integer.parseInt(slotIndex);
          slots.removeElementAt(k);
        }

        setPendingAction(state);
        inputLocked2 = false;
        slotChosen[activeB] = true;
      }
    }

    // A slot is drawn only when it is both revealed and active, and only slots 0 to 5 are checked.
    if (slotRevealed[0] && slotActive[0]) {
      drawSlot(0, activeA == 0, activeB == 0);
    }
    if (slotRevealed[1] && slotActive[1]) {
      drawSlot(1, activeA == 1, activeB == 1);
    }
    if (slotRevealed[2] && slotActive[2]) {
      drawSlot(2, activeA == 2, activeB == 2);
    }
    if (slotRevealed[3] && slotActive[3]) {
      drawSlot(3, activeA == 3, activeB == 3);
    }
    if (slotRevealed[4] && slotActive[4]) {
      drawSlot(4, activeA == 4, activeB == 4);
    }
    if (slotRevealed[5] && slotActive[5]) {
      drawSlot(5, activeA == 5, activeB == 5);
    }
  }

  private void drawProgress(Graphics g, int percent)
  {
    int x = 160;
    int w = 104;

    GameData.drawText(g, new StringBuffer(String.valueOf(percent)).append("%").toString(), 
      16777215, 0, 88, 131, 17);

    g.setColor(0);

    GameData.drawText(g, "读取中...", 14513408, 0, 88, 54, 17);
  }

  private void drawBackground(Graphics g) {
    for (byte i = 0; i < 176 / this.background.getWidth() + 1; i = (byte)(i + 1))
      g.drawImage(this.background, 0 + i * this.background.getWidth(), 0, 0);
  }

  private void drawBackdrop(Graphics g)
  {
    drawTiledBackground(g);
  }

  private void drawTiledBackground(Graphics g)
  {
    for (byte i = 0; i < 176 / this.background.getWidth() + 1; i = (byte)(i + 1))
      g.drawImage(this.background, 0 + i * this.background.getWidth(), 0, 0);
  }

  private void setCursor(Graphics g, byte index, int y)
  {
    // An index of -1 leaves the cursor row unchanged.
    if (index == -1) {
      return;
    }
    this.cursorRow2 = index;
  }

  private void drawSprite(byte index, int x, int y, int anchor, boolean flag)
  {
    // flag false shifts the source x by one sprite width to reach the second frame.
    drawRegion(this.lowerMenuImage, GameData.spriteRects[index][0] + (flag ? 0 : GameData.spriteRects[index][2]), 
      GameData.spriteRects[index][1], 
      GameData.spriteRects[index][2], 
      GameData.spriteRects[index][3], 
      0, x, y, anchor);
  }

  private void drawSpritePair(Graphics g, byte index1, byte index2, int offset)
  {
    drawLabel(index1, true, offset, 0);
    drawLabel(index2, false, offset, 0);
  }

  /**
   * Returns the y after the last line so callers can keep stacking text. Modes other than 0 and 1
   * return y unchanged.
   */
  private static int drawMenuLines(int x, int y, int mode, int dirty) {
    if (mode == 0)
    {
      for (byte i = 0; i < 7; i = (byte)(i + 1)) {
        y = drawDialogText(i + 1410, currentGraphics, x, y, dirty, 17, 16777215);
        y += 12;
      }
    }
    else if (mode == 1)
    {
      for (byte i = 0; i < 14; i = (byte)(i + 1)) {
        y = drawDialogText(i + 1418, currentGraphics, x, y, dirty, 17, 16777215);
        y += 12;
      }
    }

    return y;
  }

  private static int drawMenuEntries(int x, int y, int mode, int dirty) {
    if (mode == 0) {
      for (byte i = 0; i < 15; i = (byte)(i + 1)) {
        // Entries 11 and 13 use the alternate colour.
        if ((i != 11) && (i != 13))
          y = drawMenuText(i + 1382, currentGraphics, x, y, dirty, 0, 16777215);
        else
          y = drawMenuText(i + 1382, currentGraphics, x, y, dirty, 0, 852148);
        y += 15;
      }
    }
    else if (mode == 101) {
    }
    else if (mode == 100) {
      y = drawMenuText(1392, currentGraphics, x, y, dirty, 0, 16777215);
      y += 15;
    }
    else if (mode == 1) {
      y = drawMenuText(1397, currentGraphics, x, y, dirty, 0, 852148);
      y += 15;
      y = drawMenuText(1398, currentGraphics, x, y, dirty, 0, 16777215);
      y += 15;
      y = drawMenuText(1399, currentGraphics, x, y, dirty, 0, 852148);
      y += 15;
      y = drawMenuText(1400, currentGraphics, x, y, dirty, 0, 16777215);
      y += 15;
      y = drawMenuText(1401, currentGraphics, x, y, dirty, 0, 852148);
      y += 15;
      y = drawMenuText(1402, currentGraphics, x, y, dirty, 0, 16777215);
      y += 15;
      y = drawMenuText(1403, currentGraphics, x, y, dirty, 0, 852148);
      y += 15;
      y = drawMenuText(1404, currentGraphics, x, y, dirty, 0, 16777215);
      y += 12;
    } else if (mode == 2) {
      y = drawMenuText(1406, currentGraphics, x, y, dirty, 0, 16777215);
      y += 12;
    }

    return y;
  }

  /**
   * max is incremented so that value == max still fits inside h. The scale is kept in hundredths
   * to limit integer truncation. For example, h = 100 and max = 9 give a step of 1000, so value 3
   * puts a 10 px marker at y + 30.
   */
  private static void drawBarGraph(Graphics g, int x, int y, int h, int value, int max)
  {
    max++;
    g.setColor(6842472);
    g.drawLine(x, y, x, y + h);
    g.drawLine(x + 2, y, x + 1, y + h);

    g.setColor(7171704);
    g.drawLine(x + 1, y, x + 1, y + h);
    g.drawLine(x + 1 + 1, y, x + 1 + 1, y + h);

    int v = value * (h * 100 / max);
    g.setColor(14923525);
    g.drawLine(x, y + v / 100, x, y + v / 100 + h * 100 / max / 100);
    g.drawLine(x + 2, y + v / 100, x + 2, y + v / 100 + h * 100 / max / 100);

    g.setColor(16768078);
    g.drawLine(x + 1, y + v / 100, x + 1, y + v / 100 + h * 100 / max / 100);
    g.drawLine(x + 1 + 1, y + v / 100, x + 1 + 1, y + v / 100 + h * 100 / max / 100);
  }

  private void drawSideBox(Graphics g, int rightX, int topY)
  {
    // The box is placed 18 px left of rightX, with three mirrored copies of eventBox making the
    // other corners.
    int x = rightX - 18;
    int y = topY;

    g.drawImage(this.eventBox, x, y, 20);

    drawRegion(this.eventBox, 0, 0, this.eventBox.getWidth(), this.eventBox.getHeight(), 2, x + 
      this.eventBox.getWidth(), y, 20);

    drawRegion(this.eventBox, 0, 0, this.eventBox.getWidth(), this.eventBox.getHeight(), 3, x + 
      this.eventBox.getWidth(), y + this.eventBox.getHeight(), 20);

    drawRegion(this.eventBox, 0, 0, this.eventBox.getWidth(), this.eventBox.getHeight(), 1, x, y + 
      this.eventBox.getHeight(), 20);
  }

  private void drawBox(Graphics g, int x, int y, int w, int h)
  {
    drawSideBox(g, x, y);
  }

  private void drawBorder(Graphics g, int x, int y, int w, int h)
  {
    drawBorderLines(g, x, y, w, h);
  }

  private static void drawBorderLines(Graphics g, int x, int y, int w, int h)
  {
    g.setColor(1776411);
    g.drawRect(x, y, w, h);
    g.setColor(9868694);
    g.drawRect(x + 1, y + 1, w - 2, h - 2);
  }

  /**
   * moveUp and moveDown decay by 1 per frame, easing the arrows back toward their rest position.
   */
  private void drawCounter(Graphics g, int startX, int topY, int w, int current, int total)
  {
    this.moveUp -= 1;
    if (this.moveUp < 0) {
      this.moveUp = 0;
    }
    g.drawImage(this.arrowImage, startX - 15 - this.moveUp, topY + 1, 0);

    this.moveDown -= 1;
    if (this.moveDown < 0)
      this.moveDown = 0;
    drawRegion(this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 2, startX + w + 16 + this.moveDown, topY + 1, 24);

    // The count is shown 1-based, so current 0 of total 5 reads 1/5.
    GameData.drawText(g, new StringBuffer().append(current + 1).append("/").append(total).toString(), 
      16777215, 47871, startX + (w >> 1), topY + 1, 17);
  }

  private void drawLabel(int index, boolean leftAlign, int y, int x)
  {
    if (index == -1) {
      return;
    }
    // commonBack holds the left and right label backs side by side, each half its width. The label
    // is placed against the bottom of the 208 px screen.
    byte width = (byte)(this.commonBack.getWidth() / 2);
    byte height = this.backHeight;
    drawRegion(this.commonBack, leftAlign ? 0 : width, 0, width, height, 2, leftAlign ? x : 
      176 - width - x, 208 - height + y, 0);

    currentGraphics.setColor(0);
    if (leftAlign)
      currentGraphics.drawString(GameData.labels[index], (width >> 2) + 3, y + 205, 33);
    else
      currentGraphics.drawString(GameData.labels[index], 176 - (width >> 2) - x - 3, y + 205, 
        33);
  }

  private void drawSoundToggle(Graphics g, int level)
  {
    drawFrame(g, 30, 24);
    GameData.drawText(g, "声音开关", 16777215, 0, 88, 68, 17);
    // Any positive level shows the on label in red.
    if (level > 0) {
      GameData.drawText(g, "开", 16711680, 0, 88, 96, 17);
    }
    else {
      GameData.drawText(g, "关", 16777215, 0, 88, 96, 17);
    }

    this.dragX -= 1;
    this.dragY -= 1;
    if (this.dragX < 0) {
      this.dragX = 0;
    }
    if (this.dragY < 0) {
      this.dragY = 0;
    }
    // The arrows appear only while soundOn is set.
    if (soundOn)
    {
      g.drawImage(this.arrowImage, 60 + this.dragX, 96, 24);

      drawRegion(this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 2, 111 - this.dragY, 96, 0);
    }
  }
}
