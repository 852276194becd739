/*
 * Runs the whole game from one full-screen canvas. A frame thread requests a repaint about every
 * 80 ms, and paint takes one queued key state, then dispatches on screenState to draw and update
 * the current screen in the same pass. setState switches screens, loading each screen's layout
 * from GameData.layouts and starting a fade; menu screens queue their next state with
 * setPendingAction and let updateState finish the fade before switching. Fight screens drive a
 * pool of 50 Frame slots kept on doubly linked live and free lists, spawning map objects from a
 * level block read out of /c.bin and painting them by layer over a strip background and HUD. Key
 * and pointer events become bit masks in a six-entry ring queue, inputFlags holds the mode bits
 * that pick which flow of screens and rules applies, and sprite entries, images and level data
 * load over many frames through the loadStage and levelLoadStep counters.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import com.nokia.mid.ui.DirectUtils;
import java.io.IOException;
import javax.microedition.media.Controllable;
import javax.microedition.media.control.VolumeControl;

/**
 * Runnable is only for the frame thread started by startLoop; every drawing and logic step happens
 * inside paint.
 */
public final class GameCanvas extends FullCanvas
  implements Runnable
{
  /**
   * Refreshed from the current Graphics at the start of every paint; drawRegion uses it for the
   * flipped and rotated draws that plain Graphics cannot do.
   */
  private static DirectGraphics directGraphics;
  /**
   * Run totals for the rating screen of state 91: combo, seconds and health, cleared together at
   * loading step 18 of the menu loading screens.
   */
  private int comboTotal;
  private int secondsTotal;
  private int healthTotal;
  /**
   * Shown by state 110 at start-up and by state 3 for the exit prompt; run keeps calling its
   * animation until SplashScreen.finished is set, and only then starts repainting the canvas.
   */
  private static SplashScreen gameView = null;
  private static Image helpBackImage;
  private static boolean gamePaused;
  /**
   * The position in this list is the imageCache slot: updateLoading walks every slot and decides
   * by index whether to load it, slots 0 to 5 being the hero sheets isPlayerIndex accepts.
   */
  private static String[] imageNames;
  /**
   * One row per hero index 0 to 4 listing extra imageCache slots that hero needs;
   * isSelectedHeroImage consults a row only for heroOne or heroTwo, and every row includes slot
   * 13.
   */
  private static byte[][] heroImages;
  static final int imageCacheSize;
  /**
   * Images for the current level, indexed like imageNames; ensureImageLoaded fills only empty
   * slots and clearLevelImages leaves this array alone, so a later level reuses whatever is
   * already loaded.
   */
  public static Image[] imageCache;
  /**
   * Created at loading time only when both sides use the same hero, from that hero's sheet.
   */
  public static Image animationImage;
  /**
   * One Sprite per entry of /a.bin, filled by loadEntries; an entry whose type byte has the top
   * bit set points at the Sprite of an earlier entry instead of owning one.
   */
  static Sprite[] resourceEntries;
  /**
   * Raw bytes of the level block read by loadLevelData; parseLevelData copies what it needs out of
   * it and resetLevel drops the array.
   */
  static byte[] levelData;
  /**
   * Byte offset in levelData where each map object's record starts.
   */
  static int[] frameTable;
  /**
   * Four shorts per map object, stored at index object * 4, giving the box updateGame tests
   * against viewRect.
   */
  static short[] objectRects;
  private static int entryCount;
  /**
   * Fixed pool of 50 Frame slots; a slot index is what the link arrays below, objectSlots and the
   * draw order all hold.
   */
  static Frame[] sprites;
  /**
   * Next link of each slot. A slot is on either the live list or the free list, never both, so one
   * pair of link arrays serves both lists, with -1 ending each.
   */
  static short[] spriteNext;
  private static short[] spritePrev;
  /**
   * First slot of the live list, -1 when nothing is live; spawnSprite pushes new slots here, so
   * the list runs from newest to oldest.
   */
  static int spriteHead;
  /**
   * First slot of the free list, -1 once all 50 slots are in use, in which case spawnSprite
   * returns null.
   */
  private static int spriteFree;
  /**
   * Draw-order links rebuilt by paintGame each frame, kept apart from the live-list links so
   * sorting never disturbs them.
   */
  private static short[] spriteOrder;
  /**
   * Iteration cursor shared by updateGame and paintGame; it holds the next slot before the current
   * one is handled, so the current sprite may be released during its own update.
   */
  private static int spriteCursor;
  /**
   * Id handed to a dynamic sprite in each slot. The low six bits of its negation give the slot
   * back, and each release lowers it by 64, so an id kept from an earlier occupant stops matching.
   */
  private static int[] spriteOwner;
  /**
   * Number of live slots: spawnSprite adds one and releaseSprite takes one away.
   */
  private static int spriteCount;
  static int menuIndex;
  private static int groupCount;
  /**
   * Number of frames each scripted group runs before clearSelection ends it.
   */
  private static short[] groupLengths;
  private static byte[] groupSizes;
  /**
   * Map object ids that take part in each group; updateGame fetches or spawns each one when the
   * group starts.
   */
  private static short[][] groupMembers;
  /**
   * Per group and member, a byte block eight bytes per step copied out of the level data by
   * parseLevelData.
   */
  static byte[][][] tileData;
  /**
   * Group being played by updateGame, -1 when none.
   */
  static int activeGroup;
  /**
   * Frames the active group has run; -1 means a group is set but its members have not been started
   * yet.
   */
  static int groupFrame;
  /**
   * Rises by 3 per frame of group playback, from 0 on the starting frame.
   */
  static int frameCounter;
  /**
   * Map object index released when the running group ends; -1 when none.
   */
  private static int pendingAction;
  private static Frame currentScene;
  private static boolean sceneChanged;
  /**
   * Horizontal scroll of the fight view in pixels; initLayout centres it and paintGame draws the
   * background and fighter positions relative to it.
   */
  static int offsetX;
  static int offsetY;
  /**
   * Rectangle that updateGame tests each object's box against with Geometry.intersects; resetGame
   * and resetLevel set all four values to 0.
   */
  private static short[] viewRect;
  /**
   * Number of map objects in the loaded level, read from the first two bytes of levelData.
   */
  private static int objectCount;
  /**
   * Per-object flags from the level data: 0x10 skips the visibility test, 0x4 and 0x400 hold back
   * spawning, and clearSelection adds 64 to the object it releases.
   */
  static int[] objectFlags;
  private static int animationId;
  /**
   * Live slot of each map object, -1 while it has none; this is what keeps an object from being
   * spawned twice.
   */
  private static short[] objectSlots;
  /**
   * Counts updateGame calls since the last reset.
   */
  private static int pendingCount;
  /**
   * Map object index that may still be spawned when hidden or flagged 0x4, as long as it lacks
   * 0x400; -1 for none.
   */
  private static int targetSlot;
  /**
   * Start positions of the two fighters in pixels, set by initLayout 44 px in from each edge of
   * the 176-px view.
   */
  private static int leftX;
  static int leftY;
  private static int rightX;
  static int rightY;
  static int frameCounter3;
  static int phase;
  /**
   * Background strip of the fight; paintGame draws it four times side by side, alternating plain
   * and mirrored copies.
   */
  private Image bgImage;
  /**
   * Total background width, four times the strip width, used by initLayout to centre the view.
   */
  public static int bgWidth;
  private static int bgHeight;
  private boolean paintEnabled = true;
  /**
   * Ends the frame loop in run, which then closes the MIDlet.
   */
  static boolean exitRequested;
  /**
   * State 114 switches to its success view while this is true and clears it when that view is
   * left.
   */
  boolean uploaded = false;
  /**
   * Set when the upload starts in state 114; while true the prompt stops taking input and shows a
   * wait message instead.
   */
  private boolean uploading = false;
  private static boolean hasStarted;
  /**
   * Time the current frame started; run waits until 80 ms after it before requesting the next
   * repaint.
   */
  private static long frameStartTime;
  /**
   * Set by hideNotify; while true paint only draws a resume prompt and leaves the game untouched
   * until key mask 32768 is pressed.
   */
  private static boolean hidden;
  /**
   * Which row of the debug hero selector in state -1000 is being edited: true for heroOne, false
   * for heroTwo.
   */
  private boolean active = true;
  /**
   * Health and power bar images with cached widths, loaded at level step 68 and dropped by
   * clearLevelImages.
   */
  private Image hpFrontImage;
  private Image hpBackImage;
  private int hpBackWidth;
  private Image tpImage;
  private int tpWidth;
  private static Image menuImage;
  /**
   * Win markers: six frames side by side, one per hero index, each winIconFrameWidth pixels wide.
   */
  private Image winIconImage;
  private static int winIconFrameWidth;
  /**
   * True only while drawHud runs.
   */
  static boolean inGame;
  /**
   * Hero index of the left fighter; it also picks the win icon frame and the block of tutorial
   * rows.
   */
  static int heroOne;
  /**
   * Hero index of the right fighter; the single-fighter debug modes set it to -1.
   */
  static int heroTwo;
  private static short[] tempBuffer;
  static boolean[] keyAlive;
  /**
   * Round clock in ticks, set to roundSeconds * 12, so 99 seconds start it at 1188.
   */
  static int roundCountdown;
  /**
   * Which side owns the running combo: 0 none, 1 playerOne, 2 the other fighter.
   */
  private static int comboOwner;
  private static int comboState;
  /**
   * Combo count seen on the previous HUD frame; endCombo uses it to compute the bonus.
   */
  private static int lastCombo;
  /**
   * Highest combo reached by playerTwo's hits, shown on the round screen and added to the stage
   * score.
   */
  static int bestCombo;
  private static int stageScore;
  /**
   * Sum of triangular combo bonuses earned while the second side owned the combo.
   */
  private static int totalCombo;
  /**
   * Time bonus: each round won by playerOne adds 500 less 5 per second used.
   */
  private static int bonusBase;
  /**
   * Running sum of playerOne's remaining health over won rounds.
   */
  private static int stageSum;
  private Image dialogImage;
  /**
   * Total of accepted stage scores; state 114 shows and submits it, and entering state 120 clears
   * it.
   */
  private static int totalPoints;
  /**
   * Extra vertical offset of the rows on the round result screen.
   */
  private byte lineSpacing = 20;
  /**
   * Round length in seconds; the countdown holds 12 ticks per second.
   */
  static int roundSeconds = 99;
  /**
   * While set, the countdown stops and isPressed, isHeld and isReleased report no keys at all.
   */
  static boolean roundOver;
  static boolean timingReady;
  static int timingFrames;
  /**
   * Round outcome: updateCountdown sets 0 when playerOne is ahead, 1 when playerTwo is, 2 on equal
   * health; checkRoundResult also handles 3 and 4.
   */
  static int roundResult;
  /**
   * Both entries must be set before updateSequence ends the fight phase; resetRound clears them.
   */
  static boolean[] fightersSettled;
  /**
   * Colour of the full-screen flash that paintGame fills once per frame above layer 10 while
   * flashFillPending is set.
   */
  static int flashRed;
  static int flashGreen;
  static int flashBlue;
  static boolean flashFillPending;
  /**
   * True while a flash sequence from flashSteps is being stepped by updateSequence.
   */
  static boolean flashRunning;
  /**
   * Rows of {delay, repeat count} stepped by updateSequence.
   */
  static short[][] flashSteps;
  /**
   * Rows of {red, green, blue}, read at the same index as flashSteps.
   */
  static short[][] flashColours;
  /**
   * Position in the running sequence: current row, ticks waited, repeats done, and whether a step
   * fired on this tick.
   */
  private static int sequenceIndex;
  private static int stepTimer;
  private static int stepCount;
  private static boolean stepReady;
  /**
   * Height in pixels of each black curtain bar; initCurtain sets 104, updateCurtain shrinks it and
   * updateRoundEnd grows it again.
   */
  static int currentMap;
  /**
   * Set on a tied round; the next round is then not counted in battleStats[10], and state 62 skips
   * its special exits once.
   */
  static boolean curtainClosing;
  /**
   * One flag per fighter; states 62 and 63 wait until both are set before spawning the next
   * entities.
   */
  static boolean[] entryDone;
  /**
   * Wipe bar state for stepWipe: current height, step per call, end height, and direction, 0
   * closing, 1 opening and -1 idle.
   */
  private static int wipeCurrent;
  private static int wipeSpeed;
  private static int wipeTarget;
  private static int wipeDirection;
  /**
   * Set by shouldContinue when a failed challenge has points worth uploading; state 66 then offers
   * the upload.
   */
  private static boolean failed;
  /**
   * Stock values put back into battleStats[4] and [5] when a new round is laid out.
   */
  static short savedStockOne;
  static short savedStockTwo;
  /**
   * True only while updateRoundEnd rebuilds a story round.
   */
  static boolean dialogActive;
  /**
   * Counter for the opponent cycle of mode 131072 on the round screen; state 114 sets it back to
   * 0.
   */
  static int dialogIndex;
  /**
   * Index into pickedIndexes of the current opponent; reaching index 4 leads to the ending.
   */
  static int opponentIndex;
  /**
   * Opponent hero indices chosen on the selection screens.
   */
  private static int[] pickedIndexes;
  /**
   * Tutorial progress: whether all steps for the hero are done, and the current step index.
   */
  static boolean tutorialDone;
  static int tutorialStep;
  /**
   * The tutorial prompt entity created at level step 100.
   */
  private static Frame playerEntity;
  /**
   * Mode bits of the current flow; setInputBits replaces them all, addInputBits and clearInputBits
   * change single bits.
   */
  private static int inputFlags;
  /**
   * Tutorial rows from GameData.loadLevelTiles, stepsPerHero rows per hero in hero order.
   */
  static short[][] tutorialSteps;
  static int stepsPerHero;
  /**
   * Current step of updateLoading; setState(9) and startLoop set it back to 0.
   */
  private static int levelLoadStep;
  /**
   * Current screen; paint dispatches on it every frame.
   */
  static int screenState;
  /**
   * Frames since the last setState, raised at the end of each paint that does not return early.
   */
  static int introTimer;
  /**
   * Stored as a byte, so states above 127 wrap, 250 becoming -6.
   */
  private static byte previousState;
  /**
   * Graphics of the paint in progress; every static draw helper draws through it.
   */
  static Graphics graphicsContext;
  /**
   * Last state printed, so each change is logged once.
   */
  private int lastGameState = -99;
  private static Font font;
  /**
   * Frames spent in state 65; its decisions wait for 60 of them.
   */
  private static int resultTicks;
  /**
   * State to return to from the pause screens 11, 77 and 78.
   */
  private static int backTarget;
  static final Font smallFont;
  /**
   * Set once a sound choice is made; setVolume does nothing until then.
   */
  private static boolean changed;
  /**
   * Masks filled by the add*Bits methods and read by isPressed, isHeld and isReleased for contexts
   * other than Frame.ALT; clearKeyMasks empties all three.
   */
  private static int justHeld;
  private static int justPressed;
  private static int justReleased;
  /**
   * Keys that were down in the previous input cycle.
   */
  private static int prevKeys;
  /**
   * Keys that went down this cycle; isKeyDown and hasNewKeys read only this.
   */
  private static int newKeys;
  /**
   * Set to newKeys when the same key is pressed twice within 4 cycles, and cleared on the next
   * cycle without a new press.
   */
  private static int newKeysLatched;
  /**
   * Key waiting for a possible second press.
   */
  private static int pendingKeys;
  /**
   * Cycles since pendingKeys was recorded.
   */
  private static int holdFrames;
  /**
   * Keys currently down, built up by keyPressed and keyReleased.
   */
  private static int keyState;
  /**
   * Ring queue of key states, so presses shorter than a frame are still seen; queueHead is the
   * next to read and queueTail the next free slot.
   */
  private static int[] keyQueue;
  private static int queueTail;
  private static int queueHead;
  /**
   * Touch rectangles as {x, y, w, h}; entries 0 to 6 map to keys in state 10, 0 and 1 to the soft
   * keys on the main menu, and 7 to its confirm button.
   */
  private static final int[][] buttonRects;
  /**
   * Offset table of /c.bin, four bytes per level holding the end offset of that level's block.
   */
  private static byte[] scriptData;
  private static int scriptCount;
  /**
   * Every string from /s.bin; ranges 1360 to 1409 and 1410 to 1481 are moved out into menuStrings
   * and dialogStrings.
   */
  public static String[] menuItems;
  /**
   * Type byte of each /a.bin entry; the top bit marks an alias of the entry named by the low seven
   * bits.
   */
  private static byte[] entryTypes;
  private static String[] dialogStrings;
  private static String[] menuStrings;
  /**
   * Stream over /a.bin kept open between loadStage 5 and 15 so the reading spreads across frames.
   */
  private static DataInputStream loader;
  private Image lowerMenuImage;
  private Image background;
  private Frame stage;
  /**
   * Pixel widths and horizontal scroll offsets of the list entries in state 59.
   */
  private static int[] itemWidths;
  private static int[] itemScrollX;
  /**
   * Checkbox row under the cursor in state 86.
   */
  private static byte cursorRow;
  /**
   * Three toggles in state 86, turned into mode bits 128, 256 and 64 when confirmed.
   */
  private static boolean[] itemChecked;
  /**
   * Transition flags driven by updateState; isTransitionIdle is true only when all three are
   * clear.
   */
  private static boolean fadingIn;
  private static boolean fadingOut;
  private static boolean actionPending;
  private static int pendingActionId;
  /**
   * Cursor row in the pause menu and its link-mode variants.
   */
  private static int cursorPos;
  private Image commonBack;
  /**
   * Height of the soft-key label image; drawLabel reads its width each time.
   */
  private byte backHeight;
  /**
   * Cursor in the list and panel menus of states 67, 71 and 13.
   */
  private static byte listIndex;
  /**
   * Cursor in the three-option menu of state 73.
   */
  private byte optionIndex = 0;
  private Image chooseIconImage;
  /**
   * Half the width of the choose icon image, which holds two frames side by side.
   */
  private int iconHalfW;
  private int iconH;
  private Image iconSheet;
  private Image iconShadow;
  /**
   * Prompt image of state 100, dropped when that state is left.
   */
  private static Image fadeImage;
  /**
   * Glow level per selection slot, ramped by 6 per frame up to 20.
   */
  private static byte[] slotFlash;
  /**
   * Per-slot flags for drawCards: the two blink phases, whether the player's pick finished, and
   * whether the slot was chosen as rival.
   */
  private static boolean[] slotRevealed;
  private static boolean[] slotActive;
  private static boolean[] slotDone;
  private static boolean[] slotChosen;
  /**
   * Frames left in the blink of the player's slot.
   */
  private static byte flashCountA;
  /**
   * Frames left in the blink of the rival's slot.
   */
  private static byte flashCountB;
  /**
   * Frames left in the rival roll before its slot starts blinking.
   */
  private static byte delay;
  /**
   * Selected cell of the hero grid, 0 to 5, turned into a hero through GameData.heroOrder.
   */
  private static byte heroCell;
  /**
   * Cell the roll currently lands on, -1 for none.
   */
  private static byte rivalIndex;
  /**
   * True from confirming a hero until the selection finishes; the selection keys are ignored
   * meanwhile.
   */
  private static boolean rolling;
  private static int animCounter;
  static int textPos;
  static int delayTicks;
  /**
   * While positive, updateState jiggles scrollBias by one pixel per frame, alternating direction,
   * and counts it down.
   */
  private static int fadeState;
  /**
   * When set, the next draw of a text page lays it out off-screen only to measure its height into
   * scrollMax.
   */
  private static boolean scrollReset;
  /**
   * Y just below the last line of the measured text page.
   */
  private static int scrollMax;
  /**
   * Selection in the paged list of state 59: absolute cell, page of four rows, and row within the
   * page.
   */
  private static int cellIndex;
  private static int pageIndex;
  private static int rowIndex;
  /**
   * Main menu cursor, 0 to 5.
   */
  private static int menuCursor;
  /**
   * Whether the confirmation box is open on the main menu or the pause screen.
   */
  private static boolean menuOpen;
  /**
   * Page of a two-page text screen, 0 or 1.
   */
  private static int selectRow;
  /**
   * Vertical scroll of a text page in pixels.
   */
  private static int scrollPos;
  /**
   * Set when state 66 offers to continue after a lost series.
   */
  private static boolean confirmShown;
  /**
   * Progress of the loading screens, 0 to 100, also shown as the percentage.
   */
  private static int loadStage;
  /**
   * Count read from menuItems[209] once the first loading finishes.
   */
  private static int pageCount2;
  /**
   * Counted down once per paint; moving a cursor sets it back to moveCooldownReset.
   */
  private static int moveCooldown;
  private static int moveCooldownReset;
  /**
   * Half-gap between the bars of state 99, 104 at entry and 15 less per frame during the fade-in.
   */
  private static int curtainOffset;
  /**
   * Frames state 99 waits after its fade before queuing state 61.
   */
  private static int curtainDelay;
  /**
   * Scroll step shown by the scroll bar of the text pages.
   */
  private static byte pageScroll;
  private Image pingfenImage;
  private Image pingfenZiImage;
  /**
   * Rating emblem entity drawn on the state 91 screen.
   */
  private Frame focusFrame;
  private Image cacheImageB;
  private static int blinkA;
  private static int blinkB;
  private Image cacheImageA;
  private Image mainMenuImage;
  /**
   * Width of the main menu strip image and the height of one of its six rows.
   */
  private static int menuImageW;
  private static int menuItemH;
  /**
   * Frames spent on the title screen, capped at 100; input waits until it passes 5.
   */
  private static int introFrames;
  /**
   * Blink phase of the title prompt, 0 to 7.
   */
  private static byte blinkPhase;
  /**
   * False on the first visit to the main menu; its scroll is reset only on later visits.
   */
  private static boolean loaded;
  /**
   * Corner piece of the side box; drawSideBox draws it four times.
   */
  private Image eventBox;
  /**
   * Image drawn at the corner of drawFrame while set; story levels load it.
   */
  private static Image badge;
  private boolean shown;
  private boolean shownAlt;
  /**
   * Counts idle frames of the main menu row; moving the cursor sets it back to 0.
   */
  private static byte fadeLevel;
  /**
   * Values read by drawPanel for its clip rectangle.
   */
  private byte[] frameSeq = {0, 17, 47, 71};
  private static byte dirtyCounter;
  /**
   * Labels of the three pause options, drawn by drawOptions.
   */
  private static String[] optionLabels;
  /**
   * Horizontal offset of the pause panel; 188 puts it off-screen and it slides in by 40 px per
   * frame.
   */
  private static int optionOffset;
  /**
   * Arrow offsets set to 2 or 3 on a move and lowered by 1 per frame by drawGrid and
   * drawSoundToggle.
   */
  private int dragX;
  private int dragY;
  private Image grid;
  /**
   * Top-left of the hero face grid.
   */
  private static int[] gridOrigin;
  /**
   * Story level counter and index into GameData.levelDefs, raised as each story level loads.
   */
  private static int storyLevelCount;
  private boolean enterPending;
  private byte titleIndex;
  /**
   * Value scrollBias snaps to when a screen's fade-in starts; many screens draw at y -
   * scrollTarget + scrollBias.
   */
  private static int scrollTarget;
  /**
   * Label offset target and its current value; updateState copies the target into baseOffset
   * during transitions.
   */
  private static int baseOffsetTarget;
  private static int baseOffset;
  /**
   * Current scroll value; getScrollOffset compares it with scrollTarget.
   */
  private static int scrollBias;
  /**
   * Layout from a GameData.layouts row: two corner points, a box rectangle and a list rectangle.
   */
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
  /**
   * Extra offset of the page arrows in drawCounter, set to 2 when a page turns and decayed by 1
   * per frame.
   */
  private byte leftArrowNudge;
  private byte rightArrowNudge;
  private Image arrowImage;
  /**
   * Sound enabled flag, music flag toggled on the sound screen, and whether the sound arrows show.
   */
  static boolean soundOn;
  static boolean musicOn;
  private static boolean soundReady;
  /**
   * Media player for setVolume; stays null until other code assigns one.
   */
  private static Player player;
  /**
   * Volume step 0 to 5; setVolume multiplies it by 20.
   */
  private static int soundLevel;
  /**
   * Key codes for the activation screens: keyPressed records the raw code, keyReleased writes back
   * 268435455, and paintState moves the values into softKey and navKey once per frame and clears
   * them to 0.
   */
  private static int softKey;
  private static int navKey;
  private static int lastKey;
  private static int lastKeyRaw;
  /**
   * Client for the activation exchange; screen 250 shows its result.
   */
  private static OrderClient sdkClient;
  /**
   * Activation record: 1 once activated, saved through RecordStorage and read back by the
   * constructor.
   */
  private static byte choice;
  /**
   * Line split of the client result: entry 0 is the line count and entry n the length of line n.
   */
  private static byte[] lineLengths;
  /**
   * Text wrapped for screen 253.
   */
  private static String pendingText;
  /**
   * Frame counter for the waiting dots of screen 251, 0 to 29.
   */
  private static int blinkFrame;
  /**
   * Layout of the purchase text screen: space above the text and the margin taken from the wrap
   * width.
   */
  private static int lineHeight;
  private static int textMargin;
  /**
   * Wrapped lines shown by screens 252 and 253.
   */
  private static String[] lines;
  /**
   * First visible line of screen 252.
   */
  private static int scrollLine;
  /**
   * Items of the state 67 list; each value picks both a sprite and an action.
   */
  private byte[] dataBuf;
  /**
   * Scratch list reused by wrapText and released again at its end.
   */
  private static Vector wrapLines;

  /**
   * Sets the class-wide tables and start values before any instance exists, so the constructor and
   * setState can rely on them.
   */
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
    // updateLoading visits every imageCache slot by number, so the order of these names is what
    // ties each image to its slot.
    imageNames = new String[] { "hero01.img", "hero02.img", "hero03.img", "hero04.img", "hero05.img", "hero06.img",
        "hero01_skill.img", "hero02_skill.img", "hero03_skill.img", "hero04_skill.img", "hero05_skill.img",
        "anniu.img", "word.img", "light.img", "/Ui01.img", "/duihua.img", "pingfenzimu.img" };
    heroImages = new byte[][] { { 6, 13 }, { 7, 13 }, { 8, 13 }, { 9, 13 }, { 10, 13 } };
    // imageCacheSize is one more than the number of image names, 18 here.
    imageCache = new Image[imageCacheSize = imageNames.length + 1];
    menuIndex = 0;
    viewRect = new short[4];
    targetSlot = -1;
    frameCounter3 = 0;
    phase = 0;
    hasStarted = false;
    hidden = false;
    short[][] heroPositions = { { 36, 279 }, { 70, 298 }, { 121, 298 }, { 180, 298 }, { 208, 279 } };
    heroOne = 0;
    heroTwo = 1;
    tempBuffer = new short[2];
    keyAlive = new boolean[2];
    short[] selectWidths = { 48, 48, 48, 48 };
    short[] selectYs = { 9, 21, 219, 207 };
    totalPoints = 0;
    fightersSettled = new boolean[2];
    flashRunning = false;
    flashSteps = new short[0][];
    flashColours = new short[0][];
    stepReady = false;
    curtainClosing = false;
    entryDone = new boolean[2];
    wipeSpeed = 2;
    wipeTarget = 20;
    failed = false;
    dialogIndex = 0;
    opponentIndex = 0;
    pickedIndexes = new int[6];
    short[] columnXs = { 20, 74, 166, 222 };
    short[] rowYs = { 60, 180 };
    levelLoadStep = 0;
    introTimer = 0;
    // font and smallFont get the same face; wrapText later resets font to it again.
    font = Font.getFont(0, 0, 8);
    smallFont = Font.getFont(0, 0, 8);
    Font.getFont(0, 1, 16);
    changed = false;
    String[] messages = { "\u8fde\u63a5\u4e2d\uff0c\u8bf7\u7a0d\u540e", "\u8fde\u63a5\u6210\u529f",
        "\u8fde\u63a5\u5931\u8d25", "\u8f93\u5165\u4fe1\u606f\u6709\u8bef",
        "\u786e\u5b9a\u9000\u51fa\u6e38\u620f\uff1f", " \u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f",
        "\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f" };
    // Six entries, but enqueueKey keeps one free to tell a full queue from an empty one, so at
    // most five states wait.
    keyQueue = new int[6];
    // Touch rectangles as {x, y, w, h}; upRect and leftRect start at x 0 because only their other
    // fields are set.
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
    heroCell = 0;
    rivalIndex = -1;
    rolling = false;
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
    curtainOffset = 0;
    curtainDelay = 0;
    pageScroll = 0;
    blinkA = 40;
    blinkB = 1;
    introFrames = 0;
    blinkPhase = 0;
    loaded = false;
    fadeLevel = 0;
    dirtyCounter = 0;
    optionLabels = new String[] { "\u7ee7\u7eed\u6e38\u620f", "\u5e2e\u52a9\u4fe1\u606f", "\u9000\u51fa\u6e38\u620f" };
    // The pause panel starts 188 px left of its place and slides in: 188, 148, 108, 68, 28, then
    // -12 for one frame before being held at 0.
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
    soundLevel = 2;
    String[] mimeTypes = { "audio/x-wav", "audio/mpeg" };
    String[] soundPaths = { "/atk.wav", "/ding.wav", "/Subatk.wav", "/MenuChoose.wav", "/OKChoose.wav" };
    // 268435455 marks no key in these four fields; keyReleased writes it back.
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
  private static boolean isSelectedHeroImage(int imageIndex)
  {
    // Hero i owns the image indices in heroImages[i], so hero 0 uses 6 and 13.
    for (int i = 0; i < heroImages.length; i++)
    {
      // Rows for heroes other than the two chosen ones are skipped; heroImages has five rows, so
      // hero index 5 never matches here.
      if ((heroOne != i) && (heroTwo != i))
        continue;
      for (int k = 0; k < heroImages[i].length; k++)
      {
        if (heroImages[i][k] == imageIndex)
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Creates the 50-slot pool and links it all into the free list; spawnSprite, releaseSprite and
   * findSprite all need it first. Loading screens 90 and 96 call it.
   */
  private static void initSprites()
  {
    sprites = new Frame[50];
    spriteNext = new short[50];
    spritePrev = new short[50];
    spriteOrder = new short[50];
    spriteOwner = new int[50];
    for (int i = 0; i < 50; i++)
    {
      sprites[i] = new Frame();
    }
    resetSprites();
  }

  // puts all 50 slots into the free list (spriteNext = next, spritePrev = previous)
  private static void resetSprites()
  {
    spriteCount = 0;
    for (int i = 0; i < 50; i++)
    {
      spriteNext[i] = (short)(i + 1);
      spritePrev[i] = (short)(i - 1);
      sprites[i].slot = -1;
      sprites[i].reset();
      // Slot 3 starts with owner -67, and 67 & 0x3F is 3, which is how findSprite maps a dynamic
      // id back to its slot.
      spriteOwner[i] = (-i - 64);
    }
    // Close both ends of the free list: slot 0 has no previous slot and slot 49 no next one.
    spriteNext[49] = -1;
    spritePrev[0] = -1;
    spriteFree = 0;
    spriteHead = -1;
  }

  /**
   * Takes the free-list head for a map object (id >= 0) or a dynamic sprite (id < 0), links it in
   * as the new live head and returns its Frame. It returns null when the pool is empty, when the
   * object already holds a slot and force is false, or when activate refuses.
   */
  static Frame spawnSprite(int id, boolean force)
  {
    short slot = (short)spriteFree;
    if (slot < 0)
    {
      return null;
    }
    // Dynamic sprites and forced spawns always take a slot. A map object is spawned only when
    // objectSlots shows it has no live slot, so one object does not hold two slots.
    int mayTake = ((id < 0) || (force) || (objectSlots[id] < 0)) ? 1 : 0;
    // activate runs before any link changes, so a refusal leaves the slot on the free list
    // untouched.
    if ((mayTake == 0) || (!sprites[slot].activate(slot, id)))
    {
      return null;
    }
    if (id >= 0)
    {
      // objectSlots maps a map object to its live slot, with -1 meaning none. releaseSprite restores
      // the -1.
      objectSlots[id] = slot;
    }
    else
    {
      // A dynamic sprite gets the slot's current owner id, so that id stays valid only until this
      // slot is released.
      sprites[slot].id = (id = spriteOwner[slot]);
    }
    // move the slot from the free list to the head of the live list
    spriteFree = spriteNext[slot];
    if (spriteFree >= 0)
    {
      spritePrev[spriteFree] = -1;
    }
    spriteNext[slot] = (short)spriteHead;
    if (spriteHead >= 0)
    {
      spritePrev[spriteHead] = slot;
    }
    spriteHead = slot;
    spriteCount += 1;
    // id was replaced by the negative owner id for dynamic sprites, so spawn runs only for map
    // objects.
    if (id >= 0)
    {
      sprites[slot].spawn();
    }
    return sprites[slot];
  }

  /**
   * Unlinks the slot from the live list and pushes it on the head of the free list. Returns null
   * without touching the lists if release() reports false, and also returns null on any exception.
   */
  static Frame releaseSprite(int slot)
  {
    try
    {
      // release() decides whether the slot may be freed; false leaves the sprite live and both
      // lists unchanged.
      if (!sprites[slot].release())
      {
        return null;
      }
      int id;
      // A map object loses its slot entry, so updateGame may spawn it again later.
      if ((id = sprites[slot].id) >= 0)
      {
        objectSlots[id] = -1;
      }
      else
      {
        // Slot 3 goes from -67 to -131: the low six bits of 131 are still 3, but an old id of -67
        // no longer equals the owner, so findSprite returns null for it.
        spriteOwner[slot] -= 64;
      }
      // Unlink from the live list, moving spriteHead on when this slot was first.
      if (spritePrev[slot] >= 0)
      {
        spriteNext[spritePrev[slot]] = spriteNext[slot];
      }
      else
      {
        spriteHead = spriteNext[slot];
      }
      if (spriteNext[slot] >= 0)
      {
        spritePrev[spriteNext[slot]] = spritePrev[slot];
      }
      // Push the slot on the free list, where it will be the next one spawnSprite takes.
      spritePrev[slot] = -1;
      spriteNext[slot] = (short)spriteFree;
      if (spriteFree >= 0)
      {
        spritePrev[spriteFree] = (short)slot;
      }
      spriteFree = slot;
      spriteCount -= 1;
    }
    catch (Exception e)
    {
      return null;
    }
    return sprites[slot];
  }

  // ids >= 0 are map objects, negative ids are dynamic sprites keyed by slot
  private static Frame findSprite(int id)
  {
    int slot;

    if (id >= 0)
    {
      slot = objectSlots[id];
    }
    else
    {
      // Id -67 gives 67 & 0x3F, slot 3.
      slot = -id & 0x3F;
      // A stale id whose slot has since been reused or released fails this comparison and yields
      // -1.
      slot = id == spriteOwner[slot] ? slot : -1;
    }
    if (slot < 0)
    {
      if (id >= 0)
      {
        // A map object without a slot is spawned with force, so group playback finds its members
        // whether or not they are in view, while slots remain.
        return spawnSprite(id, true);
      }
      return null;
    }
    return sprites[slot];
  }

  private static void clearSelection()
  {
    // Ends the running group and the pending action. pendingAction must be a valid object index
    // here, since it indexes objectSlots.
    activeGroup = groupFrame = -1;
    short slot;
    if ((slot = objectSlots[pendingAction]) >= 0)
    {
      // The pending object's objectFlags entry gets bit 64 before its live slot is freed.
      objectFlags[pendingAction] |= 64;
      // The Frame's own slot field is passed on, so the slot the sprite records for itself is the
      // one freed.
      releaseSprite(sprites[slot].slot);
    }
    pendingAction = -1;
    currentScene = null;
    sceneChanged = gamePaused = false;
    targetSlot = -1;
  }

  private static void resetScroll()
  {
    offsetY = offsetX = 0;
  }

  /**
   * Frees every slot and forgets the running group without freeing level data, so the same level
   * can be replayed; objectSlots must already hold objectCount entries.
   */
  private static void resetGame()
  {
    resetSprites();
    pendingCount = 0;
    for (int i = 0; i < objectCount; i++)
    {
      objectSlots[i] = -1;
    }
    groupFrame = activeGroup = -1;
    pendingAction = -1;
    currentScene = null;
    sceneChanged = false;
    resetScroll();
    viewRect[3] = (viewRect[2] = viewRect[1] = viewRect[0] = 0);
    System.gc();
  }

  /**
   * Advances one game frame: the tutorial check, every live sprite's update, scripted group
   * playback, then spawning of map objects now in view. Because spawning comes last, an object
   * released this frame respawns in the same call if it is still visible.
   */
  private static void updateGame()
  {
    int i = spriteHead;
    // Only in mode bit 1, and only until every step of the hero is done.
    if (hasInputBits(1) && !tutorialDone)
    {
      // Tutorial steps are stored per hero, stepsPerHero entries apart, and indexed by tutorialStep.
      short[] entry = tutorialSteps[(tutorialStep + heroOne * stepsPerHero)];
      // Action 17 is the prompt animation advanceTutorialStep starts; no new check is made while
      // it plays.
      if (playerEntity.action != 17)
      {
        // Rows with field 0 equal to 0 wait for a key while playerOne stands in move state 0:
        // field 1 of 30 asks for mask 16384, 40 for 32768, anything else for 1 << (4 + field 1),
        // so 3 means mask 128.
        if (entry[0] == 0)
        {
          if (Frame.playerOne.moveState == 0)
          {
            if (entry[1] == 30)
            {
              if (isHeld(Frame.playerOne, 16384))
                advanceTutorialStep();
            }
            else if (entry[1] == 40)
            {
              if (isHeld(Frame.playerOne, 32768))
                advanceTutorialStep();
            }
            else if (isHeld(Frame.playerOne, 1 << (4 + entry[1])))
              advanceTutorialStep();
          }
        }
        else if (Frame.playerOne.posX < Frame.playerTwo.posX)
        {
          // Other rows show action entry[2] and wait for playerOne to perform entry[1] while on
          // the left; on the right, rows with five or more fields use the mirrored pair entry[4]
          // and entry[3].
          playerEntity.setAction(entry[2], false);
          if (Frame.playerOne.action == entry[1])
            advanceTutorialStep();
        }
        else if (entry.length > 4)
        {
          playerEntity.setAction(entry[4], false);
          if (Frame.playerOne.action == entry[3])
            advanceTutorialStep();
        }
        else if (Frame.playerOne.action == entry[1])
        {
          advanceTutorialStep();
        }
      }
    }
    // the next link is read before the update, which may release the sprite
    for (; i >= 0; i = spriteCursor)
    {
      spriteCursor = spriteNext[i];
      sprites[i].update();
    }
    if (activeGroup >= 0)
    {
      if (groupFrame < 0)
      {
        for (i = spriteHead; i >= 0; i = spriteNext[i])
        {
          sprites[i].groupIndex = -1;
        }
        frameCounter = groupFrame = 0;
        // On the first frame of a group, marks are cleared on all live sprites, then each member
        // is fetched or spawned and started with fresh group counters (one that gets no slot is
        // left out). The group runs until groupFrame reaches groupLengths[activeGroup], with
        // frameCounter rising by 3 each frame.
        for (i = 0; i < groupSizes[activeGroup]; i++)
        {
          short memberId = groupMembers[activeGroup][i];
          Frame member = findSprite(memberId);
          if (member == null)
            continue;
          member.groupIndex = i;
          member.groupTimer = 0;
          member.groupStep = 0;
          member.startGroup();
        }
        groupFrame = 1;
        frameCounter = 3;
        sceneChanged = true;
      }
      else
      {
        frameCounter += 3;
        groupFrame += 1;
        // With a length of 5, groupFrame reaches 5 on the fourth frame after the starting one, and
        // the group ends there.
        if (groupFrame >= groupLengths[activeGroup])
        {
          clearSelection();
        }
      }
    }
    // Only objects without a live slot are considered, so an object already on screen is left
    // alone.
    for (i = 0; i < objectCount; i++)
    {
      int flags = objectFlags[i];
      if (objectSlots[i] < 0)
      {
        boolean visible = true;
        // Objects with flag 0x10 skip the bounds test and count as visible. Other objects are
        // tested against viewRect, using a rectangle read from objectRects at four entries per
        // object.
        if ((flags & 0x10) == 0)
        {
          short[] rect = Frame.tempRect;
          rect[0] = objectRects[i << 2];
          rect[1] = objectRects[(i << 2) + 1];
          rect[2] = objectRects[(i << 2) + 2];
          rect[3] = objectRects[(i << 2) + 3];
          visible = Geometry.intersects(viewRect, rect);
        }
        // hidden or flagged objects are spawned only as the target slot without flag 0x400
        if (!visible || ((flags & 0x4) != 0) || ((flags & 0x400) != 0))
        {
          if ((targetSlot != i) || ((flags & 0x400) != 0))
          {
            continue;
          }
        }
        spawnSprite(i, false);
      }
    }
    pendingCount += 1;
  }

  /**
   * Places both fighters for a new round: the view is centred in the background and each fighter
   * starts 44 px in from its screen edge. With bgWidth 352, offsetX is 88, leftX 132 and rightX
   * 220, passed as 33792 and 56320 in 8-bit fixed point.
   */
  private void initLayout()
  {
    offsetX = (bgWidth - 176 >> 1);
    offsetY = 0;
    leftY = 170;
    rightY = 170;
    leftX = offsetX + 44;
    rightX = offsetX + 176 - 44;
    Frame.resetAll();
    Frame first = Frame.createEntity(heroOne, 0, leftX << 8, leftY << 8, false);
    Frame second;
    // Modes 8 and 32 have one fighter, so no second entity is made and second stays null.
    if (!hasInputBits(8) && !hasInputBits(32))
    {
      second = Frame.createEntity(heroTwo, 0, rightX << 8, rightY << 8, true);
    }
    else
    {
      second = null;
    }
    // The entry walks are skipped under mode bit 16.
    if (!hasInputBits(16))
    {
      first.enterFromLeft();
      if (!hasInputBits(8) && !hasInputBits(32))
        second.enterFromRight();
    }
    // The round starts with fresh hit and effect queues replacing the old ones.
    Frame.running = true;
    Frame.hitQueue = new Vector<>();
    Frame.effectQueue = new Vector<>();
  }

  /**
   * Draws the fight scene: black fill, four background strips, then every live sprite with a layer
   * of 0 or more in ascending layer order, with the flash fill and tutorial hint slotted in
   * between.
   */
  private void paintGame(Graphics graphics)
  {
    graphics.setClip(0, 0, 176, Screen.HEIGHT);
    graphicsContext.setColor(0);
    graphicsContext.fillRect(0, 0, 176, Screen.HEIGHT);
    // The four 44-px strips sit at -offsetX and then 44, 88 and 132 px further right, alternating
    // plain and mirrored copies (transform 2).
    drawRegion(bgImage, 0, 0, 44, bgHeight, 0, -offsetX, 0, 0);
    drawRegion(bgImage, 0, 0, 44, bgHeight, 2, -offsetX + 44, 0, 0);
    drawRegion(bgImage, 0, 0, 44, bgHeight, 0, -offsetX + 88, 0, 0);
    drawRegion(bgImage, 0, 0, 44, bgHeight, 2, -offsetX + 132, 0, 0);

    // build a draw list sorted by layer, linked through spriteOrder
    int drawHead = -1;
    for (int slot = spriteHead; slot >= 0; slot = spriteNext[slot])
    {
      int layer;
      // Sprites with a negative layer are left out of the draw list entirely.
      if ((layer = sprites[slot].layer) >= 0)
      {
        int next = drawHead;
        int prev = -1;
        // Insertion sort by layer: the walk stops at the first entry whose layer is not lower, so
        // a new entry goes before equal layers. As the live list runs newest first, older sprites
        // of one layer are drawn before newer ones.
        for (; (next >= 0) && (sprites[next].layer < layer); next = spriteOrder[next])
        {
          prev = next;
        }
        if (prev < 0)
        {
          drawHead = slot;
        }
        else
        {
          spriteOrder[prev] = (short)slot;
        }
        spriteOrder[slot] = (short)next;
      }
    }
    // spriteCursor now walks spriteOrder instead of the live list.
    spriteCursor = drawHead;
    int filled = 0;
    int hintDrawn = 0;
    while (spriteCursor >= 0)
    {
      graphicsContext.setClip(0, 0, 176, Screen.HEIGHT);
      // The full-screen colour fill runs at most once per frame, just before the first sprite
      // above layer 10. It covers the background and lower layers but not the layers above.
      // Clearing flashFillPending keeps it from running again on later frames.
      if ((filled == 0) && (sprites[spriteCursor].layer > 10))
      {
        filled = 1;
        if ((Frame.battleStats[19] != -1) && (flashFillPending))
        {
          graphicsContext.setColor(flashRed, flashGreen, flashBlue);
          graphicsContext.fillRect(0, 0, 176, Screen.HEIGHT);
          flashFillPending = false;
        }
      }
      // Screens 77 and 78 paint no sprites, only the background and resetClip.
      if ((screenState != 78) && (screenState != 77))
      {
        // The tutorial hint is drawn once, just before the first sprite owned by either hero, and
        // only in mode bit 1.
        if (((sprites[spriteCursor].owner == heroOne) || (sprites[spriteCursor].owner == heroTwo)) && (hintDrawn == 0) && (hasInputBits(1)))
        {
          if (playerEntity.action != 17)
          {
            // Two copies of the hint back meet at x 88: the plain one anchored at its right edge
            // (24) and the mirrored one at its left (20); posY >> 8 turns the fixed-point position
            // into pixels.
            drawRegion(helpBackImage, 0, 0, helpBackImage.getWidth(), helpBackImage.getHeight(), 0, 88, (playerEntity.posY - 5 >> 8) + 4, 24);
            drawRegion(helpBackImage, 0, 0, helpBackImage.getWidth(), helpBackImage.getHeight(), 2, 88, (playerEntity.posY - 5 >> 8) + 4, 20);
            if (!tutorialDone)
              drawDialogText(1456 + tutorialStep, graphicsContext, 88, (playerEntity.posY - 5 >> 8) + 8, 176, 17, 16776960);
            else
              drawDialogText(1456 + tutorialStep, graphicsContext, 88, (playerEntity.posY - 5 >> 8) + 8, 176, 17, 16776960);
          }
          hintDrawn = 1;
        }
        sprites[spriteCursor].paint(graphics);
      }
      spriteCursor = spriteOrder[spriteCursor];
    }
    resetClip();
  }

    /**
     * Loads the saved settings, strings and shared images, creates the splash view and enters
     * state 110; the frame loop is started separately by startLoop.
     */
    public GameCanvas() {
        int[] keyMasks = {32, 128, 2048, 8192};
        int[][] menuPositions = {{22, 39}, {83, 96}, {83, 184}, {22, 240}};
        byte[] rowOffsets = {0, 2, 43, 84};
        int[][] buttonPositions = {{32, 63}, {170, 63}, {37, 103}, {165, 103}};
        int[][] pathPoints = {{98, 247}, {80, 211}, {84, 173}, {100, 146}, {149, 149}, {166, 102}, {134, 74}};
        this.dataBuf = null;

        // The record must be loaded before readByte fetches the saved activation choice.
        RecordStorage.loadRecord();

        sdkClient = new OrderClient(this);
        choice = RecordStorage.readByte(1);
        GameData.init();
        // loadStrings must run before the two slice loaders, which move ranges of menuItems into
        // their own arrays.
        loadStrings();

        loadMenuStrings();
        loadDialogStrings();
        this.eventBox = this.loadImage("/eventbox.img");

        this.background = this.loadImage("/menubackground.img");

        if (dialogBox == null) {
            dialogBox = loadImage("/duihuabox.img");
        }

        this.commonBack = this.loadImage("/CommdBack.img");
        this.commonBack.getWidth();
        // Only the label image's height is kept; drawLabel reads its width each time.
        this.backHeight = (byte) this.commonBack.getHeight();

        gameView = new SplashScreen(Main.instance, 176, Screen.HEIGHT);
        gameView.loadImages();
        gameView.setKeyRange(-6, -7);

        setState(110);
        this.setFullScreenMode(true);

        String Rb = "4otmsHr+ytMUCcO1nq0Y3PQGcZI=";
        String code = "YOUR_SERVICE_ID";
        int channelId = 10056;
        String appName = "奥特曼-宇宙英雄超银河传说 TBD";

        SmsSender.setChannelId(code);
    }

    /**
     * Runs PointUploader on its own thread so paint keeps drawing the waiting text of state 114
     * while the upload is in progress.
     */
    private void startPointUpload(int points) {
        new Thread(new PointUploader(this, points)).start();
    }

    /**
     * Starts the frame loop thread.
     */
    final void startLoop() {
        // levelLoadStep is reset before the loop thread starts, so the first frame sees 0.
        levelLoadStep = 0;
        new Thread(this).start();
    }

    /**
     * destroyApp(true) is called from the canvas itself, both when the loop ends and from several
     * states.
     */
    private static void exitApp() {
        Main.instance.destroyApp(true);
    }

    /**
     * Plays the splash animation until it has finished, then repaints about every 80 ms.
     * Exits the MIDlet once the loop ends.
     */
    public final void run() {
        while (!exitRequested) {
            frameStartTime = System.currentTimeMillis();
            if (!SplashScreen.finished) {
                gameView.playAnimation();
            } else {
                // repaint only requests a paint; every state change happens inside paint.
                this.repaint(0, 0, 176, Screen.HEIGHT);
                // Busy-waits with yields until 80 ms have passed; the second test ends the wait
                // early if the clock reads earlier than the frame start.
                do {
                    Thread.yield();
                } while (System.currentTimeMillis() < frameStartTime + 80
                        && System.currentTimeMillis() >= frameStartTime);
            }
        }
        exitApp();
    }

    /**
     * Pauses into state 11 when hidden during play.
     */
    protected final void hideNotify() {
        // Only fight states pause, and not under mode bit 16; the state goes into backTarget so
        // the pause menu can return to it.
        if ((screenState == 10 || screenState == 62 || screenState == 63
                || screenState == 64 || screenState == 65 || screenState == 66
                || screenState == 82) && !hasInputBits(16)) {
            backTarget = screenState;
            setState(11);
        }
        // Set for any state, so every screen shows the resume prompt after the canvas was hidden.
        hidden = true;
    }

    protected final void showNotify() {
        // Fails fast if the MIDlet instance is gone.
        Main.instance.getClass();
    }

    /**
     * Switches to a new screen state and prepares its layout.
     */
    static void setState(int state) {
        // The previous state is kept before any setup runs, so setup code sees the new value in
        // screenState.
        previousState = (byte) screenState;
        screenState = state;
        // introTimer and dirtyCounter restart for the new screen.
        introTimer = 0;
        dirtyCounter = 0;

        switch (screenState) {
            case 250: {
                // Splits the client text into lines no wider than 166 pixels.
                String text = sdkClient.getResult();
                int length = text.length();
                int count = 6;
                int start = 0;
                int lineCount = 0;
                // length / 6 + 2 entries suffice because every line but the last holds at least
                // six characters, and entry 0 holds the count.
                byte[] lengths = new byte[length / 6 + 2];
                while (true) {
                    if (length <= start + count) {
                        lineCount++;
                        lengths[lineCount] = (byte) (length - start);
                        lengths[0] = (byte) lineCount;
                        lineLengths = lengths;
                        // A successful activation is stored at once: choice becomes 1 and the byte
                        // is written and saved.
                        if (OrderClient.activated) {
                            choice = 1;
                            RecordStorage.writeByte((byte) 1, 1);
                            RecordStorage.saveRecord();
                        }
                        break;
                    }
                    if (font.substringWidth(text, start, count + 1) > 166) {
                        lineCount++;
                        lengths[lineCount] = (byte) count;
                        start += count;
                        count = 6;
                        continue;
                    }
                    count++;
                }
                break;
            }

            // Builds the request parameters afresh, then starts the client; the key value comes
            // from the application properties.
            case 251:
                sdkClient.clearParams();
                sdkClient.addParam("sender", "202");
                sdkClient.addParam("cpId", "YOUR_CP_ID");
                sdkClient.addParam("cpServiceId", "YOUR_SERVICE_ID");
                sdkClient.addParam("fid", "1000");
                sdkClient.addParam("key", Main.instance.getAppProperty("key"));
                sdkClient.start2();
                blinkFrame = 0;
                break;

            case 252:
                String text = "游戏名称：\n奥特曼-宇宙英雄超银河传说\n服务提供商：\n蓝海工作室\n资费说明：8元\n点击“确认”按钮确认购买，一次激活，终身使用，激活需联网，如您曾激活过本游戏则此次激活不扣费。\n右软键退出\n";
                // Wrapped to 176 - textMargin, 152 px.
                lines = wrapText(text, '\n', 176 - textMargin);
                scrollLine = 0;
                break;

            case 253:
                lines = wrapText(pendingText, '\n', 176 - textMargin);
                break;

            default:
                break;
        }

        // Layout setup: 'break setup' leaves the block, while a plain 'break' falls to the shared
        // default layout after the switch, used by states 8 and 59.
        setup: {
            switch (screenState) {
                case 3:
                    gameView.loadLastImage();
                    break setup;
                case 6:
                case 22:
                case 89:
                    // Each layouts row holds twelve values: two corner points, the box rectangle
                    // and the list rectangle.
                    rectX1 = GameData.layouts[8][0];
                    rectY1 = GameData.layouts[8][1];
                    rectX2 = GameData.layouts[8][2];
                    rectY2 = GameData.layouts[8][3];
                    boxX = GameData.layouts[8][4];
                    boxY = GameData.layouts[8][5];
                    boxW = GameData.layouts[8][6];
                    boxH = GameData.layouts[8][7];
                    listX = GameData.layouts[8][8];
                    listY = GameData.layouts[8][9];
                    listW = GameData.layouts[8][10];
                    listH = GameData.layouts[8][11];
                    // Screens slide in: the fade-in snaps scrollBias to scrollTarget, and content
                    // drawn at y - scrollTarget + scrollBias then sits at its layout position.
                    scrollTarget = 290;
                    scrollBias = 0;
                    baseOffsetTarget = 43;
                    baseOffset = 0;
                    resetScroll();
                    setStateFadingIn();
                    break setup;
                case 7:
                    if (!hasStarted) {
                        hasStarted = true;
                    }
                    frameCounter3 = 0;
                    rectX1 = GameData.layouts[6][0];
                    rectY1 = GameData.layouts[6][1];
                    rectX2 = GameData.layouts[6][2];
                    rectY2 = GameData.layouts[6][3];
                    boxX = GameData.layouts[6][4];
                    boxY = GameData.layouts[6][5];
                    boxW = GameData.layouts[6][6];
                    boxH = GameData.layouts[6][7];
                    listX = GameData.layouts[6][8];
                    listY = GameData.layouts[6][9];
                    listW = GameData.layouts[6][10];
                    listH = GameData.layouts[6][11];
                    scrollTarget = boxX;
                    scrollBias = 0;
                    baseOffsetTarget = 0;
                    baseOffset = 0;
                    // The scroll is reset only when the main menu is entered again, not on the
                    // first visit.
                    if (loaded) {
                        resetScroll();
                    }
                    loaded = true;
                    setStateFadingIn();
                    fadeLevel = 0;
                    break setup;
                case 8:
                    // uses the default layout below
                    break;
                case 9:
                    levelLoadStep = 0;
                    if (pageCount2 - 1 > 0) {
                        GameData.randomRange(0, pageCount2 - 1);
                    }
                    break setup;
                case 11:
                    // Pause menu: the cursor returns to the first option and the panel restarts
                    // its slide-in from 188.
                    cursorPos = 0;
                    rectX1 = GameData.layouts[10][0];
                    rectY1 = GameData.layouts[10][1];
                    rectX2 = GameData.layouts[10][2];
                    rectY2 = GameData.layouts[10][3];
                    boxX = GameData.layouts[10][4];
                    boxY = GameData.layouts[10][5];
                    boxW = GameData.layouts[10][6];
                    boxH = GameData.layouts[10][7];
                    listX = GameData.layouts[10][8];
                    listY = GameData.layouts[10][9];
                    listW = GameData.layouts[10][10];
                    listH = GameData.layouts[10][11];
                    rivalIndex = 0;
                    heroCell = 0;
                    scrollTarget = 261;
                    scrollBias = 0;
                    baseOffsetTarget = 43;
                    baseOffset = 0;
                    resetScroll();
                    setStateFadingIn();
                    cellIndex = 0;
                    pageIndex = 0;
                    rowIndex = 0;
                    dirtyCounter = 0;
                    optionOffset = 188;
                    break setup;
                case 13:
                case 71:
                    rectX1 = GameData.layouts[7][0];
                    rectY1 = GameData.layouts[7][1];
                    rectX2 = GameData.layouts[7][2];
                    rectY2 = GameData.layouts[7][3];
                    boxX = GameData.layouts[7][4];
                    boxY = GameData.layouts[7][5];
                    boxW = GameData.layouts[7][6];
                    boxH = GameData.layouts[7][7];
                    listX = GameData.layouts[7][8];
                    listY = GameData.layouts[7][9];
                    listW = GameData.layouts[7][10];
                    listH = GameData.layouts[7][11];
                    scrollTarget = 285;
                    scrollBias = 0;
                    baseOffsetTarget = 43;
                    baseOffset = 0;
                    resetScroll();
                    setStateFadingIn();
                    break setup;
                case 18:
                case 88:
                    rectX1 = GameData.layouts[2][0];
                    rectY1 = GameData.layouts[2][1];
                    rectX2 = GameData.layouts[2][2];
                    rectY2 = GameData.layouts[2][3];
                    boxX = GameData.layouts[2][4];
                    boxY = GameData.layouts[2][5];
                    boxW = GameData.layouts[2][6];
                    boxH = GameData.layouts[2][7];
                    listX = GameData.layouts[2][8];
                    listY = GameData.layouts[2][9];
                    listW = GameData.layouts[2][10];
                    listH = GameData.layouts[2][11];
                    scrollTarget = 0;
                    scrollBias = 0;
                    baseOffsetTarget = 43;
                    baseOffset = 0;
                    resetScroll();
                    setStateFadingIn();
                    break setup;
                case 54:
                case 55:
                case 56:
                case 57:
                case 60:
                case 79:
                    rectX1 = GameData.layouts[9][0];
                    rectY1 = GameData.layouts[9][1];
                    rectX2 = GameData.layouts[9][2];
                    rectY2 = GameData.layouts[9][3];
                    boxX = GameData.layouts[9][4];
                    boxY = GameData.layouts[9][5];
                    boxW = GameData.layouts[9][6];
                    boxH = GameData.layouts[9][7];
                    listX = GameData.layouts[9][8];
                    listY = GameData.layouts[9][9];
                    listW = GameData.layouts[9][10];
                    listH = GameData.layouts[9][11];
                    setStateFadingIn();
                    break setup;
                case 59:
                    itemWidths = new int[((Vector) null).size()];
                    itemScrollX = new int[((Vector) null).size()];
                    for (int i = 0; i < ((Vector) null).size(); i++) {
                        String item = (String) ((Vector) null).elementAt(i);
                        int width = 0;
                        for (int c = 0; c < item.length(); c++) {
                            width += Font.getDefaultFont().charWidth(item.charAt(c));
                        }
                        itemWidths[i] = width + 5;
                    }
                    cellIndex = 0;
                    pageIndex = 0;
                    rowIndex = 0;
                    // also uses the default layout below
                    break;
                case 61:
                    GameData.prepare(false);
                    GameData.load();
                    break setup;
                case 63:
                    startWipe(1, 0, 0, 2);
                    break setup;
                case 66:
                    confirmShown = false;
                    break setup;
                case 67:
                    frameCounter3 = 0;
                    rectX1 = GameData.layouts[10][0];
                    rectY1 = GameData.layouts[10][1];
                    rectX2 = GameData.layouts[10][2];
                    rectY2 = GameData.layouts[10][3];
                    boxX = GameData.layouts[10][4];
                    boxY = GameData.layouts[10][5];
                    boxW = GameData.layouts[10][6];
                    boxH = GameData.layouts[10][7];
                    listX = GameData.layouts[10][8];
                    listY = GameData.layouts[10][9];
                    listW = GameData.layouts[10][10];
                    listH = GameData.layouts[10][11];
                    rivalIndex = 0;
                    heroCell = 0;
                    scrollTarget = 267;
                    scrollBias = 0;
                    baseOffsetTarget = 43;
                    baseOffset = 0;
                    resetScroll();
                    setStateFadingIn();
                    cellIndex = 0;
                    pageIndex = 0;
                    rowIndex = 0;
                    listIndex = 0;
                    break setup;
                case 68:
                    rectX1 = GameData.layouts[5][0];
                    rectY1 = GameData.layouts[5][1];
                    rectX2 = GameData.layouts[5][2];
                    rectY2 = GameData.layouts[5][3];
                    boxX = GameData.layouts[5][4];
                    boxY = GameData.layouts[5][5];
                    boxW = GameData.layouts[5][6];
                    boxH = GameData.layouts[5][7];
                    listX = GameData.layouts[5][8];
                    listY = GameData.layouts[5][9];
                    listW = GameData.layouts[5][10];
                    listH = GameData.layouts[5][11];
                    scrollTarget = 280;
                    scrollBias = 0;
                    baseOffsetTarget = 43;
                    baseOffset = 0;
                    resetScroll();
                    setStateFadingIn();
                    break setup;
                // State 120 clears the points total, then shares the hero-select setup of 70, 69,
                // 80, 84 and 85.
                case 120:
                    totalPoints = 0;
                    // falls through
                case 70:
                    rivalIndex = -1;
                    // falls through
                case 69:
                case 80:
                case 84:
                case 85:
                    scrollTarget = 200;
                    scrollBias = 0;
                    baseOffsetTarget = 43;
                    baseOffset = 0;
                    // The selection screens fix boxX and boxY at 88 and 74.
                    boxX = 88;
                    boxY = 74;
                    resetScroll();
                    animCounter = 0;
                    rivalIndex = 0;
                    heroCell = 0;
                    setStateFadingIn();
                    listIndex = 0;
                    break setup;
                case 73:
                case 86:
                    rectX1 = GameData.layouts[3][0];
                    rectY1 = GameData.layouts[3][1];
                    rectX2 = GameData.layouts[3][2];
                    rectY2 = GameData.layouts[3][3];
                    boxX = GameData.layouts[3][4];
                    boxY = GameData.layouts[3][5];
                    boxW = GameData.layouts[3][6];
                    boxH = GameData.layouts[3][7];
                    listX = GameData.layouts[3][8];
                    listY = GameData.layouts[3][9];
                    listW = GameData.layouts[3][10];
                    listH = GameData.layouts[3][11];
                    frameCounter3 = 0;
                    scrollTarget = 260;
                    scrollBias = 0;
                    baseOffsetTarget = 43;
                    baseOffset = 0;
                    // The three options of state 86 start unchecked each time.
                    for (byte i = 0; i < itemChecked.length; i++) {
                        itemChecked[i] = false;
                    }
                    resetScroll();
                    setStateFadingIn();
                    break setup;
                case 74:
                    rectX1 = GameData.layouts[0][0];
                    rectY1 = GameData.layouts[0][1];
                    rectX2 = GameData.layouts[0][2];
                    rectY2 = GameData.layouts[0][3];
                    boxX = GameData.layouts[0][4];
                    boxY = GameData.layouts[0][5];
                    boxW = GameData.layouts[0][6];
                    boxH = GameData.layouts[0][7];
                    listX = GameData.layouts[0][8];
                    listY = GameData.layouts[0][9];
                    listW = GameData.layouts[0][10];
                    listH = GameData.layouts[0][11];
                    System.gc();
                    scrollTarget = 285;
                    scrollBias = 0;
                    baseOffsetTarget = 43;
                    baseOffset = 0;
                    resetScroll();
                    setStateFadingIn();
                    break setup;
                case 75:
                    rectX1 = GameData.layouts[1][0];
                    rectY1 = GameData.layouts[1][1];
                    rectX2 = GameData.layouts[1][2];
                    rectY2 = GameData.layouts[1][3];
                    boxX = GameData.layouts[1][4];
                    boxY = GameData.layouts[1][5];
                    boxW = GameData.layouts[1][6];
                    boxH = GameData.layouts[1][7];
                    listX = GameData.layouts[1][8];
                    listY = GameData.layouts[1][9];
                    listW = GameData.layouts[1][10];
                    listH = GameData.layouts[1][11];
                    scrollTarget = 285;
                    scrollBias = 0;
                    baseOffsetTarget = 43;
                    baseOffset = 0;
                    resetScroll();
                    setStateFadingIn();
                    break setup;
                case 77:
                case 78:
                    cursorPos = 0;
                    rectX1 = GameData.layouts[10][0];
                    rectY1 = GameData.layouts[10][1];
                    rectX2 = GameData.layouts[10][2];
                    rectY2 = GameData.layouts[10][3];
                    boxX = GameData.layouts[10][4];
                    boxY = GameData.layouts[10][5];
                    boxW = GameData.layouts[10][6];
                    boxH = GameData.layouts[10][7];
                    listX = GameData.layouts[10][8];
                    listY = GameData.layouts[10][9];
                    listW = GameData.layouts[10][10];
                    listH = GameData.layouts[10][11];
                    scrollTarget = 267;
                    scrollBias = 0;
                    baseOffsetTarget = 43;
                    baseOffset = 0;
                    resetScroll();
                    setStateFadingIn();
                    cellIndex = 0;
                    pageIndex = 0;
                    rowIndex = 0;
                    break setup;
                case 81:
                case 90:
                case 92:
                case 93:
                case 96:
                    loadStage = 0;
                    scrollTarget = 43;
                    scrollBias = 0;
                    baseOffsetTarget = 43;
                    baseOffset = 0;
                    if (pageCount2 - 1 > 0) {
                        GameData.randomRange(0, pageCount2 - 1);
                    }
                    setStateFadingIn();
                    break setup;
                case 83:
                    rectX1 = GameData.layouts[11][0];
                    rectY1 = GameData.layouts[11][1];
                    rectX2 = GameData.layouts[11][2];
                    rectY2 = GameData.layouts[11][3];
                    boxX = GameData.layouts[11][4];
                    boxY = GameData.layouts[11][5];
                    boxW = GameData.layouts[11][6];
                    boxH = GameData.layouts[11][7];
                    listX = GameData.layouts[11][8];
                    listY = GameData.layouts[11][9];
                    listW = GameData.layouts[11][10];
                    listH = GameData.layouts[11][11];
                    scrollTarget = 280;
                    scrollBias = 0;
                    baseOffsetTarget = 43;
                    baseOffset = 0;
                    resetScroll();
                    setStateFadingIn();
                    break setup;
                case 91:
                    rectX1 = GameData.layouts[13][0];
                    rectY1 = GameData.layouts[13][1];
                    rectX2 = GameData.layouts[13][2];
                    rectY2 = GameData.layouts[13][3];
                    boxX = GameData.layouts[13][4];
                    boxY = GameData.layouts[13][5];
                    boxW = GameData.layouts[13][6];
                    boxH = GameData.layouts[13][7];
                    listX = GameData.layouts[13][8];
                    listY = GameData.layouts[13][9];
                    listW = GameData.layouts[13][10];
                    listH = GameData.layouts[13][11];
                    setStateFadingIn();
                    break setup;
                case 94:
                    rectX1 = GameData.layouts[12][0];
                    rectY1 = GameData.layouts[12][1];
                    rectX2 = GameData.layouts[12][2];
                    rectY2 = GameData.layouts[12][3];
                    boxX = GameData.layouts[12][4];
                    boxY = GameData.layouts[12][5];
                    boxW = GameData.layouts[12][6];
                    boxH = GameData.layouts[12][7];
                    listX = GameData.layouts[12][8];
                    listY = GameData.layouts[12][9];
                    listW = GameData.layouts[12][10];
                    listH = GameData.layouts[12][11];
                    setStateFadingIn();
                    break setup;
                case 97:
                    rectX1 = GameData.layouts[14][0];
                    rectY1 = GameData.layouts[14][1];
                    rectX2 = GameData.layouts[14][2];
                    rectY2 = GameData.layouts[14][3];
                    boxX = GameData.layouts[14][4];
                    boxY = GameData.layouts[14][5];
                    boxW = GameData.layouts[14][6];
                    boxH = GameData.layouts[14][7];
                    listX = GameData.layouts[14][8];
                    listY = GameData.layouts[14][9];
                    listW = GameData.layouts[14][10];
                    listH = GameData.layouts[14][11];
                    scrollTarget = 280;
                    scrollBias = 0;
                    baseOffsetTarget = 43;
                    baseOffset = 0;
                    resetScroll();
                    setStateFadingIn();
                    break setup;
                case 98:
                    // The title screen restarts its frame counter and prompt blink.
                    introFrames = 0;
                    blinkA = 40;
                    blinkB = 1;
                    break setup;
                case 99:
                    baseOffsetTarget = 0;
                    // The bars of state 99 start at zero height (offset 104) and close toward y
                    // 104 during the fade-in; after curtainDelay frames the state queues 61.
                    curtainOffset = 104;
                    curtainDelay = 10;
                    scrollTarget = 280;
                    scrollBias = 0;
                    baseOffset = 0;
                    resetScroll();
                    setStateFadingIn();
                    break setup;
                case 100:
                    // The image is loaded on entry and dropped when a choice leaves state 100.
                    fadeImage = loadImage("/issound.img");
                    break setup;
                case 101:
                    loadStage = 0;
                    if (pageCount2 - 1 > 0) {
                        GameData.randomRange(0, pageCount2 - 1);
                    }
                    setStateFadingIn();
                    break setup;
                case 104:
                    // Bars grow from 20 to 160 by 40 per call: 60, 100, 140, then 160, so stepWipe
                    // reports finished on the fourth call.
                    startWipe(1, 20, 160, 40);
                    GameData.prepare(false);
                    GameData.load();
                    break setup;
                case 105:
                    GameData.prepare(true);
                    GameData.load();
                    break setup;
                case 106:
                    GameData.prepare(false);
                    GameData.load();
                    break setup;
                case 107:
                    GameData.prepare(false);
                    GameData.load();
                    break setup;
                case 108:
                case 111:
                    resetScroll();
                    storyLevelCount = 0;
                    break setup;
                case 109:
                    // Bars grow from 0 to 20 by 2, finishing on the tenth call, after which state
                    // 109 moves to state 62.
                    startWipe(1, 0, 20, 2);
                    break setup;
                case 114:
                    GameData.prepare(false);
                    GameData.load();
                    break setup;
                case 121:
                    scrollTarget = 200;
                    scrollBias = 0;
                    baseOffsetTarget = 43;
                    baseOffset = 0;
                    boxX = 88;
                    boxY = 74;
                    resetScroll();
                    setStateFadingIn();
                    break setup;
                default:
                    break setup;
            }
            // Default layout, reached from states 8 and 59.
            rectX1 = GameData.layouts[4][0];
            rectY1 = GameData.layouts[4][1];
            rectX2 = GameData.layouts[4][2];
            rectY2 = GameData.layouts[4][3];
            boxX = GameData.layouts[4][4];
            boxY = GameData.layouts[4][5];
            boxW = GameData.layouts[4][6];
            boxH = GameData.layouts[4][7];
            listX = GameData.layouts[4][8];
            listY = GameData.layouts[4][9];
            listW = GameData.layouts[4][10];
            listH = GameData.layouts[4][11];
            scrollTarget = 275;
            scrollBias = 0;
            baseOffsetTarget = 43;
            baseOffset = 0;
            resetScroll();
            setStateFadingIn();
        }

        // Each switch ends with a collection, since screens often drop images.
        System.gc();
    }
    /**
     * Returns the hero selection to its start: every slot visible and unpicked, no roll running,
     * and the text-page scroll reset.
     */
    private static void resetSlots() {
        animCounter = 0;
        fadingIn = false;
        scrollReset = true;
        scrollMax = 0;
        for (byte slot = 0; slot < slotFlash.length; slot++) {
            slotFlash[slot] = 0;
            slotRevealed[slot] = true;
            slotActive[slot] = true;
            slotDone[slot] = false;
            slotChosen[slot] = false;
        }
        delay = 0;
        flashCountA = 0;
        flashCountB = 0;
        rolling = false;
        selectRow = 0;
        scrollPos = 0;
        menuOpen = false;
        // The move cooldown restarts at its full length, not at 0.
        moveCooldown = moveCooldownReset;
        pageScroll = 0;
    }

    /**
     * Debug selector: up and down pick the row, left and right change that hero within 0 to 5, and
     * fire enters the debug menu of state 53 with mode bit 4 only.
     */
    private void drawPlayerSelect() {
        graphicsContext.setColor(0);
        graphicsContext.fillRect(0, 0, 176, Screen.HEIGHT);
        graphicsContext.setColor(16777215);
        graphicsContext.drawString("选择人物", 0, 0, 0);
        graphicsContext.drawString(new StringBuffer("server: ").append(heroOne).toString(), 20, 100, 0);
        graphicsContext.drawString(new StringBuffer("client: ").append(heroTwo).toString(), 20, 140, 0);
        if (active) {
            graphicsContext.drawString("*", 0, 100, 0);
        } else {
            graphicsContext.drawString("*", 0, 140, 0);
        }
        if (isKeyDown(1)) {
            active = true;
        } else if (isKeyDown(2)) {
            active = false;
        } else if (isKeyDown(4)) {
            if (active) {
                if (--heroOne < 0) {
                    heroOne = 0;
                }
            } else if (--heroTwo < 0) {
                heroTwo = 0;
            }
        } else if (isKeyDown(8)) {
            if (active) {
                if (++heroOne >= 5) {
                    heroOne = 5;
                }
            } else if (++heroTwo >= 5) {
                heroTwo = 5;
            }
        } else if (isKeyDown(1048576)) {
            setInputBits(4);
            setState(53);
            return;
        }
    }

    /**
     * Frees level data through resetLevel and drops the HUD images so the next load in state 9
     * creates them again; imageCache keeps its entries.
     */
    private void clearLevelImages() {
        resetLevel(true);
        hpFrontImage = null;
        hpBackImage = null;
        tpImage = null;
        dialogImage = null;
        menuImage = null;
        winIconImage = null;
        bgImage = null;
        helpBackImage = null;
        badge = null;
    }

    private static void drawMenuBadge() {
        // bobs up and down by one pixel every other frame
        int offset;
        // The badge sits one pixel in from the bottom-right corner. Its lift alternates between 1
        // and 2 with the parity of introTimer.
        if (introTimer % 2 == 0) {
            offset = 1;
        } else {
            offset = 2;
        }
        graphicsContext.drawImage(menuImage, 176 - menuImage.getWidth() - 1, Screen.HEIGHT - menuImage.getHeight() - 1 - offset, 0);
    }

    /**
     * Gives HUD entry 14 its image and records the left bar's x of 5 and its width in tempBuffer;
     * it runs each time a round is laid out.
     */
    private void loadHudSprites() {
        resourceEntries[14].image = imageCache[14];
        tempBuffer[0] = 5;
        tempBuffer[1] = (short) hpBackWidth;
    }

    private void drawHud() {
        inGame = true;
        // Health bars are drawn only with two fighters, that is, neither bit 8 nor 32.
        if (!hasInputBits(8) && !hasInputBits(32)) {
            resourceEntries[14].paint(0, 88, 28, false, false);
            // Each health bar is split into two halves of Frame.fullHealth >> 1 points. At or below one
            // half, only the back image is drawn, clipped to a width proportional to health and
            // anchored on the right edge. For example, with a half of 100, health 50 and
            // hpBackWidth 80, fill is 40 and clipX is 45.
            if (Frame.battleStats[0] <= Frame.fullHealth >> 1) {
                int fill = Frame.battleStats[0] * hpBackWidth / (Frame.fullHealth >> 1);
                int clipX = 5 + (hpBackWidth - fill);
                graphicsContext.setClip(clipX, 11, fill, hpFrontImage.getHeight());
                graphicsContext.drawImage(hpBackImage, 5, 11, 0);
            } else {
                graphicsContext.drawImage(hpBackImage, 5, 11, 0);
                int fill = (Frame.battleStats[0] - (Frame.fullHealth >> 1)) * hpBackWidth / (Frame.fullHealth >> 1);
                int clipX = 5 + (hpBackWidth - fill);
                graphicsContext.setClip(clipX, 11, fill, hpFrontImage.getHeight());
                graphicsContext.drawImage(hpFrontImage, 5, 11, 0);
            }
            // The right bar is the mirrored image at x 96, clipped to fill pixels from its left
            // edge, the side nearer the centre, just as the left bar keeps its right end.
            if (Frame.battleStats[1] <= Frame.fullHealth >> 1) {
                int fill = Frame.battleStats[1] * hpBackWidth / (Frame.fullHealth >> 1);
                graphicsContext.setClip(96, 11, fill, hpFrontImage.getHeight());
                drawRegion(hpBackImage, 0, 0, hpBackImage.getWidth(), hpBackImage.getHeight(), 2, 96, 11, 0);
            } else {
                graphicsContext.setClip(96, 11, hpBackImage.getWidth(), hpBackImage.getHeight());
                drawRegion(hpBackImage, 0, 0, hpBackImage.getWidth(), hpBackImage.getHeight(), 2, 96, 11, 0);
                int fill = (Frame.battleStats[1] - (Frame.fullHealth >> 1)) * hpBackWidth / (Frame.fullHealth >> 1);
                graphicsContext.setClip(96, 11, fill, hpFrontImage.getHeight());
                drawRegion(hpFrontImage, 0, 0, hpFrontImage.getWidth(), hpFrontImage.getHeight(), 2, 96, 11, 0);
            }
        }
        resourceEntries[14].paint(1, 88, Screen.HEIGHT, false, false);
        // Power bars take a share of tpWidth from battleStats[6] and [7]; the left one keeps its
        // right end and the mirrored right one its left end.
        int leftPower = Frame.battleStats[6] * tpWidth / (Frame.powerBarSize - 1);
        graphicsContext.setClip(16 + tpWidth - leftPower, 189, leftPower, tpImage.getHeight());
        graphicsContext.drawImage(tpImage, 16, 189, 0);
        int rightPower = Frame.battleStats[7] * tpWidth / (Frame.powerBarSize - 2);
        graphicsContext.setClip(105, 189, rightPower, tpImage.getHeight());
        drawRegion(tpImage, 0, 0, tpImage.getWidth(), tpImage.getHeight(), 2, 105, 189, 0);
        graphicsContext.setClip(0, 0, 176, Screen.HEIGHT);
        // The clock shows battleStats[8] / 12, its tick count in seconds.
        GameData.drawOutlinedString(graphicsContext, new StringBuffer().append(Frame.battleStats[8] / 12).toString(), 16777215, 22443, 88, 18, 17);
        // battleStats[15] and [16] are the win counts; each win draws one frame of the six-frame
        // icon sheet, chosen by hero index.
        for (int win = 0; win < Frame.battleStats[15]; win++) {
            drawRegion(winIconImage, heroOne * winIconFrameWidth, 0, winIconFrameWidth, winIconImage.getHeight(), 0, 1 + win * winIconFrameWidth, 22, 0);
        }
        for (int win = 0; win < Frame.battleStats[16]; win++) {
            drawRegion(winIconImage, heroTwo * winIconFrameWidth, 0, winIconFrameWidth, winIconImage.getHeight(), 2, 144 + (win * winIconFrameWidth + 1), 22, 0);
        }
        GameData.drawOutlinedString(graphicsContext, new StringBuffer().append(Frame.battleStats[4]).toString(), 16711680, 16777215, 24, 189, 17);
        GameData.drawOutlinedString(graphicsContext, new StringBuffer().append(Frame.battleStats[5]).toString(), 16711680, 16777215, 152, 189, 17);
        // The combo counter appears from the second hit on.
        if (Frame.battleStats[22] > 1) {
            GameData.drawOutlinedString(graphicsContext, new StringBuffer().append(Frame.battleStats[22]).toString(), 0, 7524863, 35, 38, 24);
            resourceEntries[14].paint(comboState, 1, 36, false, false);
            if (lastCombo != Frame.battleStats[22] && comboState != 2) {
                comboState = 2;
            } else {
                comboState = 2;
            }
            lastCombo = Frame.battleStats[22];
        }
        inGame = false;
    }

    /**
     * Ends the current combo: the HUD counter goes to 0, and only a combo owned by the second side
     * adds its bonus, so a four-hit combo adds 10.
     */
    static void endCombo() {
        Frame.battleStats[22] = 0;
        comboState = 2;
        if (comboOwner == 2) {
            // bonus grows with the triangular number of the combo length
            totalCombo += (lastCombo + 1) * lastCombo / 2;
        }
        lastCombo = 0;
        comboOwner = 0;
    }

    /**
     * Counts a hit by fighter: the first hit sets the owner and makes the count 1, a hit by the
     * other side only takes over ownership, and further hits by the owner raise the count.
     */
    static void addCombo(Frame fighter) {
        if (comboOwner == 0) {
            Frame.battleStats[22]++;
            if (fighter == Frame.playerOne) {
                comboOwner = 1;
            } else {
                comboOwner = 2;
            }
        } else if ((comboOwner != 1 || fighter != Frame.playerOne) && (comboOwner != 2 || fighter != Frame.playerTwo)) {
            if (fighter == Frame.playerOne) {
                comboOwner = 1;
            } else {
                comboOwner = 2;
            }
        } else {
            Frame.battleStats[22]++;
        }
        // Only the second side's hits feed bestCombo.
        if (fighter == Frame.playerTwo && Frame.battleStats[22] > bestCombo) {
            bestCombo = Frame.battleStats[22];
        }
    }

    static void resetTotals() {
        totalCombo = 0;
        bonusBase = 0;
        stageSum = 0;
    }

    /**
     * Chooses the screen after a won series, then clears the round flags. In mode 32768, story
     * counts 3, 6, 7 and 8 load the next level at once with bits 1024 and 2048 (3072), 9 ends in
     * state 101, others fade through state 105; otherwise the next opponent loads, or after the
     * fifth the ending.
     */
    private void updateBonusScreen() {
        if (hasInputBits(32768)) {
            if (storyLevelCount != 3 && storyLevelCount != 6 && storyLevelCount != 7 && storyLevelCount != 8) {
                if (storyLevelCount == 9) {
                    setState(101);
                } else {
                    setState(105);
                }
            } else {
                setInputBits(3072);
                setState(9);
            }
        } else if (opponentIndex == 4) {
            setState(101);
        } else {
            opponentIndex++;
            clearLevelImages();
            heroTwo = pickedIndexes[opponentIndex];
            setState(9);
        }
        resetRound();
    }

    /**
     * State 76: draws the frozen fight with a box showing the best combo, bonus and stage score,
     * and on confirm moves on to the next opponent by the same rules as updateBonusScreen.
     */
    private void drawRoundScreen() {
        paintGame(graphicsContext);
        drawHud();
        drawFrame(graphicsContext, 30, 42);
        Graphics g = graphicsContext;
        drawRegion(dialogImage, 0, 21, dialogImage.getWidth(), 15, 0, 88, 50 + lineSpacing, 16 | 1);
        GameData.drawOutlinedString(g, new StringBuffer().append(bestCombo).toString(), 16777215, 16662939, 88, 67 + lineSpacing, 16 | 1);
        drawRegion(dialogImage, 0, 53, dialogImage.getWidth(), 15, 0, 88, 85 + lineSpacing, 16 | 1);
        GameData.drawOutlinedString(g, new StringBuffer().append(bonusBase).toString(), 16777215, 16662939, 88, 15 + 87 + lineSpacing, 16 | 1);
        drawRegion(dialogImage, 0, 0, dialogImage.getWidth(), 21, 0, 45, 158, 20);
        GameData.drawOutlinedString(g, new StringBuffer().append(stageScore).toString(), 16777215, 16662939, 122 + 12, 158, 24);
        drawLabelPair(graphicsContext, (byte) 0, (byte) -1, 0);
        if (isKeyDown(65536) || isKeyDown(1048576) || isKeyDown(512)) {
            if (hasInputBits(131072)) {
                // cycles through the five opponents three times
                int stage = ++dialogIndex;
                // dialogIndex 7 gives stage 2, so opponents 0 to 4 come round three times;
                // reaching 15 ends the run in state 101.
                if (dialogIndex >= 5 && dialogIndex < 10) {
                    stage = dialogIndex - 5;
                } else if (dialogIndex >= 10 && dialogIndex < 15) {
                    stage = dialogIndex - 10;
                } else if (dialogIndex >= 15) {
                    setState(101);
                    return;
                }
                clearLevelImages();
                stageScore = 0;
                heroTwo = pickedIndexes[stage];
                setState(9);
                return;
            }
            if (hasInputBits(32768)) {
                if (storyLevelCount != 3 && storyLevelCount != 6 && storyLevelCount != 7 && storyLevelCount != 8) {
                    if (storyLevelCount == 9) {
                        setState(101);
                        return;
                    }
                    setState(105);
                    return;
                }
                setInputBits(3072);
                setState(9);
                return;
            }
            if (opponentIndex == 4) {
                setState(101);
                return;
            }
            opponentIndex++;
            clearLevelImages();
            heroTwo = pickedIndexes[opponentIndex];
            setState(9);
        }
    }

    private void updateSequence() {
        updateCountdown();
        // Once both fighters have settled, play leaves for state 65, but only while no sequence is
        // running.
        if (fightersSettled[0] && fightersSettled[1] && !flashRunning) {
            // The combo is closed and resultTicks restarts before state 65 takes over.
            endCombo();
            setState(65);
            resultTicks = 0;
        }
        if (flashRunning) {
            // Each flashSteps row holds a delay and a repeat count. A step fires on the tick after
            // stepTimer reaches the delay, so each step takes delay + 1 calls. For example, the
            // row {3, 2} fires on calls 4 and 8, and the next call moves to the next row.
            if (sequenceIndex < flashSteps.length) {
                if (stepCount < flashSteps[sequenceIndex][1]) {
                    if (stepTimer < flashSteps[sequenceIndex][0]) {
                        stepTimer++;
                        stepReady = false;
                    } else {
                        stepReady = true;
                        stepTimer = 0;
                        stepCount++;
                    }
                } else {
                    sequenceIndex++;
                    stepTimer = 0;
                    stepCount = 0;
                    if (sequenceIndex >= flashSteps.length) {
                        flashRunning = false;
                        stepReady = true;
                    }
                }
            }
            // flashColours is read at the same index as flashSteps, so it needs at least as many
            // rows.
            if (flashRunning) {
                flashFillPending = true;
                flashRed = flashColours[sequenceIndex][0];
                flashGreen = flashColours[sequenceIndex][1];
                flashBlue = flashColours[sequenceIndex][2];
            }
        }
    }

    /**
     * Only case 0, a playerOne win, adds to the bonus and rating totals; the other cases just show
     * their result entity.
     */
    private void checkRoundResult() {
        switch (roundResult) {
        // Each case waits until the named fighter is grounded and in the given state, then clears
        // Frame.scoreActive.
        case 0:
            if (Frame.isActive(Frame.playerOne) && Frame.playerOne.grounded) {
                // The position is (88 + offsetX) << 8, which is the screen centre in fixed
                // point with 8 fraction bits. For example, offsetX 12 gives 25600.
                Frame.createEntity(12, 1, 88 + offsetX << 8, 38400, false);
                Frame.scoreActive = false;
                // The bonus is 500 minus 5 per 12 ticks of (roundTime - battleStats[8]): a
                // difference of 360 ticks counts 30 and leaves 350.
                bonusBase += 500 - (Frame.roundTime - Frame.battleStats[8]) / 12 * 5;
                stageSum += Frame.battleStats[0];
                secondsTotal += (Frame.roundTime - Frame.battleStats[8]) / 12;
                comboTotal += bestCombo;
                healthTotal += stageSum;
            }
            break;
        case 1:
            if (Frame.isActive(Frame.playerTwo) && Frame.playerTwo.grounded) {
                Frame.createEntity(12, 2, 88 + offsetX << 8, 38400, false);
                Frame.scoreActive = false;
            }
            break;
        case 2:
            if (Frame.isHit(Frame.playerTwo) && Frame.playerTwo.grounded && Frame.isHit(Frame.playerOne) && Frame.playerOne.grounded) {
                Frame.createEntity(12, 3, 88 + offsetX << 8, 38400, false);
                Frame.scoreActive = false;
            }
            break;
        case 3:
            if (Frame.isActive(Frame.playerOne) && Frame.playerOne.grounded) {
                Frame.createEntity(12, 1, 88 + offsetX << 8, 38400, false);
                Frame.scoreActive = false;
            }
            break;
        case 4:
            if (Frame.isHit(Frame.playerOne) && Frame.playerOne.grounded) {
                Frame.createEntity(12, 2, 88 + offsetX << 8, 38400, false);
                Frame.scoreActive = false;
            }
            break;
        default:
            break;
        }
    }

    private static void updateCountdown() {
        // Single-fighter modes 8 and 32 keep the clock full, so time never runs out there.
        if (hasInputBits(8)) {
            roundCountdown = roundSeconds * 12;
        } else if (hasInputBits(32)) {
            roundCountdown = roundSeconds * 12;
        } else if (!hasInputBits(2) && !roundOver && !hasInputBits(64)) {
            if (screenState == 10) {
                // The countdown runs only while screenState is 10. When it reaches zero, equal health
                // is a tie (roundResult 2). Otherwise the side with more health wins the round and
                // gains one win.
                if (--roundCountdown <= 0) {
                    roundCountdown = 0;
                    if (Frame.battleStats[0] == Frame.battleStats[1]) {
                        curtainClosing = true;
                        roundResult = 2;
                    } else if (Frame.battleStats[0] >= Frame.battleStats[1]) {
                        roundResult = 0;
                        Frame.battleStats[15]++;
                    } else if (Frame.battleStats[0] < Frame.battleStats[1]) {
                        roundResult = 1;
                        Frame.battleStats[16]++;
                    }
                    flashRunning = false;
                    roundOver = true;
                }
            }
        }
    }

    static void resetRound() {
        // 新回合开始：解除输入冻结，清除闪屏序列和两个落定标志
        roundOver = false;
        flashRunning = false;
        flashFillPending = false;
        fightersSettled[0] = false;
        fightersSettled[1] = false;
    }

    static void startSequence() {
        // Setting roundOver also stops updateCountdown from counting down while the sequence
        // plays.
        roundOver = true;
        flashRunning = true;
        sequenceIndex = 0;
        stepTimer = 0;
        stepCount = 0;
        stepReady = true;
    }

    /**
     * True when no sequence runs or its current step has just fired; state 10 runs updateGame only
     * then, so sprites freeze between flash steps.
     */
    static boolean isSequenceDone() {
        if (!flashRunning) {
            return true;
        }
        return stepReady;
    }

    /**
     * Bars start at 104 px each and both entry flags clear, ready for the opening in state 61.
     */
    private static void initCurtain() {
        currentMap = 104;
        entryDone = new boolean[2];
    }

    private static void updateCurtain() {
        // The step grows with introTimer: 104 drops by 15, 17, 19, 21 and 23 to 9, then by 25 to
        // -16.
        if (currentMap > 0) {
            // The opening speeds up by 2 pixels per frame of introTimer. The height may go below
            // zero, and a negative fillRect height draws nothing.
            currentMap -= 15 + (introTimer << 1);
        }
        // The state changes after 20 ticks of GameData.fadeStep, whether or not the curtains have
        // fully opened.
        if (++GameData.fadeStep >= 20) {
            // Story mode (bit 1024) goes through the wipe of state 109 before state 62.
            if (hasInputBits(1024)) {
                setState(109);
                return;
            }
            setState(62);
        }
    }

    private static void resetGameData() {
        GameData.reset();
    }

    /**
     * Moves the wipe one step and reports true once it reaches its end; the direction then becomes
     * -1 and every later call reports true at once.
     */
    private static boolean stepWipe() {
        boolean finished = false;
        if (wipeDirection == 0) {
            wipeCurrent -= wipeSpeed;
            if (wipeCurrent <= 0) {
                wipeCurrent = 0;
                finished = true;
                wipeDirection = -1;
            }
        } else if (wipeDirection == 1) {
            wipeCurrent += wipeSpeed;
            if (wipeCurrent >= wipeTarget) {
                wipeCurrent = wipeTarget;
                finished = true;
                wipeDirection = -1;
            }
        } else {
            finished = true;
        }
        return finished;
    }

    /**
     * Sets the bar height to start, with the limit and speed that stepWipe then uses.
     */
    private static void startWipe(int direction, int start, int target, int speed) {
        wipeDirection = 1;
        wipeCurrent = start;
        wipeTarget = target;
        wipeSpeed = speed;
    }

    /**
     * The top bar is wipeCurrent tall; the bottom bar starts wipeCurrent above the bottom edge.
     */
    private static void drawWipeBars() {
        graphicsContext.setColor(0);
        graphicsContext.fillRect(0, 0, 176, wipeCurrent);
        graphicsContext.fillRect(0, Screen.HEIGHT - wipeCurrent, 176, wipeTarget);
    }

    /**
     * Returns false when the series is over for the player. In mode 131072 one round won by the
     * second side ends it, and failed records whether points exist to upload; otherwise it ends
     * once the second side has two wins, unless mode bit 16 is set.
     */
    private static boolean shouldContinue() {
        if (!hasInputBits(8) && !hasInputBits(32)) {
            if (hasInputBits(131072)) {
                if (Frame.battleStats[16] >= 1) {
                    if (totalPoints > 0) {
                        failed = true;
                    } else {
                        failed = false;
                    }
                    return false;
                }
            } else {
                failed = false;
                if ((Frame.battleStats[15] >= 2 || Frame.battleStats[16] >= 2) && !hasInputBits(16) && Frame.battleStats[16] >= 2) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Grows the curtain 15 px per frame, then decides: a new round while nobody has two wins, the
     * next opponent when the first side has two, or state 93 or 92 in the single-fighter modes.
     */
    private void updateRoundEnd() {
        if (currentMap >= Screen.HEIGHT) {
            if (!hasInputBits(8) && !hasInputBits(32)) {
                if (!curtainClosing) {
                    // A tied round is not counted in battleStats[10].
                    Frame.battleStats[10]++;
                }
                if (Frame.battleStats[15] < 2 && Frame.battleStats[16] < 2) {
                    // Under mode bit 512 no new round is laid out here.
                    if (!hasInputBits(512)) {
                        if (hasInputBits(32768)) {
                            // dialogActive is true only while the reset and layout calls below
                            // run. It is cleared before returning.
                            dialogActive = true;
                        }
                        // The round is rebuilt in this order: flags, sprite pool, fighters, saved
                        // stocks, HUD, curtain, then the intro of state 61.
                        resetRound();
                        resetGame();
                        initLayout();
                        Frame.battleStats[4] = savedStockOne;
                        Frame.battleStats[5] = savedStockTwo;
                        loadHudSprites();
                        initCurtain();
                        setState(61);
                        dialogActive = false;
                        return;
                    }
                } else {
                    if (!hasInputBits(16)) {
                        if (Frame.battleStats[15] >= 2) {
                            // Opponents are indexed 0 to 4 in pickedIndexes. Beating index 4 goes to
                            // state 101.
                            if (opponentIndex == 4) {
                                setState(101);
                                return;
                            }
                            opponentIndex++;
                            clearLevelImages();
                            heroTwo = pickedIndexes[opponentIndex];
                            setState(9);
                        }
                        return;
                    }
                    if (Frame.battleStats[15] < 2) {
                        return;
                    }
                }
            } else {
                // Flags 8 or 32 skip scoring and go to state 93, or to state 92 when roundResult
                // is 3.
                if (roundResult != 3) {
                    setState(93);
                    return;
                }
                setState(92);
            }
        } else {
            currentMap += 15;
        }
    }

    /**
     * Black bars from the top and bottom edges, each currentMap px tall; a negative height draws
     * nothing.
     */
    private static void drawCurtains() {
        graphicsContext.setColor(0);
        graphicsContext.fillRect(0, 0, 176, currentMap);
        graphicsContext.fillRect(0, Screen.HEIGHT - currentMap, 176, currentMap);
    }

    /**
     * Switches playerOne to action 39 facing left; in move state 4 it also sets horizontal speed
     * -12800, -50 px in 8-bit fixed point, before refresh applies the change.
     */
    static void faceLeft() {
        Frame.playerOne.action = 39;
        switch (Frame.playerOne.moveState) {
        case 0:
            Frame.playerOne.facingRight = false;
            break;
        case 1:
            Frame.playerOne.facingRight = false;
            break;
        case 2:
            Frame.playerOne.facingRight = false;
            break;
        case 3:
            Frame.playerOne.facingRight = false;
            break;
        case 4:
            Frame.playerOne.speedX = -12800;
            // falls through
        case 5:
            Frame.playerOne.facingRight = false;
            break;
        default:
            break;
        }
        Frame.refresh(Frame.playerOne);
    }

    /**
     * Same as faceLeft for playerTwo, facing right, with the same -12800 speed in move state 4.
     */
    static void faceRight() {
        Frame.playerTwo.action = 39;
        switch (Frame.playerTwo.moveState) {
        case 0:
            Frame.playerTwo.facingRight = true;
            break;
        case 1:
            Frame.playerTwo.facingRight = true;
            break;
        case 2:
            Frame.playerTwo.facingRight = true;
            break;
        case 3:
            Frame.playerTwo.facingRight = true;
            break;
        case 4:
            Frame.playerTwo.speedX = -12800;
            // falls through
        case 5:
            Frame.playerTwo.facingRight = true;
            break;
        default:
            break;
        }
        Frame.refresh(Frame.playerTwo);
    }

    /**
     * Replaces every mode bit with bits, so bits from an earlier flow do not linger.
     */
    static void setInputBits(int bits) {
        inputFlags = 0;
        addInputBits(bits);
    }

    private static void addInputBits(int bits) {
        inputFlags |= bits;
    }

    /**
     * True when any of the given bits is set, so hasInputBits(3072) means 1024 or 2048.
     */
    static boolean hasInputBits(int bits) {
        if ((inputFlags & bits) != 0) {
            return true;
        }
        return false;
    }

    static void clearInputBits(int bits) {
        inputFlags &= ~bits;
    }

    static void loadLevelConfig() {
        // menuItems[210] must hold a decimal number, or parseInt throws. The tile count is
        // stepsPerHero times Frame.heroCount.
        stepsPerHero = Integer.parseInt(menuItems[210]);
        tutorialSteps = GameData.loadLevelTiles(211, stepsPerHero * Frame.heroCount);
    }

    private static void advanceTutorialStep() {
        // The prompt entity plays action 17 after each step; updateGame makes no check while it
        // does.
        tutorialStep++;
        playerEntity.setAction(17, true);
        // Input locks once the animation has advanced stepsPerHero times.
        if (tutorialStep >= stepsPerHero) {
            tutorialDone = true;
        }
    }
  /**
   * One frame of the game: counters tick, one queued key state is taken, a hidden canvas only
   * shows its prompt, the activation screens draw through paintState, then the switch draws and
   * updates the current state. Soft keys are released after each frame, and an exception from a
   * state is printed and swallowed so the loop keeps running.
   */
  protected final void paint(Graphics g) {
    graphicsContext = g;
    g.setFont(font);
    graphicsContext.setFont(font);
    // gameView gets its turn every frame, and its exitRequested ends the app before anything is
    // drawn.
    gameView.openUrl();
    if (gameView.exitRequested) {
      exitApp();
    }
    try {
      // delayTicks and moveCooldown count down once per frame here, whatever the state.
      if (delayTicks > 0) {
        delayTicks -= 1;
      }
      if (moveCooldown > 0) {
        moveCooldown -= 1;
      }
      directGraphics = DirectUtils.getDirectGraphics(g);

      // Exactly one key state leaves the queue per frame, and every isKeyDown below sees that
      // state.
      updateKeyState();
      if (hidden) {
        g.setColor(0);
        g.fillRect(0, 0, 176, Screen.HEIGHT);
        g.setColor(65535);
        g.drawString("按#号键继续", 88, 104, 17);
        if (isKeyDown(32768)) {
          hidden = false;
        }
        // Soft keys are released here because the return below skips the release at the end of
        // paint.
        if (isKeyDown(65536)) {
          keyReleased(-6);
        }
        else if (isKeyDown(131072)) {
          keyReleased(-7);
        }

        return;
      }

      if (this.lastGameState != screenState) {
        System.out.println(new StringBuffer("s_gameStatus=").append(screenState).toString());
      }
      this.lastGameState = screenState;
      // paintState draws states 250 to 253; the switch below has no case for them.
      paintState(g);

      switch (screenState) {
      case -1000: 
        drawPlayerSelect();

        break;

      case 0: 
        graphicsContext.setColor(16777215);
        graphicsContext.fillRect(0, 0, 176, Screen.HEIGHT);
        graphicsContext.setColor(0);
        graphicsContext.drawString("CPLOGO", 88, 104, 17);
        // The logo screens stay for 41 frames, about 3.3 s at 80 ms a frame.
        if (introTimer > 40) {
          setState(1);
        }
        break;

      case 46: 
        graphicsContext.setColor(16777215);
        graphicsContext.fillRect(0, 0, 176, Screen.HEIGHT);
        graphicsContext.setColor(0);
        graphicsContext.drawString("移动LOGO", 88, 104, 17);
        if (introTimer > 40) {
          setState(0);
        }
        break;

      case 1: 
        graphicsContext.setColor(16777215);
        graphicsContext.fillRect(0, 0, 176, Screen.HEIGHT);
        graphicsContext.setColor(0);
        graphicsContext.drawString("任意键开始", 88, 104, 17);
        if (hasNewKeys()) {
          setState(7);
        }
        break;

      case 110: 
        // Start-up prompt: the left soft key turns sound on at level 5, the right one off, and
        // gameView then handles the key.
        gameView.paintScreen(graphicsContext);
        if (isKeyDown(65536)) {
          changed = true;
          soundLevel = 5;
          gameView.onKeyEvent(-6);
        } else if (isKeyDown(131072)) {
          changed = false;
          soundLevel = 0;
          gameView.onKeyEvent(-7);
        }
        break;
      case 121: 
        graphicsContext.setColor(16711935);
        graphicsContext.drawString("英雄之路模式说明 ", 88, 10, 17);
        drawDialogText(1481, graphicsContext, 88, 30, 156, 17, 16777215);
        graphicsContext.setClip(0, 0, 176, Screen.HEIGHT);
        drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, 176 - arrowImage.getWidth() - 3, Screen.HEIGHT - arrowImage.getHeight() - 2, 0);

        // Pending transitions are advanced first. Input is read only when isTransitionIdle reports no
        // transition running, and every menu state below follows this pattern.
        updateState(pendingActionId);
        if ((isTransitionIdle()) && ((
          (isKeyDown(1048576)) || 
          (isKeyDown(131072)) || 
          (isKeyDown(512))))) {
          setPendingAction(120);
        }
        break;
      case 3: 
        // Exit prompt: the right soft key quits, the left one hands the key to gameView and asks
        // it to exit.
        gameView.paintConfirmExit(graphicsContext);
        if (isKeyDown(131072)) {
          exitApp();
        } else if (isKeyDown(65536)) {
          gameView.handleKey(-6);
          gameView.requestExit(true);
        }

        break;
      case 5: 
        if (isKeyDown(1048576)) {
          exitApp();
        }

        break;
      case 54: 
        drawBackground(graphicsContext);
        drawBox(graphicsContext, boxX, boxY, boxW, boxH);
        drawTitleBar(graphicsContext, (byte)14, 0);
        drawLabelPair(graphicsContext, (byte)0, (byte)-1, 0);
        if (hasNewKeys()) {
          setState(55);
        }

        break;
      case 58: 
        drawBackground(graphicsContext);
        drawBox(graphicsContext, GameData.layouts[9][4], GameData.layouts[9][5], GameData.layouts[9][6], GameData.layouts[9][7]);

        drawTitleBar(graphicsContext, (byte)15, 0);
        drawLabelPair(graphicsContext, (byte)0, (byte)0, 0);

        if (hasNewKeys()) {
          setState(73);
        }

        break;
      case 55: 
        drawBackground(graphicsContext);
        drawBox(graphicsContext, boxX, boxY, boxW, boxH);
        drawTitleBar(graphicsContext, (byte)14, 0);
        drawLabelPair(graphicsContext, (byte)-1, (byte)1, 0);

        if (isKeyDown(131072)) {
          setState(73);
        }

        break;
      case 56: 
        drawBackground(graphicsContext);
        drawBox(graphicsContext, boxX, boxY, boxW, boxH);

        drawTitleBar(graphicsContext, (byte)14, 0);
        drawLabelPair(graphicsContext, (byte)-1, (byte)1, 0);

        if (isKeyDown(131072)) {
          setState(73);
        }

        break;

      case 57: 
        drawBackground(graphicsContext);
        drawBox(graphicsContext, boxX, boxY, boxW, boxH);

        drawTitleBar(graphicsContext, (byte)14, 0);
        drawLabelPair(graphicsContext, (byte)1, (byte)1, 0);
        if (hasNewKeys()) {
          setState(60);
        }

        break;

      case 60: 
        drawBackground(graphicsContext);
        drawBox(graphicsContext, boxX, boxY, boxW, boxH);
        drawTitleBar(graphicsContext, (byte)14, 0);
        drawLabelPair(graphicsContext, (byte)-1, (byte)-1, 0);

        break;

      case 9: 
        // Menu images are freed on the first loading frame, before the level's images load.
        if (levelLoadStep == 0) {
          releaseImages();
        }
        // One loading step per frame; drawProgress shows levelLoadStep as the percentage.
        updateLoading();

        drawTiledBackground(graphicsContext);
        drawProgress(graphicsContext, levelLoadStep);
        break;

      case 7: {
        graphicsContext.drawImage(cacheImageB, 88, 104, 3);
        drawRow(graphicsContext, menuCursor);

        // Targets of the six main menu rows: 800 opens the quit box, 801 hands over to
        // PlatformLauncher and ends the MIDlet, the rest are states.
        int[] menuTargets = { 67, 801, 10000, 22, 6, 800 };
        if (menuOpen) {
          drawSideBox(graphicsContext, GameData.layouts[9][4], GameData.layouts[9][5]);
          drawMenuText(1407, graphicsContext, 88, GameData.layouts[9][5] + 18, GameData.layouts[9][6], 17, 33535);
          drawLabelPair(graphicsContext, (byte)2, (byte)3, 0);
          if (isKeyDown(131072)) {
            menuOpen = false;
          } else if ((isKeyDown(1048576)) || (isKeyDown(512)) || (isKeyDown(65536))) {
            setPendingAction(3);
          }
          // Key state is cleared while the box is open, so the menu underneath does not act on the
          // same key.
          resetKeyState();
        }

        updateState(pendingActionId);
        if (isTransitionIdle()) {
          if ((isKeyDown(4)) || (isKeyDown(256))) {
            // Moves skip row 2 both ways: up from 3 lands on 1 and down from 1 lands on 3,
            // wrapping between 0 and 5.
            if (menuCursor == 3) {
              menuCursor = 1;
            } else if (--menuCursor < 0) menuCursor = (menuTargets.length - 1);
            resetFrameCount();
          }
          else if ((isKeyDown(8)) || (isKeyDown(1024))) {
            if (menuCursor == 1) {
              menuCursor = 3;
            } else if (++menuCursor > menuTargets.length - 1) menuCursor = 0;
            resetFrameCount();
          }
          else if ((isKeyDown(1048576)) || (isKeyDown(65536)) || 
            (isKeyDown(512))) {
            if (menuTargets[menuCursor] == 800) {
              menuOpen = true;
            } else if (menuTargets[menuCursor] == 801) {
              new Thread(new PlatformLauncher(this)).start();
              Main.instance.notifyDestroyed();
            }
            else {
              GameData.setMenuFlag(true);
              GameData.apply();
              setPendingAction(menuTargets[menuCursor]);
            }
          } else if (isKeyDown(131072)) {
            menuOpen = true;
          }
        }
        break;
      }

      case 81: 
      case 92: 
      case 93: 
      case 96: 
        drawTiledBackground(graphicsContext);

        drawProgress(graphicsContext, loadStage);
        updateState(pendingActionId);

        if (isTransitionIdle()) {
          // One step per idle frame, capped at 100; the switch acts on particular steps only.
          if (++loadStage > 100) {
            loadStage = 100;
          }

          switch (loadStage) {
          // Step 18 clears the run totals before the menu images load.
          case 18: 
            opponentIndex = 0;
            stageScore = 0;
            this.comboTotal = 0;
            secondsTotal = 0;
            healthTotal = 0;
            break;

          case 19: 
            resetSlots();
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

          // Step 100 picks the next screen: 92 goes to 94, 93 to 95, 96 to the title 98, otherwise
          // mode bit 4, 1 or 131072 decides, with the main menu last.
          case 100: 
            if (screenState == 92) {
              setPendingAction(94);
            }
            else if (screenState == 93) {
              setPendingAction(95);
            }
            else if (screenState == 96) {
              setPendingAction(98);
            } else if (hasInputBits(4))
              setPendingAction(70);
            else if (hasInputBits(1))
              setPendingAction(80);
            else if (hasInputBits(131072))
              setPendingAction(120);
            else
              setPendingAction(7);
            enterPending = false;
          }

          // The first loading screen (96) also reads /a.bin at its steps 5, 10 and 15, and builds
          // the sprite pool at 17.
          if (screenState == 96) {
            loadEntries();
            if (loadStage == 17) {
              initSprites();
              pageCount2 = Integer.parseInt(menuItems[209]);
            }
          }
        }
        break;

      case 90: 
        drawTiledBackground(graphicsContext);

        drawProgress(graphicsContext, loadStage);
        updateState(pendingActionId);
        if (isTransitionIdle()) {
          // Step 5 builds the pool and opens /a.bin in the same frame; step 90 jumps to 99, so 100
          // follows at once and queues state 52.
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

          loadEntries();

        }

        break;

      case 52: 
        graphicsContext.setColor(0);
        graphicsContext.fillRect(0, 0, 176, Screen.HEIGHT);
        // Returns without raising introTimer or running the soft-key release at the end of paint.
        if (isKeyDown(131072)) {
          setState(98);
        }
        return;

      case 98: 
        graphicsContext.setColor(0);
        graphicsContext.fillRect(0, 0, 176, Screen.HEIGHT);

        graphicsContext.drawImage(cacheImageB, 88, 104, 3);
        if (introFrames > 5) {
          // blinkA grows as 2n + 1 from 40: 81, 163, then 327 is capped to 240.
          if ((blinkA += blinkA + 1) > 240) {
            blinkA = 240;
            blinkB += blinkB + 1;
          }
          blinkB = 130;
          // The prompt shows while blinkPhase is 4 to 7 and is hidden for 1 to 3; phase 7 sets it
          // back to 0.
          if ((++blinkPhase) > 3)
          {
            GameData.drawOutlinedString(graphicsContext, "按任意键开始", 0, 254687, 88, 178, 17);
          }

          if (blinkPhase > 6) {
            blinkPhase = 0;
          }
          if (hasNewKeys()) {
            loaded = false;
            setState(7);
          }
        }

        if (++introFrames > 100) introFrames = 100;
        break;

      case 53: 
        // Debug menu: number keys arrive through keyCodeToMask, so mask 32 is key 1, 128 key 3,
        // 2048 key 7, 8192 key 9, 16 key 0, 64 key 2 and 4096 key 8.
        g.setColor(0);
        g.fillRect(0, 0, 176, Screen.HEIGHT);
        g.setColor(16777215);
        g.drawString("1." + "服务器", 0, 0, 0);
        g.drawString("3." + "客户端", 0, 20, 0);
        g.drawString("7." + "单机", 0, 40, 0);
        g.drawString("9." + "无敌", 0, 60, 0);
        g.drawString("按左右调整ai难度" + "0-2", 0, 80, 0);
        g.drawString("ai级别" + Frame.s_aiLevel, 0, 100, 0);
        g.drawString("0." + "教学模式", 0, 120, 0);
        g.drawString("2." + "木桶关", 0, 140, 0);
        g.drawString("8." + "黄金贼关", 0, 160, 0);
        g.drawString("返回", 0, 188, 0);
        if (hasInputBits(2)) g.drawString("GOD mod", 80, 188, 0);
        if (isKeyDown(32)) {
          setInputBits(16);
          setState(54);
          return;
        }

        if (isKeyDown(128)) {
          setInputBits(16);
          setState(56);
          return;
        }

        if (isKeyDown(2048)) {
          setState(9);
          return;
        }

        // Key 9 toggles mode bit 2, which also stops the round clock.
        if (isKeyDown(8192)) {
          if (hasInputBits(2)) {
            clearInputBits(2);
            return;
          }
          setInputBits(2);
          return;
        }

        if (isKeyDown(65536)) {
          setState(52);
          return;
        }

        // Left and right wrap the AI level through 0 to 2.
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
            setInputBits(1);
            setState(9);
            return;
          }

          if (isKeyDown(64)) {
            heroTwo = -1;
            setInputBits(8);
            setState(9);
            return;
          }

          if (isKeyDown(4096)) {
            heroTwo = -1;
            setInputBits(32);
            setState(9);
            return;
          }
        }
        return;

      case 59: {
        drawBackground(graphicsContext);
        drawBox(graphicsContext, boxX, boxY - scrollTarget + scrollBias, boxW, boxH);
        drawBorderLines(graphicsContext, listX, listY - scrollTarget + scrollBias, listW, listH);

        Vector entries = null;
        int pages = entries.size() / 4;

        if (entries.size() % 4 != 0) {
          pages++;
        }

        // Four rows per page: row 2 of page 1 is cell 6.
        cellIndex = (rowIndex + (pageIndex << 2));
        int rowHeight = Font.getDefaultFont().getHeight() + 2;

        for (int i2 = 0; i2 < 4; i2++) {
          if (i2 == rowIndex) {
            drawBorder(graphicsContext, listX + 4, listY + 19 + i2 * rowHeight - scrollTarget + scrollBias, listW - 8, rowHeight);
            if (itemWidths[i2] > listW - 8 - 4) {
              itemScrollX[i2] += 3;
              if (itemScrollX[i2] > itemWidths[i2]) itemScrollX[i2] = (-listW - 8 - 4);
            }
          }

          g.setColor(12572160);
          if (i2 + (pageIndex << 2) < entries.size()) {
            graphicsContext.setClip(listX + 4 + 2, listY + 2 + 19 + i2 * rowHeight - scrollTarget + scrollBias, listW - 8 - 4, rowHeight - 4);
            graphicsContext.drawString((String)entries.elementAt(i2 + (pageIndex << 2)), listX + 3 + 4 - itemScrollX[i2], listY + 3 + 19 + i2 * rowHeight - scrollTarget + scrollBias, 0);
            graphicsContext.setClip(0, 0, 176, Screen.HEIGHT);
          }
        }

        drawCounter(graphicsContext, listX - 2, listY + listH + 9 - scrollTarget + scrollBias, 158, pageIndex, pages);//分栏

        drawTitleBar(graphicsContext, (byte)16, 0);
        drawLabelPair(graphicsContext, (byte)0, (byte)1, 0);

        updateState(pendingActionId);
        if (isTransitionIdle()) {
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
              itemScrollX[i2] = 0;
            }
            cellIndex = (rowIndex + (pageIndex << 2));
            if (itemWidths[cellIndex] > listW - 8 - 4) {
              itemScrollX[cellIndex] = (-listW - 8 - 4);
            }
          } else if ((isKeyDown(2)) || (isKeyDown(4096))) {
            if (++rowIndex > entries.size() - 1) {
              rowIndex = (byte)(entries.size() - 1);
            }
            for (int i2 = 0; i2 < itemWidths.length; i2++) {
              itemScrollX[i2] = 0;
            }
            cellIndex = (rowIndex + (pageIndex << 2));
            if (itemWidths[cellIndex] > listW - 8 - 4) {
              itemScrollX[cellIndex] = (-listW - 8 - 4);
            }
          } else if (isKeyDown(16384)) {
            if (--pageIndex < 0) {
              pageIndex = 0;
            } else {
              leftArrowNudge = 2;
            }
            for (int i2 = 0; i2 < itemWidths.length; i2++) {
              itemScrollX[i2] = 0;
            }
            cellIndex = (rowIndex + (pageIndex << 2));
            if (itemWidths[cellIndex] > listW - 8 - 4) {
              itemScrollX[cellIndex] = (-listW - 8 - 4);
            }
          } else if (isKeyDown(32768)) {
            if (++pageIndex == pages - 1) rowIndex = 0;
            if (pageIndex > pages - 1) {
              pageIndex = (pages - 1);
            } else {
              rightArrowNudge = 2;
            }
            for (int i2 = 0; i2 < itemWidths.length; i2++) {
              itemScrollX[i2] = 0;
            }
            cellIndex = (rowIndex + (pageIndex << 2));
            if (itemWidths[cellIndex] > listW - 8 - 4) {
              itemScrollX[cellIndex] = (-listW - 8 - 4);
            }
          }
        }
        break;
      }

      case 107: 
        paintGame(g);
        drawHud();
        GameData.updateFade();
        // State 107 fades in over 20 fadeStep ticks before the fight starts in state 10.
        if (++GameData.fadeStep >= 20) {
          setState(10);
        }
        break;

      case 10: 
        // updateTransitions may switch to a pause state, but the rest of this frame still runs.
        updateTransitions();
        // Game logic and frame updates run only in a standalone game (mode bit 16 clear). Drawing and player
        // updates run on every frame.
        if (isStandalone()) {
          if (isSequenceDone()) {
            updateGame();
          }
          Frame.updateAll();
        }
        paintGame(g);
        drawMenuBadge();
        drawHud();
        updateSequence();
        break;

      case 61: 
        paintGame(g);
        if (isStandalone()) {
          updateCurtain();
        }
        resetGameData();
        Frame.updateAll();
        break;

      case 62: {
        updateTransitions();
        paintGame(g);
        if (isStandalone()) {
          updateGame();
        }
        if (!hasInputBits(1024))
          drawHud();
        updateSequence();
        // Nothing starts until both entryDone are set. Holding 4 goes to 63, and holding 1024
        // with 2048 goes to 102, both only when Frame.battleStats[10] is 0 and curtainClosing is
        // clear. Otherwise two frames are spawned and play continues in 64.
        if ((entryDone[0]) && (entryDone[1])) {
          if ((hasInputBits(4)) && (Frame.battleStats[10] == 0) && (!curtainClosing)) {
            setState(63);
          } else if ((hasInputBits(1024)) && (hasInputBits(2048)) && (Frame.battleStats[10] == 0) && (!curtainClosing)) {
            setState(102);
          } else {
            int m = 5 + Frame.battleStats[10];
            if (curtainClosing) {
              curtainClosing = false;
            }
            // Entity 12 is spawned twice at y 150 (38400 in fixed point): action 5 plus the round
            // count at offsetX + 478, and action 4 at offsetX + 259.
            Frame.createEntity(12, m, offsetX + 176 + 83 + 125 + 94 << 8, 38400, false);

            Frame.createEntity(12, 4, offsetX + 176 + 83 << 8, 38400, false);

            setState(64);
          }
        }
        Frame.updateAll();
        drawWipeBars();
        break;
      }

      case 102: 
        paintGame(g);
        // Runs updateGame without the isStandalone test, until Frame.stageCleared is set.
        updateGame();
        if (Frame.stageCleared) {
          Frame.stageCleared = false;
          setState(104);
        }
        drawWipeBars();
        break;

      case 64: 
        updateTransitions();
        paintGame(g);
        if (isStandalone()) {
          updateGame();
        }
        drawHud();

        endCombo();
        updateSequence();
        Frame.updateAll();
        break;

      case 104: 
        paintGame(g);
        drawHud();
        if (stepWipe()) {
          // After the wipe: past the last level the ending follows; a level whose definition has
          // field 4 equal to 1 loads fresh through state 9; otherwise the same level resets and
          // fades in, entering state 63 with bit 8192.
          if (storyLevelCount >= GameData.levelDefs.length) {
            drawWipeBars();
            setState(101);
          }
          else if (GameData.levelDefs[(storyLevelCount - 1)][4] == 1) {
            drawWipeBars();
            setInputBits(3072);
            setState(9);
          }
          else
          {
            GameData.updateFade();
            if (++GameData.fadeStep > 20) {
              addInputBits(8192);
              setState(63);
            }
            // paintEnabled lets the reset run once after the wipe; it is set again on frames where
            // the wipe is still moving.
            if (this.paintEnabled) {
              clearInputBits(2048);

              resetGame();
              Frame.resetAll();
              initLayout();
              initCurtain();
              resetRound();

              this.paintEnabled = false;
            }
          }
        }
        else
        {
          this.paintEnabled = true;
          drawWipeBars();
        }

        break;

      case 63: 
        paintGame(g);
        updateGame();
        drawHud();
        if ((entryDone[0]) && (entryDone[1])) {
          if (hasInputBits(8192)) {
            clearInputBits(8192);
          }
          Frame.createEntity(12, 5 + Frame.battleStats[10], offsetX + 176 + 83 + 125 + 94 << 8, 38400, false);

          Frame.createEntity(12, 4, offsetX + 176 + 83 << 8, 38400, false);
          setState(64);
        }
        break;

      case 68: 
      case 69: 
      case 80: 
      case 84: 
      case 85: 
        drawBackground(graphicsContext);
        rivalIndex = -1;

        if (heroCell != -1) {
          heroOne = GameData.heroOrder[heroCell];
        }
        // State 80 sets the mode bits to just 1 and pairs the hero with the next index, 5 wrapping
        // to 0.
        if (screenState == 80) {
          setInputBits(1);
          if ((heroTwo = heroOne + 1) > 5) {
            heroTwo = 0;
          }
          drawGrid(graphicsContext, heroCell);
          startPickedMode();
        } else if (screenState == 84) {
          drawCards(graphicsContext, boxX, boxY - getScrollOffset(), heroCell, rivalIndex, 86);
        } else if (screenState == 85) {
          heroTwo = GameData.heroOrder[heroCell];
          drawCards(graphicsContext, boxX, boxY - getScrollOffset(), heroCell, rivalIndex, 87);
        } else {
          // In states 68 and 69, mode bit 512 gives a random opponent every frame until the
          // selection ends.
          if (hasInputBits(512)) {
            heroTwo = GameData.randomRange(0, 5);
          }
          drawCards(graphicsContext, boxX, boxY - getScrollOffset(), heroCell, rivalIndex, 13);
        }
        drawIcon(graphicsContext, GameData.heroOrder[heroCell]);

        graphicsContext.drawImage(cacheImageA, 88, 6, 17);
        drawLabelPair(graphicsContext, (byte)0, (byte)1, baseOffsetTarget - baseOffset);

        // During the roll the rival cell changes every second frame, and when delay reaches 0 the
        // rival slot starts an 8-frame blink.
        if ((rolling) && (delay > 0)) {
          if (delay % 2 == 0) {
            rivalIndex = (byte)GameData.randomRange(0, 5);
          }
          if (--delay == 0) {
            flashCountB = 8;
          }
        }
        updateState(pendingActionId);
        if ((isTransitionIdle()) && (!rolling)) {
          // Confirm starts the player's slot blink; drawCards carries the selection on from there.
          if ((isKeyDown(1048576)) || (isKeyDown(65536)) || 
            (isKeyDown(512)))
          {
            flashCountA = 8;
            rolling = true;
          }
          else if ((isKeyDown(4)) || (isKeyDown(256))) {
            if (--heroCell < 0) {
              heroCell = 5;
            }
            dragY = 3;
          }
          else if ((isKeyDown(8)) || (isKeyDown(1024))) {
            if (++heroCell > 5) {
              heroCell = 0;
            }
            dragX = 3;
          }
          else if ((isKeyDown(1)) || (isKeyDown(64)) || 
            (isKeyDown(2)) || (isKeyDown(4096))) {
            // jump between the two rows of the 2x2 selection grid
            boolean searching = true;
            // Only indices 0..3 match a cell here, mapping 0↔2 and 1↔3. Vertical keys leave
            // heroCell 4 and 5 unchanged.
            for (byte i1 = 0; i1 < 2; i1++) {
              for (byte i2 = 0; i2 < 2; i2++) {
                if (((i1 << 1) + i2 == heroCell) && (searching)) {
                  if (i1 == 0) {
                    heroCell = (byte)(i2 + 2);
                  } else {
                    heroCell = i2;
                  }
                  searching = false;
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
        drawBackground(graphicsContext);

        byte[] optionSprites = { 0, 1, 2 };
        for (byte s1 = 0; s1 < optionSprites.length; s1++) {
          drawFrame(graphicsContext, boxX, boxY + s1 * (boxH + 20) - scrollTarget + scrollBias, boxW, boxH, optionIndex == s1);

          drawSprite(optionSprites[s1], boxX + (boxW >> 1), boxY + (boxH >> 1) - 9 + s1 * (boxH + 20) - scrollTarget + scrollBias, 17, optionIndex == s1);
        }
        drawTitleBar(graphicsContext, (byte)11, -baseOffsetTarget + baseOffset);
        drawLabelPair(graphicsContext, (byte)0, (byte)1, baseOffsetTarget - baseOffset);

        updateState(pendingActionId);

        if (!isTransitionIdle()) break;
        if ((isKeyDown(1048576)) || (isKeyDown(512)) || 
          (isKeyDown(65536))) {
          if (optionIndex == 0) setPendingAction(84); else if (optionIndex == 1) setPendingAction(85); else if (optionIndex == 2) setPendingAction(83);
        } else if ((isKeyDown(1)) || (isKeyDown(64)))
        {
          // Moves stop at either end instead of wrapping; a move that happens resets moveCooldown.
          if (--optionIndex < 0) {
            optionIndex = 0;
          } else
            moveCooldown = moveCooldownReset;
        } else if ((isKeyDown(2)) || (isKeyDown(4096)))
        {
          if (++optionIndex > optionSprites.length - 1) {
            optionIndex = ((byte)(optionSprites.length - 1));
          } else
            moveCooldown = moveCooldownReset;
        } else if (isKeyDown(131072)) {
          setPendingAction(67);
        }

        break;
      }

      case 67: {
        // Item values: 1 leads to state 70; 0 leads to state 121, or to the purchase notice 253
        // when not activated.
        this.dataBuf = new byte[] { 1, 0 };
        drawSelectionList(graphicsContext, this.dataBuf, listIndex);

        drawLabelPair(graphicsContext, (byte)0, (byte)1, baseOffsetTarget - baseOffset);

        updateState(pendingActionId);
        if (isTransitionIdle()) {
          if ((isKeyDown(1)) || (isKeyDown(64))) {
            if (--listIndex < 0) {
              listIndex = ((byte)(this.dataBuf.length - 1));
            } else {
              moveCooldown = moveCooldownReset;
            }
            resetDirtyCounter();
          } else if ((isKeyDown(2)) || (isKeyDown(4096))) {
            if (++listIndex > this.dataBuf.length - 1) {
              listIndex = 0;
            } else
              moveCooldown = moveCooldownReset;
            resetDirtyCounter();
          } else if ((isKeyDown(1048576)) || (isKeyDown(65536)) || 
            (isKeyDown(512))) {
            if (this.dataBuf[listIndex] == 1) {
              setPendingAction(70);
            } else if (this.dataBuf[listIndex] == 0) {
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
        drawBackground(graphicsContext);
        int[] panelTargets = { 9, 74 };
        byte[] panelSprites = { 0, 1 };
        drawPanel(graphicsContext, panelSprites[listIndex]);

        drawTitleBar(graphicsContext, (byte)2, -baseOffsetTarget + baseOffset);
        drawLabelPair(graphicsContext, (byte)0, (byte)1, baseOffsetTarget - baseOffset);

        updateState(pendingActionId);
        if (isTransitionIdle()) {
          if ((isKeyDown(4)) || (isKeyDown(256))) {
            if (--listIndex < 0) {
              listIndex = ((byte)(panelTargets.length - 1));
            } else {
              moveCooldown = moveCooldownReset;
            }
            resetDirtyCounter();
          } else if ((isKeyDown(8)) || (isKeyDown(1024))) {
            if (++listIndex > panelTargets.length - 1) {
              listIndex = 0;
            } else {
              moveCooldown = moveCooldownReset;
            }
            resetDirtyCounter();
          } else if ((isKeyDown(65536)) || (isKeyDown(1048576)) || 
            (isKeyDown(512))) {
            // Panel target 9 starts the level with mode bits set to just 4.
            if (panelTargets[listIndex] == 9) {
              setInputBits(4);
            }
            setPendingAction(panelTargets[listIndex]);
          } else if (isKeyDown(131072)) {
            setPendingAction(70);
          }
        }

        break;
      }
      case 74: 
        drawBackground(graphicsContext);
        break;

      case 76: 
        drawRoundScreen();
        break;

      case 77: 
        drawBackground(graphicsContext);
        drawBox(graphicsContext, GameData.layouts[9][4], GameData.layouts[9][5], GameData.layouts[9][6], GameData.layouts[9][7]);

        drawMenuText(1374, graphicsContext, 88, GameData.layouts[9][5] + 19, GameData.layouts[9][6], 2, 16777215);

        break;

      case 78: 
        drawBackground(graphicsContext);
        drawBox(graphicsContext, GameData.layouts[9][4], GameData.layouts[9][5], GameData.layouts[9][6], GameData.layouts[9][7]);

        drawMenuText(1374, graphicsContext, 88, GameData.layouts[9][5] + 19, GameData.layouts[9][6], 2, 16777215);

        // Leaves when isHeld reports the right soft key for Frame.MAIN, a check that is false
        // while roundOver is set.
        if (isHeld(Frame.MAIN, 131072)) {
          setState(backTarget);
        }
        break;

      case 66: 
        updateTransitions();
        if (isStandalone()) {
          updateGame();
        }
        paintGame(g);
        drawHud();
        if (isStandalone()) {
          // A true shouldContinue keeps the round-end sequence going; false without failed opens
          // the continue box, and with failed the upload offer shows instead.
          if (shouldContinue()) {
            updateRoundEnd();
          }
          else if (!failed) {
            confirmShown = true;
          }
        }

        if (failed) {
          if (hasInputBits(131072)) {
            drawBox(graphicsContext, GameData.layouts[9][4], GameData.layouts[9][5], GameData.layouts[9][6], GameData.layouts[9][7] + 15);

            graphicsContext.setColor(16711935);
            graphicsContext.drawString("挑战失败", 88, GameData.layouts[9][5] + 7, 17);

            graphicsContext.drawString("是否上传积分", 88, GameData.layouts[9][5] + 7 + 10 + 15, 17);

            drawLabelPair(graphicsContext, (byte)0, (byte)1, 0);
          }

          drawLabelPair(graphicsContext, (byte)0, (byte)1, 0);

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
          drawBox(graphicsContext, GameData.layouts[9][4], GameData.layouts[9][5], GameData.layouts[9][6], GameData.layouts[9][7] + 15);

          if (hasInputBits(32768)) {
            drawDialogText(1479, graphicsContext, 88, GameData.layouts[9][5] + 16, GameData.layouts[9][6], 17, 33535);
            drawDialogText(1480, graphicsContext, 88, GameData.layouts[9][5] + 16 + 15, GameData.layouts[9][6], 17, 33535);
          }
          else
          {
            drawDialogText(1475, graphicsContext, 88, GameData.layouts[9][5] + 14 - 2, GameData.layouts[9][6], 17, 33535);
            drawDialogText(1476, graphicsContext, 88, GameData.layouts[9][5] + 14 + 2 + 15, GameData.layouts[9][6], 17, 33535);
          }

          drawLabelPair(graphicsContext, (byte)0, (byte)1, 0);

          if ((isKeyDown(65536)) || (isKeyDown(1048576)) || 
            (isKeyDown(512))) {
            // Continue rebuilds the round from scratch and clears stageScore; story mode also gets
            // bit 65536.
            if (hasInputBits(32768)) {
              addInputBits(65536);
            }
            resetGame();
            Frame.resetAll();
            initLayout();
            initCurtain();
            resetRound();
            stageScore = 0;
            setState(61);
          }
          else if (isKeyDown(131072)) {
            setState(81);
          }
        }

        drawCurtains();
        Frame.updateAll();
        break;

      case 70: 
      case 120: {
        drawBackground(graphicsContext);
        drawGrid(graphicsContext, heroCell);

        startPickedMode();

        if (heroCell != -1) {
          heroOne = GameData.heroOrder[heroCell];
        }

        if (rivalIndex != -1) {
          heroTwo = pickedIndexes[0];
        }

        drawIcon(graphicsContext, GameData.heroOrder[heroCell]);

        graphicsContext.drawImage(cacheImageA, 88, 6, 17);

        drawLabelPair(graphicsContext, (byte)0, (byte)1, baseOffsetTarget - baseOffset);
        if ((rolling) && (delay > 0)) {
          if (delay % 2 == 0) {
            // A roll landing on heroCell is moved to 3 only when it hits 0 or 5.
            if ((rivalIndex = (byte)GameData.randomRange(0, 5)) == heroCell) {
              if ((rivalIndex == 0) || (rivalIndex == 5)) rivalIndex = 3;
            }
          }
          if (--delay == 0) flashCountB = 8;
        }
        updateState(pendingActionId);
        if ((isTransitionIdle()) && (!rolling)) {
          if ((isKeyDown(65536)) || (isKeyDown(1048576)) || 
            (isKeyDown(512))) {
            flashCountA = 8;
            rolling = true;
            // A clash with heroCell is only moved when it lands on 0 or 5, which become 3. A clash
            // at 1 to 4 is kept.
            if ((rivalIndex = (byte)GameData.randomRange(0, 5)) == heroCell) {
              if ((rivalIndex == 0) || (rivalIndex == 5)) rivalIndex = 3;
            }
            // pick five distinct heroes other than the selected one
            Vector pool = new Vector();
            for (int i2 = 0; i2 < GameData.heroOrder.length; i2++) {
              if (i2 != GameData.heroOrder[heroCell]) {
                pool.addElement(new StringBuffer(String.valueOf(i2)).toString());
              }
            }
            for (int i2 = 0; i2 < 5; i2++) {
              // randomRange(0, size - 1) picks a pool index, and removing that entry keeps the
              // five picks distinct.
              byte pick = (byte)GameData.randomRange(0, pool.size() - 1);
              pickedIndexes[i2] = Integer.parseInt((String)pool.elementAt(pick));
              pool.removeElementAt(pick);
            }
          } else if ((isKeyDown(4)) || (isKeyDown(256))) {
            if (--heroCell < 0) {
              heroCell = 5;
            }
            dragY = 3;
          } else if ((isKeyDown(8)) || 
            (isKeyDown(1024))) {
            if (++heroCell > 5) {
              heroCell = 0;
            }
            dragX = 3;
          } else if ((isKeyDown(1)) || (isKeyDown(64)) || 
            (isKeyDown(2)) || (isKeyDown(4096))) {
            // jump between the two rows of the selection grid
            boolean searching = true;
            // Cells are numbered row * 3 + column, as drawGrid draws them: 0↔3, 1↔4, 2↔5.
            for (byte i1 = 0; i1 < 2; i1++) {
              for (byte i2 = 0; i2 < 3; i2++) {
                if ((i1 * 3 + i2 == heroCell) && (searching)) {
                  if (i1 == 0) {
                    heroCell = (byte)(i2 + 3);
                  } else {
                    heroCell = i2;
                  }
                  searching = false;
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
        drawBackground(graphicsContext);
        drawTitleBar(graphicsContext, (byte)13, -baseOffsetTarget + baseOffset);
        drawLabelPair(graphicsContext, (byte)0, (byte)1, baseOffsetTarget - baseOffset);

        updateState(pendingActionId);
        if (isTransitionIdle()) {
          if ((isKeyDown(1048576)) || (isKeyDown(65536)) || 
            (isKeyDown(512))) {
            // Starting the two-device mode: bit 16 plus one bit per checked option, 128, 256 and
            // 64.
            setInputBits(16);
            if (itemChecked[0])
              addInputBits(128);
            if (itemChecked[1])
              addInputBits(256);
            if (itemChecked[2])
              addInputBits(64);
            setPendingAction(54);
          } else if ((isKeyDown(4)) || (isKeyDown(256))) {
            // Left checks and right unchecks the row under the cursor.
            itemChecked[cursorRow] = true;
          } else if (isKeyDown(8)) {
            itemChecked[cursorRow] = false;
          } else if (isKeyDown(1)) {
            if (--cursorRow < 0) {
              cursorRow = 0;
            } else
              moveCooldown = moveCooldownReset;
          } else if ((isKeyDown(2)) || (isKeyDown(1024))) {
            if (++cursorRow > itemChecked.length - 1) {
              cursorRow = (byte)(itemChecked.length - 1);
            } else
              moveCooldown = moveCooldownReset;
          } else if (isKeyDown(131072)) {
            setPendingAction(84);
          }
        }

        break;

      case 87: 
        setInputBits(16);
        setState(56);

        break;
      case 83: 
        drawBackground(graphicsContext);
        drawBox(graphicsContext, boxX, boxY - scrollTarget + scrollBias, boxW, boxH);
        drawTitleBar(graphicsContext, (byte)12, -baseOffsetTarget + baseOffset);
        drawLabelPair(graphicsContext, (byte)-1, (byte)1, baseOffsetTarget - baseOffset);

        updateState(pendingActionId);
        if ((isTransitionIdle()) && (isKeyDown(131072))) {
          setPendingAction(73);
        }
        break;

      case 22: 
      case 89: {
        if (screenState == 89) {
          drawBackdrop(graphicsContext);
        } else {
          drawBackground(graphicsContext);
        }
        drawFooter(graphicsContext);
        graphicsContext.setClip(listX, listY - scrollTarget + scrollBias, listW, listH);

        if (scrollReset) {
          // With scrollReset the page is drawn 176 px to the right, outside the clip, only to
          // measure its height into scrollMax; the next frame draws it in place.
          scrollMax = drawMenuEntries(listX + 4 + 176, listY + 2 - scrollPos, selectRow, listW - 8 - 8);

          scrollReset = false;
        }
        else {
          drawMenuEntries(listX + 4, listY + 2 - scrollPos - scrollTarget + scrollBias, selectRow, listW - 8 - 8);
        }

        graphicsContext.setClip(0, 0, 176, Screen.HEIGHT);
        int maxPageScroll = 0;
        // One scroll step per 15 px of overflow: 40 px give 1 + 2 = 3 steps, while less than 15 px
        // gives 0.
        if (scrollMax - listY - listH > 0) {
          int overflow = scrollMax - listY - listH;
          maxPageScroll = 1;
          if (overflow / 15 == 0) maxPageScroll = 0;
          maxPageScroll += overflow / 15;
          drawBarGraph(graphicsContext, listX + listW - 8, listY - scrollTarget + scrollBias, listH, pageScroll, maxPageScroll);
        }

        drawCounter(graphicsContext, listX + (listW >> 1) - (listW - 30 >> 1) + 9, listY + listH + 20 - scrollTarget + scrollBias, listW - 30 - 20, selectRow, 2);

        drawLabelPair(graphicsContext, (byte)-1, (byte)1, baseOffsetTarget - baseOffset);

        updateState(pendingActionId);
        if (isTransitionIdle()) {
          if (isKeyDown(131072)) {
            if (screenState == 89) {
              setPendingAction(11);
              resetKeyState();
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

            if (pageScroll > maxPageScroll) {
              pageScroll = ((byte)maxPageScroll);
            }
          }
          else if ((isKeyDown(4)) || (isKeyDown(256))) {
            // Changing page restarts the measurement, the scroll and the scroll bar.
            if (--selectRow < 0) {
              selectRow = 0;
            }
            else
            {
              scrollReset = true;
              scrollPos = 0;
              pageScroll = 0;
              leftArrowNudge = 2;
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
              rightArrowNudge = 2;
            }
          }
        }
        break;
      }
      case 11: {
        paintGame(g);
        drawHud();
        updateSequence();
        // backTarget resumes the fight, 89 shows the help text and 800 opens the quit box.
        int[] optionTargets = { backTarget, 89, 800 };

        // The options panel slides in 40 px per frame until optionOffset reaches 0, and the key state
        // is reset on each sliding frame.
        if (optionOffset > 0) {
          optionOffset -= 40;
          resetKeyState();
        }
        else
        {
          optionOffset = 0;
        }
        drawOptions(graphicsContext, optionTargets, cursorPos);
        drawLabelPair(graphicsContext, (byte)0, (byte)1, baseOffsetTarget - baseOffset);
        if (menuOpen) {
          drawSideBox(graphicsContext, GameData.layouts[9][4], GameData.layouts[9][5]);
          drawMenuText(1408, graphicsContext, 88, GameData.layouts[9][5] + 19, GameData.layouts[9][6], 17, 33535);
          if (isKeyDown(131072)) {
            menuOpen = false;
          }
          else if ((isKeyDown(1048576)) || (isKeyDown(512)) || (isKeyDown(65536))) {
            menuOpen = false;
            GameData.setGameFlag(true);
            GameData.apply();
            setPendingAction(81);
          }

          resetKeyState();
        }
        updateState(pendingActionId);
        if (isTransitionIdle()) {
          if (isKeyDown(131072)) {
            setState(backTarget);
          }
          else if ((isKeyDown(1)) || (isKeyDown(64))) {
            if (--cursorPos < 0) {
              cursorPos = (optionTargets.length - 1);
            } else
              moveCooldown = moveCooldownReset;
            resetDirtyCounter();
          }
          else if ((isKeyDown(2)) || (isKeyDown(4096))) {
            if (++cursorPos > optionTargets.length - 1) {
              cursorPos = 0;
            } else
              moveCooldown = moveCooldownReset;
            resetDirtyCounter();
          }
          else if ((isKeyDown(1048576)) || (isKeyDown(65536)) || 
            (isKeyDown(512))) {
            if (optionTargets[cursorPos] == 800) {
              menuOpen = true;
            }
            else if (optionTargets[cursorPos] == backTarget) {
              // Resume uses setState directly, so it skips the fade.
              setState(optionTargets[cursorPos]);
            }
            else
            {
              GameData.setGameFlag(true);
              GameData.apply();
              setPendingAction(optionTargets[cursorPos]);
            }
          }
        }
        break;
      }
      case 6: {
        drawBackground(graphicsContext);
        drawHeader(graphicsContext);

        graphicsContext.setClip(listX, listY - scrollTarget + scrollBias, listW, listH);

        if (scrollReset) {
          // Measured at x 268, off-screen, before being drawn at 88 on the next frame.
          scrollMax = drawMenuLines(268, listY + 2 - scrollPos, selectRow, listW - 8 - 8);

          scrollReset = false;
        }
        else {
          drawMenuLines(88, listY + 2 - scrollPos - scrollTarget + scrollBias, selectRow, listW - 8 - 8);
        }

        graphicsContext.setClip(0, 0, 176, Screen.HEIGHT);

        int maxPageScroll = 0;
        if (scrollMax - listY - listH > 0) {
          int overflow = scrollMax - listY - listH;
          maxPageScroll = 1;
          // Here one step covers 120 px: 250 px of overflow give 1 + 2 = 3 steps.
          if (overflow / 120 == 0) maxPageScroll = 0;
          maxPageScroll += overflow / 120;
          drawBarGraph(graphicsContext, listX + listW - 6, listY - scrollTarget + scrollBias, listH, pageScroll, maxPageScroll);
        }

        drawCounter(graphicsContext, listX + (listW >> 1) - (listW - 30 >> 1) + 9, listY + listH + 20 - scrollTarget + scrollBias, listW - 30 - 20, selectRow, 2);

        drawLabelPair(graphicsContext, (byte)-1, (byte)1, baseOffsetTarget - baseOffset);

        updateState(pendingActionId);
        if (isTransitionIdle()) {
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
            if (pageScroll > maxPageScroll) {
              pageScroll = ((byte)maxPageScroll);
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
              leftArrowNudge = 2;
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
              rightArrowNudge = 2;
            }
          }
        }
        break;
      }

      case 100: 
        drawBackground(graphicsContext);

        graphicsContext.drawImage(fadeImage, 88, 104, 3);

        drawMenuText(1409, g, 88, 141, 176, 17, 13723391);

        drawLabelPair(graphicsContext, (byte)2, (byte)3, 0);
        if (isKeyDown(65536)) {
          // The sound choice is made here, and loading continues in state 96 either way.
          soundLevel = 5;
          setState(96);
          fadeImage = null;
        }
        else if (isKeyDown(131072)) {
          soundLevel = 0;
          setState(96);
          fadeImage = null;
        }

        break;

      case 79: 
        drawBackground(graphicsContext);
        drawBox(graphicsContext, boxX, boxY, boxW, boxH);

        drawTitleBar(graphicsContext, (byte)14, 0);
        drawLabelPair(graphicsContext, (byte)-1, (byte)-1, 0);

        break;

      case 82: 
        if (isStandalone()) {
          updateGame();
        }
        paintGame(g);
        drawHud();
        g.setColor(0);
        drawBox(graphicsContext, GameData.layouts[9][4], GameData.layouts[9][5], GameData.layouts[9][6], GameData.layouts[9][7]);

        drawDialogText(1478, graphicsContext, 88, GameData.layouts[9][5] + 19, GameData.layouts[9][6], 17, 33535);

        drawLabelPair(graphicsContext, (byte)0, (byte)1, 0);

        if ((isKeyDown(65536)) || (isKeyDown(1048576)) || 
          (isKeyDown(512)))
        {
          resetGame();
          Frame.resetAll();
          initLayout();
          initCurtain();
          resetRound();
          setState(61);
        }
        else if (isKeyDown(131072)) {
          setState(81);
        }

        Frame.updateAll();

        break;

      case 114: 
        resetClip();
        dialogIndex = 0;
        graphicsContext.setColor(0);
        graphicsContext.fillRect(0, 0, 176, Screen.HEIGHT);
        graphicsContext.setColor(16777215);

        // uploaded switches to the success screen. It is only cleared here, when the screen is
        // left.
        if (uploaded) {
          graphicsContext.drawString("积分上传成功", 88, 104, 17);

          drawLabelPair(graphicsContext, (byte)-1, (byte)1, 0);

          if (isKeyDown(131072)) {
            uploaded = false;
            this.uploading = false;
            setState(81);
          }
          return;
        }
        if (!this.uploading) {
          graphicsContext.drawString("您当前的积分为：" + totalPoints, 22, 64, 0);

          graphicsContext.drawString("是否提交成绩？", 22, 84, 0);
          graphicsContext.drawString("选择 是 提交成绩", 22, 104, 0);
          graphicsContext.drawString("选择 否 返回角色", 22, 124, 0);
          graphicsContext.drawString("选择界面", 22, 144, 0);

          if ((isKeyDown(65536)) || (isKeyDown(1048576)) || 
            (isKeyDown(512))) {
            this.uploading = true;

            // uploading stays true until the success screen is dismissed. This means the upload task
            // starts once and the prompt takes no input in the meantime.
            startPointUpload(totalPoints);
          } else if (isKeyDown(131072)) {
            this.uploading = false;
            setState(81);
          }

          drawLabelPair(graphicsContext, (byte)2, (byte)3, 0);
        }

        if (this.uploading) {
          graphicsContext.drawString("积分上传中", 88, 84, 17);
          graphicsContext.drawString("请稍候...", 88, 104, 17);
        }
        break;

      case 101: 
        drawTiledBackground(graphicsContext);
        drawProgress(graphicsContext, loadStage);
        if (!hasInputBits(32768)) {
          GameData.drawOutlinedString(graphicsContext, "恭喜通关!", 16777215, 16711782, 88, 110, 17);
        }
        // Steps jump from 6 to 30 and from 61 to 90, so this screen lasts 18 frames: steps 1 to 6,
        // 31, 61 and 91 to 100.
        if (++loadStage > 100) {
          loadStage = 100;
        }
        switch (loadStage) {
        case 2: 
          resetSlots();
          System.gc();
          break;

        case 61: 
          loadStage = 90;
          break;

        case 6: 
          loadStage = 30;
          break;

        case 31: 
          if (hasInputBits(32768)) {
            loadImage("/sj.img");
          } else {
            if (pingfenImage == null) {
              pingfenImage = loadImage("/pingfenxx.img");
            }
            if (pingfenZiImage == null) {
              pingfenZiImage = loadImage("/pingfenzi.img");
            }
            ensureImageLoaded(16, true);
            resourceEntries[16].image = imageCache[16];

            // State 91 draws focusFrame and the two rating images loaded here, so it relies on
            // passing through this step first.
            focusFrame = Frame.createEntity(16, 8, 0, 0, false);
            focusFrame.flags |= 0x10;
          }

          loadStage = 60;

          break;

        case 100: 
          if (hasInputBits(32768))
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
        paintGame(g);
        drawWipeBars();
        if (stepWipe()) {
          setState(62);
        }
        break;

      case 99: 
        drawBackdrop(graphicsContext);
        if (fadingIn) {
          g.setColor(0);
          // The bars close 15 px per frame from zero height until they meet at y 104.
          if ((curtainOffset -= 15) < 0) curtainOffset = 0;
          g.fillRect(0, 0, 176, 104 - curtainOffset);
          g.fillRect(0, 104 + curtainOffset, 176, 104);
        }

        updateState(pendingActionId);
        // After the fade and curtainDelay frames, the opening of state 61 is queued.
        if ((isTransitionIdle()) && (fadeState == 0) && 
          (--curtainDelay <= 0))
        {
          curtainDelay = 0;
          setPendingAction(61);
        }

        break;

      case 13: {
        drawBackground(graphicsContext);
        int[] panelTargets = { 9, 74 };
        byte[] panelSprites = { 0, 1 };
        drawPanel(graphicsContext, panelSprites[listIndex]);

        drawTitleBar(graphicsContext, (byte)2, -baseOffsetTarget + baseOffset);
        drawLabelPair(graphicsContext, (byte)0, (byte)1, baseOffsetTarget - baseOffset);

        updateState(pendingActionId);
        if (isTransitionIdle()) {
          if ((isKeyDown(4)) || (isKeyDown(256))) {
            if (--listIndex < 0) {
              listIndex = ((byte)(panelTargets.length - 1));
            } else {
              moveCooldown = moveCooldownReset;
            }
            resetDirtyCounter();
          } else if ((isKeyDown(8)) || (isKeyDown(1024))) {
            if (++listIndex > panelTargets.length - 1) {
              listIndex = 0;
            } else {
              moveCooldown = moveCooldownReset;
            }
            resetDirtyCounter();
          } else if ((isKeyDown(65536)) || (isKeyDown(1048576)) || 
            (isKeyDown(512))) {
            setPendingAction(panelTargets[listIndex]);
          } else if (isKeyDown(131072)) {
            setPendingAction(69);
          }
        }

        break;
      }

      case 18: 
      case 88: 
        if (screenState == 88) {
          drawBackdrop(graphicsContext);
        } else {
          drawBackground(graphicsContext);
        }
        drawSoundToggle(graphicsContext, soundLevel);
        drawLabelPair(graphicsContext, (byte)-1, (byte)1, baseOffsetTarget - baseOffset);

        updateState(pendingActionId);
        if (isTransitionIdle()) {
          if (isKeyDown(131072)) {
            if (screenState == 88) {
              setPendingAction(11);
              resetKeyState();
            } else {
              setPendingAction(7);
            }
          }
          else if ((isKeyDown(2)) || (isKeyDown(4096))) {
            // Without sound support, the vertical keys force soundReady to true.
            if (soundOn) {
              soundReady = !soundReady;
            } else {
              soundReady = true;
            }
          }
          else if ((isKeyDown(1)) || (isKeyDown(64))) {
            if (soundOn) {
              soundReady = !soundReady;
            } else {
              soundReady = true;
            }
          }
          else if ((isKeyDown(4)) || (isKeyDown(256))) {
            // With soundReady, left sets level 0 and right level 5, and setVolume is called except
            // in state 88; otherwise either key flips musicOn.
            if (soundReady) {
              soundLevel = 0;
              dragX = 2;
              if (screenState != 88) {
                setVolume(soundLevel);
              }
            } else {
              musicOn = !musicOn;
              Main.configureTiming();
            }
          }
          else if ((isKeyDown(8)) || (isKeyDown(1024))) {
            if (soundReady) {
              if (!changed) {
                changed = true;
              }
              soundLevel = 5;
              dragY = 2;
              if (screenState != 88) {
                setVolume(soundLevel);
              }
            } else {
              musicOn = !musicOn;
              Main.configureTiming();
            }
          }
        }
        break;

      case 65: 
        updateTransitions();
        if (isStandalone()) {
          updateGame();
        }
        paintGame(g);
        drawHud();
        if (isStandalone()) {
          // resultTicks / 60 > 0 holds from the 60th frame on.
          resultTicks++;
          if (Frame.scoreActive) {
            checkRoundResult();
          }
          if (resultTicks / 60 > 0) {
            currentMap = 0;
            if ((!hasInputBits(4)) && (!hasInputBits(32768))) {
              if (hasInputBits(131072)) {
                if (Frame.battleStats[15] >= 1) {
                  // In mode 131072 a won series adds bestCombo and bonusBase to stageScore, and
                  // the stage score to totalPoints.
                  stageScore += bestCombo + bonusBase;
                  // totalPoints accumulates each accepted stage score. It is the value that state
                  // 114 shows and submits.
                  totalPoints += stageScore;
                  setState(76);
                } else {
                  setState(66);
                }
              } else {
                setState(66);
              }
            } else if (Frame.battleStats[15] >= 2) {
              updateBonusScreen();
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
        drawBackground(graphicsContext);
        drawFrame(g, 30, 24);
        drawRegion(pingfenZiImage, 0, 0, pingfenZiImage.getWidth(), pingfenZiImage.getHeight() / 3, 0, 40, 37, 0);
        drawRegion(pingfenZiImage, 0, pingfenZiImage.getHeight() / 3, pingfenZiImage.getWidth(), pingfenZiImage.getHeight() / 3, 0, 40, 81, 0);
        drawRegion(pingfenZiImage, 0, pingfenZiImage.getHeight() / 3 << 1, pingfenZiImage.getWidth(), pingfenZiImage.getHeight() / 3, 0, 40, 125, 0);

        // star ratings for the three result rows
        int score = this.comboTotal;
        int scoreStars;
        // Star counts: a combo total over 20 gives 5, over 15 gives 4, down to 1; the other two
        // rows use secondsTotal / 5 and healthTotal / 5 with their own thresholds.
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
            drawRegion(pingfenImage, 0, 19, 18, 19, 0, 47 + b1 * 18, 55, 0);
          } else {
            drawRegion(pingfenImage, 18, 19, 18, 19, 0, 47 + b1 * 18, 55, 0);
          }
        }
        int distance = secondsTotal / 5;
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
        int total = healthTotal / 5;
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
        // Shift binds looser than +, so this is (sum << 1) / 3 - 2: all fives give 8 and action 0,
        // all ones give 0 and action 8, a sum of 9 gives action 4.
        int rank = (scoreStars + totalStars + distanceStars << 1) / 3 - 2;
        focusFrame.setAction(8 - rank, false);
        // 90 and 30 px in 8-bit fixed point.
        focusFrame.posX = 23040;
        focusFrame.posY = 7680;
        focusFrame.paint(graphicsContext);
        drawLabelPair(graphicsContext, (byte)0, (byte)-1, 0);
        if ((isKeyDown(65536)) || (isKeyDown(1048576)) || (isKeyDown(512))) {
          setState(81);
        }
        break;
      }

      case 94: 
        drawBackground(graphicsContext);
        drawBox(graphicsContext, boxX, boxY, boxW, boxH);
        drawTitleBar(graphicsContext, (byte)18, 0);
        drawLabelPair(graphicsContext, (byte)0, (byte)-1, 0);
        if ((isKeyDown(1048576)) || (isKeyDown(65536)) || (isKeyDown(512))) {
          setState(8);
        }
        break;

      case 95: 
        drawBackground(graphicsContext);
        drawBox(graphicsContext, GameData.layouts[9][4], GameData.layouts[9][5], GameData.layouts[9][6], GameData.layouts[9][7]);
        drawTitleBar(graphicsContext, (byte)19, 0);
        drawLabelPair(graphicsContext, (byte)-1, (byte)1, 0);
        if ((isKeyDown(1048576)) || (isKeyDown(131072)) || (isKeyDown(512))) {
          setState(8);
        }
        break;

      case 97: 
        drawBackground(graphicsContext);
        drawBox(graphicsContext, boxX, boxY - scrollTarget + scrollBias, boxW, boxH);
        drawTitleBar(graphicsContext, (byte)8, -baseOffsetTarget + baseOffset);
        drawLabelPair(graphicsContext, (byte)-1, (byte)1, baseOffsetTarget - baseOffset);

        updateState(pendingActionId);
        if ((isTransitionIdle()) && (isKeyDown(131072))) {
          setPendingAction(7);
        }
        break;

      case 105: 
        paintGame(g);
        GameData.updateFade();
        // State 105 fades out by counting fadeStep down, then rebuilds the round and fades back in
        // through state 106.
        if (--GameData.fadeStep <= 0) {
          resetGame();
          Frame.resetAll();
          initLayout();
          initCurtain();
          resetRound();
          setInputBits(3072);
          setState(106);
        }
        break;

      case 106: 
        paintGame(g);
        updateGame();
        GameData.updateFade();
        if (++GameData.fadeStep >= 20) {
          // fadeStep is parked at 40 so later frames keep passing the test and check stageCleared
          // every frame.
          GameData.fadeStep = 40;
          if (Frame.stageCleared) {
            Frame.stageCleared = false;
            if (opponentIndex == 4) {
              setState(101);
              System.out.println("通关");
              break;
            }
            resetSlots();
            setState(9);
            System.out.println("进入下一关");
          }
        }
        break;

      default: 
        break;
      }

      // Reached only when the state did not return early and threw nothing.
      introTimer += 1;
    } catch (Exception e) {
      e.printStackTrace();
    }

    // A soft key gets a release queued on the frame it is seen down, so holding it does not keep
    // it down.
    if (isKeyDown(65536)) {
      keyReleased(-6);
    } else if (isKeyDown(131072)) {
      keyReleased(-7);
    }
    g.setColor(16777215);
    GameData.frameCount += 1;
  }
	/** 模式标志 16（双机的主机与客户端）未设置时返回 true。 */
	private static boolean isStandalone() {
		return !hasInputBits(16);
	}

	/**
	 * 处理右软键（掩码 131072）：未设标志 16 时切到状态 11；
	 * 设了标志 16 时，刚按下切到状态 77，按住切到状态 78。
	 */
	private static void updateTransitions() {
		if (isKeyDown(131072) && !hasInputBits(16)) {
			backTarget = screenState;
			setState(11);
			// GameData.timeout is set to 100 on every pause.
			GameData.timeout = 100;
		}
		if (hasInputBits(16)) {
			if (isKeyDown(131072)) {
				backTarget = screenState;
				setState(77);
				return;
			}
			if (isHeld(Frame.MAIN, 131072)) {
				backTarget = screenState;
				setState(78);
			}
		}
	}

	/**
	 * 按 loadStage 分阶段读取 /a.bin 中的精灵条目：阶段 5 读取条目表，
	 * 阶段 10 读取或共享精灵数据，阶段 15 关闭输入流。
	 */
	private static void loadEntries() {
		try {
			if (loadStage == 5) {
				// getResourceAsStream on String's class resolves the absolute path from the root
				// of the application.
				loader = new DataInputStream("/a.bin".getClass().getResourceAsStream("/a.bin"));
				entryCount = loader.readUnsignedShort();
				entryTypes = new byte[entryCount];
				// Each mask has bit g set when the entry is used by level group g;
				// ensureImageLoaded tests it.
				Sprite.stageGroupMasks = new long[entryCount];
				for (int i = 0; i < entryCount; i++) {
					entryTypes[i] = loader.readByte();
					Sprite.stageGroupMasks[i] = loader.readLong();
				}
				resourceEntries = new Sprite[entryCount];
				Sprite.sizes = new int[entryCount];
			} else if (loadStage == 10) {
				for (int i = 0; i < entryCount; i++) {
					// Top bit set means an alias of the entry in the low seven bits, which must
					// come earlier; only a size int follows in the stream. A type of 0x83 reuses
					// entry 3.
					if ((entryTypes[i] & 0xFFFFFF80) != 0) {
						resourceEntries[i] = resourceEntries[entryTypes[i] & 0x7F];
						Sprite.sizes[i] = loader.readInt();
					} else {
						// A two-byte field is read and dropped before the Sprite reads its own
						// data.
						loader.readUnsignedShort();
						Sprite sprite = new Sprite();
						resourceEntries[i] = sprite;
						sprite.load(loader);
						Sprite.sizes[i] = sprite.version;
					}
				}
			} else if (loadStage == 15) {
				loader.close();
				loader = null;
			} else if (loadStage == 16 || loadStage == 25) {
			}
		} catch (Exception exception) {
			showException("CGame LoadingLogoRes", exception);
		}
	}

	static void clearKeyMasks() {
		justPressed = 0;
		justHeld = 0;
		justReleased = 0;
	}

	static void addPressedBits(int mask) {
		justPressed |= mask;
	}

	/** 将掩码并入 justHeld。 */
	static void addHeldBits(int mask) {
		justHeld |= mask;
	}

	/** 将掩码并入 justReleased。 */
	static void addReleasedBits(int mask) {
		justReleased |= mask;
	}

	/** 检查按键掩码：ALT 使用连按标记，其余使用 justPressed。 */
	static boolean isPressed(Frame context, int mask) {
		// While roundOver is set, all three checks report no input.
		if (roundOver) {
			return false;
		}
		if (context == Frame.ALT) {
			return (newKeysLatched & mask) != 0;
		}
		return (justPressed & mask) != 0;
	}

	/** 检查按键掩码：ALT 使用本帧刚按下的键，其余使用 justHeld。 */
	static boolean isHeld(Frame context, int mask) {
		if (roundOver) {
			return false;
		}
		if (context == Frame.ALT) {
			return (newKeys & mask) != 0;
		}
		return (justHeld & mask) != 0;
	}

	/** 检查按键掩码：ALT 使用当前按住的键，其余使用 justReleased。 */
	static boolean isReleased(Frame context, int mask) {
		if (roundOver) {
			return false;
		}
		if (context == Frame.ALT) {
			return (prevKeys & mask) != 0;
		}
		return (justReleased & mask) != 0;
	}

	/** 重置输入状态和临时键状态。 */
	private static void resetKeyState() {
		prevKeys = 0;
		newKeys = 0;
		newKeysLatched = 0;
		pendingKeys = 0;
		holdFrames = 0;
		// keyState is cleared too, so keys still physically down count as released until pressed
		// again.
		keyState = 0;

		// 清空输入队列。
		for (int i = 0; i < 6; i++) {
			keyQueue[i] = 0;
		}
		queueHead = 0;
		queueTail = 0;
	}

	/** 将一个状态掩码加入键队列，队列已满时返回 false。 */
	private static boolean enqueueKey(int state) {
		// Full when advancing the tail would meet the head; the state is then dropped and that
		// press or release is lost.
		if ((queueTail + 1) % 6 == queueHead) {
			return false;
		}

		keyQueue[queueTail] = state;
		queueTail = (queueTail + 1) % 6;
		return true;
	}

	/**
	 * 处理输入队列中的一个周期：取出下一个键状态，计算刚按下的键，
	 * 并检测同一键的连按。
	 */
	private static void updateKeyState() {
		// With an empty queue the current keyState is used, so a held key stays in prevKeys and
		// newKeys stays 0.
		int current = (queueTail == queueHead) ? keyState : keyQueue[queueHead];
		if (queueTail != queueHead) {
			queueHead = (queueHead + 1) % 6;
		}

		// 计算本帧刚按下的键，并记录当前按住的键
		newKeys = current & ~prevKeys;
		prevKeys = current;
		holdFrames++;

		if (newKeys != 0) {
			// Example: a key pressed at cycle 0 is recorded with holdFrames 0; pressed again at
			// cycle 2, with holdFrames 2 below 4, it becomes newKeysLatched for that cycle.
			if (pendingKeys == 0 || holdFrames >= 4 || pendingKeys != newKeys) {
				// 首次按下或换了键，记下该键并重新计时
				holdFrames = 0;
				newKeysLatched = 0;
				pendingKeys = newKeys;
			} else {
				// 4 帧内再次按下同一键，记为连按
				newKeysLatched = newKeys;
				pendingKeys = 0;
			}
		} else if (newKeysLatched != 0) {
			// 本帧没有新按键时清除连按标记
			newKeysLatched = 0;
		}
	}

	/** 本帧是否有新按下的键。 */
	private static boolean hasNewKeys() {
		return !(newKeys == 0);
	}

	/**
	 * 检查给定掩码对应的键是否刚按下。
	 */
	static boolean isKeyDown(int mask) {
		return ((newKeys & mask) != 0);
	}

	/** 处理按键按下事件。 */
	protected final void keyPressed(int keyCode) {
		lastKey = lastKeyRaw = keyCode;

		int mask = keyCodeToMask(keyCode);
		// The whole new key state is queued, not just the change, so paint sees presses in order
		// even when several arrive within one frame.
		enqueueKey(keyState |= mask);
	}

	/** 处理按键松开事件。 */
	protected final void keyReleased(int keyCode) {
		// 268435455 tells paintState that no key is down.
		lastKey = lastKeyRaw = 268435455;

		enqueueKey(keyState &= ~keyCodeToMask(keyCode));
	}

	/** 判断给定点是否位于指定矩形内。 */
	private static boolean isInsideRect(int px, int py, int x, int y, int w, int h) {
		// Edges are excluded: a touch exactly on x or x + w misses.
		return px > x && px < (x + w) && py > y && py < (y + h);
	}

	/** 返回触点所在按钮的下标，未命中返回 -1。 */
	private int findButton(int px, int py) {
		// Rectangles are tested in index order and the first match wins.
		int result = -1;
		for (int i = 0; i < buttonRects.length; i++) {
			if (isInsideRect(px, py, buttonRects[i][0], buttonRects[i][1], buttonRects[i][2], buttonRects[i][3])) {
				result = i;
				break;
			}
		}

		return result;
	}

	/**
	 * 将触屏按下转换为对应的按键按下。
	 */
	public final void pointerPressed(int px, int py) {
		// Queued and held keys are cleared first, so each touch starts from nothing held.
		resetKeyState();

		// On the tap-to-continue screens any touch acts as the right soft key.
		if (screenState == 1 || screenState == 9 || screenState == 98) {
			keyPressed(-7);
			return;
		}

		if (screenState == 10) {
			// Buttons 0 to 6 become the two soft keys and number keys 1, 7, 0, 9 and 3.
			switch (findButton(px, py)) {
				case 0:
					keyPressed(-6);
					break;
				case 1:
					keyPressed(-7);
					break;
				case 2:
					keyPressed(49);
					break;
				case 3:
					keyPressed(55);
					break;
				case 4:
					keyPressed(48);
					break;
				case 5:
					keyPressed(57);
					break;
				case 6:
					keyPressed(51);
					break;

				default:
					break;
			}
		} else {
			if (screenState == 7) {
				switch (findButton(px, py)) {
					case 0:
						keyPressed(-6);
						break;
					case 1:
						keyPressed(-7);
						break;

					default:
						break;
				}

				if (isInsideRect(px, py, buttonRects[7][0], buttonRects[7][1], buttonRects[7][2],
						buttonRects[7][3])) {
					keyPressed(-5);
				}

				return;
			}

			// Elsewhere the bottom corners below y 188 act as soft keys: x 0 to 40 the left one,
			// 136 to 176 the right one.
			if (px > 0 && px < 40 && py > 188 && py < Screen.HEIGHT) {
				keyPressed(-6);
				return;
			}

			if (px > 136 && px < 176 && py > 188 && py < Screen.HEIGHT) {
				keyPressed(-7);
				return;
			}
		}

	}

	/** 将触屏松开转换为对应的按键松开。 */
	public final void pointerReleased(int px, int py) {
		// Key code 0 maps to mask 0, so this queues the current state unchanged; the specific
		// release follows for the fight buttons.
		keyReleased(0);

		if (screenState == 10) {
			switch (findButton(px, py)) {
				case 0:
					keyReleased(-6);
					break;
				case 1:
					keyReleased(-7);
					break;
				case 2:
					keyReleased(49);
					break;
				case 3:
					keyReleased(55);
					break;
				case 4:
					keyReleased(48);
					break;
				case 5:
					keyReleased(57);
					break;
				case 6:
					keyReleased(51);
					break;

				default:
					break;
			}
		}

	}

	/** 将设备键码转换为统一位掩码。 */
	private static int keyCodeToMask(int keyCode) {
		// Direction codes give up 1, down 2, left 4 and right 8; digits 0 to 9 give 16 up to 8192
		// in order, * gives 16384, # 32768, left soft 65536, right soft 131072 and fire 1048576.
		// Unknown codes give 0.
		switch (keyCode) {
			case -22:
			case -7:
			case 22:
				return 131072;
			case -21:
			case -6:
			case 21:
				return 65536;
			case -5:
			case 20:
				return 1048576;
			case -4:
			case 5:
				return 8;
			case -3:
			case 2:
				return 4;
			case -2:
			case 6:
				return 2;
			case -1:
			case 1:
				return 1;
			case 35:
				return 32768;
			case 42:
				return 16384;
			case 48:
				return 16;
			case 49:
				return 32;
			case 50:
				return 64;
			case 51:
				return 128;
			case 52:
				return 256;
			case 53:
				return 512;
			case 54:
				return 1024;
			case 55:
				return 2048;
			case 56:
				return 4096;
			case 57:
				return 8192;
			default:
				return 0;
		}
	}

	/**
	 * 从 /c.bin 读取偏移表，再把指定下标的关卡数据块读入 levelData。
	 */
	private static void loadLevelData(int levelIndex) throws IOException {
		DataInputStream stream = new DataInputStream("/c.bin".getClass().getResourceAsStream("/c.bin"));

		// The table holds the cumulative end offset of each block, counted from just after the
		// table.
		scriptData = new byte[(scriptCount = stream.readUnsignedShort()) << 2];
		stream.readFully(scriptData, 0, (scriptCount << 2));

		int startOffset = 0;
		// Block i starts where block i - 1 ends: with ends 100 and 250, level 1 starts 100 bytes
		// in and is 150 bytes long.
		if (levelIndex > 0) {
			startOffset = readBigEndian(scriptData, (levelIndex - 1) << 2, 4);
		}

		stream.skip(startOffset);
		levelData = new byte[readBigEndian(scriptData, levelIndex << 2, 4) - startOffset];
		stream.readFully(levelData, 0, levelData.length);
		stream.close();
		System.gc();
	}

	/**
	 * 解析已加载的关卡块，填充页表和分组数据。
	 */
	private static void parseLevelData() {
		frameTable = new int[objectCount = readBigEndian(levelData, 0, 2)];

		int position = 2;
		objectRects = new short[objectCount << 2];
		objectFlags = new int[objectCount];

		// Each object record starts with a two-byte length L and spans 6 + L bytes; flags sit at
		// offset 4 and the box at offsets 14 to 21.
		for (int idx = 0; idx < objectCount; idx++) {
			frameTable[idx] = position;
			// The four-byte flags are cast to short, keeping only the low 16 bits, sign-extended.
			objectFlags[idx] = (short) readBigEndian(levelData, position + 4, 4);
			objectRects[(idx << 2)] = (short) readBigEndian(levelData, position + 14, 2);
			objectRects[(idx << 2) + 1] = (short) readBigEndian(levelData, position + 16, 2);
			objectRects[(idx << 2) + 2] = (short) readBigEndian(levelData, position + 18, 2);
			objectRects[(idx << 2) + 3] = (short) readBigEndian(levelData, position + 20, 2);
			position += 6 + readBigEndian(levelData, position, 2);
		}

		// After the objects come a group count byte, then per group a two-byte length, a member
		// count byte and the members.
		groupCount = levelData[position];
		if (groupCount != 0) {
			position++;
			groupLengths = new short[groupCount];
			groupSizes = new byte[groupCount];
			groupMembers = new short[groupCount][];
			tileData = new byte[groupCount][][];

			for (int groupIdx = 0; groupIdx < groupCount; groupIdx++) {
				groupLengths[groupIdx] = readShort(levelData, position);
				position += 2;

				int subCount = levelData[position];
				position++;
				groupSizes[groupIdx] = (byte) subCount;
				groupMembers[groupIdx] = new short[subCount];
				tileData[groupIdx] = new byte[subCount][];

				for (int subIdx = 0; subIdx < subCount; subIdx++) {
					groupMembers[groupIdx][subIdx] = readShort(levelData, position);
					position += 2;

					// Each member carries a count n followed by n * 8 bytes, so 3 means 24 bytes.
					int dataLen = levelData[position];
					position++;
					tileData[groupIdx][subIdx] = new byte[dataLen << 3];
					System.arraycopy(levelData, position, tileData[groupIdx][subIdx], 0,
							tileData[groupIdx][subIdx].length);
					position += tileData[groupIdx][subIdx].length;
				}
			}
		}

	}

	/**
	 * 以大端序读取有符号 16 位值。
	 */
	private static short readShort(byte[] data, int offset) {
		return (short) ((data[offset] << 8) + (data[offset + 1] & 0xff));
	}

	/**
	 * 从 /s.bin 读取全部字符串。
	 */
	private static void loadStrings() {
		try {
			DataInputStream stream = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"));

			// A two-byte count, then that many strings in the format DataOutputStream.writeUTF
			// produces.
			menuItems = new String[stream.readUnsignedShort()];
			for (int i = 0; i < menuItems.length; i++) {
				menuItems[i] = stream.readUTF();
			}

			stream.close();
			// Frame.init runs only after every string has loaded; on failure it is skipped and the
			// error printed.
			Frame.init();
		} catch (Exception exception) {
			exception.printStackTrace();
		}

	}

	/** 下标是否在 0 到 5 之间。 */
	private static boolean isPlayerIndex(int index) {
		return index >= 0 && index <= 5;
	}

	/** 分步加载关卡资源，返回当前加载步骤。 */
	private int updateLoading() {
		try {
			// Step 0 picks animationId and, in story mode, takes heroes, level and mode from
			// levelDefs and moves on to the next story level.
			if (levelLoadStep < 1) {
				if (hasInputBits(8) || hasInputBits(32)) {
					animationId = heroOne;
				} else {
					animationId = heroTwo;
				}
				System.out.println("server_animation_id=" + heroOne);
				System.out.println("client_animation_id=" + heroTwo);
				Frame.paused = false;
				levelLoadStep = 1;
				if (hasInputBits(1024)) {
					heroOne = GameData.levelDefs[storyLevelCount][0];
					heroTwo = GameData.levelDefs[storyLevelCount][1];
					animationId = GameData.levelDefs[storyLevelCount][2];
					Frame.mode = GameData.levelDefs[storyLevelCount][3];
					storyLevelCount++;
					System.out.println("s_juqing_LevelCount=" + storyLevelCount);
					Frame.flag = 0;
					badge = loadImage("/speakwait.img");
				}
			} else if (levelLoadStep < 2) {
				resetLevel(true);
				levelLoadStep = 2;
			} else if (levelLoadStep < 3) {
				try {
					bgImage = Image.createImage("/bg_1.img");
				} catch (IOException exception) {
				}
				bgWidth = bgImage.getWidth() << 2;
				bgHeight = bgImage.getHeight();
				levelLoadStep = 3;
			} else if (levelLoadStep < (3 + imageCache.length)) {
				int index = levelLoadStep - 3;
				// Hero sheets and the chosen heroes' extra sheets are preloaded, slots 12, 14 and
				// 15 always, 11 only in tutorial mode; any other slot loads only when its group
				// mask includes this level.
				if (isPlayerIndex(index)) {
					ensureImageLoaded(index, true);
				} else if (isSelectedHeroImage(index)) {
					ensureImageLoaded(index, true);
				} else if (index == 14 || index == 12 || index == 15) {
					ensureImageLoaded(index, true);
				} else if (index == 11 && hasInputBits(1)) {
					ensureImageLoaded(index, true);
				} else if (hasInputBits(8) || hasInputBits(32)) {
					ensureImageLoaded(index, false);
				} else {
					ensureImageLoaded(index, false);
				}

				levelLoadStep++;
			} else if (levelLoadStep < 68) {
				if (heroOne == heroTwo) {
					animationImage = Image.createImage(imageNames[heroOne]);
				}

				levelLoadStep = 68;
			} else if (levelLoadStep == 68) {
				try {
					hpFrontImage = Image.createImage("/Hp01.img");
					hpBackImage = Image.createImage("/Hp02.img");
					hpBackWidth = hpBackImage.getWidth();
					tpImage = Image.createImage("/Tp.img");
					tpWidth = tpImage.getWidth();
					winIconImage = Image.createImage("/winicon.img");
					winIconFrameWidth = winIconImage.getWidth() / 6;
					menuImage = Image.createImage("/menu.img");
					dialogImage = Image.createImage("/duihuastr.img");
				} catch (IOException exception) {
				}
				levelLoadStep = 69;
			} else if (levelLoadStep == 69) {
				levelLoadStep = 70;
			} else if (levelLoadStep == 70) {
				levelLoadStep = 71;
			} else if (levelLoadStep == 71) {
				// Story levels use animationId itself as the block index; others map it through
				// levelLoadSequence.
				if(hasInputBits(1024))
					loadLevelData(animationId);
				else
					loadLevelData(GameData.levelLoadSequence[animationId]);
				levelLoadStep = 72;
			} else if (levelLoadStep == 72) {
				levelLoadStep = 73;
			} else if (levelLoadStep == 73) {
				levelLoadStep = 80;
			} else if (levelLoadStep == 80) {
				levelLoadStep = 90;
			} else if (levelLoadStep == 90) {
				levelLoadStep++;
			} else if (levelLoadStep < 99) {
				levelLoadStep++;
			} else if (levelLoadStep == 99) {
				// parseLevelData sets objectCount, which the objectSlots allocation needs, so it must
				// run first.
				parseLevelData();
				objectSlots = new short[objectCount];
				resetGame();
				levelLoadStep++;
			} else if (levelLoadStep == 100) {
				// Step 100 builds the round: fighters, HUD, curtain, then the mode-specific setup.
				Frame.clear();
				initLayout();
				loadHudSprites();
				initCurtain();
				if (hasInputBits(1)) {
					helpBackImage = loadImage("/helpTrainingBack.img");
					phase = 0;
					resourceEntries[11].image = imageCache[11];
					tutorialStep = 0;
					addInputBits(2);
					tutorialDone = false;
					// Rows are grouped per side, stepsPerHero rows each: stride 4, side 2, step 0
					// selects row 8.
					short[] entry = tutorialSteps[tutorialStep + (heroOne * stepsPerHero)];
					playerEntity = Frame.createEntity(11, entry[2], 0, 15360, false);
					Frame.battleStats[4] = (short) Frame.startStock;
					Frame.battleStats[5] = (short) Frame.startStock;
				}
				if (hasInputBits(4)) {
					// Opponents 0 and 1 play mode 0, 2 and 3 mode 1, 4 and 5 mode 2.
					switch (opponentIndex) {
						case 0:
							phase = 0;
							Frame.mode = 0;
							break;
						case 1:
							phase = 0;
							Frame.mode = 0;
							break;
						case 2:
							phase = 0;
							Frame.mode = 1;
							break;
						case 3:
							phase = 0;
							Frame.mode = 1;
							break;
						case 4:
							phase = 0;
							Frame.mode = 2;
							break;
						case 5:
							phase = 0;
							Frame.mode = 2;
							break;

					}
				} else if (hasInputBits(512)) {
					phase = 2;
					Frame.mode = 0;
				}
				if (hasInputBits(128)) {
					Frame.battleStats[4] = (short) Frame.startStock;
					Frame.battleStats[5] = (short) Frame.startStock;
				}
				// One updateGame spawns the objects already in view before the first visible
				// frame.
				updateGame();
				if(hasInputBits(1))
				setState(107);
				else {
				setState(61);
				}
			}
			System.gc();
		} catch (Exception ex) {
			showException("CGame LoadLevel", ex);
		}
		return levelLoadStep;
	}

	/** 从 menuItems 中取出下标 1360 起的 50 条字符串。 */
	private static void loadMenuStrings() {
		try {
			menuStrings = null;
			menuStrings = new String[50];
			for (short i = 0; i < menuStrings.length; i++) {
				// Each string is moved, not copied: the menuItems entry becomes null, so running
				// this twice would copy nulls.
				menuStrings[i] = menuItems[i + 1360];
				menuItems[i + 1360] = null;
			}

		} catch (Exception exception) {
		}
		System.gc();
	}

	/** 从 menuItems 中取出下标 1410 起的 72 条字符串。 */
	private static void loadDialogStrings() {
		try {
			dialogStrings = null;
			dialogStrings = new String[72];
			for (short i = 0; i < dialogStrings.length; i++) {
				dialogStrings[i] = menuItems[i + 1410];
				menuItems[i + 1410] = null;
			}

		} catch (Exception exception) {
		}
		System.gc();
	}

	/**
	 * 按最大宽度自动换行绘制文本，行高固定为 20，返回最后一行之下的 y 坐标。
	 */
	private static int drawWrappedText(String text, Graphics g, int x, int yStart, int maxWidth, int anchor, int color) {
		// Example: text 'ab\n' draws 'ab', then an empty last line, returning yStart + 40.
		String remainingText = text;
		int currentY = yStart;
		
		g.setColor(color);
		
		while (true) {
			// 获取当前字体
			Font font = g.getFont();
			int lineWidth = 0;
			int breakIndex = 0;
			
			// 分析单行文本宽度
			for (int i = 0; i < remainingText.length(); i++) {
				char c = remainingText.charAt(i);
				if (c == '\n') {
					breakIndex = i + 1; // 包含换行符
					break;              // 遇到换行符立即停止
				}
				lineWidth += font.charWidth(c);
				// A first character wider than maxWidth leaves breakIndex at 0, so the rest of the
				// text is drawn as one line.
				if (lineWidth > maxWidth) {
					breakIndex = i; // 这一行放不下了，在这里断开
					break;
				}
			}
			
			// 如果既没超宽，也没换行符（说明文本结束了）
			if (breakIndex == 0) {
				g.drawString(remainingText, x, currentY, anchor);
				currentY += 20;
				break; // 绘制完毕，跳出循环
			}
			
			// 1. 绘制出当前测算出宽度的这部分文字
				// 如果遇到了\n，绘制时把它刨除，避免画出不可见字符
				String lineToDraw = "";
				if (remainingText.charAt(breakIndex - 1) == '\n') {
					lineToDraw = remainingText.substring(0, breakIndex - 1);
				} else {
					lineToDraw = remainingText.substring(0, breakIndex);
				}
			g.drawString(lineToDraw, x, currentY, anchor);
			
			// 2. 截去已经绘制的部分，保留剩余文字
			remainingText = remainingText.substring(breakIndex, remainingText.length());
			
			// 3. y 坐标移到下一行，继续下一轮循环
			currentY += 20;
		}
		
		return currentY;
	}

	/**
	 * Valid for indexes 1360 to 1409, the range loadMenuStrings moved.
	 */
	private static int drawMenuText(int index, Graphics g, int x, int y, int maxWidth, int anchor, int color) {
		// 直接复用通用方法
		return drawWrappedText(menuStrings[index - 1360], g, x, y, maxWidth, anchor, color);
	}

	/**
	 * Valid for indexes 1410 to 1481, the range loadDialogStrings moved.
	 */
	private static int drawDialogText(int index, Graphics g, int x, int y, int maxWidth, int anchor, int color) {
		// 直接复用通用方法，锚点固定为 17
		return drawWrappedText(dialogStrings[index - 1410], g, x, y, maxWidth, 17, color);
	}

	/**
	 * 释放上一关的数据，并重置输入、实体和场景状态。
	 */
	private static void resetLevel(boolean reset) {
		// Drops the previous level's object tables and scene links, empties input and the sprite
		// pool, and frees Frame's sprite and effect lists; objectSlots stays null until the next
		// parse.
		objectFlags = null;
		objectSlots = null;
		groupLengths = null;
		groupSizes = null;
		groupMembers = null;
		tileData = null;
		activeGroup = -1;
		groupFrame = -1;
		pendingAction = -1;
		sceneChanged = false;
		Frame.ALT = null;
		Frame.MAIN = null;
		resetKeyState();
		clearKeyMasks();
		resetSprites();
		pendingCount = 0;
		activeGroup = -1;
		groupFrame = -1;
		pendingAction = -1;
		currentScene = null;
		sceneChanged = false;
		resetScroll();
		// viewRect must already hold at least 4 entries.
		viewRect[0] = 0;
		viewRect[1] = 0;
		viewRect[2] = 0;
		viewRect[3] = 0;
		if (Frame.spriteList != null) {
			Frame.spriteList.removeAllElements();
		}

		Frame.spriteList = null;
		if (Frame.effectList != null) {
			Frame.effectList.removeAllElements();
		}

		Frame.effectList = null;
		System.gc();
		levelData = null;
		System.gc();
	}
  /**
   * A preload skips player images other than heroOne and heroTwo. Otherwise, an image
   * loads only if its Sprite.stageGroupMasks bit for the current group is set. Bit 1024 uses animationId
   * itself as the group, which must be 0..63 for the shift.
   */
  private static void ensureImageLoaded(int index, boolean preload) throws IOException {
    int group = GameData.levelLoadSequence[animationId];
    if (hasInputBits(1024)) {
      group = animationId;
    }
    if (preload) {
      if (isPlayerIndex(index) && heroOne != index && heroTwo != index) {
        return;
      }
      if (imageCache[index] == null) {
        imageCache[index] = Image.createImage(imageNames[index]);
        return;
      }
    } else if ((Sprite.stageGroupMasks[index] & (1L << group)) != 0L && imageCache[index] == null) {
      // only load images that belong to the current stage group
      imageCache[index] = Image.createImage(imageNames[index]);
    }
  }

  /**
   * Reads length bytes as an unsigned big-endian number: 0x01 0x02 give 258. With length 4 a set
   * top bit gives a negative int.
   */
  static int readBigEndian(byte[] data, int offset, int length) {
    int value = 0;
    for (int j = 0; j < length; j++) {
      value <<= 8;
      value |= data[(offset + j)] & 0xFF;
    }
    return value;
  }

  /**
   * Masking lo keeps its sign from spreading: hi 1 and lo -1 give 511.
   */
  static short toShort(byte hi, byte lo) {
    return (short)(hi << 8 | lo & 0xFF);
  }

  /**
   * Drops menu images before a level loads; the loading screens recreate those that are null.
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

  private static boolean isTransitionIdle() {
    return (!fadingIn) && (!fadingOut) && (!actionPending);
  }

  /**
   * Drives a screen transition one step per frame. After setState the fade-in runs until
   * GameData.tickCounter reaches 20, then one frame of fade-out clears every flag. A queued action
   * counts tickCounter back down and calls setState at 0. Returns true only on the frame the state
   * changes.
   */
  private static boolean updateState(int nextState)
  {
    boolean ret = false;
    if (fadeState > 0) {
      scrollBias += (fadeState % 2 == 0 ? 1 : -1);
      fadeState -= 1;
    }
    if (fadingOut) {
      baseOffset = baseOffsetTarget;
      fadingIn = false;
      fadingOut = false;
      actionPending = false;
    }
    else if (fadingIn) {
      // State 96 skips the fade-in.
      if (screenState == 96) {
        setStateFadingOut();
      } else {
        baseOffset = baseOffsetTarget;
        scrollBias = scrollTarget;
        GameData.updateFade();
        GameData.tickCounter += 1;
        if (GameData.tickCounter >= 20)
          setStateFadingOut();
      }
    }
    else if (actionPending) {
      GameData.updateFade();
      GameData.tickCounter -= 1;
      if (GameData.tickCounter <= 0) {
        setState(nextState);
        ret = true;
      }
    }
    return ret;
  }

  /**
   * 0 once the fade-in has snapped scrollBias to scrollTarget.
   */
  private static int getScrollOffset() {
    return scrollTarget - scrollBias;
  }

  private void drawRow(Graphics g, int row)
  {
    // The strip image holds six rows of menuItemH px, and row picks one.
    drawRegion(this.mainMenuImage, 0, row * menuItemH, 
      menuImageW, menuItemH, 0, 88, 178, 17);
    if (isTransitionIdle()) {
      this.shown = true;
      this.shownAlt = this.shown;
      fadeLevel++;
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
    // The panel is drawn only while no transition runs.
    if (isTransitionIdle()) {
      this.shown = true;
      this.shownAlt = this.shown;
      g.setClip(83 + (this.frameSeq[(this.frameSeq.length - 1)] >> 1) - (this.frameSeq[0] >> 1), 229, 
        this.frameSeq[0], GameData.spriteRects[index][3]);
      drawSprite(index, 83, 229, 0, true);
      g.setClip(0, 0, 176, Screen.HEIGHT);
    }
    else {
      this.shown = false;
      this.shownAlt = false;
    }
  }

  private void drawSelectionList(Graphics g, byte[] items, int selected)
  {
    // 176 / width + 1 tiles always reach past the right edge; a 64-px image gives 3 tiles covering
    // 192 px.
    for (byte i = 0; i < 176 / this.background.getWidth() + 1; i++) {
      g.drawImage(this.background, 0 + i * this.background.getWidth(), 0, 0);
    }

    drawFrame(g, 30, 24);

    for (byte i = 0; i < items.length; i++) {
      // The selected item uses the sprite's second frame.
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
    // The box is 116 px wide and 148 tall: a fill, blue and white edge lines, and four copies of
    // the corner image, mirrored or turned for each corner.
    int left = x + dialogBox.getWidth();
    int boxHeight = 148;
    int boxWidth = 116;
    int top = y;
    int width = boxWidth - (dialogBox.getWidth() << 1);
    int height = boxHeight - dialogBox.getHeight();
    int blue = 1995775;
    int white = 16777215;
    int backColor = 2110268;

    g.setColor(backColor);
    g.fillRect(left, top, width, height);

    g.setColor(blue);
    g.fillRect(left, top, width, 2);
    g.setColor(white);
    g.fillRect(left, top + 2, width, 2);

    g.setColor(blue);
    g.fillRect(left - dialogBox.getWidth(), top + dialogBox.getHeight(), 2, height - dialogBox
      .getHeight());
    g.setColor(white);
    g.fillRect(left - dialogBox.getWidth() + 2, top + dialogBox.getHeight(), 2, height - 
      dialogBox.getHeight());
    g.setColor(backColor);
    g.fillRect(left - dialogBox.getWidth() + 2 + 2, top + dialogBox.getHeight(), 16, 
      height - dialogBox.getHeight());

    g.setColor(blue);
    g.fillRect(left + width + dialogBox.getWidth() - 2, top + dialogBox.getHeight(), 2, 
      height - dialogBox.getHeight());
    g.setColor(white);
    g.fillRect(left + width + dialogBox.getWidth() - 4, top + dialogBox.getHeight(), 2, 
      height - dialogBox.getHeight());
    g.setColor(backColor);
    g.fillRect(left + width + dialogBox.getWidth() - 4 - 16, top + dialogBox.getHeight(), 16, 
      height - dialogBox.getHeight());

    g.setColor(blue);
    g.fillRect(left, top + height + dialogBox.getHeight() - 1 - 1, width, 2);
    g.setColor(white);
    g.fillRect(left, top + height + dialogBox.getHeight() - 3 - 1, width, 2);
    g.setColor(backColor);
    g.fillRect(left, top + height, width, 16);

    // Anchor 24 is right plus top and 20 left plus top, so the corner pieces sit just outside the
    // fill.
    drawRegion(dialogBox, 0, 0, dialogBox.getWidth(), dialogBox.getHeight(), 0, left, top, 24);

    drawRegion(dialogBox, 0, 0, dialogBox.getWidth(), dialogBox.getHeight(), 2, left + 
      width, top, 20);

    drawRegion(dialogBox, 0, 0, dialogBox.getWidth(), dialogBox.getHeight(), 3, left + 
      width, top + height, 20);

    drawRegion(dialogBox, 0, 0, dialogBox.getWidth(), dialogBox.getHeight(), 6, left, top + 
      height, 24);

    // Anchor 40 is right plus bottom.
    if (badge != null)
      g.drawImage(badge, left + width + 11, top + height + 13, 40);
  }

  /**
   * Options are 27 px apart and the selected one is red; x follows optionOffset so the panel
   * slides.
   */
  private void drawOptions(Graphics g, int[] items, int selected)
  {
    int x = 30 - optionOffset;

    drawFrame(g, x, 51);

    for (byte i = 0; i < items.length; i++) {
      if (selected == i) {
        GameData.drawOutlinedString(g, optionLabels[i], 16711680, 16777215, x + 58, 41 + i * 27 + 
          30, 17);
      }
      else {
        GameData.drawOutlinedString(g, optionLabels[i], 0, 16777215, x + 58, 41 + i * 27 + 30, 17);
      }
    }
  }

  private void drawSlot(int slotIndex, boolean active, boolean chosen)
  {
    // The left half of the icon image marks the player's slot, the right half the rival's.
    if (active) {
      drawRegion(this.chooseIconImage, 0, 0, this.iconHalfW, this.iconH, 0, GameData.slotPositions[slotIndex][0], GameData.slotPositions[slotIndex][1] - 
        getScrollOffset(), 3);
    }

    if (chosen)
      drawRegion(this.chooseIconImage, this.iconHalfW, 0, this.iconHalfW, this.iconH, 0, GameData.slotPositions[slotIndex][0], GameData.slotPositions[slotIndex][1] - 
        getScrollOffset(), 3);
  }

  /**
   * Only acts while rolling is set. Each listed state sets its own mask bit before queuing
   * action 9, and other states do nothing.
   */
  private static void startPickedMode()
  {
    if (rolling)
    {
      if (screenState == 80) {
        setInputBits(1);
        setPendingAction(9);
      } else if (screenState == 70) {
        setInputBits(4);
        setPendingAction(9);
      } else {
        if (screenState != 120)
          return;
        setInputBits(131072);
        setPendingAction(9);
      }
    }
  }

  /**
   * Name plate of the highlighted hero under the grid, following the scroll offset.
   */
  private void drawIcon(Graphics g, int iconIndex) {
    g.drawImage(this.iconShadow, 88, 170 - getScrollOffset(), 3);
    drawRegion(this.iconSheet, GameData.iconRects[iconIndex][0], GameData.iconRects[iconIndex][1], 
      GameData.iconRects[iconIndex][2], GameData.iconRects[iconIndex][3], 0, 88, 170 - 
      getScrollOffset(), 3);
  }

  private void drawGrid(Graphics g, int selected) {
    for (byte y = 0; y < 2; y++) {
      for (byte x = 0; x < 3; x++) {
        drawRegion(this.grid, 0 + x * 36, 0 + y * 40, 36, 40, 0, gridOrigin[0] + x * 44, 
          gridOrigin[1] + y * 55, 0);

        // The highlight shows on every third frame, so it blinks.
        if ((selected != y * 3 + x) || (introTimer % 3 != 0)) continue;
        g.drawImage(this.chooseIconImage, gridOrigin[0] + x * 44, gridOrigin[1] + y * 
          55, 0);
      }
    }

    // dragX and dragY decay by 1 per frame toward 0.
    this.dragX -= 1;
    if (this.dragX < 0) {
      this.dragX = 0;
    }
    this.dragY -= 1;
    if (this.dragY < 0)
      this.dragY = 0;
  }

  private void drawCards(Graphics g, int x, int y, int activeA, int activeB, int state)
  {
    int i;
    // Glow ramps 0, 6, 12, 18, 20 for the player's and rival's slots and falls by 6 per frame for
    // the rest.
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
      // Visible on odd counts: a count of 8 hides, shows, hides and so on for eight frames, ending
      // visible.
      slotRevealed[activeA] = flashCountA % 2 != 0;
      flashCountA--;
      if (flashCountA == 0) {
        slotDone[activeA] = true;
        // States 13, 9, 86 and 87 finish right after the player's blink; others start a 20-frame
        // rival roll.
        if ((state == 13) || (state == 9) || (state == 86) || (state == 87))
        {
          setPendingAction(state);
          rolling = false;
        }
        else delay = 20;
      }
    }
    if (flashCountB > 0)
    {
      slotActive[activeB] = flashCountB % 2 != 0;
      flashCountB--;
      if (flashCountB == 0) {
        // The rival's hero goes first in pickedIndexes; five more positions whose hero differs
        // follow, without repeats.
        pickedIndexes[0] = GameData.heroOrder[activeB];

        // pick five random slots whose value differs from the chosen one
        byte[] availableSlots = GameData.heroOrder;
        Vector slots = new Vector();
        for (int j = 0; j < availableSlots.length; j++) {
          if (availableSlots[j] != pickedIndexes[0]) {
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
        rolling = false;
        slotChosen[activeB] = true;
      }
    }

    // A slot is drawn only while both blink flags are set.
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
    // The percentage sits at y 131 under the loading title.
    GameData.drawOutlinedString(g, new StringBuffer(String.valueOf(percent)).append("%").toString(), 
      16777215, 0, 88, 131, 17);

    g.setColor(0);

    GameData.drawOutlinedString(g, "读取中...", 14513408, 0, 88, 54, 17);
  }

  private void drawBackground(Graphics g) {
    for (byte i = 0; i < 176 / this.background.getWidth() + 1; i++)
      g.drawImage(this.background, 0 + i * this.background.getWidth(), 0, 0);
  }

  private void drawBackdrop(Graphics g)
  {
    drawTiledBackground(g);
  }

  private void drawTiledBackground(Graphics g)
  {
    for (byte i = 0; i < 176 / this.background.getWidth() + 1; i++)
      g.drawImage(this.background, 0 + i * this.background.getWidth(), 0, 0);
  }

  private void drawTitleBar(Graphics g, byte index, int y)
  {
    // An index of -1 leaves titleIndex unchanged and draws no title.
    if (index == -1) {
      return;
    }
    this.titleIndex = index;
    // 标题为菜单字符串 1360 + index，居中画在屏幕顶部，y 随界面滑入偏移
    drawMenuText(1360 + index, g, 88, 4 + y, 176, 17, 16777215);
  }

  private void drawSprite(byte index, int x, int y, int anchor, boolean firstFrame)
  {
    // firstFrame false shifts the source x by one sprite width to reach the second frame.
    drawRegion(this.lowerMenuImage, GameData.spriteRects[index][0] + (firstFrame ? 0 : GameData.spriteRects[index][2]), 
      GameData.spriteRects[index][1], 
      GameData.spriteRects[index][2], 
      GameData.spriteRects[index][3], 
      0, x, y, anchor);
  }

  private void drawLabelPair(Graphics g, byte leftIndex, byte rightIndex, int offset)
  {
    // An index of -1 hides that side; offset moves both labels down during transitions.
    drawLabel(leftIndex, true, offset, 0);
    drawLabel(rightIndex, false, offset, 0);
  }

  private static int drawMenuLines(int x, int y, int mode, int maxWidth) {
    // Page 0 is dialog strings 1410 to 1416 and page 1 is 1418 to 1431, 12 px apart; the return is
    // the y below the last line, used to size the scroll.
    if (mode == 0)
    {
      for (byte i = 0; i < 7; i++) {
        y = drawDialogText(i + 1410, graphicsContext, x, y, maxWidth, 17, 16777215);
        y += 12;
      }
    }
    else if (mode == 1)
    {
      for (byte i = 0; i < 14; i++) {
        y = drawDialogText(i + 1418, graphicsContext, x, y, maxWidth, 17, 16777215);
        y += 12;
      }
    }

    return y;
  }

  private static int drawMenuEntries(int x, int y, int mode, int maxWidth) {
    // Page 0 lists strings 1382 to 1396, with entries 11 and 13, strings 1393 and 1395, in the
    // highlight colour.
    if (mode == 0) {
      for (byte i = 0; i < 15; i++) {
        if ((i != 11) && (i != 13))
          y = drawMenuText(i + 1382, graphicsContext, x, y, maxWidth, 0, 16777215);
        else
          y = drawMenuText(i + 1382, graphicsContext, x, y, maxWidth, 0, 852148);
        y += 15;
      }
    }
    else if (mode == 101) {
    }
    else if (mode == 100) {
      y = drawMenuText(1392, graphicsContext, x, y, maxWidth, 0, 16777215);
      y += 15;
    }
    else if (mode == 1) {
      // Page 1 alternates colours over strings 1397 to 1404.
      y = drawMenuText(1397, graphicsContext, x, y, maxWidth, 0, 852148);
      y += 15;
      y = drawMenuText(1398, graphicsContext, x, y, maxWidth, 0, 16777215);
      y += 15;
      y = drawMenuText(1399, graphicsContext, x, y, maxWidth, 0, 852148);
      y += 15;
      y = drawMenuText(1400, graphicsContext, x, y, maxWidth, 0, 16777215);
      y += 15;
      y = drawMenuText(1401, graphicsContext, x, y, maxWidth, 0, 852148);
      y += 15;
      y = drawMenuText(1402, graphicsContext, x, y, maxWidth, 0, 16777215);
      y += 15;
      y = drawMenuText(1403, graphicsContext, x, y, maxWidth, 0, 852148);
      y += 15;
      y = drawMenuText(1404, graphicsContext, x, y, maxWidth, 0, 16777215);
      y += 12;
    } else if (mode == 2) {
      y = drawMenuText(1406, graphicsContext, x, y, maxWidth, 0, 16777215);
      y += 12;
    }

    return y;
  }

  private static void drawBarGraph(Graphics g, int x, int y, int h, int value, int max)
  {
    // max + 1 segments share the height, computed in hundredths: h 100 and max 3 give 2500 per
    // segment, so value 2 puts the thumb 50 px down, 25 px long.
    max++;
    g.setColor(6842472);
    g.drawLine(x, y, x, y + h);
    g.drawLine(x + 2, y, x + 1, y + h);

    g.setColor(7171704);
    g.drawLine(x + 1, y, x + 1, y + h);
    g.drawLine(x + 2, y, x + 2, y + h);

    int v = value * (h * 100 / max);
    g.setColor(14923525);
    g.drawLine(x, y + v / 100, x, y + v / 100 + h * 100 / max / 100);
    g.drawLine(x + 2, y + v / 100, x + 2, y + v / 100 + h * 100 / max / 100);

    g.setColor(16768078);
    g.drawLine(x + 1, y + v / 100, x + 1, y + v / 100 + h * 100 / max / 100);
    g.drawLine(x + 2, y + v / 100, x + 2, y + v / 100 + h * 100 / max / 100);
  }

  private void drawSideBox(Graphics g, int rightX, int topY)
  {
    // The corner image is drawn plain, mirrored, turned 180 degrees and flipped, forming four
    // quadrants around a point 18 px left of rightX.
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
    // A dark outer and a light inner rectangle, one pixel apart.
    g.setColor(1776411);
    g.drawRect(x, y, w, h);
    g.setColor(9868694);
    g.drawRect(x + 1, y + 1, w - 2, h - 2);
  }

  /**
   * leftArrowNudge and rightArrowNudge decay by 1 per frame, easing the arrows back toward their rest position.
   */
  private void drawCounter(Graphics g, int startX, int topY, int w, int current, int total)
  {
    this.leftArrowNudge -= 1;
    if (this.leftArrowNudge < 0) {
      this.leftArrowNudge = 0;
    }
    g.drawImage(this.arrowImage, startX - 15 - this.leftArrowNudge, topY + 1, 0);

    this.rightArrowNudge -= 1;
    if (this.rightArrowNudge < 0)
      this.rightArrowNudge = 0;
    drawRegion(this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 2, startX + w + 16 + this.rightArrowNudge, topY + 1, 24);

    // Shows the page 1-based, so page 0 of 2 reads 1/2.
    GameData.drawOutlinedString(g, new StringBuffer().append(current + 1).append("/").append(total).toString(), 
      16777215, 47871, startX + (w >> 1), topY + 1, 17);
  }

  private void drawLabel(int index, boolean leftAlign, int y, int x)
  {
    if (index == -1) {
      return;
    }
    // Left labels use the left half of commonBack and right labels the right half, both drawn
    // mirrored.
    byte width = (byte)(this.commonBack.getWidth() / 2);
    byte height = this.backHeight;
    drawRegion(this.commonBack, leftAlign ? 0 : width, 0, width, height, 2, leftAlign ? x : 
      176 - width - x, Screen.HEIGHT - height + y, 0);

    graphicsContext.setColor(0);
    // Anchor 33 is horizontal centre plus bottom, so the text sits on y 205 plus the offset.
    if (leftAlign)
      graphicsContext.drawString(GameData.labels[index], (width >> 2) + 3, y + 205, 33);
    else
      graphicsContext.drawString(GameData.labels[index], 176 - (width >> 2) - x - 3, y + 205, 
        33);
  }

  private void drawSoundToggle(Graphics g, int level)
  {
    drawFrame(g, 30, 24);
    GameData.drawOutlinedString(g, "声音开关", 16777215, 0, 88, 68, 17);
    // Any level above 0 counts as on.
    if (level > 0) {
      GameData.drawOutlinedString(g, "开", 16711680, 0, 88, 96, 17);
    }
    else {
      GameData.drawOutlinedString(g, "关", 16777215, 0, 88, 96, 17);
    }

    this.dragX -= 1;
    this.dragY -= 1;
    if (this.dragX < 0) {
      this.dragX = 0;
    }
    if (this.dragY < 0) {
      this.dragY = 0;
    }
    // The arrows appear only while soundReady is set.
    if (soundReady)
    {
      g.drawImage(this.arrowImage, 60 + this.dragX, 96, 24);

      drawRegion(this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 2, 111 - this.dragY, 96, 0);
    }
  }
    /**
     * Option frame: border lines inset 4 px, plus a black and gold outline when highlighted.
     */
    private void drawFrame(Graphics g, int x, int y, int w, int h, boolean border) {
        int inset = 4;
        drawBorderLines(g, x + inset, y + inset, w - inset - inset + 1, h - inset - inset + 1);
        if (border) {
            g.setColor(0);
            g.drawRect(x, y, w, h);
            g.setColor(0xa88a2f);
            g.drawRect(x + 1, y + 1, w - 2, h - 2);
            g.setColor(0);
            g.drawLine(x, y + h - 2, x + w, y + h - 2);
        }
    }

    private static void setVolume(int level) {
        if (changed) {
            // Levels 0 to 5 become volume 0 to 100 in steps of 20.
            int volumeLevel = level * 20;
            try {
                VolumeControl volumeControl;
                volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
                volumeControl.setLevel(volumeLevel);
                return;
            } catch (Exception e) {
                // A missing player or control raises an exception that is shown on screen and
                // otherwise ignored.
                showException(new StringBuffer().append("setVolume=").append(volumeLevel).toString(), e);
                return;
            }
        }
    }

    /**
     * These helpers read through readByte and pass any exception on unchecked through rethrow, so
     * callers need no throws clause.
     */
    static byte readByte(DataInputStream dis) {
        try {
            return dis.readByte();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    static int readUnsignedByte(DataInputStream dis) {
        try {
            return dis.readByte() & 0xff;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    static int readUnsignedShort(DataInputStream dis) {
        try {
            // Bytes 0x12 0x34 give 4660.
            return (dis.readByte() & 0xff) << 8 | dis.readByte() & 0xff;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    static short readShort(DataInputStream dis) {
        try {
            // The high byte keeps its sign: 0xFF 0xFE give -2.
            return (short) (dis.readByte() << 8 | dis.readByte() & 0xff);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    static int readInt(DataInputStream dis) {
        try {
            return (dis.readByte() & 0xff) << 24 | (dis.readByte() & 0xff) << 16 | (dis.readByte() & 0xff) << 8 | dis.readByte() & 0xff;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Returns -1 for a missing buffer, a range past its end or a read failure; bytes read before a
     * failure stay in the buffer.
     */
    static int readBytes(DataInputStream dis, byte[] buffer, int offset, int length) {
        if (buffer == null) {
            return -1;
        } else if (offset + length > buffer.length) {
            return -1;
        } else {
            int k;
            for (k = 0; k < length; k++) {
                try {
                    buffer[offset + k] = dis.readByte();
                } catch (Exception e) {
                    return -1;
                }
            }
            return k;
        }
    }

    /**
     * Draws part of an image with one of eight transforms through plain Graphics and
     * DirectGraphics: the anchor adjusts x and y, a clip cuts out the region, and the whole image
     * is drawn offset so the region lands under the clip.
     */
    public static void drawRegion(Image image, int srcX, int srcY, int regionW, int regionH, int transform, int x, int y, int anchor) {
        try {
            Graphics g = graphicsContext;
            int rX = 0;
            int rY = 0;
            int manipulation = 0;
            if ((transform & 4) != 0) {
                // Transforms 4 to 7 turn the region a quarter, so width and height swap for the
                // anchor and clip.
                if (anchor != 0) {
                    // Anchor bits: 0x20 bottom, 8 right, 1 horizontal centre, 2 vertical centre;
                    // left and top need no change.
                    if ((anchor & 0x20) != 0) {
                        y -= regionW;
                    }
                    if ((anchor & 8) != 0) {
                        x -= regionH;
                    }
                    if ((anchor & 1) != 0) {
                        x -= regionH >> 1;
                    }
                    if ((anchor & 2) != 0) {
                        y -= regionW >> 1;
                    }
                }
                g.clipRect(x, y, regionH, regionW);
            } else {
                if (anchor != 0) {
                    if ((anchor & 0x20) != 0) {
                        y -= regionH;
                    }
                    if ((anchor & 8) != 0) {
                        x -= regionW;
                    }
                    if ((anchor & 1) != 0) {
                        x -= regionW >> 1;
                    }
                    if ((anchor & 2) != 0) {
                        y -= regionH >> 1;
                    }
                }
                // clipRect narrows the current clip; it is reset to the full screen after drawing.
                g.clipRect(x, y, regionW, regionH);
            }
            switch (transform) {
                case 0:
                    // Untransformed, a region at srcX 36 is drawn by placing the image 36 px
                    // further left.
                    g.drawImage(image, x - srcX, y - srcY, 0);
                    g.setClip(0, 0, 176, Screen.HEIGHT);
                    return;
                case 1:
                    manipulation = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_180; // vswap
                    // rX and rY give where the region sits in the transformed image, so
                    // subtracting them puts it under the clip.
                    rX = srcX;
                    rY = image.getHeight() - (srcY + regionH);
                    break;
                case 2:
                    manipulation = DirectGraphics.FLIP_HORIZONTAL;
                    rX = image.getWidth() - (srcX + regionW);
                    rY = srcY;
                    break;
                case 3:
                    manipulation = DirectGraphics.ROTATE_180;
                    rX = image.getWidth() - (srcX + regionW);
                    rY = image.getHeight() - (srcY + regionH);
                    break;
                case 4:
                    manipulation = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270; // vswap_rotate
                    rX = srcY;
                    rY = srcX;
                    break;
                case 5:
                    manipulation = DirectGraphics.ROTATE_270;
                    rX = image.getHeight() - (srcY + regionH);
                    rY = srcX;
                    break;
                case 6:
                    manipulation = DirectGraphics.ROTATE_90;
                    rX = srcY;
                    rY = image.getWidth() - (srcX + regionW);
                    break;
                case 7:
                    manipulation = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90; // vswap_rotate
                    rX = image.getHeight() - (srcY + regionH);
                    rY = image.getWidth() - (srcX + regionW);
                    break;
            }
            directGraphics.drawImage(image, x - rX, y - rY, 0, manipulation);
            g.setClip(0, 0, 176, Screen.HEIGHT);
            return;
        } catch (Exception e) {
            // Any failure skips the draw without a report.
            return;
        }
    }

    private static void showException(String where, Exception e) {
        // Draws with graphicsContext, so it must be set before any error is reported.
        graphicsContext.setColor(0xff0000);
        graphicsContext.drawString(where, 10, 10, 20);
        graphicsContext.drawString(e.toString(), 0, 50, 20);
        System.out.println(new StringBuffer().append("Catch Exception in: ").append(where).toString());
        e.printStackTrace();
    }

    /**
     * Returns null after reporting when the image cannot be created, so callers get null on
     * failure.
     */
    private static Image loadImage(String path) {
        Image img = null;
        try {
            img = Image.createImage(path);
            return img;
        } catch (Exception e) {
            showException(new StringBuffer().append("CGame createImage=").append(path).toString(), e);
            return img;
        }
    }

    private static void resetClip() {
        graphicsContext.setClip(0, 0, 176, Screen.HEIGHT);
    }

    /**
     * Leaves the activation screens: closes the box, resets and reloads GameData and restarts the
     * menu loading in state 81.
     */
    private static void exitToMenu() {
        menuOpen = false;
        GameData.reset(true);
        GameData.reload();
        setState(81);
    }

    /**
     * Opens the client result screen 250, whose setup splits the result into lines.
     */
    public static void showMessage() {
        setState(250);
    }

    /**
     * Draws the activation screens 250 to 253 and handles their keys. The last raw key is taken
     * out and cleared each frame, so each press acts once here; other states pass through with
     * nothing drawn.
     */
    private void paintState(Graphics g) {
        int x, y, i1;
        int aa, softKeyCache, navKeyCache;
        softKeyCache = lastKey;
        lastKey = 0;
        softKey = softKeyCache;
        navKeyCache = lastKeyRaw;
        lastKeyRaw = 0;
        navKey = navKeyCache;
        switch (screenState) {
            case 253:
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                drawBackground(graphicsContext);
                drawSelectionList(graphicsContext, dataBuf, listIndex);
                drawLabelPair(graphicsContext, (byte) 0, (byte) 1, baseOffsetTarget - baseOffset);
                drawSideBox(graphicsContext, GameData.layouts[9][4], GameData.layouts[9][5]);
                drawTextLines(g, lines, 88, 104, 17, 0xffffff, 0xff00ff);
                // Either soft key leaves the notice for the list of state 67.
                switch (softKey) {
                    case -7:
                    case -6:
                        setState(67);
                        return;
                    default:
                        return;
                }
            case 251:
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                g.setColor(0xffffff);
                g.drawString("\u6fc0\u6d3b\u4e2d", 88, 81, 17);
                // blinkFrame runs 0 to 29, and blinkFrame / 5 dots are drawn 8 px apart, up to
                // five.
                blinkFrame = ++blinkFrame % 30;
                for (i1 = 0; i1 < blinkFrame / 5; i1++) {
                    g.fillRect(71 + (i1 << 3), 109, 2, 2);
                }

                return;
            case 252:
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                x = 5;
                y = lineHeight + 10;
                // Text area between two margins of lineHeight + 10: 208 - 29 - 29 = 150 px, room
                // for six 25-px lines.
                int listHeight = 208 - (lineHeight + 10) - y;
                boolean exceeded = false;
                if (listHeight / 25 < lines.length) {
                    exceeded = true;
                }
                g.setColor(0xffffff);
                g.setClip(0, y, 176, listHeight);
                g.setColor(0xffffff);
                drawTextLines(g, lines, x, y - scrollLine * 25, 20, 0xffffff, 0xffffff);
                g.setClip(0, 0, 176, 208);
                if (exceeded) {
                    // scroll bar
                    int visibleLines = listHeight / 25;
                    g.setColor(0xaf7e15);
                    g.drawRect(166, y, 6, listHeight);
                    g.setColor(0xaf7e15);
                    // The thumb starts at scrollLine's share of the height and spans the visible
                    // share: 12 lines with 6 visible give a 75-px thumb.
                    g.fillRect(168, y + scrollLine * listHeight / lines.length, 3, (visibleLines > lines.length ? lines.length : visibleLines) * listHeight / lines.length);
                }
                g.drawString("\u786e\u8ba4", 2, 206, 36);
                g.drawString("\u8fd4\u56de", 174, 206, 40);
                switch (navKey) {
                    case -2:
                    case 56:
                        // Down stops once the last line is in view.
                        if (scrollLine + listHeight / 25 < lines.length) {
                            scrollLine++;
                        }
                        break;

                    case -1:
                    case 50:
                        if (scrollLine > 0) {
                            scrollLine--;
                        }
                        break;
                }

                // The right soft key leaves and the left one starts activation in state 251.
                switch (softKey) {
                    case -7:
                        exitToMenu();
                        return;
                    case -6:
                        setState(251);
                        return;

                    default:
                        return;
                }
            case 250:
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                g.setColor(0xffffff);
                String s = sdkClient.getResult();
                aa = 0;
                x = 88;
                y = 84;
                i1 = 17;

                g.setFont(font);
                g.setColor(0xffffff);
                aa = 0;
                int ab = 0;
                // lineLengths[0] holds the line count, the following entries the line lengths
                for (int line = 0; line < lineLengths[0]; line++) {
                    if (line == 0) {
                        aa = 0;
                    } else {
                        aa += lineLengths[line];
                    }
                    if (line + 1 >= lineLengths[0]) {
                        ab = s.length();
                    } else {
                        ab = aa + lineLengths[line + 1];
                    }
                    if (ab >= s.length()) {
                        ab = s.length();
                    }
                    if (aa < ab) {
                        g.drawString(s.substring(aa, ab), x, y + line * 23, i1);
                    }
                }
                if (OrderClient.activated) {
                    g.drawString("\u7ee7\u7eed", 2, 206, 36);
                } else {
                    g.drawString("\u91cd\u8bd5", 2, 206, 36);
                    g.drawString("\u8fd4\u56de", 174, 206, 40);
                }
                switch (softKey) {
                    case -7:
                        if (!OrderClient.activated) {
                            exitToMenu();
                            return;
                        } else {
                            return;
                        }

                    // When activated, the choice is saved and play continues in state 66;
                    // otherwise the left key retries through state 252.
                    case -6:
                        if (OrderClient.activated) {
                            choice = 1;
                            RecordStorage.writeByte((byte) 1, 1);
                            RecordStorage.saveRecord();
                            setState(66);
                            return;
                        } else {
                            choice = 0;
                            setState(252);
                            return;
                        }

                    default:
                        return;
                }
        }
    }

    /**
     * Lines are 25 px apart; when the two colours differ, four 1-px offset copies in outlineColor
     * form an outline under the main text.
     */
    private static void drawTextLines(Graphics g, String[] s, int x, int y, int anchor, int outlineColor, int color) {
        for (int index = 0; index < s.length; index++) {
            int lineX = x;
            g.setFont(font);
            if (color != outlineColor) {
                g.setColor(outlineColor);
                g.drawString(s[index], lineX - 1, y + index * 25, anchor);
                g.drawString(s[index], lineX + 1, y + index * 25, anchor);
                g.drawString(s[index], lineX, y - 1 + index * 25, anchor);
                g.drawString(s[index], lineX, y + 1 + index * 25, anchor);
            }
            g.setColor(color);
            g.drawString(s[index], lineX, y + index * 25, anchor);
        }
    }

    /**
     * Splits s at newlines and wherever a line would pass maxWidth, the overflowing character
     * starting the next line. The last piece is always added, so text ending in a newline gives a
     * final empty line.
     */
    private static String[] wrapText(String s, char separator, int maxWidth) {
        int pos = 0;
        int start = 0;
        int lineWidth = 0;
        int len = s.length();
        // Resets the shared font field to the default small font.
        font = Font.getFont(0, 0, 8);
        if (wrapLines == null) {
            wrapLines = new Vector();
        }
        wrapLines.removeAllElements();
        while (pos < len) {
            char word = s.charAt(pos);
            lineWidth += font.charWidth(word);
            if (word == '\n' || word == '\n') {
                wrapLines.addElement(s.substring(start, pos));
                lineWidth = 0;
                start = ++pos;
            } else if (lineWidth > maxWidth) {
                wrapLines.addElement(s.substring(start, pos));
                lineWidth = font.charWidth(word);
                start = pos++;
            } else {
                pos++;
            }
        }
        wrapLines.addElement(s.substring(start, pos));
        String[] s1 = new String[wrapLines.size()];
        for (int index = 0; index < s1.length; index++) {
            s1[index] = (String) wrapLines.elementAt(index);
        }

        wrapLines.removeAllElements();
        wrapLines = null;
        System.gc();
        return s1;
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // T is inferred as RuntimeException at each call site, so the compiler asks for no throws
        // clause, yet the original exception object is thrown unchanged.
        throw (T)t;
    }

}
