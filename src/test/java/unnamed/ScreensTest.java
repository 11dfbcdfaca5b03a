package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ScreensTest
{
	private static final int WHITE = 0xFFFFFF, GREY = 0x808080;

	@Test
	public void mainMenuSkipsALockedContinue() throws Exception
	{
		Phone phone = new Phone(true);
		phone.toMenu();
		assertTrue("Continue is greyed", Phone.has(phone.screen(), 56, 67, GREY));
		phone.tap(Phone.UP);
		assertEquals("Exit", 4, phone.number("menuIndex"));
		phone.tap('8');
		assertEquals("New game", 1, phone.number("menuIndex"));
	}

	@Test
	public void levelSelectSkipsLockedLevels() throws Exception
	{
		Phone phone = new Phone(true);
		phone.toMenu();
		((boolean[]) phone.get("levelUnlocked"))[3] = true;
		phone.tap(Phone.FIRE);
		assertEquals(1, phone.number("subMenu"));
		assertTrue("Level 2 is greyed", Phone.has(phone.screen(), 62, 73, GREY));
		phone.tap(Phone.DOWN);
		assertEquals(3, phone.number("menuIndex"));
		phone.tap(Phone.DOWN);
		assertEquals(0, phone.number("menuIndex"));
		phone.tap(Phone.UP);
		assertEquals(3, phone.number("menuIndex"));
		phone.tap(Phone.SOFT_RIGHT);
		assertEquals(0, phone.number("subMenu"));
	}

	@Test
	public void helpScrollsToItsLastPage() throws Exception
	{
		Phone phone = new Phone(true);
		phone.toMenu();
		phone.taps(Phone.DOWN, 2);
		phone.tap(Phone.FIRE);
		assertEquals(3, phone.number("subMenu"));
		int last = ((SpriteSheet) phone.get("fontSheet")).lineCount(4) - 12;
		phone.taps(Phone.DOWN, last + 3);
		assertEquals(last, phone.number("menuScroll"));
		phone.tap(Phone.UP);
		assertEquals(last - 1, phone.number("menuScroll"));
		phone.tap(Phone.SOFT_RIGHT);
		assertEquals(0, phone.number("subMenu"));
	}

	@Test
	public void highScoresShowTheNamesOfTimes() throws Exception
	{
		Phone.start();
		Phone.wipeStore();
		SaveData data = new SaveData();
		data.load();
		data.getScores()[0] = 42;
		data.saveScores(data.getScores());
		data.getNames()[0] = "\u0016\u0016\u0016\u0016\u0016\u0016";
		data.saveNames(data.getNames());
		Phone phone = new Phone(false);
		phone.toMenu();
		phone.tap(Phone.DOWN);
		phone.tap(Phone.FIRE);
		assertEquals(2, phone.number("subMenu"));
		int[] screen = phone.screen();
		assertTrue("level 1 row", Phone.has(screen, 60, 71, WHITE));
		boolean name = false;
		for (int y = 60; y < 72; y++)
		{
			for (int x = 72; x < 140; x++)
				name |= screen[y * 176 + x] == WHITE;
		}
		assertTrue("name of level 1", name);
		assertTrue("level 2 is locked", Phone.has(screen, 73, 84, GREY));
	}

	@Test
	public void levelIntroScrollsAndSlidesAwayAndTheHintComesWithTheLeftSoftKey() throws Exception
	{
		Phone phone = new Phone(true);
		phone.toMenu();
		phone.tap(Phone.FIRE);
		phone.tap(Phone.FIRE);
		phone.step(300);
		assertTrue((Boolean) phone.get("showingIntro"));
		phone.tap('8');
		assertEquals(1, phone.number("scrollPos"));
		phone.tap('2');
		assertEquals(0, phone.number("scrollPos"));
		phone.tap(Phone.FIRE);
		phone.play(500);
		assertFalse((Boolean) phone.get("showingIntro"));
		phone.tap(Phone.SOFT_LEFT);
		phone.play(500);
		assertTrue((Boolean) phone.get("showingHint"));
		assertEquals(2, phone.number("scrollY") / 1000);
		phone.tap('5');
		phone.play(500);
		assertFalse((Boolean) phone.get("showingHint"));
	}

	@Test
	public void inLevelMenuAsksBeforeRestartingOrLeaving() throws Exception
	{
		Phone phone = new Phone(true);
		phone.playFirstLevel();
		phone.play(2000);
		byte[][] before = copy((byte[][]) phone.get("liveBoard"));
		phone.tap(Phone.SOFT_RIGHT);
		phone.play(500);
		assertTrue((Boolean) phone.get("menuOverlay"));
		phone.tap(Phone.DOWN);
		phone.tap(Phone.FIRE);
		assertEquals("restart asks", 5, phone.number("subMenu"));
		phone.tap(Phone.FIRE);
		phone.step(10);
		assertFalse(Arrays.deepEquals(before, (byte[][]) phone.get("liveBoard")));
		assertEquals(0, phone.number("score"));

		phone.tap(Phone.SOFT_RIGHT);
		phone.taps(Phone.DOWN, 2);
		phone.tap(Phone.FIRE);
		phone.tap(Phone.FIRE);
		assertEquals("leaving the level asks", 6, phone.number("subMenu"));
		phone.tap(Phone.SOFT_RIGHT);
		assertEquals(1, phone.number("subMenu"));
		assertEquals(4, phone.number("screenState"));
	}

	@Test
	public void nameEntryTypesWithMultiTapAndSavesNameAndTime() throws Exception
	{
		Phone phone = new Phone(true);
		phone.playFirstLevel();
		phone.play(3000);
		phone.winLevel();
		int seconds = phone.number("score");
		phone.tap('2');
		phone.tap('2');
		phone.step(800);
		phone.tap(Phone.HASH);
		phone.step(400);
		phone.tap('3');
		phone.step(800);
		char space = (char) ((SpriteSheet) phone.get("smallFont")).defaultChar;
		assertEquals("\u0001" + space + "\u0003", phone.get("typedName"));
		phone.tap(Phone.DELETE);
		assertEquals("\u0001" + space, phone.get("typedName"));
		phone.tap(Phone.FIRE);
		assertEquals(3, phone.number("screenState"));
		assertEquals("then level select", 1, phone.number("subMenu"));
		SaveData saved = new SaveData();
		saved.load();
		assertEquals("\u0001" + space + space + space + space + space, saved.getNames()[0]);
		assertEquals(seconds, saved.getScores()[0]);
		assertTrue(seconds >= 3);
	}

	@Test
	public void anEmptyNameSavesNoTime() throws Exception
	{
		Phone phone = new Phone(true);
		phone.playFirstLevel();
		phone.winLevel();
		phone.tap(Phone.FIRE);
		assertEquals(3, phone.number("screenState"));
		SaveData saved = new SaveData();
		saved.load();
		assertEquals(0, saved.getScores()[0]);
	}

	private static byte[][] copy(byte[][] board)
	{
		byte[][] copy = new byte[10][];
		for (int y = 0; y < 10; y++)
			copy[y] = board[y].clone();
		return copy;
	}
}
