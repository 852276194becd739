import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    private int scoreTotal;
    private int timeSpent;
    private int grandTotal;
    private static Image heroImage;
    static int limit;
    public static Image[] images;
    static Sprite[] spriteObjects;
    static int[] frameTable;
    static short[] pageInfo;
    static short[] colOffsets;
    static byte[][][] tileData;
    static int penalty;
    static int fadeLevel;
    static int scrollOffset;
    static int pendingFlag;
    static int elapsedTicks;
    static int cameraX2;
    static int cameraY2;
    static int frameTotal;
    private Image bgImage;
    public static int selectedLevel;
    static boolean paused;
    boolean musicOn;
    private boolean active;
    private Image hpFrontImage;
    private Image hpBackImage;
    private int hpBackWidth;
    private Image tpImage;
    private int tpWidth;
    private static Image menuImage;
    private Image winIconImage;
    private static int winIconFrameWidth;
    static boolean drawingHud;
    static int playerSide;
    static int clientSlot;
    private static short[] spriteOffsets;
    static boolean[] switchFlags;
    static int delayFrames;
    private static int comboOwner;
    private static int comboState;
    private static int lastCombo;
    static int bestCombo;
    private static int bonusPoints;
    private static int totalCombo;
    private static int roundScore;
    private static int stageSum;
    private Image panelImage;
    private static int bonusMode;
    private byte panelOffset;
    static int roundTime;
    static boolean battleOver;
    static int roundNumber;
    static boolean[] buttonsDown;
    static int fadeRed;
    static int fadeGreen;
    static int fadeBlue;
    static boolean animating;
    static boolean pendingAction;
    static short[][] moveTable;
    static short[][] attackTable;
    private static int sequenceIndex;
    private static int stepTimer;
    private static int stepCount;
    private static boolean stepReady;
    static int curtainHeight;
    static boolean roundTied;
    static boolean[] curtainFlags;
    private static int wipeCurrent;
    private static int wipeSpeed;
    private static int wipeTarget;
    private static int wipeDirection;
    private static boolean bonusReady;
    static short cameraX;
    static short cameraY;
    static boolean gameFinished;
    static int scoreA;
    static int scoreB;
    private static int[] stageOrder;
    static boolean inputLocked;
    static int animOffset;
    private static Frame player;
    private static int inputFlags;
    static short[][] levelTiles;
    static int animStride;
    static int menuPage;
    static int difficulty;
    static Graphics graphicsContext;
    private static int introPhase;
    public static String[] menuLabels;
    private static boolean loaded;
    private static byte[] slotStates;
    private static boolean[] slotReady;
    private static boolean[] slotActive;
    private static boolean[] slotDone;
    private static boolean[] slotLocked;
    private static byte cursorX;
    private static byte cursorY;
    private static byte cursorTarget;
    private static boolean roundStarted;
    private static int frameTimer;
    private static boolean ready;
    private static int spawnCount;
    private static boolean hudVisible;
    private static int scoreLeft;
    private static int scoreRight;
    private static int cursorStart;
    private static int cursorLimit;
    private static byte menuSelection;
    private static Image fontImage;
    private static int menuOrigin;

    private static void resetSlots() {
        frameTimer = 0;
        loaded = false;
        ready = true;
        spawnCount = 0;
        for (byte slot = 0; slot < slotStates.length; slot++) {
            slotStates[slot] = 0;
            slotReady[slot] = true;
            slotActive[slot] = true;
            slotDone[slot] = false;
            slotLocked[slot] = false;
        }
        cursorTarget = 0;
        cursorX = 0;
        cursorY = 0;
        roundStarted = false;
        scoreLeft = 0;
        scoreRight = 0;
        hudVisible = false;
        // The cursor restarts from cursorLimit, not from 0.
        cursorStart = cursorLimit;
        menuSelection = 0;
    }

    private void drawPlayerSelect() {
        graphicsContext.setColor(0);
        graphicsContext.fillRect(0, 0, 176, 208);
        graphicsContext.setColor(16777215);
        graphicsContext.drawString("选择人物", 0, 0, 0);
        graphicsContext.drawString(new StringBuffer("server: ").append(playerSide).toString(), 20, 100, 0);
        graphicsContext.drawString(new StringBuffer("client: ").append(clientSlot).toString(), 20, 140, 0);
        if (active) {
            graphicsContext.drawString("*", 0, 100, 0);
        } else {
            graphicsContext.drawString("*", 0, 140, 0);
        }
        // Keys 1 and 2 pick the row, and keys 4 and 8 step the value within 0 to 5. The screen is
        // drawn before the keys are read, so a change shows on the next frame.
        if (isKeyDown(1)) {
            active = true;
        } else if (isKeyDown(2)) {
            active = false;
        } else if (isKeyDown(4)) {
            if (active) {
                if (--playerSide < 0) {
                    playerSide = 0;
                }
            } else if (--clientSlot < 0) {
                clientSlot = 0;
            }
        } else if (isKeyDown(8)) {
            if (active) {
                if (++playerSide >= 5) {
                    playerSide = 5;
                }
            } else if (++clientSlot >= 5) {
                clientSlot = 5;
            }
        } else if (isKeyDown(1048576)) {
            setInputBits(4);
            setState(53);
            return;
        }
    }

    private void clearLevelImages() {
        // Images are released first, then the fields are nulled so no reference keeps the old
        // level's images alive.
        releaseImages(true);
        hpFrontImage = null;
        hpBackImage = null;
        tpImage = null;
        panelImage = null;
        menuImage = null;
        winIconImage = null;
        bgImage = null;
        heroImage = null;
        fontImage = null;
    }

    private static void drawMenuBadge() {
        // bobs up and down by one pixel every other frame
        int offset;
        // The badge sits one pixel in from the bottom-right corner. Its lift alternates between 1
        // and 2 with the parity of difficulty.
        if (difficulty % 2 == 0) {
            offset = 1;
        } else {
            offset = 2;
        }
        graphicsContext.drawImage(menuImage, 176 - menuImage.getWidth() - 1, 208 - menuImage.getHeight() - 1 - offset, 0);
    }

    private void loadHudSprites() {
        spriteObjects[14].image = images[14];
        spriteOffsets[0] = 5;
        // The right bar offset is the back image width, so it lines up with the left bar.
        spriteOffsets[1] = (short) hpBackWidth;
    }

    private void drawHud() {
        drawingHud = true;
        if (!hasInputBits(8) && !hasInputBits(32)) {
            spriteObjects[14].paint(0, 88, 28, false, false);
            // Each health bar is split into two halves of cameraX2 >> 1 points. At or below one
            // half, only the back image is drawn, clipped to a width proportional to health and
            // anchored on the right edge. For example, with a half of 100, health 50 and
            // hpBackWidth 80, fill is 40 and clipX is 45.
            if (Frame.elapsedTicks[0] <= Frame.cameraX2 >> 1) {
                int fill = Frame.elapsedTicks[0] * hpBackWidth / (Frame.cameraX2 >> 1);
                int clipX = 5 + (hpBackWidth - fill);
                graphicsContext.setClip(clipX, 11, fill, hpFrontImage.getHeight());
                graphicsContext.drawImage(hpBackImage, 5, 11, 0);
            } else {
                // Above one half, the full back image is drawn first. The front image is then
                // clipped to the excess over the half, so it covers the back image from the right.
                graphicsContext.drawImage(hpBackImage, 5, 11, 0);
                int fill = (Frame.elapsedTicks[0] - (Frame.cameraX2 >> 1)) * hpBackWidth / (Frame.cameraX2 >> 1);
                int clipX = 5 + (hpBackWidth - fill);
                graphicsContext.setClip(clipX, 11, fill, hpFrontImage.getHeight());
                graphicsContext.drawImage(hpFrontImage, 5, 11, 0);
            }
            // The right bar starts its clip at x 96 and grows rightward, mirroring the left bar.
            if (Frame.elapsedTicks[1] <= Frame.cameraX2 >> 1) {
                int fill = Frame.elapsedTicks[1] * hpBackWidth / (Frame.cameraX2 >> 1);
                graphicsContext.setClip(96, 11, fill, hpFrontImage.getHeight());
                drawRegion(hpBackImage, 0, 0, hpBackImage.getWidth(), hpBackImage.getHeight(), 2, 96, 11, 0);
            } else {
                graphicsContext.setClip(96, 11, hpBackImage.getWidth(), hpBackImage.getHeight());
                drawRegion(hpBackImage, 0, 0, hpBackImage.getWidth(), hpBackImage.getHeight(), 2, 96, 11, 0);
                int fill = (Frame.elapsedTicks[1] - (Frame.cameraX2 >> 1)) * hpBackWidth / (Frame.cameraX2 >> 1);
                graphicsContext.setClip(96, 11, fill, hpFrontImage.getHeight());
                drawRegion(hpFrontImage, 0, 0, hpFrontImage.getWidth(), hpFrontImage.getHeight(), 2, 96, 11, 0);
            }
        }
        spriteObjects[14].paint(1, 88, 208, false, false);
        // selectedLevel must be above 2, or one of these two divisions is by zero and throws. For
        // example, selectedLevel 12 gives a left divisor of 11 and a right divisor of 10.
        int leftPower = Frame.elapsedTicks[6] * tpWidth / (Frame.selectedLevel - 1);
        graphicsContext.setClip(16 + tpWidth - leftPower, 189, leftPower, tpImage.getHeight());
        graphicsContext.drawImage(tpImage, 16, 189, 0);
        int rightPower = Frame.elapsedTicks[7] * tpWidth / (Frame.selectedLevel - 2);
        graphicsContext.setClip(105, 189, rightPower, tpImage.getHeight());
        drawRegion(tpImage, 0, 0, tpImage.getWidth(), tpImage.getHeight(), 2, 105, 189, 0);
        // The clip is reset to the full 176 by 208 screen so the text and icons below are not cut
        // off by the last bar's clip.
        graphicsContext.setClip(0, 0, 176, 208);
        // Ticks are shown in twelfths, so 600 ticks display as 50.
        GameData.drawText(graphicsContext, new StringBuffer().append(Frame.elapsedTicks[8] / 12).toString(), 16777215, 22443, 88, 18, 17);
        // Each win draws one icon frame chosen by character index: left icons start at x 1 and
        // right icons at x 145.
        for (int win = 0; win < Frame.elapsedTicks[15]; win++) {
            drawRegion(winIconImage, 0 + playerSide * winIconFrameWidth, 0, winIconFrameWidth, winIconImage.getHeight(), 0, 1 + win * winIconFrameWidth, 22, 0);
        }
        for (int win = 0; win < Frame.elapsedTicks[16]; win++) {
            drawRegion(winIconImage, 0 + clientSlot * winIconFrameWidth, 0, winIconFrameWidth, winIconImage.getHeight(), 2, 144 + (win * winIconFrameWidth + 1), 22, 0);
        }
        GameData.drawText(graphicsContext, new StringBuffer().append(Frame.elapsedTicks[4]).toString(), 16711680, 16777215, 24, 189, 17);
        GameData.drawText(graphicsContext, new StringBuffer().append(Frame.elapsedTicks[5]).toString(), 16711680, 16777215, 152, 189, 17);
        // The combo counter is shown only from the second hit on.
        if (Frame.elapsedTicks[22] > 1) {
            GameData.drawText(graphicsContext, new StringBuffer().append(Frame.elapsedTicks[22]).toString(), 0, 7524863, 35, 38, 24);
            spriteObjects[14].paint(comboState, 1, 36, false, false);
            if (lastCombo != Frame.elapsedTicks[22] && comboState != 2) {
                comboState = 2;
            } else {
                comboState = 2;
            }
            lastCombo = Frame.elapsedTicks[22];
        }
        drawingHud = false;
    }

    static void endCombo() {
        Frame.elapsedTicks[22] = 0;
        comboState = 2;
        if (comboOwner == 2) {
            // bonus grows with the triangular number of the combo length
            totalCombo += (lastCombo + 1) * lastCombo / 2;
        }
        lastCombo = 0;
        comboOwner = 0;
    }

    /**
     * The first hit sets the count to 1 and records which fighter owns it. A hit by the other
     * fighter takes ownership without counting. A repeat hit by the owner counts. Any fighter
     * other than playerOne is treated as side 2.
     */
    static void addCombo(Frame fighter) {
        if (comboOwner == 0) {
            Frame.elapsedTicks[22]++;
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
            Frame.elapsedTicks[22]++;
        }
        // bestCombo only records combos counted on a playerTwo hit.
        if (fighter == Frame.playerTwo && Frame.elapsedTicks[22] > bestCombo) {
            bestCombo = Frame.elapsedTicks[22];
        }
    }

    static void resetTotals() {
        totalCombo = 0;
        roundScore = 0;
        stageSum = 0;
    }

    private void updateBonusScreen() {
        if (hasInputBits(32768)) {
            // This uses the same routing as the confirm path in drawRoundScreen. resetRound runs
            // after every branch.
            if (menuOrigin != 3 && menuOrigin != 6 && menuOrigin != 7 && menuOrigin != 8) {
                if (menuOrigin == 9) {
                    setState(101);
                } else {
                    setState(105);
                }
            } else {
                setInputBits(3072);
                setState(9);
            }
        } else if (scoreB == 4) {
            setState(101);
        } else {
            scoreB++;
            clearLevelImages();
            clientSlot = stageOrder[scoreB];
            setState(9);
        }
        resetRound();
    }

    private void drawRoundScreen() {
        paintGame(graphicsContext);
        drawHud();
        drawFrame(graphicsContext, 30, 42);
        Graphics g = graphicsContext;
        drawRegion(panelImage, 0, 21, panelImage.getWidth(), 15, 0, 88, 50 + panelOffset, 16 | 1);
        GameData.drawText(g, new StringBuffer().append(bestCombo).toString(), 16777215, 16662939, 88, 67 + panelOffset, 16 | 1);
        drawRegion(panelImage, 0, 53, panelImage.getWidth(), 15, 0, 88, 85 + panelOffset, 16 | 1);
        GameData.drawText(g, new StringBuffer().append(roundScore).toString(), 16777215, 16662939, 88, 15 + 87 + panelOffset, 16 | 1);
        drawRegion(panelImage, 0, 0, panelImage.getWidth(), 21, 0, 45, 158, 20);
        GameData.drawText(g, new StringBuffer().append(bonusPoints).toString(), 16777215, 16662939, 122 + 12, 158, 24);
        drawSpritePair(graphicsContext, (byte) 0, (byte) -1, 0);
        if (isKeyDown(65536) || isKeyDown(1048576) || isKeyDown(512)) {
            if (hasInputBits(131072)) {
                // cycles through the five opponents three times
                int stage = ++scoreA;
                if (scoreA >= 5 && scoreA < 10) {
                    stage = scoreA - 5;
                } else if (scoreA >= 10 && scoreA < 15) {
                    stage = scoreA - 10;
                } else if (scoreA >= 15) {
                    setState(101);
                    return;
                }
                clearLevelImages();
                bonusPoints = 0;
                clientSlot = stageOrder[stage];
                setState(9);
                return;
            }
            if (hasInputBits(32768)) {
                // Origins 3, 6, 7 and 8 restart at state 9 with flags 3072. Origin 9 goes to 101,
                // and all others go to 105.
                if (menuOrigin != 3 && menuOrigin != 6 && menuOrigin != 7 && menuOrigin != 8) {
                    if (menuOrigin == 9) {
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
            if (scoreB == 4) {
                setState(101);
                return;
            }
            scoreB++;
            clearLevelImages();
            clientSlot = stageOrder[scoreB];
            setState(9);
        }
    }

    private void updateSequence() {
        updateCountdown();
        // Pressing buttons 0 and 1 together leaves for state 65, but only while no sequence is
        // running.
        if (buttonsDown[0] && buttonsDown[1] && !pendingAction) {
            endCombo();
            setState(65);
            introPhase = 0;
        }
        if (pendingAction) {
            // Each moveTable row holds a delay and a repeat count. A step fires on the tick after
            // stepTimer reaches the delay, so each step takes delay + 1 calls. For example, the
            // row {3, 2} fires on calls 4 and 8, and the next call moves to the next row.
            if (sequenceIndex < moveTable.length) {
                if (stepCount < moveTable[sequenceIndex][1]) {
                    if (stepTimer < moveTable[sequenceIndex][0]) {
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
                    if (sequenceIndex >= moveTable.length) {
                        pendingAction = false;
                        stepReady = true;
                    }
                }
            }
            // attackTable is read at the same index as moveTable, so it needs at least as many
            // rows.
            if (pendingAction) {
                animating = true;
                fadeRed = attackTable[sequenceIndex][0];
                fadeGreen = attackTable[sequenceIndex][1];
                fadeBlue = attackTable[sequenceIndex][2];
            }
        }
    }

    private void checkRoundResult() {
        switch (roundNumber) {
        // Each case waits until the named fighter is grounded and in the given state, then clears
        // Frame.pendingFlag.
        case 0:
            if (Frame.isActive(Frame.playerOne) && Frame.playerOne.grounded) {
                // The position is (88 + scrollOffset) << 8, which is the screen centre in fixed
                // point with 8 fraction bits. For example, scrollOffset 12 gives 25600.
                Frame.playSound(12, 1, 88 + scrollOffset << 8, 38400, false);
                Frame.pendingFlag = false;
                // The score is 500 minus 5 per twelve ticks of elapsed time. For example, 240
                // ticks gives 400. It goes below zero after 1200 ticks.
                roundScore += 500 - (Frame.battleOver - Frame.elapsedTicks[8]) / 12 * 5;
                stageSum += Frame.elapsedTicks[0];
                timeSpent += (Frame.battleOver - Frame.elapsedTicks[8]) / 12;
                scoreTotal += bestCombo;
                grandTotal += stageSum;
            }
            break;
        case 1:
            if (Frame.isActive(Frame.playerTwo) && Frame.playerTwo.grounded) {
                Frame.playSound(12, 2, 88 + scrollOffset << 8, 38400, false);
                Frame.pendingFlag = false;
            }
            break;
        case 2:
            if (Frame.isHit(Frame.playerTwo) && Frame.playerTwo.grounded && Frame.isHit(Frame.playerOne) && Frame.playerOne.grounded) {
                Frame.playSound(12, 3, 88 + scrollOffset << 8, 38400, false);
                Frame.pendingFlag = false;
            }
            break;
        case 3:
            if (Frame.isActive(Frame.playerOne) && Frame.playerOne.grounded) {
                Frame.playSound(12, 1, 88 + scrollOffset << 8, 38400, false);
                Frame.pendingFlag = false;
            }
            break;
        case 4:
            if (Frame.isHit(Frame.playerOne) && Frame.playerOne.grounded) {
                Frame.playSound(12, 2, 88 + scrollOffset << 8, 38400, false);
                Frame.pendingFlag = false;
            }
            break;
        default:
            break;
        }
    }

    private static void updateCountdown() {
        // Flags 8 and 32 keep the timer refilled, so it never runs out in those modes.
        if (hasInputBits(8)) {
            delayFrames = roundTime * 12;
        } else if (hasInputBits(32)) {
            delayFrames = roundTime * 12;
        } else if (!hasInputBits(2) && !battleOver && !hasInputBits(64)) {
            if (menuPage == 10) {
                // The countdown runs only while menuPage is 10. When it reaches zero, equal health
                // is a tie (roundNumber 2). Otherwise the side with more health wins the round and
                // gains one win.
                if (--delayFrames <= 0) {
                    delayFrames = 0;
                    if (Frame.elapsedTicks[0] == Frame.elapsedTicks[1]) {
                        roundTied = true;
                        roundNumber = 2;
                    } else if (Frame.elapsedTicks[0] >= Frame.elapsedTicks[1]) {
                        roundNumber = 0;
                        Frame.elapsedTicks[15]++;
                    } else if (Frame.elapsedTicks[0] < Frame.elapsedTicks[1]) {
                        roundNumber = 1;
                        Frame.elapsedTicks[16]++;
                    }
                    pendingAction = false;
                    battleOver = true;
                }
            }
        }
    }

    static void startSequence() {
        // Setting battleOver also stops updateCountdown from counting down while the sequence
        // plays.
        battleOver = true;
        pendingAction = true;
        sequenceIndex = 0;
        stepTimer = 0;
        stepCount = 0;
        stepReady = true;
    }

    /**
     * This is true while no sequence runs, or on a tick where a step has just fired.
     */
    static boolean isSequenceDone() {
        if (!pendingAction) {
            return true;
        }
        return stepReady;
    }

    private static void initCurtain() {
        // 104 is half the 208-pixel height, so the top and bottom bars together cover the screen.
        curtainHeight = 104;
        curtainFlags = new boolean[2];
    }

    private static void updateCurtain() {
        if (curtainHeight > 0) {
            // The opening speeds up by 2 pixels per difficulty level. The height may go below
            // zero, and a negative fillRect height draws nothing.
            curtainHeight -= 15 + (difficulty << 1);
        }
        // The state changes after 20 ticks of GameData.tickCount, whether or not the curtains have
        // fully opened.
        if (++GameData.tickCount >= 20) {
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
     * Direction 0 closes toward 0 and direction 1 opens toward wipeTarget. Either way the
     * direction becomes -1 once the end is reached, and an idle wipe always reports finished.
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

    private static void startWipe(int direction, int start, int target, int speed) {
        wipeDirection = 1;
        wipeCurrent = start;
        wipeTarget = target;
        wipeSpeed = speed;
    }

    private static void drawWipeBars() {
        graphicsContext.setColor(0);
        graphicsContext.fillRect(0, 0, 176, wipeCurrent);
        graphicsContext.fillRect(0, 208 - wipeCurrent, 176, wipeTarget);
    }

    private static boolean shouldContinue() {
        // This returns false when the match should stop. In mode 131072 that is after one loss;
        // otherwise it is when side 2 has 2 wins and flag 16 is not set.
        if (!hasInputBits(8) && !hasInputBits(32)) {
            if (hasInputBits(131072)) {
                if (Frame.elapsedTicks[16] >= 1) {
                    if (bonusMode > 0) {
                        bonusReady = true;
                    } else {
                        bonusReady = false;
                    }
                    return false;
                }
            } else {
                bonusReady = false;
                if ((Frame.elapsedTicks[15] >= 2 || Frame.elapsedTicks[16] >= 2) && !hasInputBits(16) && Frame.elapsedTicks[16] >= 2) {
                    return false;
                }
            }
        }
        return true;
    }

    private void updateRoundEnd() {
        // The curtains close 15 pixels per call until each bar spans the full 208-pixel height.
        // Only then is the result handled.
        if (curtainHeight >= 208) {
            if (!hasInputBits(8) && !hasInputBits(32)) {
                if (!roundTied) {
                    Frame.elapsedTicks[10]++;
                }
                // A match ends when either side reaches 2 round wins. Until then a new round is
                // set up here.
                if (Frame.elapsedTicks[15] < 2 && Frame.elapsedTicks[16] < 2) {
                    // Health is clamped so a negative value is stored as 0.
                    short health = Frame.elapsedTicks[0] < 0 ? (short) 0 : Frame.elapsedTicks[0];
                    int[] results = new int[4];
                    results[0] = 99 - Frame.elapsedTicks[8] / 12;
                    results[1] = health;
                    results[2] = bestCombo;
                    if (!hasInputBits(512)) {
                        if (hasInputBits(32768)) {
                            // gameFinished is true only while the reset and layout calls below
                            // run. It is cleared before returning.
                            gameFinished = true;
                        }
                        resetRound();
                        resetGame();
                        initLayout();
                        Frame.elapsedTicks[4] = cameraX;
                        Frame.elapsedTicks[5] = cameraY;
                        loadHudSprites();
                        initCurtain();
                        setState(61);
                        gameFinished = false;
                        return;
                    }
                } else {
                    if (!hasInputBits(16)) {
                        if (Frame.elapsedTicks[15] >= 2) {
                            // Opponents are indexed 0 to 4 in stageOrder. Beating index 4 goes to
                            // state 101.
                            if (scoreB == 4) {
                                setState(101);
                                return;
                            }
                            scoreB++;
                            clearLevelImages();
                            clientSlot = stageOrder[scoreB];
                            setState(9);
                        }
                        return;
                    }
                    if (Frame.elapsedTicks[15] < 2) {
                        return;
                    }
                }
            } else {
                // Flags 8 or 32 skip scoring and go to state 93, or to state 92 when roundNumber
                // is 3.
                if (roundNumber != 3) {
                    setState(93);
                    return;
                }
                setState(92);
            }
        } else {
            curtainHeight += 15;
        }
    }

    private static void drawCurtains() {
        graphicsContext.setColor(0);
        graphicsContext.fillRect(0, 0, 176, curtainHeight);
        graphicsContext.fillRect(0, 208 - curtainHeight, 176, curtainHeight);
    }

    static void faceLeft() {
        Frame.playerOne.poseId = 39;
        // States 0 to 5 turn the fighter; other states keep their facing, but still take pose 39
        // and a refresh.
        switch (Frame.playerOne.state) {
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
            // -12800 is -50 in the same 8-bit fixed point, and state 4 falls through to turn as
            // well.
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

    static void faceRight() {
        Frame.playerTwo.poseId = 39;
        switch (Frame.playerTwo.state) {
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
            // This is the same push as in faceLeft, with the same sign, while this fighter turns
            // the other way.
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
     * This replaces every flag, while addInputBits keeps the existing ones.
     */
    static void setInputBits(int bits) {
        inputFlags = 0;
        addInputBits(bits);
    }

    private static void addInputBits(int bits) {
        inputFlags |= bits;
    }

    /**
     * This is true if any one of the given bits is set, not only when all of them are.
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
        // menuLabels[210] must hold a decimal number, or parseInt throws. The tile count is
        // animStride times Frame.columns.
        animStride = Integer.parseInt(menuLabels[210]);
        levelTiles = GameData.loadLevelTiles(211, animStride * Frame.columns);
    }

    private static void tickAnim() {
        animOffset++;
        player.setAnim(17, true);
        // Input locks once the animation has advanced animStride times.
        if (animOffset >= animStride) {
            inputLocked = true;
        }
    }
}
