package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class SpriteSheetTest
{
	private SpriteSheet texts;
	private SpriteSheet font;

	@Before
	public void load() throws Exception
	{
		Phone.start();
		texts = new SpriteSheet();
		texts.load("/5elements176.imt", true);
		font = new SpriteSheet();
		font.load("/5elementsEng.imt", false);
	}

	@Test
	public void blocksHaveTheLinesTheirCallersDraw()
	{
		assertTrue("help scrolls under 14 lines", texts.lineCount(4) > 14);
		assertEquals(1, texts.lineCount(0));
		assertEquals(2, texts.lineCount(25));
		assertEquals(3, texts.lineCount(30));
		assertEquals(4, texts.lineCount(53));
		assertEquals(0, texts.lineCount(22));
	}

	@Test
	public void drawSpriteDrawsOnlyTheLinesAskedForElevenPixelsApart()
	{
		Image image = Image.createImage(176, 220);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		texts.drawSprite(g, 0, 2, 3, 4, 0, true);
		int[] screen = new int[176 * 220];
		image.getRGB(screen, 0, 176, 0, 0, 176, 220);
		for (int i = 0; i < screen.length; i++)
			screen[i] &= 0xFFFFFF;
		assertFalse(Phone.has(screen, 0, 21, 0xFFFFFF));
		assertTrue(Phone.has(screen, 22, 32, 0xFFFFFF));
		assertTrue(Phone.has(screen, 33, 43, 0xFFFFFF));
		assertTrue(Phone.has(screen, 44, 54, 0xFFFFFF));
		assertFalse(Phone.has(screen, 58, 219, 0xFFFFFF));
	}

	@Test
	public void namesAreMeasuredAsTheLettersTheirCodesStandFor()
	{
		assertTrue("W is wider than I", font.textWidth("\u0016") > font.textWidth("\u0008"));
		assertEquals(font.textWidth("\u0016\u0008"), font.textWidth("\u0008\u0016"));
		assertTrue(font.textWidth("\u0016\u0016") > font.textWidth("\u0016"));
		assertTrue("padding shows as a space", font.textWidth("" + (char) font.defaultChar) > 0);
	}
}
