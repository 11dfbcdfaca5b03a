/*
 * Plays the first level through Phone on a wiped store and checks the tile and cursor pixels, a
 * cursor that moves only to cells with all four neighbours, the turn of the four tiles around the
 * cursor, key repeat and the clock, the frame chosen for an angle, and the win that unlocks levels
 * and asks for a name.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayTest
{
	/** The cell colours of the placeholder elements.png, element 1 first. */
	private static final int[] ELEMENTS = { 0x2060FF, 0xFFD020, 0xE02020, 0xC0E0FF, 0x208020 };

	@Test
	public void firstLevelWithoutBonusShowsTilesAndCursor() throws Exception
	{
		Phone phone = new Phone(true);
		phone.playFirstLevel();
		// A wiped store has only level 0 unlocked, and SaveData grants the bonus only when all
		// nine are.
		assertFalse((Boolean) phone.get("bonusAvailable"));
		int[] screen = phone.screen();
		byte[][] live = (byte[][]) phone.get("liveBoard");
		for (int y = 0; y < 7; y++)
		{
			for (int x = 0; x < 7; x++)
			{
				if (live[y][x] != 0)
					assertEquals("cell " + y + x, ELEMENTS[live[y][x] - 1], screen[(63 + 11 * y) * 176 + 54 + 11 * x]);
			}
		}
		assertEquals("cursor frame on cell 33", 0xFFFFFF, screen[96 * 176 + 68]);
	}

	@Test
	public void cursorMovesOnValidCellsTurnsAndRepeatsWhileTheClockRuns() throws Exception
	{
		Phone phone = new Phone(true);
		phone.playFirstLevel();
		phone.tap('6');
		phone.play(300);
		// Cell numbers are y * 10 + x; a tap on '6' moves the cursor from 33 to 34.
		assertEquals(34, phone.number("cursorCell"));
		phone.tap('6');
		phone.play(300);
		assertEquals("cell 35 lacks a neighbour", 34, phone.number("cursorCell"));

		byte[][] live = (byte[][]) phone.get("liveBoard");
		byte top = live[2][4], left = live[3][3], right = live[3][5], bottom = live[4][4];
		int[][] angles = (int[][]) phone.get("tileAngles");
		// All five angles start at 90 so that the assertion below shows a turn adding a quarter to
		// each.
		angles[2][4] = angles[3][3] = angles[3][4] = angles[3][5] = angles[4][4] = 90;
		phone.tap('5');
		phone.play(400);
		// The neighbours move one place around: left goes to the top, bottom to the left, top to
		// the right, right to the bottom.
		assertArrayEquals(new byte[] { left, bottom, top, right }, new byte[] { live[2][4], live[3][3], live[3][5], live[4][4] });
		assertArrayEquals("a quarter turn on from 90", new int[] { 180, 180, 180, 180, 180 }, new int[] { angles[2][4], angles[3][3], angles[3][4], angles[3][5], angles[4][4] });

		phone.press('4');
		phone.play(300);
		assertEquals(33, phone.number("cursorCell"));
		// The sleep lets real time pass while '4' stays held, so the following steps move the
		// cursor again.
		Thread.sleep(450);
		phone.step(10);
		phone.play(300);
		phone.canvas.keyReleased('4');
		assertEquals("the held key moved again", 32, phone.number("cursorCell"));
		int played = phone.number("elapsedMs");
		phone.step(1000);
		assertEquals(played + 1000, phone.number("elapsedMs"));
		// The score is elapsed whole seconds: for example, 2340 ms gives 2, and 3340 ms gives 3.
		assertEquals(played / 1000 + 1, phone.number("score"));
	}

	@Test
	public void turningTilesDrawTheFrameOfTheirAngle() throws Exception
	{
		Phone.start();
		RotatedSprite five = new RotatedSprite("/elements.png", 1, 11, 11, 5, 256, (byte) 5);
		// 324 is the multiple of 18 just below 330.
		assertEquals("330 keeps its remainder of 60", 324, five.snapAngle(330));
		assertArrayEquals(drawn(five, 60), drawn(five, 330));
		RotatedSprite fifty = new RotatedSprite("/elements.png", 1, 11, 11, 50, 256, (byte) 5);
		// Index 20 * 40 + 20 is the pixel at (20, 20) in the 40-pixel-wide image.
		assertEquals("drawn at 80 degrees", ELEMENTS[0], drawn(fifty, 80)[20 * 40 + 20]);
	}

	private static int[] drawn(RotatedSprite sprite, int angle)
	{
		// A fresh 40x40 image for each call lets two angles be compared pixel by pixel.
		Image image = Image.createImage(40, 40);
		sprite.drawFrame(image.getGraphics(), angle, 20, 20);
		return Phone.pixels(image);
	}

	@Test
	public void matchingBoardWinsUnlocksAndAsksForAName() throws Exception
	{
		Phone phone = new Phone(true);
		phone.playFirstLevel();
		phone.winLevel();
		assertEquals("name entry", 5, phone.number("screenState"));
		SaveData saved = new SaveData();
		saved.load();
		// Winning level 0 leaves levels 1 and 3 unlocked as well, and no saved game is kept.
		assertArrayEquals(new boolean[] { true, true, false, true, false, false, false, false, false }, saved.getLevelUnlocked());
		assertFalse(saved.hasSave());
	}
}
