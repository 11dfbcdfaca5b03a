package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import fElements.Main;

/**
 * Test helper: MicroEmulator started headless once per JVM with the game's MIDlet, and a game
 * canvas whose loop is stopped so that a test drives update, paint and the keys itself, the
 * way GameCanvas.run does.
 */
public final class Phone
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, DELETE = -8, HASH = 35;
	public static Main midlet;
	public final GameCanvas canvas;
	public final ElementGame engine;

	/**
	 * A fresh game canvas; wipe empties the record store first.
	 */
	public Phone(boolean wipe) throws Exception
	{
		start();
		if (wipe)
			wipeStore();
		canvas = new GameCanvas(midlet);
		stop(canvas);
		engine = canvas.engine;
	}

	/**
	 * Drives the canvas that the MIDlet itself made current.
	 */
	public Phone(GameCanvas given) throws Exception
	{
		start();
		canvas = given;
		engine = canvas.engine;
	}

	public static void start() throws Exception
	{
		if (midlet != null)
			return;
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "fElements.Main"});
		midlet = (Main) MIDletBridge.getCurrentMIDlet();
		while (mainCanvas() == null)
			Thread.sleep(5);
		stop(mainCanvas());
	}

	public static GameCanvas mainCanvas()
	{
		return (GameCanvas) Display.getDisplay(midlet).getCurrent();
	}

	public static void wipeStore()
	{
		try
		{
			RecordStore.deleteRecordStore("fElements");
		}
		catch (Exception none) {}
	}

	private static void stop(GameCanvas canvas) throws InterruptedException
	{
		while (!canvas.running)
			Thread.sleep(5);
		canvas.running = false;
		Thread.sleep(150);
	}

	/** One pass of the game loop: update, then the level change it asked for. */
	public void step(long ms)
	{
		engine.update(ms);
		if (engine.levelChanged)
			engine.loadLevel(256);
	}

	/** Game time in steps of 100 ms, since a level clamps each step's animation to 120 ms. */
	public void play(int ms)
	{
		for (int i = 0; i < ms; i += 100)
			step(100);
	}

	public void press(int key)
	{
		canvas.keyPressed(key);
		step(10);
	}

	public void tap(int key)
	{
		press(key);
		canvas.keyReleased(key);
		step(10);
	}

	public void taps(int key, int count)
	{
		for (int i = 0; i < count; i++)
			tap(key);
	}

	/** Through the publisher, intro, title and cover screens, skipping those that take a key. */
	public void toMenu()
	{
		step(10);
		tap(FIRE);
		step(10);
		tap(FIRE);
		step(4100);
		step(10);
		tap(FIRE);
		step(10);
	}

	/** From the main menu, New game and the first level, past its loading and intro panel. */
	public void playFirstLevel()
	{
		toMenu();
		tap(FIRE);
		tap(FIRE);
		step(300);
		tap(FIRE);
		play(500);
	}

	/**
	 * Puts the live board one turn at the cursor away from the layout, turns it, and runs on
	 * through the pause and the outro to name entry.
	 */
	public void winLevel() throws Exception
	{
		byte[][] board = (byte[][]) get("board");
		byte[][] live = (byte[][]) get("liveBoard");
		for (int y = 0; y < 10; y++)
			System.arraycopy(board[y], 0, live[y], 0, 10);
		int x = number("cursorCell") % 10;
		int y = number("cursorCell") / 10;
		live[y - 1][x] = board[y][x + 1];
		live[y][x - 1] = board[y - 1][x];
		live[y + 1][x] = board[y][x - 1];
		live[y][x + 1] = board[y + 1][x];
		tap('5');
		play(7000);
	}

	public Object get(String field) throws Exception
	{
		Field f = ElementGame.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(engine);
	}

	public int number(String field) throws Exception
	{
		return ((Number) get(field)).intValue();
	}

	/** The screen as paint draws it, 176x220 RGB values, row by row. */
	public int[] screen()
	{
		Image image = Image.createImage(176, 220);
		engine.paint(image.getGraphics());
		return pixels(image);
	}

	/** An image's RGB values, row by row. */
	public static int[] pixels(Image image)
	{
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		for (int i = 0; i < pixels.length; i++)
			pixels[i] &= 0xFFFFFF;
		return pixels;
	}

	/** Whether rows top to bottom of a screen hold a pixel of that colour. */
	public static boolean has(int[] screen, int top, int bottom, int colour)
	{
		for (int i = top * 176; i < (bottom + 1) * 176; i++)
		{
			if (screen[i] == colour)
				return true;
		}
		return false;
	}
}
