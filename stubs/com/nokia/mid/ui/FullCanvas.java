/*
 * Stand-in for Nokia's com.nokia.mid.ui.FullCanvas, which no registry serves. It holds only what
 * this project uses: a Canvas that covers the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
