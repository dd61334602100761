public final class SoftkeyState {
	/**
	 * Global mutable flag that is true until code assigns it.
	 */
	public static boolean enabled = true;
}
