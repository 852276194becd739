import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas
  implements Runnable
{
  private static DirectGraphics directGraphics;
  private int viewWidth;
  private int viewHeight;
  private int viewState;
  private static SplashScreen gameView = null;
  private static Image helpBackImage;
  private static boolean gamePaused;
  private static String[] imageNames;
  private static byte[][] tileRanges;
  static final int mapSize;
  public static Image[] imageCache;
  public static Image animationImage;
  static Sprite[] resourceEntries;
  static byte[] levelData;
  static int[] frameTable;
  static short[] pageInfo;
  private static int entryCount;
  static Frame[] sprites;
  static short[] colOffsets;
  private static short[] spritePrev;
  static int spriteHead;
  private static int spriteFree;
  private static short[] spriteOrder;
  private static int spriteCursor;
  private static int[] spriteOwner;
  private static int spriteCount;
  static int menuIndex;
  private static int groupCount;
  private static short[] groupIds;
  private static byte[] groupSizes;
  private static short[][] groupShortTable;
  static byte[][][] tileData;
  static int menuTimer;
  static int selectedIndex;
  static int frameCounter;
  private static int pendingAction;
  private static Frame currentScene;
  private static boolean sceneChanged;
  static int offsetX;
  static int screenState2;
  private static short[] playerStats;
  private static int pageCount;
  static int[] offsets;
  private static int animationId;
  private static short[] tileFlags;
  private static int pendingCount;
  private static int targetSlot;
  private static int leftX;
  static int frameCounter2;
  private static int rightX;
  static int pauseTime;
  static int frameCounter3;
  static int phase;
  private Image bgImage;
  public static int bgWidth;
  private static int bgHeight;
  private boolean paintEnabled;
  static boolean exitRequested;
  boolean needsRepaint;
  private boolean paused;
  private static boolean hasStarted;
  private static long frameStartTime;
  private static boolean hidden;
  private boolean active;
  private Image hpFrontImage;
  private Image hpBackImage;
  private int hpBackWidth;
  private Image tpImage;
  private int tpWidth;
  private static Image menuImage;
  private Image winIconImage;
  private static int winIconFrameWidth;
  static boolean inGame;
  static int focusIndex;
  static int clientAnimationId;
  private static short[] tempBuffer;
  static boolean[] keyAlive;
  static int cameraX;
  private static int comboOwner;
  private static int comboState;
  private static int lastCombo;
  static int bonusMultiplier;
  private static int stageScore;
  private static int totalCombo;
  private static int bonusBase;
  private static int stageSum;
  private Image dialogImage;
  private static int animFrame;
  private byte lineSpacing;
  static int frameStep;
  static boolean flagReady;
  static int baseY;
  static boolean[] keyPressed;
  static int cursorX;
  static int cursorY;
  static int fadeBlue;
  static boolean inputLocked;
  static boolean pendingActionFlag;
  static short[][] levelMapA;
  static short[][] levelMapB;
  private static int sequenceIndex;
  private static int stepTimer;
  private static int stepCount;
  private static boolean stepReady;
  static int currentMap;
  static boolean curtainClosing;
  static boolean[] buttonStates;
  private static int wipeCurrent;
  private static int wipeSpeed;
  private static int wipeTarget;
  private static int wipeDirection;
  private static boolean failed;
  static short cameraX2;
  static short cameraY;
  static boolean dialogActive;
  static int dialogIndex;
  static int anim;
  private static int[] pickedIndexes;
  static boolean dirty;
  static int levelIndex;
  private static Frame playerEntity;
  private static int inputFlags;
  static short[][] levelEntries;
  static int levelStride;
  private static int menuPageIndex;
  static int screenState;
  static int introTimer;
  private static byte previousState;
  static Graphics graphicsContext;
  private int lastGameState;
  private static Font font;
  private static int playSeconds;
  private static int backTarget;
  static final Font smallFont;
  private static boolean changed;
  private static int justHeld;
  private static int justPressed;
  private static int justReleased;
  private static int prevKeys;
  private static int newKeys;
  private static int newKeysLatched;
  private static int pendingKeys;
  private static int holdFrames;
  private static int keyState;
  private static int[] keyQueue;
  private static int queueTail;
  private static int queueHead;
  private static final int[][] buttonRects;
  private static byte[] scriptData;
  private static int scriptCount;
  public static String[] menuItems;
  private static byte[] entryTypes;
  private static String[] dialogStrings;
  private static String[] menuStrings;
  private static DataInputStream loader;
  private Image lowerMenuImage;
  private Image background;
  private Frame stage;
  private static int[] itemWidths;
  private static int[] itemHeights;
  private static byte cursorRow;
  private static boolean[] itemChecked;
  private static boolean fadingIn;
  private static boolean fadingOut;
  private static boolean actionPending;
  private static int pendingActionId;
  private static int cursorPos;
  private Image commonBack;
  private byte backHeight;
  private static byte listIndex;
  private byte dirFlag;
  private Image chooseIconImage;
  private int iconHalfW;
  private int iconH;
  private Image iconSheet;
  private Image iconShadow;
  private static Image fadeImage;
  private static byte[] slotFlash;
  private static boolean[] slotRevealed;
  private static boolean[] slotActive;
  private static boolean[] slotDone;
  private static boolean[] slotChosen;
  private static byte flashCountA;
  private static byte flashCountB;
  private static byte delay;
  private static byte cursorDir;
  private static byte pressState;
  private static boolean inputLocked2;
  private static int animCounter;
  static int textPos;
  static int delayTicks;
  private static int fadeState;
  private static boolean scrollReset;
  private static int scrollMax;
  private static int cellIndex;
  private static int pageIndex;
  private static int rowIndex;
  private static int menuCursor;
  private static boolean menuOpen;
  private static int selectRow;
  private static int scrollPos;
  private static boolean confirmShown;
  private static int loadStage;
  private static int pageCount2;
  private static int moveCooldown;
  private static int moveCooldownReset;
  private static int boxX2;
  private static int boxY2;
  private static byte pageScroll;
  private Image pingfenImage;
  private Image pingfenZiImage;
  private Frame focusFrame;
  private Image cacheImageB;
  private static int blinkA;
  private static int blinkB;
  private Image cacheImageA;
  private Image mainMenuImage;
  private static int menuImageW;
  private static int menuItemH;
  private static int introFrames;
  private static byte blinkPhase;
  private static boolean loaded;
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
  private static int idleCounter;
  private boolean enterPending;
  private byte cursorRow2;
  private static int scrollTarget;
  private static int baseY2;
  private static int baseOffset;
  private static int scrollBias;
  private static int rectX1;
  private static int rectY1;
  private static int rectX2;
  private static int rectY2;
  private static int boxX;
  private static int boxY;
  private static int boxW;
  private static int boxH;
  private static int listX;
  private static int listY;
  private static int listW;
  private static int listH;
  private static Image dialogBox;
  private byte moveUp;
  private byte moveDown;
  private Image arrowImage;
  static boolean soundOn;
  static boolean musicOn;
  private static boolean soundReady;
  private static Player player;
  private static int modeId;
  private static int softKey;
  private static int navKey;
  private static int lastKey;
  private static int lastKeyRaw;
  private static EnemyClient battlePlayer;
  private static byte choice;
  private static byte[] lineLengths;
  private static String pendingText;
  private static int blinkFrame;
  private static int lineHeight;
  private static int textMargin;
  private static String[] lines;
  private static int scrollLine;
  private byte[] dataBuf;
  private static Vector wrapLines;

  static
  {
    String[] backgroundNames = { "/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b3_2", "/b3_1", "/b3_2", "/b3_1", "/b3_2", "/b3_1",
        "/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b1_1", "/b1_2" };
    byte[] levelKinds = new byte[10];
    levelKinds[3] = 2;
    levelKinds[4] = 1;
    levelKinds[5] = 1;
    levelKinds[6] = 1;
    levelKinds[7] = 2;
    levelKinds[9] = 2;
    imageNames = new String[] { "hero01.img", "hero02.img", "hero03.img", "hero04.img", "hero05.img", "hero06.img",
        "hero01_skill.img", "hero02_skill.img", "hero03_skill.img", "hero04_skill.img", "hero05_skill.img",
        "anniu.img", "word.img", "light.img", "/Ui01.img", "/duihua.img", "pingfenzimu.img" };
    tileRanges = new byte[][] { { 6, 13 }, { 7, 13 }, { 8, 13 }, { 9, 13 }, { 10, 13 } };
    // mapSize is one more than the number of image names, 18 here.
    imageCache = new Image[mapSize = imageNames.length + 1];
    menuIndex = 0;
    playerStats = new short[4];
    targetSlot = -1;
    frameCounter3 = 0;
    phase = 0;
    hasStarted = false;
    hidden = false;
    short[][] heroPositions = { { 36, 279 }, { 70, 298 }, { 121, 298 }, { 180, 298 }, { 208, 279 } };
    focusIndex = 0;
    clientAnimationId = 1;
    tempBuffer = new short[2];
    keyAlive = new boolean[2];
    short[] selectWidths = { 48, 48, 48, 48 };
    short[] selectYs = { 9, 21, 219, 207 };
    animFrame = 0;
    keyPressed = new boolean[2];
    pendingActionFlag = false;
    levelMapA = new short[0][];
    levelMapB = new short[0][];
    stepReady = false;
    curtainClosing = false;
    buttonStates = new boolean[2];
    wipeSpeed = 2;
    wipeTarget = 20;
    failed = false;
    dialogIndex = 0;
    anim = 0;
    pickedIndexes = new int[6];
    short[] columnXs = { 20, 74, 166, 222 };
    short[] rowYs = { 60, 180 };
    menuPageIndex = 0;
    introTimer = 0;
    font = Font.getFont(0, 0, 8);
    smallFont = Font.getFont(0, 0, 8);
    Font.getFont(0, 1, 16);
    changed = false;
    String[] messages = { "\u8fde\u63a5\u4e2d\uff0c\u8bf7\u7a0d\u540e", "\u8fde\u63a5\u6210\u529f",
        "\u8fde\u63a5\u5931\u8d25", "\u8f93\u5165\u4fe1\u606f\u6709\u8bef",
        "\u786e\u5b9a\u9000\u51fa\u6e38\u620f\uff1f", " \u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f",
        "\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f" };
    keyQueue = new int[6];
    int[][] rects = new int[8][];
    int[] upRect = new int[4];
    upRect[1] = 179;
    upRect[2] = 50;
    upRect[3] = 30;
    rects[0] = upRect;
    rects[1] = new int[] { 126, 179, 50, 30 };
    int[] leftRect = new int[4];
    leftRect[1] = 236;
    leftRect[2] = 45;
    leftRect[3] = 46;
    rects[2] = leftRect;
    rects[3] = new int[] { 46, 264, 50, 50 };
    rects[4] = new int[] { 96, 264, 48, 50 };
    rects[5] = new int[] { 144, 264, 48, 50 };
    rects[6] = new int[] { 194, 236, 46, 46 };
    rects[7] = new int[] { 64, 270, 113, 44 };
    buttonRects = rects;
    byte[] entrySizes = { 4, 3, 4, 8, 4, 4, 4, 4, 3, 3 };
    itemChecked = new boolean[3];
    fadingIn = false;
    fadingOut = false;
    actionPending = false;
    cursorPos = 0;
    listIndex = 0;
    slotFlash = new byte[6];
    slotRevealed = new boolean[6];
    slotActive = new boolean[6];
    slotDone = new boolean[6];
    slotChosen = new boolean[6];
    flashCountA = 0;
    flashCountB = 0;
    delay = 0;
    cursorDir = 0;
    pressState = -1;
    inputLocked2 = false;
    animCounter = 0;
    textPos = 0;
    delayTicks = 0;
    fadeState = 0;
    scrollReset = true;
    scrollMax = 0;
    cellIndex = 0;
    pageIndex = 0;
    rowIndex = 0;
    menuCursor = 0;
    menuOpen = false;
    selectRow = 0;
    scrollPos = 0;
    loadStage = 0;
    pageCount2 = 0;
    moveCooldown = 0;
    moveCooldownReset = 5;
    boxX2 = 0;
    boxY2 = 0;
    pageScroll = 0;
    blinkA = 40;
    blinkB = 1;
    introFrames = 0;
    blinkPhase = 0;
    loaded = false;
    fadeLevel = 0;
    dirtyCounter = 0;
    optionLabels = new String[] { "\u7ee7\u7eed\u6e38\u620f", "\u5e2e\u52a9\u4fe1\u606f", "\u9000\u51fa\u6e38\u620f" };
    optionOffset = 188;
    gridOrigin = new int[] { 25, 53 };
    (new short[1][])[0] = new short[] { 112, 78 };
    short[][] anchorOffsets = { { -13, -13 }, { 119, 25 }, { 4, 58 }, { 16, 171 } };
    soundOn = true;
    musicOn = true;
    soundReady = true;
    player = null;
    String[] musicPaths = { "/game_cg", "/game_menu", "/game_win", "/game_lost", "/heroselect", "/lv1", "/lv1", "/lv1",
        "/lv1", "/lv1", "/lv1" };
    modeId = 2;
    String[] mimeTypes = { "audio/x-wav", "audio/mpeg" };
    String[] soundPaths = { "/atk.wav", "/ding.wav", "/Subatk.wav", "/MenuChoose.wav", "/OKChoose.wav" };
    softKey = 268435455;
    navKey = 268435455;
    lastKey = 268435455;
    lastKeyRaw = 268435455;
    choice = 0;
    pendingText = "\u6a21\u5f0f\u672a\u5f00\u542f";
    blinkFrame = 0;
    lineHeight = 19;
    textMargin = 24;
    scrollLine = 0;
    wrapLines = null;
  }

  // true when the image index belongs to one of the two selected heroes
  private static boolean isTileInView(int j)
  {
    // Hero i owns the image indices in tileRanges[i], so hero 0 uses 6 and 13.
    for (int i = 0; i < tileRanges.length; i++)
    {
      if ((focusIndex != i) && (clientAnimationId != i))
        continue;
      for (int k = 0; k < tileRanges[i].length; k++)
      {
        if (tileRanges[i][k] == j)
        {
          return true;
        }
      }
    }
    return false;
  }

  private static void initSprites()
  {
    sprites = new Frame[50];
    colOffsets = new short[50];
    spritePrev = new short[50];
    spriteOrder = new short[50];
    spriteOwner = new int[50];
    for (int i = 0; i < 50; i++)
    {
      sprites[i] = new Frame();
    }
    // Must come after every Frame is created, since resetSprites calls reset on each slot.
    resetSprites();
  }

  // puts all 50 slots into the free list (colOffsets = next, spritePrev = previous)
  private static void resetSprites()
  {
    spriteCount = 0;
    for (int i = 0; i < 50; i++)
    {
      colOffsets[i] = (short)(i + 1);
      spritePrev[i] = (short)(i - 1);
      sprites[i].slot = -1;
      sprites[i].reset();
      // Dynamic sprite ids start as -slot - 64. Negating one and keeping the low six bits gives
      // back the slot: slot 5 gets -69, and 69 & 0x3F = 5. This works only while the pool has at
      // most 64 slots.
      spriteOwner[i] = (-i - 64);
    }
    // Closes the free list at both ends; no sprite is live after this.
    colOffsets[49] = -1;
    spritePrev[0] = -1;
    spriteFree = 0;
    spriteHead = -1;
  }

  /**
   * Takes the first free slot and pushes it on the head of the live list, so the live list runs
   * newest first. Returns null when all 50 slots are in use or activate fails.
   */
  static Frame spawnSprite(int i, boolean force)
  {
    short slot = (short)spriteFree;
    if (slot < 0)
    {
      return null;
    }
    // Dynamic sprites and forced spawns always take a slot. A map object is spawned only when
    // tileFlags shows it has no live slot, so one object does not hold two slots.
    int j = ((i < 0) || (force) || (tileFlags[i] < 0)) ? 1 : 0;
    if ((j == 0) || (!sprites[slot].activate(slot, i)))
    {
      return null;
    }
    if (i >= 0)
    {
      // tileFlags maps a map object to its live slot, with -1 meaning none. releaseSprite restores
      // the -1.
      tileFlags[i] = slot;
    }
    else
    {
      // The sprite's id becomes the slot's current owner value, which findSprite later checks
      // against.
      sprites[slot].id = (i = spriteOwner[slot]);
    }
    // move the slot from the free list to the head of the live list
    spriteFree = colOffsets[slot];
    if (spriteFree >= 0)
    {
      spritePrev[spriteFree] = -1;
    }
    colOffsets[slot] = (short)spriteHead;
    if (spriteHead >= 0)
    {
      spritePrev[spriteHead] = slot;
    }
    spriteHead = slot;
    spriteCount += 1;
    if (i >= 0)
    {
      // Only map objects get spawn(). Dynamic sprites stay as activate left them.
      sprites[slot].spawn();
    }
    return sprites[slot];
  }

  /**
   * Unlinks slot i from the live list and pushes it on the head of the free list. Returns null
   * without touching the lists if release() reports false, and also returns null on any exception.
   */
  static Frame releaseSprite(int i)
  {
    try
    {
      if (!sprites[i].release())
      {
        return null;
      }
      int j;
      if ((j = sprites[i].id) >= 0)
      {
        tileFlags[j] = -1;
      }
      else
      {
        // Each release lowers the owner value by 64 and leaves its low six bits alone. An id
        // handed out earlier (slot 5: -69, now -133) then stops matching, and findSprite returns
        // null for it.
        spriteOwner[i] -= 64;
      }
      if (spritePrev[i] >= 0)
      {
        colOffsets[spritePrev[i]] = colOffsets[i];
      }
      else
      {
        spriteHead = colOffsets[i];
      }
      if (colOffsets[i] >= 0)
      {
        spritePrev[colOffsets[i]] = spritePrev[i];
      }
      spritePrev[i] = -1;
      colOffsets[i] = (short)spriteFree;
      if (spriteFree >= 0)
      {
        spritePrev[spriteFree] = (short)i;
      }
      spriteFree = i;
      spriteCount -= 1;
    }
    catch (Exception e)
    {
      return null;
    }
    return sprites[i];
  }

  // ids >= 0 are map objects, negative ids are dynamic sprites keyed by slot
  private static Frame findSprite(int i)
  {
    int j;

    if (i >= 0)
    {
      j = tileFlags[i];
    }
    else
    {
      j = -i & 0x3F;
      // A negative id is accepted only if it equals the slot's current owner value, so ids of
      // released sprites are rejected.
      j = i == spriteOwner[j] ? j : -1;
    }
    if (j < 0)
    {
      if (i >= 0)
      {
        Frame frame;
        // A map object that is not live is spawned on demand. This can still return null when the
        // free list is empty or activate refuses.
        return frame = spawnSprite(i, true);
      }
      return null;
    }
    return sprites[j];
  }

  private static void clearSelection()
  {
    // Ends the running group and the pending action. pendingAction must be a valid object index
    // here, since it indexes tileFlags.
    menuTimer = selectedIndex = -1;
    short j;
    if ((j = tileFlags[pendingAction]) >= 0)
    {
      // The pending object's offsets entry gets bit 64 before its live slot is freed.
      offsets[pendingAction] |= 64;
      releaseSprite(sprites[j].slot);
    }
    pendingAction = -1;
    currentScene = null;
    sceneChanged = gamePaused = false;
    targetSlot = -1;
  }

  private static void resetScroll()
  {
    screenState2 = offsetX = 0;
  }

  private static void resetGame()
  {
    resetSprites();
    pendingCount = 0;
    // Marks every map object as not live, matching the pool that resetSprites just emptied.
    for (int i = 0; i < pageCount; i++)
    {
      tileFlags[i] = -1;
    }
    selectedIndex = menuTimer = -1;
    pendingAction = -1;
    currentScene = null;
    sceneChanged = false;
    resetScroll();
    playerStats[3] = (playerStats[2] = playerStats[1] = playerStats[0] = 0);
    System.gc();
  }

  private static void updateGame()
  {
    int i = spriteHead;
    if (hasMode(1) && !dirty)
    {
      // Tutorial steps are stored per hero, levelStride entries apart, and indexed by levelIndex.
      short[] entry = levelEntries[(levelIndex + focusIndex * levelStride)];
      if (playerEntity.action != 17)
      {
        // A step with entry[0] == 0 waits for a key bit while player one is idle. A value of 30
        // means 16384, 40 means 32768, and any other n means 1 << (4 + n), so n = 2 gives 64.
        if (entry[0] == 0)
        {
          if (Frame.playerOne.moveState == 0)
          {
            if (entry[1] == 30)
            {
              if (checkInput(Frame.playerOne, 16384))
                advanceTutorial();
            }
            else if (entry[1] == 40)
            {
              if (checkInput(Frame.playerOne, 32768))
                advanceTutorial();
            }
            else if (checkInput(Frame.playerOne, 1 << (4 + entry[1])))
              advanceTutorial();
          }
        }
        else if (Frame.playerOne.hp < Frame.playerTwo.hp)
        {
          playerEntity.setAction(entry[2], false);
          if (Frame.playerOne.action == entry[1])
            advanceTutorial();
        }
        else if (entry.length > 3)
        {
          playerEntity.setAction(entry[4], false);
          if (Frame.playerOne.action == entry[3])
            advanceTutorial();
        }
        else if (Frame.playerOne.action == entry[1])
        {
          advanceTutorial();
        }
      }
    }
    // the next link is read before the update, which may release the sprite
    for (; i >= 0; i = spriteCursor)
    {
      spriteCursor = colOffsets[i];
      sprites[i].update();
    }
    if (menuTimer >= 0)
    {
      if (selectedIndex < 0)
      {
        for (i = spriteHead; i >= 0; i = colOffsets[i])
        {
          sprites[i].groupIndex = -1;
        }
        frameCounter = selectedIndex = 0;
        // On the first frame of a group, marks are cleared on all live sprites, then each member
        // is fetched or spawned and started with fresh group counters. The group runs until
        // selectedIndex reaches groupIds[menuTimer], with frameCounter rising by 3 each frame.
        for (i = 0; i < groupSizes[menuTimer]; i++)
        {
          short j = groupShortTable[menuTimer][i];
          Frame member = findSprite(j);
          member.groupIndex = i;
          member.groupTimer = 0;
          member.groupStep = 0;
          member.startGroup();
        }
        selectedIndex = 1;
        frameCounter = 3;
        sceneChanged = true;
        sceneChanged = true;
      }
      else
      {
        frameCounter += 3;
        selectedIndex += 1;
        if (selectedIndex >= groupIds[menuTimer])
        {
          clearSelection();
        }
      }
    }
    for (i = 0; i < pageCount; i++)
    {
      int k = offsets[i];
      if (tileFlags[i] < 0)
      {
        boolean visible = true;
        // Objects with flag 0x10 skip the bounds test and count as visible. Other objects are
        // tested against playerStats, using a rectangle read from pageInfo at four entries per
        // object.
        if ((k & 0x10) == 0)
        {
          short[] rect = Frame.tempRect;
          rect[0] = pageInfo[i << 2];
          rect[1] = pageInfo[(i << 2) + 1];
          rect[2] = pageInfo[(i << 2) + 2];
          rect[3] = pageInfo[(i << 2) + 3];
          visible = Geometry.intersects(playerStats, rect);
        }
        // hidden or flagged objects are spawned only as the target slot without flag 0x400
        if (!visible || ((k & 0x4) != 0) || ((k & 0x400) != 0))
        {
          if ((targetSlot != i) || ((k & 0x400) != 0))
          {
            continue;
          }
        }
        spawnSprite(i, false);
      }
    }
    // Counts update ticks; resetGame sets it back to zero.
    pendingCount += 1;
  }

  private void initLayout()
  {
    // Centres the 176-pixel view in the background: a 240-pixel background gives (240 - 176) >> 1
    // = 32.
    offsetX = (bgWidth - 176 >> 1);
    screenState2 = 0;
    frameCounter2 = 170;
    pauseTime = 170;
    leftX = offsetX + 44;
    // Fighters start 44 pixels in from each edge of the view. create takes positions shifted left
    // by 8.
    rightX = offsetX + 176 - 44;
    Frame.resetAll();
    Frame first = Frame.create(0 + focusIndex, 0, leftX << 8, frameCounter2 << 8, false);
    Frame second;
    // Modes 8 and 32 have no second fighter, so second stays null in those modes.
    if (!hasMode(8) && !hasMode(32))
    {
      second = Frame.create(0 + clientAnimationId, 0, rightX << 8, pauseTime << 8, true);
    }
    else
    {
      second = null;
    }
    // Mode 16 skips the entry animations.
    if (!hasMode(16))
    {
      first.enterFromLeft();
      if (!hasMode(8) && !hasMode(32))
        second.enterFromRight();
    }
    Frame.running = true;
    Frame.hitQueue = new Vector<>();
    Frame.effectQueue = new Vector<>();
  }

  private void paintGame(Graphics graphics)
  {
    graphics.setClip(0, 0, 176, 208);
    graphicsContext.setColor(0);
    graphicsContext.fillRect(0, 0, 176, 208);
    // Four 44-pixel strips cover the 176-pixel view, all shifted left by offsetX. The strips
    // alternate between transform 0 and 2.
    paintRegion(bgImage, 0, 0, 44, bgHeight, 0, -offsetX, 0, 0);
    paintRegion(bgImage, 0, 0, 44, bgHeight, 2, -offsetX + 44, 0, 0);
    paintRegion(bgImage, 0, 0, 44, bgHeight, 0, -offsetX + 88, 0, 0);
    paintRegion(bgImage, 0, 0, 44, bgHeight, 2, -offsetX + 132, 0, 0);

    // build a draw list sorted by layer, linked through spriteOrder
    int m = -1;
    for (int p2 = spriteHead; p2 >= 0; p2 = colOffsets[p2])
    {
      int layer;
      // Sprites with a negative layer are left out of the draw list and never painted.
      if ((layer = sprites[p2].layer) >= 0)
      {
        int i5 = m;
        int p1 = -1;
        // Insertion into a list kept in ascending layer order. The scan stops before the first
        // entry with an equal or higher layer, so a new sprite goes ahead of earlier ones on the
        // same layer. The live list is walked newest first, so among equal layers older sprites
        // paint first and newer ones end up on top.
        for (; (i5 >= 0) && (sprites[i5].layer < layer); i5 = spriteOrder[i5])
        {
          p1 = i5;
        }
        if (p1 < 0)
        {
          m = p2;
        }
        else
        {
          spriteOrder[p1] = (short)p2;
        }
        spriteOrder[p2] = (short)i5;
      }
    }
    // spriteCursor is reused as the paint cursor and ends at -1.
    spriteCursor = m;
    int i = 0;
    int hintDrawn = 0;
    while (spriteCursor >= 0)
    {
      graphicsContext.setClip(0, 0, 176, 208);
      // The full-screen colour fill runs at most once per frame, just before the first sprite
      // above layer 10. It covers the background and lower layers but not the layers above.
      // Clearing inputLocked keeps it from running again on later frames.
      if ((i == 0) && (sprites[spriteCursor].layer > 10))
      {
        i = 1;
        if ((Frame.states[19] != -1) && (inputLocked))
        {
          graphicsContext.setColor(cursorX, cursorY, fadeBlue);
          graphicsContext.fillRect(0, 0, 176, 208);
          inputLocked = false;
        }
      }
      // Screens 77 and 78 paint no sprites, only the background and drawNotice.
      if ((screenState != 78) && (screenState != 77))
      {
        // The hint box is drawn once, before the first sprite owned by either selected hero. Its
        // position comes from the player entity's y, shifted right by 8 to get pixels.
        if (((sprites[spriteCursor].owner == focusIndex) || (sprites[spriteCursor].owner == clientAnimationId)) && (hintDrawn == 0) && (hasMode(1)))
        {
          if (playerEntity.action != 17)
          {
            paintRegion(helpBackImage, 0, 0, helpBackImage.getWidth(), helpBackImage.getHeight(), 0, 88, (playerEntity.y - 5 >> 8) + 4, 24);
            paintRegion(helpBackImage, 0, 0, helpBackImage.getWidth(), helpBackImage.getHeight(), 2, 88, (playerEntity.y - 5 >> 8) + 4, 20);
            if (!dirty)
              drawDialogText(1456 + levelIndex, graphicsContext, 88, (playerEntity.y - 5 >> 8) + 8, 176, 17, 16776960);
            else
              drawDialogText(1456 + levelIndex, graphicsContext, 88, (playerEntity.y - 5 >> 8) + 8, 176, 17, 16776960);
          }
          hintDrawn = 1;
        }
        sprites[spriteCursor].paint(graphics);
      }
      spriteCursor = spriteOrder[spriteCursor];
    }
    drawNotice();
  }

}
