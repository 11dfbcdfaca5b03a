package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The game's progress on the phone's record store. Record 1 of the store "fElements" holds,
 * for each of the nine levels, whether it is unlocked, its best time in seconds (0 for none)
 * and the name of that time; then the saved game: whether there is one, its level, its play
 * seconds and its 10x10 board. Every save writes the whole record at once.
 */
public final class SaveData
{
	private static final String STORE = "fElements";
	private boolean[] levelUnlocked = new boolean[9];
	private int[] scores = new int[9];
	private String[] names = new String[9];
	private boolean hasSave;
	private int startLevel;
	private int savedSeconds;
	private byte[][] board = new byte[10][10];

	/**
	 * Without a record, as on a first run, only level 0 is unlocked and nothing else is kept.
	 */
	public final void load()
	{
		levelUnlocked[0] = true;
		for (int i = 0; i < 9; i++)
			names[i] = "";
		try
		{
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			if (store.getNumRecords() > 0)
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				for (int i = 0; i < 9; i++)
				{
					levelUnlocked[i] = in.readBoolean();
					scores[i] = in.readInt();
					names[i] = in.readUTF();
				}
				hasSave = in.readBoolean();
				startLevel = in.readInt();
				savedSeconds = in.readInt();
				for (int y = 0; y < 10; y++)
					in.readFully(board[y]);
			}
			store.closeRecordStore();
		}
		catch (Exception ignore) {}
	}

	private void write()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < 9; i++)
			{
				out.writeBoolean(levelUnlocked[i]);
				out.writeInt(scores[i]);
				out.writeUTF(names[i]);
			}
			out.writeBoolean(hasSave);
			out.writeInt(startLevel);
			out.writeInt(savedSeconds);
			for (int y = 0; y < 10; y++)
				out.write(board[y]);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		}
		catch (Exception ignore) {}
	}

	public final boolean[] getLevelUnlocked()
	{
		return levelUnlocked;
	}

	public final int[] getScores()
	{
		return scores;
	}

	/**
	 * Names are strings of small-font codes, kept as they are.
	 */
	public final String[] getNames()
	{
		return names;
	}

	public final boolean hasSave()
	{
		return hasSave;
	}

	public final int getStartLevel()
	{
		return startLevel;
	}

	public final int getSavedSeconds()
	{
		return savedSeconds;
	}

	/**
	 * A copy of the saved board, all empty when there is no saved game.
	 */
	public final byte[][] getBoard()
	{
		byte[][] copy = new byte[10][10];
		for (int y = 0; y < 10; y++)
			System.arraycopy(board[y], 0, copy[y], 0, 10);
		return copy;
	}

	/**
	 * The bonus of five turning frames comes once all nine levels are unlocked.
	 */
	public final boolean isBonusAvailable()
	{
		for (int i = 0; i < 9; i++)
		{
			if (!levelUnlocked[i])
				return false;
		}
		return true;
	}

	public final void saveProgress(int level, int seconds, byte[][] liveBoard)
	{
		hasSave = true;
		startLevel = level;
		savedSeconds = seconds;
		for (int y = 0; y < 10; y++)
			System.arraycopy(liveBoard[y], 0, board[y], 0, 10);
		write();
	}

	/**
	 * Drops the saved game; unlocked levels, times and names stay.
	 */
	public final void reset()
	{
		hasSave = false;
		startLevel = 0;
		savedSeconds = 0;
		board = new byte[10][10];
		write();
	}

	public final void saveLevelUnlocked(boolean[] unlocked)
	{
		levelUnlocked = unlocked;
		write();
	}

	public final void saveScores(int[] times)
	{
		scores = times;
		write();
	}

	public final void saveNames(String[] codes)
	{
		names = codes;
		write();
	}
}
