/*
 * Runs an ElementGame engine on its own thread on a full-screen canvas, and forwards paint
 * requests and key events to that engine. The constructor creates and starts the engine before it
 * launches the thread, so the first update in run already has an engine bound to this canvas. Each
 * pass of the loop advances the engine by the elapsed milliseconds and requests a repaint. It then
 * loads a level or exits the MIDlet when the engine sets the matching flag, and sleeps 50 ms.
 * Paint and key callbacks come in on the system event thread and use the same engine at the same
 * time. Device key codes are turned into byte codes 0 to 19 before they reach the engine.
 */
package unnamed;

import fElements.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
    private volatile Thread gameThread;
    private Display display;
    private Main midlet;
    /**
     * Set after each pass's work and before its sleep, so the next update's delta covers the 50 ms
     * sleep plus any scheduling delay.
     */
    public long lastFrameTime;
    /**
     * run sets this to true when it starts, so only a false written after the thread has started
     * ends the loop.
     */
    public boolean running;
    public ElementGame engine;
    /**
     * These are not final, so device-specific key codes can be set before input arrives. Number
     * keys arrive as KEY_NUM0 to KEY_NUM9.
     */
    public static int keyUp = -1;
    public static int keyDown = -2;
    public static int keyLeft = -3;
    public static int keyRight = -4;
    public static int keyFire = -5;
    public static int keySoftLeft = -6;
    public static int keySoftRight = -7;
    public static int keyClear = -11;
    public static int keyMenu = -8;
    public static int keyHash = KEY_POUND;

    public GameCanvas(Main midlet)
    {
        this.midlet = midlet;
        this.display = Display.getDisplay(this.midlet);
        engine = new ElementGame();
        // The engine receives this canvas before the game thread exists, so it is set up before
        // the first update.
        engine.start(this);
        super.setFullScreenMode(true);
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Only releases engine resources; it does not stop the loop or restart the engine.
     */
    public final void resetGame()
    {
        engine.release();
    }

    public final void run()
    {
        running = true;
        lastFrameTime = System.currentTimeMillis();
        while (running)
        {
            // On the first pass the delta is close to 0, because lastFrameTime was just set. Later
            // passes pass about 50 ms or more.
            engine.update(System.currentTimeMillis() - lastFrameTime);
            // repaint only queues a paint request; paint runs later on the event thread, possibly
            // while the next update is running.
            super.repaint();
            if (engine.levelChanged)
                engine.loadLevel(display.numAlphaLevels());
            if (engine.quit)
                midlet.exit();
            lastFrameTime = System.currentTimeMillis();
            try
            {
                // The fixed sleep limits the loop to about 20 passes per second; interrupts are
                // ignored.
                Thread.sleep(50);
            }
            catch (InterruptedException e) {}
        }
    }

    public final void paint(Graphics graphics)
    {
        engine.paint(graphics);
    }

    /**
     * Number keys map to their digit 0-9. The configurable keys map to 10-19: soft left 10, soft
     * right 11, menu 12, clear 13, hash 14, up 15, left 16, fire 17, right 18, down 19. The first
     * match wins, so a configurable code equal to a number key reports the digit, and codes that
     * match nothing are ignored.
     */
    public final void keyPressed(int n)
    {
        if (n == KEY_NUM1)
        {
            engine.keyPressed((byte) 1);
            return;
        }
        if (n == KEY_NUM2)
        {
            engine.keyPressed((byte) 2);
            return;
        }
        if (n == KEY_NUM3)
        {
            engine.keyPressed((byte) 3);
            return;
        }
        if (n == KEY_NUM4)
        {
            engine.keyPressed((byte) 4);
            return;
        }
        if (n == KEY_NUM5)
        {
            engine.keyPressed((byte) 5);
            return;
        }
        if (n == KEY_NUM6)
        {
            engine.keyPressed((byte) 6);
            return;
        }
        if (n == KEY_NUM7)
        {
            engine.keyPressed((byte) 7);
            return;
        }
        if (n == KEY_NUM8)
        {
            engine.keyPressed((byte) 8);
            return;
        }
        if (n == KEY_NUM9)
        {
            engine.keyPressed((byte) 9);
            return;
        }
        if (n == KEY_NUM0)
        {
            engine.keyPressed((byte) 0);
            return;
        }
        if (n == keySoftLeft)
        {
            engine.keyPressed((byte) 10);
            return;
        }
        if (n == keySoftRight)
        {
            engine.keyPressed((byte) 11);
            return;
        }
        if (n == keyMenu)
        {
            engine.keyPressed((byte) 12);
            return;
        }
        if (n == keyClear)
        {
            engine.keyPressed((byte) 13);
            return;
        }
        if (n == keyHash)
        {
            engine.keyPressed((byte) 14);
            return;
        }
        if (n == keyUp)
        {
            engine.keyPressed((byte) 15);
            return;
        }
        if (n == keyLeft)
        {
            engine.keyPressed((byte) 16);
            return;
        }
        if (n == keyFire)
        {
            engine.keyPressed((byte) 17);
            return;
        }
        if (n == keyRight)
        {
            engine.keyPressed((byte) 18);
            return;
        }
        if (n == keyDown)
            engine.keyPressed((byte) 19);
    }

    /**
     * Sends the same byte codes that keyPressed uses for each key it checks. The KEY_NUM0 branch
     * does not return, but every later check compares against other codes, so a call still reaches
     * the engine once unless a configurable key shares that code.
     */
    public final void keyReleased(int n)
    {
        if (n == KEY_NUM0)
            engine.keyReleased((byte) 0);
        if (n == KEY_NUM1)
        {
            engine.keyReleased((byte) 1);
            return;
        }
        if (n == KEY_NUM2)
        {
            engine.keyReleased((byte) 2);
            return;
        }
        if (n == KEY_NUM3)
        {
            engine.keyReleased((byte) 3);
            return;
        }
        if (n == KEY_NUM4)
        {
            engine.keyReleased((byte) 4);
            return;
        }
        if (n == KEY_NUM5)
        {
            engine.keyReleased((byte) 5);
            return;
        }
        if (n == KEY_NUM6)
        {
            engine.keyReleased((byte) 6);
            return;
        }
        if (n == KEY_NUM7)
        {
            engine.keyReleased((byte) 7);
            return;
        }
        if (n == KEY_NUM8)
        {
            engine.keyReleased((byte) 8);
            return;
        }
        if (n == KEY_NUM9)
        {
            engine.keyReleased((byte) 9);
            return;
        }
        if (n == keyMenu)
        {
            engine.keyReleased((byte) 12);
            return;
        }
        if (n == keySoftRight)
        {
            engine.keyReleased((byte) 11);
            return;
        }
        if (n == keyHash)
        {
            engine.keyReleased((byte) 14);
            return;
        }
        if (n == keyUp)
        {
            engine.keyReleased((byte) 15);
            return;
        }
        if (n == keyLeft)
        {
            engine.keyReleased((byte) 16);
            return;
        }
        if (n == keyFire)
        {
            engine.keyReleased((byte) 17);
            return;
        }
        if (n == keyRight)
        {
            engine.keyReleased((byte) 18);
            return;
        }
        if (n == keyDown)
            engine.keyReleased((byte) 19);
    }
}
