/*
 * Checks FixedMath's 16.16 results against double arithmetic: fixed rounds value × 65536 to the
 * raw form and assertNear reads a raw result back as a double, within 0.0005. Cases cover rounding
 * down, mod of negatives, roots, sines and atan across their reduction branches, and zero-length
 * vectors.
 */
package engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FixedMathTest
{
	private static long fixed(double value)
	{
		return Math.round(value * 65536.0);
	}

	private static void assertNear(double expected, long actual)
	{
		assertEquals(expected, actual / 65536.0, 0.0005);
	}

	@Test
	public void conversionsRoundDownAndModStaysPositive()
	{
		// (300 << 16) / 1000 truncates to 19660 against a rounded 19661, hence the delta of 1.
		assertEquals(fixed(0.3), FixedMath.ratio(300L, 1000L), 1);
		// -1.5 is raw -98304, and the shift by 16 gives -2, not -1.
		assertEquals(-2, FixedMath.toInt(fixed(-1.5)));
		assertEquals(7, FixedMath.mulToInt(FixedMath.toFixed(2L), fixed(3.5)));
		assertEquals(fixed(-1.75), FixedMath.div(fixed(3.5), FixedMath.toFixed(-2L)));
		assertEquals(6999L, FixedMath.mod(-1L, 7000L));
		assertEquals(0L, FixedMath.mod(14000L, 7000L));
		assertEquals(5L, FixedMath.abs(-5L));
		// Each of the three muls truncates, so the delta is 2.
		assertEquals(fixed(-2.25 * -2.25 * -2.25), FixedMath.pow(fixed(-2.25), 3L), 2);
	}

	@Test
	public void rootsGiveThePinRowSpacing()
	{
		// the rows of the rack are sqrt(144 - 36) in apart
		assertNear(10.3923, FixedMath.sqrt(FixedMath.toFixed(108L)));
		assertEquals(0L, FixedMath.sqrt(-65536L));
		assertEquals(FixedMath.toFixed(5L), FixedMath.hypot(FixedMath.toFixed(-3L), FixedMath.toFixed(4L)));
	}

	@Test
	public void trigonometryCoversEveryQuadrantAndNegativeAngles()
	{
		// 7.0 lies past two pi and tests the mod reduction; 1.5707963 sits at half pi.
		double[] angles = {0.0, 0.4, 1.5, 1.5707963, 1.9, 3.0, 4.5, -0.7, -2.8, 7.0};
		for( int i = 0; i < angles.length; i++ )
		{
			long angle = fixed(angles[i]);
			assertNear(Math.sin(angles[i]), FixedMath.sin(angle));
			assertNear(Math.cos(angles[i]), FixedMath.cos(angle));
		}
		assertNear(Math.tan(0.1), FixedMath.tan(fixed(0.1)));
		assertNear(Math.tan(-1.2), FixedMath.tan(fixed(-1.2)));
		// 0.1 uses the series directly, 0.27 and 0.5 the pi/6 step, values above 1 the reciprocal,
		// negatives the sign flip.
		double[] values = {0.0, 0.1, 0.27, 0.5, 1.0, 1.2, 3.0, 40.0, -0.3, -5.0};
		for( int i = 0; i < values.length; i++ )
			assertNear(Math.atan(values[i]), FixedMath.atan(fixed(values[i])));
	}

	@Test
	public void vectorsHandleZeroLengths()
	{
		long[] v = {FixedMath.toFixed(3L), FixedMath.toFixed(-4L)};
		assertEquals(FixedMath.toFixed(5L), FixedMath.length(v));
		long[] scaled = FixedMath.scaleTo(v, FixedMath.toFixed(10L));
		// (3, -4) has length 5, so scaling to 10 multiplies each part by 2 exactly.
		assertArrayEquals(new long[] {FixedMath.toFixed(6L), FixedMath.toFixed(-8L)}, scaled);
		assertArrayEquals(new long[2], FixedMath.scaleTo(new long[2], FixedMath.toFixed(10L)));
		assertArrayEquals(new long[2], FixedMath.project(v, new long[2]));
		// Onto (-2, 0) the unit is (-1, 0), along is -3, and the projection is (3, 0).
		long[] along = FixedMath.project(v, new long[] {FixedMath.toFixed(-2L), 0});
		assertNear(3.0, along[0]);
		assertNear(0.0, along[1]);
		assertArrayEquals(new long[] {v[0] - along[0], v[1] - along[1]}, FixedMath.difference(v, along));
		FixedMath.scale(v, fixed(0.5));
		assertArrayEquals(new long[] {fixed(1.5), fixed(-2.0)}, v);
		FixedMath.subtract(v, along);
		FixedMath.add(v, along);
		assertArrayEquals(new long[] {fixed(1.5), fixed(-2.0)}, v);
		// The points are exactly 1.0 apart and the test is strict, so 1.01 counts as near and 1.0
		// does not.
		assertTrue(FixedMath.isNear(v, new long[] {fixed(1.5), fixed(-1.0)}, fixed(1.01)));
		assertFalse(FixedMath.isNear(v, new long[] {fixed(1.5), fixed(-1.0)}, fixed(1.0)));
	}
}
