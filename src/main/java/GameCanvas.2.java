import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

// Main full-screen canvas of the game: runs the frame loop and switches screen states.
public final class GameCanvas extends FullCanvas implements Runnable {

    private static SplashScreen gameView = null;
    static final int mapSize;
    static int[] frameTable;
    static byte[][][] tileData;
    static int[] offsets;
    static int frameCounter2;
    static int frameCounter3;
    private boolean paintEnabled = true;
    static boolean exitRequested;
    boolean needsRepaint = false;
    private boolean paused = false;
    private static boolean hasStarted;
    private static long frameStartTime;
    private static boolean hidden;
    private boolean active = true;
    private static int animFrame;
    private byte lineSpacing = 20;
    static short cameraX2;
    static boolean dialogActive;
    static int dialogIndex;
    static boolean dirty;
    private static int heroStep;
    static int screenState;
    static int introTimer;
    private static byte previousState;
    private int lastGameState = -99;
    private static Font font;
    private static int backTarget;
    private Image background;
    private static int[] itemWidths;
    private static int[] itemHeights;
    private static boolean[] itemChecked;
    private static int cursorPos;
    private Image commonBack;
    private byte backHeight;
    private static byte listIndex;
    private byte dirFlag = 0;
    private static Image fadeImage;
    private static byte cursorDir;
    private static byte pressState;
    private static int animCounter;
    private static int cellIndex;
    private static int pageIndex;
    private static int rowIndex;
    private static boolean confirmShown;
    private static int loadStage;
    private static int pageCount2;
    private static int boxX2;
    private static int boxY2;
    private static int blinkA;
    private static int blinkB;
    private static int introFrames;
    private static boolean loaded;
    private Image eventBox;
    private static byte fadeLevel;
    private byte[] frameSeq = {0, 17, 47, 71};
    private static byte dirtyCounter;
    private static int optionOffset;
    private int dragX;
    private int dragY;
    private static int idleCounter;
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
    private static OrderClient sdkClient;
    private static byte choice;
    /** Lengths of the wrapped lines; element 0 holds the line count. */
    private static byte[] lineLengths;
    private static String pendingText;
    private static int blinkFrame;
    private static int textMargin;
    private static String[] lines;
    private static int scrollLine;
    private byte[] dataBuffer;

    public GameCanvas() {
        int[] keyMasks = {32, 128, 2048, 8192};
        int[][] menuPositions = {{22, 39}, {83, 96}, {83, 184}, {22, 240}};
        byte[] rowOffsets = {0, 2, 43, 84};
        int[][] buttonPositions = {{32, 63}, {170, 63}, {37, 103}, {165, 103}};
        int[][] pathPoints = {{98, 247}, {80, 211}, {84, 173}, {100, 146}, {149, 149}, {166, 102}, {134, 74}};
        this.dataBuffer = null;

        // The record must be loaded before readByte(1) reads the saved choice.
        RecordStorage.loadRecord();

        // Created before any setState call, because states 250 and 251 use sdkClient.
        sdkClient = new OrderClient(this);
        choice = RecordStorage.readByte(1);
        GameData.init();
        loadStrings();

        loadMenuStrings();
        loadDialogStrings();
        this.eventBox = this.loadImage("/eventbox.img");

        this.background = this.loadImage("/menubackground.img");

        // dialogBox is static, so it is loaded once and shared by later canvases.
        if (dialogBox == null) {
            dialogBox = loadImage("/duihuabox.img");
        }

        this.commonBack = this.loadImage("/CommdBack.img");
        this.commonBack.getWidth();
        // Stored as a byte, so a background taller than 127 pixels would wrap around.
        this.backHeight = (byte) this.commonBack.getHeight();

        // The splash uses the same 176 x 208 area that run() repaints.
        gameView = new SplashScreen(Main.instance, 176, 208);
        gameView.loadImages();
        gameView.setKeyRange(-6, -7);

        // State 110 has no case in either switch. Entering it only resets the timers and runs
        // garbage collection.
        setState(110);
        this.setFullScreenMode(true);

        String Rb = "4otmsHr+ytMUCcO1nq0Y3PQGcZI=";
        String code = "YOUR_SERVICE_ID";
        int channelId = 10056;
        String appName = "奥特曼-宇宙英雄超银河传说 TBD";

        SmsSender.setChannelId(code);
    }

