/**
 * Animation data: an image, its frames and tracks.
 */
public final class Animation {
    public AnimationTrack getTrack(int index) {
        throw new UnsupportedOperationException("issue 5");
    }

}
