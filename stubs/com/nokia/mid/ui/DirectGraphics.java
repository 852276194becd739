// Stand-in for the Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no registry serves:
// drawImage with the flips and quarter turns the game passes, done with MIDP 2.0 drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	int FLIP_HORIZONTAL = 8192;
	int ROTATE_90 = 90;
	int ROTATE_180 = 180;
	int ROTATE_270 = 270;

	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
