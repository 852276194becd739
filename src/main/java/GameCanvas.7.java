import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends FullCanvas implements Runnable {
    private static DirectGraphics directGraphics;
    static final int mapSize;
    static short[] pageInfo;
    static short[] colOffsets;
    static byte[][][] tileData;
    static int pauseTime;
    static short cameraX2;
    static int screenState;
    static Graphics currentGraphics;
    private static Font font;
    static final Font defaultFont;
    private static boolean firstPlay;
    public static String[] menuItems;
    private static byte listIndex;
    private static boolean menuOpen;
    private static int baseY2;
    private static int baseOffset;
    private static int softKey;
    private static int navKey;
    private static int lastKey;
    private static int lastKeyRaw;
    private static OrderClient sdkClient;
    private static byte choice;
    private static byte[] lineLengths;
    private static int blinkFrame;
    private static int lineHeight;
    private static String[] lines;
    private static int scrollLine;
    private byte[] dataBuf;
    private static Vector wrapLines;

    private void drawFrame(Graphics g, int x, int y, int w, int h, boolean border) {
        int inset = 4;
        // The inner border sits 4 pixels inside the given rectangle on each side.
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
        if (firstPlay) {
            // Each level step is 20 on VolumeControl's 0 to 100 scale, so level 5 gives 100.
            int volumeLevel = level * 20;
            try {
                VolumeControl volumeControl;
                volumeControl = (VolumeControl) ((Controllable) null).getControl("VolumeControl");
                volumeControl.setLevel(volumeLevel);
                return;
            } catch (Exception e) {
                // Failures are reported on screen and in the log; the volume is left as it was.
                showException(new StringBuffer().append("setVolume=").append(volumeLevel).toString(), e);
                return;
            }
        }
    }

    static byte readByte(DataInputStream dis) {
        try {
            return dis.readByte();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    static byte readUnsignedByte(DataInputStream dis) {
        try {
            return (byte) (dis.readByte() & 0xff);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Big-endian and unsigned: bytes 0xFF 0x85 give 65413.
     */
    static int readUnsignedShort2(DataInputStream dis) {
        try {
            return (dis.readByte() & 0xff) << 8 | dis.readByte() & 0xff;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * The high byte keeps its sign: bytes 0xFF 0x85 give -123.
     */
    static short readShort(DataInputStream dis) {
        try {
            return (short) (dis.readByte() << 8 | dis.readByte() & 0xff);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    static int readInt(DataInputStream dis) {
        try {
            // Big-endian: bytes 00 00 01 02 give 258.
            return (dis.readByte() & 0xff) << 24 | (dis.readByte() & 0xff) << 16 | (dis.readByte() & 0xff) << 8 | dis.readByte() & 0xff;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Returns -1 for a null or too short buffer, or when any read fails (bytes already read stay
     * in the buffer); otherwise returns length.
     */
    static int readBytes(DataInputStream dis, byte[] buffer, int offset, int length) {
        if (buffer == null) {
            return -1;
        } else if (length + 0 > buffer.length) {
            return -1;
        } else {
            int k;
            for (k = 0; k < length; k++) {
                try {
                    buffer[k + 0] = dis.readByte();
                } catch (Exception e) {
                    return -1;
                }
            }
            return k;
        }
    }

    public static void drawRegion(Image image, int srcX, int srcY, int regionW, int regionH, int transform, int x, int y, int anchor) {
        try {
            Graphics g = currentGraphics;
            int rX = 0;
            int rY = 0;
            int rotate = 0;
            // Transforms 4 to 7 turn the region a quarter turn, so its on-screen width is regionH
            // and its height is regionW; anchor shifts and the clip use the swapped sizes.
            if ((transform & 4) != 0) {
                if (anchor != 0) {
                    // Anchor bits as in Graphics: 0x20 bottom, 8 right, 1 horizontal centre, 2
                    // vertical centre. With anchor 0, x and y are the top-left corner.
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
                // clipRect intersects with the current clip, so this relies on the clip being the
                // full 176x208 area on entry; every path below resets it to that.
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
                g.clipRect(x, y, regionW, regionH);
            }
            // rX and rY give where the image origin lands after the flip or rotation, so that the
            // chosen region appears at x,y. Example for case 2: width 64, srcX 16, regionW 16
            // gives rX 32, drawn at x - 32.
            switch (transform) {
                case 0:
                    g.drawImage(image, x - srcX, y - srcY, 0);
                    g.setClip(0, 0, 176, 208);
                    return;
                case 1:
                    rotate = 8372; // vswap
                    rX = srcX;
                    rY = image.getHeight() - (srcY + regionH);
                    break;
                case 2:
                    rotate = 8192; // hswap
                    rX = image.getWidth() - (srcX + regionW);
                    rY = srcY;
                    break;
                case 3:
                    rotate = 180; // rotate
                    rX = image.getWidth() - (srcX + regionW);
                    rY = image.getHeight() - (srcY + regionH);
                    break;
                case 4:
                    rotate = 8462; // vswap_rotate
                    rX = srcY;
                    rY = srcX;
                    break;
                case 5:
                    rotate = 270; // rotate
                    rX = image.getHeight() - (srcY + regionH);
                    rY = srcX;
                    break;
                case 6:
                    rotate = 90; // rotate
                    rX = srcY;
                    rY = image.getWidth() - (srcX + regionW);
                    break;
                case 7:
                    rotate = 8282; // vswap_rotate
                    rX = image.getHeight() - (srcY + regionH);
                    rY = image.getWidth() - (srcX + regionW);
                    break;
            }
            // Any exception here or above drops this one draw without a message.
            directGraphics.drawImage(image, x - rX, y - rY, 0, rotate);
            g.setClip(0, 0, 176, 208);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void showException(String s, Exception e) {
        // Draws with currentGraphics, so it must be set before any error is reported.
        currentGraphics.setColor(0xff0000);
        currentGraphics.drawString(s, 10, 10, 20);
        currentGraphics.drawString(e.toString(), 0, 50, 20);
        System.out.println(new StringBuffer().append("Catch Exception in: ").append(s).toString());
        e.printStackTrace();
    }

    private static Image loadImage(String s) {
        Image img = null;
        try {
            img = Image.createImage(s);
            return img;
        } catch (Exception e) {
            // Returns null after reporting when the image cannot be created.
            showException(new StringBuffer().append("CGame createImage=").append(s).toString(), e);
            return img;
        }
    }

    private static void drawNotice() {
        currentGraphics.setClip(0, 0, 176, 208);
    }

    private static void exitToMenu() {
        // The menu is closed and game data reset and reloaded before state 81 is entered.
        menuOpen = false;
        GameData.reset(true);
        GameData.reload();
        setState(81);
    }

    public static void showMessage() {
        setState(250);
    }

    private void paintState(Graphics g) {
        int x, y, i1;
        int aa, softKeyCache, navKeyCache;
        // Keys are taken and cleared at the start of each paint, so each press is handled by one
        // frame only.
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
                drawBackground(currentGraphics);
                drawSelectionList(currentGraphics, dataBuf, listIndex);
                drawSpritePair(currentGraphics, (byte) 0, (byte) 1, baseY2 - baseOffset);
                drawSideBox(currentGraphics, GameData.layout[9][4], GameData.layout[9][5]);
                drawTextLines(g, lines, 88, 104, 17, 0xffffff, 0xff00ff);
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
                // blinkFrame cycles 0 to 29, giving 0 to 5 dots 8 pixels apart, one more every 5
                // frames.
                blinkFrame = ++blinkFrame % 30;
                for (i1 = 0; i1 < blinkFrame / 5; i1++) {
                    g.fillRect(71 + (i1 << 3), 109, 2, 2);
                }

                return;
            case 252:
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                x = 5;
                // The text area starts lineHeight + 10 below the top and leaves the same gap at
                // the bottom: lineHeight 12 gives y 22 and a 164 pixel list.
                y = lineHeight + 10;
                int listHeight = 208 - (lineHeight + 10) - y;
                boolean exceeded = false;
                if (listHeight / (lineHeight + 2) < lines.length) {
                    exceeded = true;
                }
                g.setColor(0xffffff);
                g.setClip(0, y, 176, listHeight);
                g.setColor(0xffffff);
                drawTextLines(g, lines, x, y - scrollLine * (lineHeight + 2), 20, 0xffffff, 0xffffff);
                g.setClip(0, 0, 176, 208);
                if (exceeded) {
                    // scroll bar
                    int visibleLines = listHeight / 25;
                    g.setColor(0xaf7e15);
                    g.drawRect(166, y, 6, listHeight);
                    g.setColor(0xaf7e15);
                    // Thumb position and length scale with scrollLine and the visible row count
                    // against the total line count.
                    g.fillRect(168, y + scrollLine * listHeight / lines.length, 3, (visibleLines > lines.length ? lines.length : visibleLines) * listHeight / lines.length);
                }
                g.drawString("\u786e\u8ba4", 2, 206, 36);
                g.drawString("\u8fd4\u56de", 174, 206, 40);
                switch (navKey) {
                    case -2:
                    case 56:
                        // Scrolls down only while lines remain below the visible rows.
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

                switch (softKey) {
                    // -7 is the right soft key and -6 the left; -1 and -2 are up and down, 50 and
                    // 56 the 2 and 8 keys.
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
                String s = sdkClient.getMessage();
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
                    // Line i starts at the sum of lineLengths[1..i] and ends lineLengths[i+1]
                    // later; the last line runs to the end of s. Example: {3,5,4} on a 12
                    // character string gives 0-5, 5-9 and 9-12.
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
                    // Clamped so that lengths larger than the message cannot run past its end;
                    // empty segments are skipped.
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
                    // Once activated the right soft key does nothing; the left one stores 1 at
                    // record index 1 and saves before moving on.
                    case -7:
                        if (!OrderClient.activated) {
                            exitToMenu();
                            return;
                        } else {
                            return;
                        }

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
     * Rows are 25 pixels apart. When the two colours differ, each line is first drawn in
     * outlineColor one pixel left, right, up and down, giving an outline.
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

    private static String[] wrapText(String s, char separator, int maxWidth) {
        int pos = 0;
        int start = 0;
        int lineWidth = 0;
        int len = s.length();
        // Also replaces the shared font with the small plain system font, which later text drawing
        // uses.
        font = Font.getFont(0, 0, 8);
        if (wrapLines == null) {
            wrapLines = new Vector();
        }
        wrapLines.removeAllElements();
        while (pos < len) {
            char word = s.charAt(pos);
            lineWidth += font.charWidth(word);
            // A newline ends the line and is left out of every line.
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
        // The last segment is always added, so empty input gives one empty line and a trailing
        // newline gives an empty last line.
        wrapLines.addElement(s.substring(start, pos));
        String[] s1 = new String[wrapLines.size()];
        for (int index = 0; index < s1.length; index++) {
            s1[index] = (String) wrapLines.elementAt(index);
        }

        wrapLines.removeAllElements();
        // The vector is dropped after each call, so the next call builds a new one.
        wrapLines = null;
        System.gc();
        return s1;
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

}
