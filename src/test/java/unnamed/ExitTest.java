/*
 * Checks that confirming Exit from the main menu sets the engine's quit flag, and that the canvas
 * loop, once run again, ends and leaves the MIDlet no longer current.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
	@Test
	public void confirmedExitEndsTheMidletThroughMainExit() throws Exception
	{
		Phone.start();
		Phone phone = new Phone(Phone.mainCanvas());
		phone.toMenu();
		phone.tap(Phone.UP);
		phone.tap(Phone.FIRE);
		// The right soft key answers No, so the question closes without quitting.
		phone.tap(Phone.SOFT_RIGHT);
		assertFalse("no leaves the question", phone.engine.quit);
		phone.tap(Phone.FIRE);
		phone.tap(Phone.FIRE);
		assertTrue(phone.engine.quit);
		// Phone.start stopped this loop, so it is run here on its own thread and must finish
		// within five seconds.
		Thread loop = new Thread(phone.canvas);
		loop.start();
		loop.join(5000);
		assertFalse(loop.isAlive());
		assertFalse(phone.canvas.running);
		assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
