public final class FixedMath {

	private final static int SHIFT = 12;
	private final static int MULT  = 5120;

	/**
	 * Returns v0 / v1 with 12 fraction bits; v1 = 0 throws ArithmeticException.
	 */
	public final static int fixedDivide(int v0, int v1) {
		
		return (int)(((long)v0 << SHIFT) / v1);
	}
	
	/**
	 * Scales by 5120 / 4096 = 1.25, so 8 becomes 10.
	 */
	public final static int toPixels(int value) {
		
		return (int)((long)MULT * value >> SHIFT);
	}
}
