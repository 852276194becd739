// Stand-in for the Nokia UI API (com.nokia.mid.ui.DirectUtils), which no registry serves:
// gives a DirectGraphics that draws on a MIDP 2.0 Graphics. Only what the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
			}
		};
	}

	// Nokia's turns are counter-clockwise, MIDP's clockwise: each value gives the MIDP transform
	// that GameCanvas.drawRegion chose it for.
	private static int transform(int manipulation) {
		switch (manipulation) {
			case 0:
				return Sprite.TRANS_NONE;
			case DirectGraphics.FLIP_HORIZONTAL:
				return Sprite.TRANS_MIRROR;
			case DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_180:
				return Sprite.TRANS_MIRROR_ROT180;
			case DirectGraphics.ROTATE_180:
				return Sprite.TRANS_ROT180;
			case DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270:
				return Sprite.TRANS_MIRROR_ROT270;
			case DirectGraphics.ROTATE_270:
				return Sprite.TRANS_ROT90;
			case DirectGraphics.ROTATE_90:
				return Sprite.TRANS_ROT270;
			case DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90:
				return Sprite.TRANS_MIRROR_ROT90;
		}
		throw new IllegalArgumentException("manipulation " + manipulation);
	}
}