    private void startFrameTask(int var1) {
        // Runs on its own thread, so the caller does not wait for the upload.
        PointUploader var2 = new PointUploader(this, var1);
        (new Thread(var2)).start();
    }

    /**
     * Starts the frame loop thread.
     */
    final void startLoop() {
        // heroStep is reset before the loop thread starts, so the first frame sees 0.
        heroStep = 0;
        Thread var1 = new Thread(this);
        var1.start();
    }

    private static void exitApp() {
        Main.instance.destroyApp(true);
    }

    /**
     * Plays the splash animation until it has finished, then repaints about every 80 ms.
     * Exits the MIDlet once the loop ends.
     */
    public final void run() {
        // After the loop ends, the MIDlet is destroyed. Setting exitRequested is the only way out.
        while (!exitRequested) {
            frameStartTime = System.currentTimeMillis();
            // The splash animation drives timing until it finishes. No frame delay applies in that
            // phase.
            if (!SplashScreen.finished) {
                gameView.playAnimation();
            } else {
                // Each frame repaints the whole 176 x 208 screen, then yields until about 80 ms
                // have passed since the frame started.
                this.repaint(0, 0, 176, 208);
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
        // Only these play states pause. backTarget keeps the state to go back to when leaving
        // pause state 11.
        if ((screenState == 10 || screenState == 62 || screenState == 63
                || screenState == 64 || screenState == 65 || screenState == 66
                || screenState == 82) && !hasFlag(16)) {
            backTarget = screenState;
            setState(11);
        }
        // Set on every hide, whether or not the state changed.
        hidden = true;
    }

    protected final void showNotify() {
        // Fails fast if the MIDlet instance is gone.
        Main.instance.getClass();
    }

    /**
     * Switches to a new screen state and prepares its layout.
     */
    static void setState(int var0) {
        // Stored as a byte, so any state above 127 (such as 250 to 253) is kept here as a negative
        // number.
        previousState = (byte) screenState;
        screenState = var0;
        // Every new state starts with its intro timer and dirty counter at zero.
        introTimer = 0;
        dirtyCounter = 0;

        // Both switches run on every state change. States 250 to 253 do their work here, then
        // reach the default branch of the second switch, which does nothing.
        switch (screenState) {
            case 250: {
                // Splits the client text into lines no wider than 166 pixels.
                String text = sdkClient.getText();
                int length = text.length();
                int count = 6;
                int start = 0;
                int lineCount = 0;
                // Each wrapped line except the last holds at least 6 characters, so there are at
                // most length / 6 + 1 lines. One more slot is for the count in element 0. For a
                // 20-character text that gives 5 slots: at most 3 full lines of 6, a last line of
                // 2, and the count.
                byte[] lengths = new byte[length / 6 + 2];
                while (true) {
                    // The rest of the text fits in the current line, so it becomes the last line.
                    // For empty text this stores a count of 1 and a length of 0.
                    if (length <= start + count) {
                        lineCount++;
                        // Line lengths are stored as bytes, so they are only correct up to 127
                        // characters per line.
                        lengths[lineCount] = (byte) (length - start);
                        lengths[0] = (byte) lineCount;
                        lineLengths = lengths;
                        // Activation is written to record slot 1 and saved at once. The
                        // constructor reads that slot back into choice at startup.
                        if (OrderClient.activated) {
                            choice = 1;
                            RecordStorage.writeByte((byte) 1, 1);
                            RecordStorage.saveRecord();
                        }
                        break;
                    }
                    // Measures one character past the current line. The line closes at count
                    // characters once adding the next one would make it wider than 166 pixels. The
                    // first 6 characters of a line are never measured, so a line can end up wider
                    // than 166 when those 6 alone are wider.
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

            case 251:
                // Parameters are cleared first, so only the ones added below are sent.
                sdkClient.clearParams();
                sdkClient.addParam("sender", "202");
                sdkClient.addParam("cpId", "YOUR_CP_ID");
                sdkClient.addParam("cpServiceId", "YOUR_SERVICE_ID");
                sdkClient.addParam("fid", "1000");
                // The key comes from the application property "key". getAppProperty returns null
                // when the attribute is not in the descriptor or manifest.
                sdkClient.addParam("key", Main.instance.getAppProperty("key"));
                sdkClient.send();
                blinkFrame = 0;
                break;

            case 252:
                String text = "游戏名称：\n奥特曼-宇宙英雄超银河传说\n服务提供商：\n蓝海工作室\n资费说明：8元\n点击“确认”按钮确认购买，一次激活，终身使用，激活需联网，如您曾激活过本游戏则此次激活不扣费。\n右软键退出\n";
                // The wrap width leaves textMargin pixels of the 176-pixel screen width free.
                lines = wrapText(text, '\n', 176 - textMargin);
                scrollLine = 0;
                break;

            case 253:
                // pendingText must be set before entering state 253. Unlike state 252, the scroll
                // line is not reset here.
                lines = wrapText(pendingText, '\n', 176 - textMargin);
                break;

            default:
                break;
        }

        // A "break setup" skips the default layout at the end of this block. A plain "break"
        // (states 8 and 59) falls into it.
        setup: {
            switch (screenState) {
                case 3:
                    gameView.reset();
                    break setup;
                case 6:
                case 22:
                case 89:
                    // Each layout row holds 12 values in order: two rectangle corners, the box x,
                    // y, width and height, then the list x, y, width and height.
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
                    scrollTarget = 290;
                    scrollBias = 0;
                    baseY2 = 43;
                    baseOffset = 0;
                    resetScroll();
                    updateLayout();
                    break setup;
                case 7:
                    // hasStarted is set only once. Later entries into state 7 leave it true.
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
                    // Must follow the boxX assignment, because it copies the box x of layout row
                    // 6.
                    scrollTarget = boxX;
                    scrollBias = 0;
                    baseY2 = 0;
                    baseOffset = 0;
                    // The first entry into state 7 keeps the current scroll. Every later entry
                    // resets it.
                    if (loaded) {
                        resetScroll();
                    }
                    loaded = true;
                    updateLayout();
                    fadeLevel = 0;
                    break setup;
                case 8:
                    // uses the default layout below
                    break;
                case 9:
                    heroStep = 0;
                    // Loads a range only when there is more than one page. With pageCount2 of 0 or
                    // 1, nothing is loaded.
                    if (pageCount2 - 1 > 0) {
                        GameData.loadRange(0, pageCount2 - 1);
                    }
                    break setup;
                case 11:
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
                    pressState = 0;
                    cursorDir = 0;
                    scrollTarget = 261;
                    scrollBias = 0;
                    baseY2 = 43;
                    baseOffset = 0;
                    resetScroll();
                    updateLayout();
                    // Cursor and page positions start at the first cell each time state 11 is
                    // entered.
                    cellIndex = 0;
                    pageIndex = 0;
                    rowIndex = 0;
                    dirtyCounter = 0;
                    // Every entry into state 11 restarts the option offset at 188.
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
                    baseY2 = 43;
                    baseOffset = 0;
                    resetScroll();
                    updateLayout();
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
                    baseY2 = 43;
                    baseOffset = 0;
                    resetScroll();
                    updateLayout();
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
                    updateLayout();
                    break setup;
                case 59:
                    itemWidths = new int[((Vector) null).size()];
                    itemHeights = new int[((Vector) null).size()];
                    for (int i = 0; i < ((Vector) null).size(); i++) {
                        String item = (String) ((Vector) null).elementAt(i);
                        int width = 0;
                        for (int c = 0; c < item.length(); c++) {
                            width += Font.getDefaultFont().charWidth(item.charAt(i));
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
                    configureView(1, 0, 0, 2);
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
                    pressState = 0;
                    cursorDir = 0;
                    scrollTarget = 267;
                    scrollBias = 0;
                    baseY2 = 43;
                    baseOffset = 0;
                    resetScroll();
                    updateLayout();
                    cellIndex = 0;
                    pageIndex = 0;
                    rowIndex = 0;
                    // State 67 also resets the list selection, which state 11 does not.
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
                    baseY2 = 43;
                    baseOffset = 0;
                    resetScroll();
                    updateLayout();
                    break setup;
                case 120:
                    animFrame = 0;
                    // falls through
                case 70:
                    pressState = -1;
                    // falls through
                case 69:
                case 80:
                case 84:
                case 85:
                    scrollTarget = 200;
                    scrollBias = 0;
                    baseY2 = 43;
                    baseOffset = 0;
                    boxX = 88;
                    boxY = 74;
                    resetScroll();
                    animCounter = 0;
                    pressState = 0;
                    cursorDir = 0;
                    updateLayout();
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
                    baseY2 = 43;
                    baseOffset = 0;
                    // itemChecked must already be allocated before states 73 and 86 are entered.
                    // Every entry unchecks all items.
                    for (byte i = 0; i < itemChecked.length; i++) {
                        itemChecked[i] = false;
                    }
                    resetScroll();
                    updateLayout();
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
                    // Frees memory before the layout for state 74 is set up.
                    System.gc();
                    scrollTarget = 285;
                    scrollBias = 0;
                    baseY2 = 43;
                    baseOffset = 0;
                    resetScroll();
                    updateLayout();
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
                    baseY2 = 43;
                    baseOffset = 0;
                    resetScroll();
                    updateLayout();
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
                    baseY2 = 43;
                    baseOffset = 0;
                    resetScroll();
                    updateLayout();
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
                    baseY2 = 43;
                    baseOffset = 0;
                    if (pageCount2 - 1 > 0) {
                        GameData.loadRange(0, pageCount2 - 1);
                    }
                    updateLayout();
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
                    baseY2 = 43;
                    baseOffset = 0;
                    resetScroll();
                    updateLayout();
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
                    updateLayout();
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
                    updateLayout();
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
                    baseY2 = 43;
                    baseOffset = 0;
                    resetScroll();
                    updateLayout();
                    break setup;
                case 98:
                    introFrames = 0;
                    // Blink values for the intro of state 98 restart each time it is entered.
                    blinkA = 40;
                    blinkB = 1;
                    break setup;
                case 99:
                    baseY2 = 0;
                    // State 99 places its box at (104, 10) and keeps the current rect and list
                    // values.
                    boxX2 = 104;
                    boxY2 = 10;
                    scrollTarget = 280;
                    scrollBias = 0;
                    baseOffset = 0;
                    resetScroll();
                    updateLayout();
                    break setup;
                case 100:
                    // The sound prompt image is loaded again on every entry into state 100.
                    fadeImage = loadImage("/issound.img");
                    break setup;
                case 101:
                    loadStage = 0;
                    if (pageCount2 - 1 > 0) {
                        GameData.loadRange(0, pageCount2 - 1);
                    }
                    updateLayout();
                    break setup;
                case 104:
                    configureView(1, 20, 160, 40);
                    GameData.prepare(false);
                    GameData.load();
                    break setup;
                case 105:
                    // Only state 105 prepares with true. All other loading states here pass false.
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
                    // States 108 and 111 reset the scroll and restart the idle count. They keep
                    // the current layout.
                    idleCounter = 0;
                    break setup;
                case 109:
                    configureView(1, 0, 20, 2);
                    break setup;
                case 114:
                    GameData.prepare(false);
                    GameData.load();
                    break setup;
                case 121:
                    scrollTarget = 200;
                    scrollBias = 0;
                    baseY2 = 43;
                    baseOffset = 0;
                    boxX = 88;
                    boxY = 74;
                    // Same scroll and box position as states 69 to 120, but without the press,
                    // cursor or list resets.
                    resetScroll();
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
            baseY2 = 43;
            baseOffset = 0;
            resetScroll();
            updateLayout();
        }

        // Runs after every state change, so memory from the previous screen can be reclaimed
        // before drawing.
        System.gc();
    }
}
