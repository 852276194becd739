/*
 * Plays a timed splash animation on a MIDP canvas, hands control back through GameCanvas.setState,
 * and offers an exit screen that can pass a URL to the platform. playAnimation drives the
 * sequence. It repaints Main.canvas, waits for paintScreen to draw, sleeps for the current row of
 * the frames table, and advances the static frameIndex until every row has been shown. paintScreen
 * reads the static state and frameIndex to choose what to draw, and moves from the one-paint logo
 * branch to the game splash by itself. The static flags running, frameIndex, firstFrame and
 * finished are shared by all instances and are not reset by the constructor, so after a completed
 * run a new SplashScreen goes straight to cleanup.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class SplashScreen {
    // Enum-like state constants
    private static final int BACK_TO_BOOT = 96;
    /**
     * paintScreen has no break after ENGINE_INIT, so ENGINE_INIT and LOGO_SPLASH take the same
     * path.
     */
    private static final int ENGINE_INIT = 0;
    private static final int LOGO_SPLASH = 1;
    private static final int GAME_SPLASH = 2;

    private static final String MIDI_PATH = "/sound1.mid";
    private static final int SOFT_KEY_LEFT = -6;
    private static final int SOFT_KEY_RIGHT = -7;

    /**
     * Read only while frameIndex is 0. True starts the MIDI player; false closes the player and
     * drops it.
     */
    private static boolean playMusic = false;

    private int screenWidth;
    private int screenHeight;

    /**
     * Loop flag for playAnimation. It is cleared after the last row, or by paintScreen when the
     * game images fail to load.
     */
    private static boolean running = true;

    private MIDlet midlet;

    private static boolean firstFrame = true;
    private static boolean paused = false;
    private Image cachedImage = null;

    /**
     * Starts at -1, which matches no case in paintScreen, so only the black fill is drawn until
     * the constructor sets ENGINE_INIT.
     */
    private static int state = -1;
    private String resourcePath = "/g";
    private static boolean loaded = false;
    private Image logoImage = null;
    private Image heartImage = null;
    private Image redHeartImage = null;
    private Image buttonImage = null;
    /**
     * Ends true only when loadImages has loaded all four images. While false, the logo paint draws
     * nothing but still advances the state.
     */
    private boolean imagesLoaded;
    private int startKey;
    private int endKey;

    /**
     * Public flag, set true in playAnimation's cleanup after the state hand-off and the resource
     * release.
     */
    public static boolean finished = false;
    private long lastFrameTime = 0;
    private static final int MIN_FRAME_DELAY = 40;

    private Image logo51Image = null;
    private Image logo52Image = null;

    private Player midiPlayer;

    private Image backgroundImage = null;

    private Image[] logoImages;

    private static int frameIndex = 0;
    /**
     * Horizontal centres in pixels of the three animation columns, within the fixed 176-pixel
     * width.
     */
    private int[] columnX = {35, 88, 140};
    private static final int OFS_LOGO_0 = 16;
    private static final int OFS_LOGO_2 = 5;
    private static final int OFS_LOGO_3 = 1;
    private static final int OFS_LOGO_4 = -3;
    private static final int OFS_LOGO_5 = -2;
    private static final int OFS_STAR = 2;
    /**
     * Vertical offsets added to the base y of 100 for logos 0 to 4. Index 6 (OFS_STAR, 2) is the
     * resting position used in the first and last rows.
     */
    private int[] offsets = {OFS_LOGO_0, OFS_LOGO_0 - 2, OFS_LOGO_2, OFS_LOGO_3, OFS_LOGO_4, OFS_LOGO_5, OFS_STAR};
    private static final int TYPE_51 = 0;
    private static final int TYPE_52 = 1;
    private static final int TYPE_52_R = 2;
    /**
     * Tags stored in the y slot of a column that shows logo 5. 18 draws logo51, 15 draws
     * logoImages[5] at the base y, -2 draws logo52, and 0 matches no branch, so that column is
     * blank for the frame. Consecutive rows cycle through the four tags.
     */
    private int[] logoType = {18, 15, -2, 0};

    private static final int LOG_0 = 0;
    private static final int LOG_1 = 1;
    private static final int LOG_2 = 2;
    private static final int LOG_3 = 3;
    private static final int LOG_4 = 4;
    private static final int LOG_5 = 5;
    private static final int DUR = 500;
    private static final int DUR_END = 1000;

    private static final int SPLASH_FRAME_DUR = MIN_FRAME_DELAY;
    // Each row: (logo index, y offset) for each of the three columns, then the frame duration in ms.
    // A logo index of -1 hides the column; index 5 selects one of the special logo images by its offset.
    private int[][] frames = {
        {LOG_2, offsets[6], LOG_0, offsets[6], LOG_1, offsets[6], DUR},
        {LOG_2, offsets[2], LOG_0, offsets[2], LOG_1, offsets[2], SPLASH_FRAME_DUR},
        {LOG_2, offsets[1], LOG_0, offsets[1], LOG_1, offsets[1], SPLASH_FRAME_DUR},
        {LOG_2, offsets[0], LOG_0, offsets[0], LOG_1, offsets[0], SPLASH_FRAME_DUR, 2},
        {-1, logoType[0], -1, logoType[0], -1, logoType[0], SPLASH_FRAME_DUR},
        {-1, logoType[0], 5, logoType[0], -1, logoType[0], SPLASH_FRAME_DUR},
        {-1, logoType[0], 5, logoType[1], -1, logoType[0], SPLASH_FRAME_DUR},
        {-1, logoType[0], 5, logoType[2], -1, logoType[0], SPLASH_FRAME_DUR},
        {-1, logoType[0], 5, logoType[3], -1, logoType[0], SPLASH_FRAME_DUR},
        {-1, logoType[0], 5, logoType[0], -1, logoType[0], SPLASH_FRAME_DUR},
        {-1, logoType[0], 5, logoType[1], 5, logoType[0], SPLASH_FRAME_DUR, 1},
        {-1, logoType[0], 5, logoType[2], 5, logoType[1], SPLASH_FRAME_DUR},
        {5, logoType[0], 5, logoType[3], 5, logoType[2], SPLASH_FRAME_DUR},
        {5, logoType[1], 5, logoType[0], 5, logoType[3], SPLASH_FRAME_DUR},
        {5, logoType[2], 5, logoType[1], 5, logoType[0], SPLASH_FRAME_DUR},
        {5, logoType[3], 5, logoType[2], 5, logoType[1], SPLASH_FRAME_DUR},
        {5, logoType[0], 5, logoType[3], 5, logoType[2], SPLASH_FRAME_DUR},
        {5, logoType[1], 5, logoType[0], 5, logoType[3], SPLASH_FRAME_DUR},
        {5, logoType[2], 2, offsets[0], 5, logoType[0], SPLASH_FRAME_DUR},
        {5, logoType[3], 2, offsets[1], 5, logoType[1], SPLASH_FRAME_DUR},
        {5, logoType[0], 2, offsets[2], 5, logoType[2], SPLASH_FRAME_DUR},
        {5, logoType[1], 2, offsets[3], 5, logoType[3], SPLASH_FRAME_DUR},
        {5, logoType[2], 2, offsets[4], 5, logoType[0], SPLASH_FRAME_DUR},
        {5, logoType[3], 2, offsets[5], 5, logoType[1], SPLASH_FRAME_DUR},
        {3, offsets[0], 2, offsets[6], 5, logoType[2], SPLASH_FRAME_DUR},
        {3, offsets[1], 2, offsets[6], 5, logoType[3], SPLASH_FRAME_DUR},
        {3, offsets[2], 2, offsets[6], 5, logoType[0], SPLASH_FRAME_DUR},
        {3, offsets[3], 2, offsets[6], 5, logoType[1], SPLASH_FRAME_DUR},
        {3, offsets[4], 2, offsets[6], 5, logoType[2], SPLASH_FRAME_DUR},
        {3, offsets[5], 2, offsets[6], 5, logoType[3], SPLASH_FRAME_DUR},
        {4, offsets[0], 2, offsets[6], 3, offsets[6], SPLASH_FRAME_DUR},
        {4, offsets[1], 2, offsets[6], 3, offsets[6], SPLASH_FRAME_DUR},
        {4, offsets[2], 2, offsets[6], 3, offsets[6], SPLASH_FRAME_DUR},
        {4, offsets[6], 2, offsets[6], 3, offsets[6], DUR_END}};

    /**
     * Only assigns the value; a transition does no other work, so paintScreen sees the new state
     * on its next call.
     */
    private static void setState(int s) {
        if (state != s) {
            state = s;
        }
    }

    /**
     * Loads the four logo-screen images from resourcePath and skips any already held. imagesLoaded
     * is set first and cleared only in the catch, so it ends true just when every load succeeded.
     * A failure drops all four images, so a retry reloads them together.
     */
    public final void loadImages() {
        imagesLoaded = true;
        try {
            if (logoImage == null) {
                logoImage = Image.createImage(resourcePath + "/logo" + ".png");
            }
            if (heartImage == null) {
                heartImage = Image.createImage(resourcePath + "/h_xin" + ".png");
            }
            if (redHeartImage == null) {
                redHeartImage = Image.createImage(resourcePath + "/r_xin" + ".png");
            }
            if (buttonImage == null) {
                buttonImage = Image.createImage(resourcePath + "/b" + ".png");
            }
        } catch (IOException ex) {
            logoImage = null;
            heartImage = null;
            redHeartImage = null;
            buttonImage = null;
            System.out.println("asd" + ex);
            imagesLoaded = false;
        }
    }

    public SplashScreen(MIDlet midlet, int width, int height) {
        this.midlet = midlet;
        this.screenWidth = 176;
        this.screenHeight = Screen.HEIGHT;
        // The MIDI player is built from resourcePath + MIDI_PATH, realized before the first start,
        // and set to play once. Any failure is swallowed and leaves midiPlayer null.
        try {
            midiPlayer = Manager.createPlayer(getClass().getResourceAsStream(this.resourcePath + MIDI_PATH), "audio/midi");
            midiPlayer.realize();
            midiPlayer.setLoopCount(1);
        } catch (Exception e) {
        }
        // Moves state from its initial -1 to ENGINE_INIT, so the first paint takes the logo
        // branch.
        setState(ENGINE_INIT);
    }

    public final void onKeyEvent(int key) {
    }

    /**
     * Sets startKey and endKey to the left and right soft-key codes, which handleKey compares
     * against.
     */
    public final void setKeyRange(int low, int high) {
        startKey = SOFT_KEY_LEFT;
        endKey = SOFT_KEY_RIGHT;
    }

    /**
     * Always clears to black first, so a state with no case shows a blank screen.
     */
    public final void paintScreen(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);

        switch (state) {
            case ENGINE_INIT: {
            }
            case LOGO_SPLASH: {
                if (imagesLoaded) {
                    // Anchor 3 is HCENTER | VCENTER, which centres the logo on the screen.
                    g.drawImage(logoImage, screenWidth / 2, screenHeight / 2, 3);
                    final int imgWidth = logoImage.getWidth();
                    final int imgHeight;
                    if (screenHeight > 128 && screenHeight <= 176) {
                        imgHeight = buttonImage.getHeight();
                    }
                } else {
                    setState(LOGO_SPLASH);
                }
                // The logo branch lasts for one paint. Whichever way it went, the state becomes
                // GAME_SPLASH and the four logo images are released.
                setState(GAME_SPLASH);
                logoImage = null;
                heartImage = null;
                redHeartImage = null;
                buttonImage = null;
                break;
            }
            case GAME_SPLASH: {
                // Game images load on the first game-splash paint. A load failure clears running,
                // which ends the playAnimation loop after its current sleep.
                if (loadGameImages()) {
                    // Once the loop has stopped, later paints draw only the black fill and never
                    // read frames.
                    if (!running) {
                        return;
                    }
                } else {
                    running = false;
                    return;
                }

                g.drawImage(this.backgroundImage, 0, 0, 0);

                // Each row stores column c's logo index at 2c and its y value at 2c + 1. For
                // example, row 1 puts logo 2 in column 0 with offset 5, drawn centred at (35,
                // 105).
                for (int index = 0; index < 3; index++) {
                    if (frames[frameIndex][index << 1] == -1) {
                        continue;
                    }
                    int x = columnX[index];
                    int idx = frames[frameIndex][index << 1];
                    // Logo 3 is always drawn at the left column's x and logo 4 at the right
                    // column's x, whichever column the row lists them in.
                    if (idx == LOG_3) {
                        x = columnX[LOG_0];
                    } else if (idx == LOG_4) {
                        x = columnX[LOG_2];
                    }
                    if (frames[frameIndex][index << 1] == LOG_5) {
                        // Shifts columns 1 and 2 one pixel left; the shift applies only to logo51
                        // and logo52.
                        int[] xNudge = {0, -1, -1};
                        if (frames[frameIndex][1 + (index << 1)] == logoType[TYPE_51]) {
                            // Anchor 17 is TOP | HCENTER, so logo51 hangs from y 73 (logo52 from y
                            // 72) instead of being centred on y 100.
                            g.drawImage(this.logo51Image, x + xNudge[index], 73, 17);
                        } else if (frames[frameIndex][1 + (index << 1)] == logoType[TYPE_52]) {
                            g.drawImage(this.logoImages[frames[frameIndex][index << 1]], x, 100, 3);
                        } else if (frames[frameIndex][1 + (index << 1)] == logoType[TYPE_52_R]) {
                            g.drawImage(this.logo52Image, x + xNudge[index], 72, 17);
                        }
                    } else {
                        // Logos 0 to 4 are centred at the column's x and at 100 plus the row's
                        // offset.
                        g.drawImage(this.logoImages[frames[frameIndex][index << 1]], x, frames[frameIndex][1 + (index << 1)] + 100, 3);
                    }
                }
                break;
            }
        }
    }

    /**
     * Blocks the calling thread for the whole sequence. The first call waits 2000 ms and paints
     * once, which runs the logo branch and switches to GAME_SPLASH. Later calls skip this step
     * because firstFrame is static.
     */
    public final void playAnimation() {
        try {
            if (firstFrame) {
                Thread.sleep(2000);
                Main.canvas.repaint();
                Main.canvas.serviceRepaints();
                firstFrame = false;
            }
            
            while (running) {
                if (frameIndex == 0) {
                    try {
                        // At the first row only, the music either starts or the player is closed
                        // and discarded. Exceptions are swallowed so the animation continues.
                        if (playMusic) {
                            if (this.midiPlayer != null)
                                this.midiPlayer.start();
                        } else {
                            this.midiPlayer.close();
                            this.midiPlayer = null;
                        }
                    } catch (Exception ex) {
                    }
                }
                
                Main.canvas.repaint();
                // serviceRepaints waits until the pending paint has run, so paintScreen draws the
                // current frameIndex before it advances.
                Main.canvas.serviceRepaints();
                // Slot 6 is the row's hold time: 500 ms for the first row, 1000 ms for the last
                // and 40 ms for the other 32. That gives 2780 ms of sleeps in all.
                Thread.sleep(frames[frameIndex][6]);
                
                frameIndex++;
                
                long deltaTime;
                
                // Every row holds for at least MIN_FRAME_DELAY, and deltaTime spans the previous
                // paint and sleep. So this extra sleep only runs if the row's sleep ended early.
                if (lastFrameTime != 0 && (deltaTime = System.currentTimeMillis() - lastFrameTime) < MIN_FRAME_DELAY) {
                    Thread.sleep(MIN_FRAME_DELAY - deltaTime);
                }
                
                lastFrameTime = System.currentTimeMillis();
                
                // After the 34th row, frameIndex stays at 34. With running false, paintScreen
                // returns before using it as a row index.
                if (frameIndex >= frames.length) {
                    running = false;
                }
            }
        } catch (Exception e) {
        } finally {
            // Cleanup runs only when the loop ended or the images failed to load. An exception
            // thrown while running is still true skips it, and finished stays false.
            if (!running) {
                GameCanvas.setState(BACK_TO_BOOT);
                releaseResources();
                finished = true;
            }
        }
    }

    /**
     * Loads the background, logo0 to logo5, logo51 and logo52 from resourcePath, each only if its
     * field is null. Any exception is reported as false.
     */
    private boolean loadGameImages() {
        try {
            if (this.backgroundImage == null) {
                this.backgroundImage = Image.createImage(resourcePath + "/bg" + ".png");
            }
            
            if (this.logoImages == null) {
                this.logoImages = new Image[6];
                
                for (int idx = 0; idx < 6; idx++) {
                    this.logoImages[idx] = Image.createImage(resourcePath + "/logo" + idx + ".png");
                }
            }
            
            if (this.logo51Image == null) {
                this.logo51Image = Image.createImage(resourcePath + "/logo51" + ".png");
            }
            
            if (this.logo52Image == null) {
                this.logo52Image = Image.createImage(resourcePath + "/logo52" + ".png");
            }
            
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Each slot is cleared but the logoImages array is kept, so its length stays 6. The array is
     * null when the background failed to load first.
     */
    private void releaseResources() {
        int counter = 0;
        cachedImage = null;
        backgroundImage = null;
        logo51Image = null;
        logo52Image = null;
        
        while (this.logoImages != null && counter < this.logoImages.length) {
            this.logoImages[counter] = null;
            counter++;
        }
        
        // The player can already be null here, because playAnimation discards it at the first row
        // when playMusic is false.
        if (midiPlayer != null) {
            try {
                // Stop comes before close. Their IllegalStateException or MediaException is
                // printed, and the field is cleared afterwards either way.
                midiPlayer.stop();
                midiPlayer.close();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
        midiPlayer = null;
    }
    private Image lastImage;
    boolean exitRequested;

    /**
     * Must run before paintConfirmExit, which draws lastImage. A load failure is printed and
     * leaves the field unchanged.
     */
    final void loadLastImage() {
        try {
            lastImage = Image.createImage(resourcePath + "/last" + ".png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    final void paintConfirmExit(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(lastImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        g.setColor(0xFFFFFF);
        // Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, which puts the two labels in the
        // bottom corners.
        g.drawString("确认", 1, screenHeight - 1, 36);
        g.drawString("退出", screenWidth - 1, screenHeight - 1, 40);
    }
    private static String url = "http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel";
    private boolean urlPending = false;

    /**
     * The result depends on startKey and endKey alone. After setKeyRange, startKey is
     * SOFT_KEY_LEFT, so urlPending becomes true. Before that call both are 0 and nothing changes.
     */
    final void handleKey(int keyCode) {
        if (SOFT_KEY_LEFT == startKey) {
            urlPending = true;
        } else {
            if (SOFT_KEY_LEFT == endKey) {
                urlPending = false;
            }
        }
    }

    public final void requestExit(boolean exit) {
        exitRequested = true;
    }

    /**
     * Does nothing unless handleKey set urlPending. The finally clears the flag whether or not
     * platformRequest threw, so each request is sent at most once.
     */
    final void openUrl() {
        if (urlPending) {
            try {
                this.midlet.platformRequest(url);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                urlPending = false;
            }
        }
    }
}
