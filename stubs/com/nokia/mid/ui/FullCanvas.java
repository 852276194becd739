// Stand-in for the Nokia UI API (com.nokia.mid.ui.FullCanvas), which no registry serves:
// an abstract MIDP 2.0 Canvas that is shown full screen. Only what the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
