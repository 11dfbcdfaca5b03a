package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's words with the phone's own font. Both files are text; a line that starts
 * with '#' is a comment.
 * - Text blocks (load with textBlocks true): a line "@N X A" starts block N, placed at x X with
 *   A as L (left edge at X), C (centred on X) or R (right edge at X). Each line after it, up to
 *   the next "@", is one line of the block.
 * - Small font (load with textBlocks false): the first line gives the character shown for each
 *   code, code 0 first. The code just past that line is defaultChar, shown as a space.
 */
public final class SpriteSheet
{
	private static final Font FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/** Text colours of the states: normal, selected or blinking, greyed. */
	private static final int[] COLOURS = { 0xFFFFFF, 0xFFD700, 0x808080 };
	private String[][] blockLines;
	private int[] blockX;
	private int[] blockAnchor;
	private String glyphs;
	public int defaultChar;

	public final void load(String path, boolean textBlocks)
	{
		Vector lines = new Vector();
		try
		{
			InputStream in = getClass().getResourceAsStream(path);
			StringBuffer line = new StringBuffer();
			int c;
			do
			{
				c = in.read();
				if (c == '\n' || (c == -1 && line.length() > 0))
				{
					if (line.length() == 0 || line.charAt(0) != '#')
						lines.addElement(line.toString());
					line.setLength(0);
				}
				else if (c != '\r' && c != -1)
					line.append((char) c);
			}
			while (c != -1);
			in.close();
		}
		catch (Exception ignore) {}
		if (!textBlocks)
		{
			glyphs = (String) lines.elementAt(0);
			defaultChar = glyphs.length();
			return;
		}
		int count = 0;
		for (int i = 0; i < lines.size(); i++)
		{
			String text = (String) lines.elementAt(i);
			if (text.startsWith("@"))
				count = Math.max(count, Integer.parseInt(text.substring(1, text.indexOf(' '))) + 1);
		}
		blockLines = new String[count][];
		blockX = new int[count];
		blockAnchor = new int[count];
		int i = 0;
		while (i < lines.size())
		{
			String header = (String) lines.elementAt(i);
			int space = header.indexOf(' ');
			int block = Integer.parseInt(header.substring(1, space));
			blockX[block] = Integer.parseInt(header.substring(space + 1, header.lastIndexOf(' ')));
			char align = header.charAt(header.length() - 1);
			if (align == 'L')
				blockAnchor[block] = Graphics.LEFT;
			else if (align == 'C')
				blockAnchor[block] = Graphics.HCENTER;
			else
				blockAnchor[block] = Graphics.RIGHT;
			int end = i + 1;
			while (end < lines.size() && !((String) lines.elementAt(end)).startsWith("@"))
				end++;
			blockLines[block] = new String[end - i - 1];
			for (int l = i + 1; l < end; l++)
				blockLines[block][l - i - 1] = (String) lines.elementAt(l);
			i = end;
		}
	}

	/**
	 * The number of lines of a block.
	 */
	public final int lineCount(int block)
	{
		return blockLines[block].length;
	}

	/**
	 * Draws lines firstLine to firstLine + lineCount - 1 of a block, line i at y + 11 * i. The last
	 * argument is what every caller passes, true, and changes nothing.
	 */
	public final void drawSprite(Graphics g, int y, int firstLine, int lineCount, int block, int state, boolean placed)
	{
		g.setFont(FONT);
		g.setColor(COLOURS[state]);
		String[] text = blockLines[block];
		for (int i = firstLine; i < firstLine + lineCount && i < text.length; i++)
			g.drawString(text[i], blockX[block], y + 11 * i, Graphics.TOP | blockAnchor[block]);
	}

	private String letters(String codes)
	{
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < codes.length(); i++)
		{
			int code = codes.charAt(i);
			if (code < glyphs.length())
				text.append(glyphs.charAt(code));
			else
				text.append(' ');
		}
		return text.toString();
	}

	/**
	 * codes is a string of small-font codes, drawn as the letters they stand for.
	 */
	public final void drawText(Graphics g, int x, int y, String codes)
	{
		g.setFont(FONT);
		g.setColor(COLOURS[0]);
		g.drawString(letters(codes), x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final int textWidth(String codes)
	{
		return FONT.stringWidth(letters(codes));
	}

	public final void release()
	{
		blockLines = null;
		glyphs = null;
	}
}
