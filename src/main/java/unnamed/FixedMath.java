package unnamed;

/**
 * Integer trigonometry for the sprite turning: sines and cosines of whole degrees in
 * thousandths, their inverses in whole degrees, and the integer square root.
 */
public final class FixedMath
{
	/** sin of 0..90 degrees in thousandths, rounded. */
	private static final short[] SINES = {
		0, 17, 35, 52, 70, 87, 105, 122, 139, 156, 174, 191, 208, 225, 242, 259, 276, 292, 309,
		326, 342, 358, 375, 391, 407, 423, 438, 454, 469, 485, 500, 515, 530, 545, 559, 574, 588,
		602, 616, 629, 643, 656, 669, 682, 695, 707, 719, 731, 743, 755, 766, 777, 788, 799, 809,
		819, 829, 839, 848, 857, 866, 875, 883, 891, 899, 906, 914, 921, 927, 934, 940, 946, 951,
		956, 961, 966, 970, 974, 978, 982, 985, 988, 990, 993, 995, 996, 998, 999, 999, 1000, 1000
	};

	/**
	 * Any whole angle, of either sign, is first brought into 0..359.
	 */
	public static final int sin(int degrees)
	{
		degrees %= 360;
		if (degrees < 0)
			degrees += 360;
		if (degrees <= 90)
			return SINES[degrees];
		if (degrees <= 180)
			return SINES[180 - degrees];
		if (degrees <= 270)
			return -SINES[degrees - 180];
		return -SINES[360 - degrees];
	}

	public static final int cos(int degrees)
	{
		return sin(degrees % 360 + 90);
	}

	/**
	 * The angle 0..90 whose sine is nearest to ratio, given in thousandths 0..1000.
	 */
	public static final int asin(int ratio)
	{
		int angle = 90;
		for (int a = 89; a >= 0; a--)
		{
			if (Math.abs(SINES[a] - ratio) < Math.abs(SINES[angle] - ratio))
				angle = a;
		}
		return angle;
	}

	public static final int acos(int ratio)
	{
		return 90 - asin(ratio);
	}

	/**
	 * The largest root whose square does not exceed n (Newton's method).
	 */
	public static final int sqrt(int n)
	{
		if (n < 2)
			return n;
		int root = n / 2;
		int next = (root + n / root) / 2;
		while (next < root)
		{
			root = next;
			next = (root + n / root) / 2;
		}
		return root;
	}
}
