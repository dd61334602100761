import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animation data: an image, its frames and tracks.
 */
public final class Animation {
    public Animation(byte[] data) {
        throw new UnsupportedOperationException("issue 5");
    }

    public AnimationTrack getTrack(int index) {
        throw new UnsupportedOperationException("issue 5");
    }

}

/**
 * An animation player drawn at x,y.
 */
final class Sprite {
    public Sprite() {
        throw new UnsupportedOperationException("issue 5");
    }

    public Sprite(int id) {
        throw new UnsupportedOperationException("issue 5");
    }

    public Sprite(Image image, boolean centred) {
        throw new UnsupportedOperationException("issue 5");
    }

    public Sprite(Animation animation) {
        throw new UnsupportedOperationException("issue 5");
    }

    public void attach(Sprite target) {
        throw new UnsupportedOperationException("issue 5");
    }

    public void start(int frame, int repeat, boolean loop) {
        throw new UnsupportedOperationException("issue 5");
    }

    public void setSequence(int sequence) {
        throw new UnsupportedOperationException("issue 5");
    }

    public void setFrame(int frame) {
        throw new UnsupportedOperationException("issue 5");
    }

    public int getFrameIndex() {
        throw new UnsupportedOperationException("issue 5");
    }

    public int getFrameCount() {
        throw new UnsupportedOperationException("issue 5");
    }

    public int getLength() {
        throw new UnsupportedOperationException("issue 5");
    }

    public int getRemaining() {
        throw new UnsupportedOperationException("issue 5");
    }

    public void update(int ms) {
        throw new UnsupportedOperationException("issue 5");
    }

    public boolean isFinished() {
        throw new UnsupportedOperationException("issue 5");
    }

    public void setRepeat(int repeat) {
        throw new UnsupportedOperationException("issue 5");
    }

    public void setPosition(int x, int y) {
        throw new UnsupportedOperationException("issue 5");
    }

    public void draw(Graphics g, int x, int y) {
        throw new UnsupportedOperationException("issue 5");
    }

    public void drawAt(int x, int y) {
        throw new UnsupportedOperationException("issue 5");
    }

    public int getWidth() {
        throw new UnsupportedOperationException("issue 5");
    }

    public int getHeight() {
        throw new UnsupportedOperationException("issue 5");
    }

    public int getMaxWidth() {
        throw new UnsupportedOperationException("issue 5");
    }

    public int getFrameHeight() {
        throw new UnsupportedOperationException("issue 5");
    }

    public int getMetric(int frame) {
        throw new UnsupportedOperationException("issue 5");
    }

    public Rect getBounds(int frame) {
        throw new UnsupportedOperationException("issue 5");
    }

    public Animation getAnimation() {
        throw new UnsupportedOperationException("issue 5");
    }

    public int getState() {
        throw new UnsupportedOperationException("issue 5");
    }

    public void setState(int state) {
        throw new UnsupportedOperationException("issue 5");
    }

    public void release() {
        throw new UnsupportedOperationException("issue 5");
    }

}
