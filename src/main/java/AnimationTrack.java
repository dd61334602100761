/**
 * One sequence of an animation: frames with their times.
 */
public final class AnimationTrack {
    public Rect getFrame(int index) {
        throw new UnsupportedOperationException("issue 5");
    }

}
