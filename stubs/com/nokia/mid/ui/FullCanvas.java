// Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which Nokia phones provide and no
// registry serves: a Canvas that takes the whole screen. The game draws and reads its own soft keys.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
