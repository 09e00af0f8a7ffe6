// Stand-in for the handset maker's CanvasPlus, which no registry serves: a plain MIDP Canvas
// with nothing of its own. Every member BaseCanvas and GameCanvas call on it is Canvas's.
package com.alcatelonetouchx;

import javax.microedition.lcdui.Canvas;

public abstract class CanvasPlus extends Canvas
{
}
