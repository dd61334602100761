/**
 * One sequence of an animation: frames with their times.
 */
public final class AnimationTrack {
    /**
     * The frame numbers, into the animation's frames, in the order they play.
     */
    final int[] frames;
    /**
     * The time in ms each of those frames shows.
     */
    final int[] times;
    /**
     * The time of one play in ms, the sum of the times.
     */
    final int length;
    private final Rect[] rects;

    /**
     * pairs holds frame number and time, one pair per step of the track.
     */
    AnimationTrack(Rect[] rects, int[] pairs) {
        this.rects = rects;
        frames = new int[pairs.length / 2];
        times = new int[frames.length];
        int total = 0;
        for (int i = 0; i < frames.length; i++) {
            frames[i] = pairs[2 * i];
            times[i] = pairs[2 * i + 1];
            total += times[i];
        }
        length = total;
    }

    /**
     * The frame shown at step index: its offset from the anchor and its size.
     */
    public Rect getFrame(int index) {
        return rects[frames[index]];
    }

}
