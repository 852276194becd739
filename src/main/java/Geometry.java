public final class Geometry
{
	/**
	 * Both rectangles are corner pairs {x1, y1, x2, y2}, the same form as columns 0..3 of
	 * GameData.layouts. Touching edges count as overlapping.
	 */
	static boolean intersects(short[] a, short[] b)
	{
		// Bounds are inclusive: {0,0,5,5} and {5,5,9,9} overlap at one point.
		return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
	}
}
