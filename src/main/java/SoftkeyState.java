public final class SoftkeyState {
	/**
	 * Whether Resources draws the soft keys; ChallengeScreen clears it after an exit request.
	 */
	public static boolean enabled = true;
}
