/*
 * Steps a simulated phone through its startup by elapsed milliseconds and key taps, checking the
 * screenState number, the first screen pixel and the selected menu entry after each stage.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
	@Test
	public void introScreensLeadToTheMainMenuAndKeysSkipAllButTheTitle() throws Exception
	{
		Phone phone = new Phone(true);
		phone.step(2100);
		assertEquals("the publisher splash ends by itself", 1, phone.number("screenState"));
		phone.step(10);
		phone.tap(Phone.FIRE);
		assertEquals(9, phone.number("screenState"));
		phone.tap(Phone.FIRE);
		assertEquals("the title takes no key", 9, phone.number("screenState"));
		// Since the title takes no key, only waiting past its time moves the phone on.
		phone.step(4100);
		phone.step(10);
		assertEquals(0x1E3C78, phone.screen()[0]);
		phone.tap(Phone.FIRE);
		assertEquals(3, phone.number("screenState"));
		int[] menu = phone.screen();
		assertEquals(0x2E5A2E, menu[0]);
		assertEquals("New game is selected", 1, phone.number("menuIndex"));
		assertEquals(true, Phone.has(menu, 80, 91, 0xFFD700));
	}
}
