public final class FixedMath {

	private final static int SHIFT = 12;
	private final static int MULT  = 5120;

	/**
	 * Returns dividend / divisor with 12 fraction bits; divisor = 0 throws ArithmeticException.
	 */
	public final static int fixedDivide(int dividend, int divisor) {
		
		return (int)(((long)dividend << SHIFT) / divisor);
	}
	
	/**
	 * Scales by 5120 / 4096 = 1.25, so 8 becomes 10.
	 */
	public final static int toPixels(int value) {
		
		return (int)((long)MULT * value >> SHIFT);
	}
}
