package engine;

/**
 * 16.16 fixed-point maths held in long: 1.0 is 65536. Angles are radians in the same format.
 * Integer arithmetic only, as CLDC 1.0 has no floating point.
 */
public final class FixedMath
{
	public static final long ONE = 65536L;
	public static final long PI = 205892L;
	public static final long HALF_PI = 102946L;
	public static final long TWO_PI = 411784L;
	/**
	 * PI / 6 and the square root of 3, for the atan range reduction.
	 */
	private static final long SIXTH_PI = 34315L;
	private static final long SQRT3 = 113512L;
	/**
	 * tan(PI / 12): below it the atan series is used directly.
	 */
	private static final long TAN_TWELFTH_PI = 17560L;

	private FixedMath()
	{
	}

	/**
	 * a / b as fixed point, from two plain integers.
	 */
	public static final long ratio(long a, long b)
	{
		return (a << 16) / b;
	}

	public static final long toFixed(long n)
	{
		return n << 16;
	}

	/**
	 * Rounds down, also for negative values.
	 */
	public static final int toInt(long f)
	{
		return (int) (f >> 16);
	}

	public static final int mulToInt(long a, long b)
	{
		return toInt(mul(a, b));
	}

	public static final long mul(long a, long b)
	{
		return (a * b) >> 16;
	}

	public static final long div(long a, long b)
	{
		return (a << 16) / b;
	}

	/**
	 * Remainder of plain integers in 0..b-1, also for negative a.
	 */
	public static final long mod(long a, long b)
	{
		long r = a % b;
		return r < 0 ? r + b : r;
	}

	public static final long abs(long a)
	{
		return a < 0 ? -a : a;
	}

	/**
	 * Square root of a fixed value; 0 for values of 0 or below.
	 */
	public static final long sqrt(long f)
	{
		return isqrt(f << 16);
	}

	/**
	 * x to a whole, non-negative power.
	 */
	public static final long pow(long x, long n)
	{
		long result = ONE;
		for( long i = 0; i < n; i++ )
			result = mul(result, x);
		return result;
	}

	/**
	 * sqrt(a² + b²), computed on the raw values so that small lengths keep their precision.
	 */
	public static final long hypot(long a, long b)
	{
		return isqrt(a * a + b * b);
	}

	public static final long sin(long angle)
	{
		// into -PI..PI, then into -PI/2..PI/2 by sin(PI - x) = sin(x)
		long x = mod(angle + PI, TWO_PI) - PI;
		if( x > HALF_PI )
			x = PI - x;
		else if( x < -HALF_PI )
			x = -PI - x;
		// Taylor series to x^11 / 11!, summed from the last term
		long x2 = mul(x, x);
		long sum = ONE;
		for( long n = 11; n > 1; n -= 2 )
			sum = ONE - mul(sum, x2) / (n * (n - 1));
		return mul(x, sum);
	}

	public static final long cos(long angle)
	{
		return sin(angle + HALF_PI);
	}

	public static final long tan(long angle)
	{
		return div(sin(angle), cos(angle));
	}

	public static final long atan(long x)
	{
		if( x < 0 )
			return -atan(-x);
		if( x > ONE )
			return HALF_PI - atan(div(ONE, x));
		if( x > TAN_TWELFTH_PI )
			return SIXTH_PI + atan(div(mul(x, SQRT3) - ONE, x + SQRT3));
		// x - x³/3 + x⁵/5 - ... to x^11, summed from the last term
		long x2 = mul(x, x);
		long sum = 0;
		for( long n = 11; n >= 1; n -= 2 )
			sum = div(ONE, toFixed(n)) - mul(sum, x2);
		return mul(x, sum);
	}

	/**
	 * Multiplies both components of v by f, in place.
	 */
	public static final void scale(long[] v, long f)
	{
		v[0] = mul(v[0], f);
		v[1] = mul(v[1], f);
	}

	public static final long length(long[] v)
	{
		return hypot(v[0], v[1]);
	}

	/**
	 * True when a and b are closer than dist.
	 */
	public static final boolean isNear(long[] a, long[] b, long dist)
	{
		long dx = a[0] - b[0];
		long dy = a[1] - b[1];
		return dx * dx + dy * dy < dist * dist;
	}

	/**
	 * A new vector along v with the given length; a zero vector stays zero.
	 */
	public static final long[] scaleTo(long[] v, long len)
	{
		long current = length(v);
		long[] result = new long[2];
		if( current != 0 )
		{
			result[0] = v[0] * len / current;
			result[1] = v[1] * len / current;
		}
		return result;
	}

	public static final long[] difference(long[] a, long[] b)
	{
		return new long[] {a[0] - b[0], a[1] - b[1]};
	}

	/**
	 * A new vector: the part of v along onto; zero when onto is a zero vector.
	 */
	public static final long[] project(long[] v, long[] onto)
	{
		long[] unit = scaleTo(onto, ONE);
		long along = mul(v[0], unit[0]) + mul(v[1], unit[1]);
		return new long[] {mul(unit[0], along), mul(unit[1], along)};
	}

	public static final void subtract(long[] a, long[] b)
	{
		a[0] -= b[0];
		a[1] -= b[1];
	}

	public static final void add(long[] a, long[] b)
	{
		a[0] += b[0];
		a[1] += b[1];
	}

	/**
	 * Integer square root of a plain value, rounded down; 0 for values of 0 or below.
	 */
	private static long isqrt(long n)
	{
		if( n <= 0 )
			return 0;
		// bit by bit, from the highest even power of two not above n
		long x = 0;
		long bit = 1L << 62;
		while( bit > n )
			bit >>= 2;
		while( bit != 0 )
		{
			if( n >= x + bit )
			{
				n -= x + bit;
				x = (x >> 1) + bit;
			} else
				x >>= 1;
			bit >>= 2;
		}
		return x;
	}
}
