package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class SaveDataTest
{
	@Before
	public void emptyStore() throws Exception
	{
		Phone.start();
		Phone.wipeStore();
	}

	private static SaveData loaded()
	{
		SaveData data = new SaveData();
		data.load();
		return data;
	}

	@Test
	public void firstRunHasOnlyLevelZeroAndNothingSaved()
	{
		SaveData data = loaded();
		assertArrayEquals(new boolean[] { true, false, false, false, false, false, false, false, false }, data.getLevelUnlocked());
		assertArrayEquals(new int[9], data.getScores());
		assertArrayEquals(new String[] { "", "", "", "", "", "", "", "", "" }, data.getNames());
		assertFalse(data.hasSave());
		assertArrayEquals(new byte[10][10], data.getBoard());
		assertFalse(data.isBonusAvailable());
	}

	@Test
	public void everythingComesBackFromTheStoreAndResetDropsOnlyTheGame()
	{
		SaveData data = loaded();
		boolean[] unlocked = data.getLevelUnlocked();
		unlocked[3] = true;
		data.saveLevelUnlocked(unlocked);
		int[] times = data.getScores();
		times[3] = 75;
		data.saveScores(times);
		String[] names = data.getNames();
		names[3] = "\u0001\u0000\u001F\u003B\u0040\u0023";
		data.saveNames(names);
		byte[][] board = new byte[10][10];
		board[4][5] = 3;
		data.saveProgress(3, 75, board);
		board[4][5] = 1;

		SaveData again = loaded();
		assertTrue(again.getLevelUnlocked()[3]);
		assertEquals(75, again.getScores()[3]);
		assertEquals(names[3], again.getNames()[3]);
		assertTrue(again.hasSave());
		assertEquals(3, again.getStartLevel());
		assertEquals(75, again.getSavedSeconds());
		assertEquals("the board saved, not changed after", 3, again.getBoard()[4][5]);

		again.reset();
		SaveData after = loaded();
		assertFalse(after.hasSave());
		assertEquals(0, after.getSavedSeconds());
		assertArrayEquals(new byte[10][10], after.getBoard());
		assertTrue(after.getLevelUnlocked()[3]);
		assertEquals(75, after.getScores()[3]);
	}

	@Test
	public void bonusOnlyWithAllNineLevelsUnlocked()
	{
		SaveData data = loaded();
		boolean[] unlocked = data.getLevelUnlocked();
		for (int i = 0; i < 8; i++)
			unlocked[i] = true;
		data.saveLevelUnlocked(unlocked);
		assertFalse(loaded().isBonusAvailable());
		unlocked[8] = true;
		data.saveLevelUnlocked(unlocked);
		assertTrue(loaded().isBonusAvailable());
	}

	@Test
	public void gameSavedWithMainMenuComesBackWithContinue() throws Exception
	{
		Phone phone = new Phone(true);
		phone.playFirstLevel();
		phone.step(3000);
		phone.tap(Phone.SOFT_RIGHT);
		phone.taps(Phone.DOWN, 5);
		phone.tap(Phone.FIRE);
		assertEquals(3, phone.number("screenState"));
		byte[][] board = (byte[][]) phone.get("liveBoard");
		int seconds = phone.number("score");
		assertTrue(seconds >= 3);

		Phone later = new Phone(false);
		later.toMenu();
		assertEquals("Continue is selected", 0, later.number("menuIndex"));
		later.tap(Phone.FIRE);
		later.step(300);
		assertEquals(0, later.number("level"));
		assertArrayEquals(board, (byte[][]) later.get("liveBoard"));
		assertEquals(seconds * 1000, later.number("elapsedMs"));
	}

	@Test
	public void exitFromTheMenuKeepsTheSavedGame() throws Exception
	{
		byte[][] board = new byte[10][10];
		board[2][2] = 5;
		loaded().saveProgress(2, 77, board);
		Phone phone = new Phone(false);
		phone.toMenu();
		phone.canvas.resetGame();
		SaveData after = loaded();
		assertEquals(2, after.getStartLevel());
		assertEquals(77, after.getSavedSeconds());
		assertArrayEquals(board, after.getBoard());
	}
}
