/*
 * Stand-in for Nokia's UI API FullCanvas, which no registry serves: a plain Canvas that asks the
 * host for the full screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, adding a command here does not throw.
 */
public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
