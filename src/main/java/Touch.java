/**
 * Pointer state, set by the screen's pointer events.
 */
public final class Touch {
    static boolean pressed;

    public static boolean isPressed() {
        return pressed;
    }
}
