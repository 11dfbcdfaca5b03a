package fElements;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The MIDlet the phone starts: it shows the game's canvas, whose thread runs the game.
 */
public final class Main extends MIDlet
{
	private GameCanvas canvas;

	protected final void startApp()
	{
		if (canvas == null)
			canvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected final void pauseApp()
	{
	}

	/**
	 * Stops the game loop and saves a running level.
	 */
	protected final void destroyApp(boolean unconditional)
	{
		if (canvas != null)
		{
			canvas.running = false;
			canvas.resetGame();
			canvas = null;
		}
	}

	/**
	 * Called by GameCanvas once the player has confirmed Exit.
	 */
	public final void exit()
	{
		destroyApp(true);
		notifyDestroyed();
	}
}
