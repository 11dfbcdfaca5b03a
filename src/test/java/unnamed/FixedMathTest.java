/*
 * Checks the table-driven sine and cosine across all four quadrants and for angles outside 0..359,
 * the nearest-degree inverses, the Newton integer square root, and the frame box sizes
 * RotatedSprite works out for five turning frames.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class FixedMathTest
{
	@Test
	public void sineAndCosineOfWholeDegreesInThousandths()
	{
		assertEquals(0, FixedMath.sin(0));
		assertEquals(500, FixedMath.sin(30));
		assertEquals(707, FixedMath.sin(45));
		assertEquals(866, FixedMath.sin(60));
		assertEquals(1000, FixedMath.sin(90));
		// -30 % 360 is -30, which becomes 330 in the last quadrant, giving -SINES[30] = -500.
		assertEquals(-500, FixedMath.sin(-30));
		assertEquals(500, FixedMath.sin(390));
		assertEquals(-1000, FixedMath.sin(270));
		assertEquals(1000, FixedMath.cos(0));
		assertEquals(866, FixedMath.cos(30));
		assertEquals(707, FixedMath.cos(45));
		assertEquals(500, FixedMath.cos(60));
		assertEquals(0, FixedMath.cos(90));
		// cos(-30) is sin(-30 % 360 + 90) = sin(60) = 866.
		assertEquals(866, FixedMath.cos(-30));
		// 390 % 360 is 30, plus 90 gives 120, which is read as SINES[60] = 866.
		assertEquals(866, FixedMath.cos(390));
		assertEquals(-1000, FixedMath.cos(180));
	}

	@Test
	public void inverseFunctionsGiveWholeDegrees()
	{
		assertEquals(0, FixedMath.asin(0));
		assertEquals(30, FixedMath.asin(500));
		assertEquals(45, FixedMath.asin(707));
		// SINES[89] and SINES[90] are both 1000; the strict comparison keeps the starting 90.
		assertEquals(90, FixedMath.asin(1000));
		assertEquals(90, FixedMath.acos(0));
		assertEquals(60, FixedMath.acos(500));
		assertEquals(45, FixedMath.acos(707));
		assertEquals(0, FixedMath.acos(1000));
	}

	@Test
	public void integerSquareRoot()
	{
		assertEquals(12, FixedMath.sqrt(144));
		// Newton steps from 121: 61, 32, 19, 15, then 15 again, which stops the loop; 15² = 225 ≤
		// 242 < 256.
		assertEquals(15, FixedMath.sqrt(242));
		assertEquals(1, FixedMath.sqrt(1));
		// Values below 2 return themselves without any division by the root.
		assertEquals(0, FixedMath.sqrt(0));
	}

	/**
	 * An 11x11 cell has a diagonal of 15 at 43 degrees; frame i turned by 18i degrees is
	 * 15·cos(43−18i) wide and 15·sin(43+18i) high, plus one pixel on each side.
	 */
	@Test
	public void fiveFrameSpriteHasTheBoxSizesOfItsTurns() throws Exception
	{
		Phone.start();
		RotatedSprite sprite = new RotatedSprite("/elements.png", 2, 11, 11, 5, 256, (byte) 5);
		// The cell is square, so one list serves for both widths and heights.
		int[] sizes = { 11, 15, 16, 16, 15 };
		assertArrayEquals(sizes, (int[]) field("widths").get(sprite));
		assertArrayEquals(sizes, (int[]) field("heights").get(sprite));
	}

	/**
	 * Opens a private RotatedSprite field to reflection so the test can read it.
	 */
	private static Field field(String name) throws Exception
	{
		Field f = RotatedSprite.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
