import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animation data: an image, its frames and tracks. The resource is plain text, one entry a line:
 * <pre>
 * image 65816               the sheet, the image of that id
 * frame 0 0 16 16 -8 -8     frame 0: x y w h of its region in the sheet, then the offset of
 *                           its top-left corner from the anchor the sprite is drawn at
 * track 0:100 1:100         track 0: frame:ms for each step, played in order
 * </pre>
 * Frames and tracks are numbered from 0 in the order they appear; other lines are skipped.
 */
public final class Animation {
    Image image;
    /**
     * Each frame's offset from the anchor (x, y) and size.
     */
    Rect[] frames;
    /**
     * Each frame's top-left corner in the image, as x, y pairs.
     */
    int[] sources;
    AnimationTrack[] tracks;

    public Animation(byte[] data) {
        String[] lines = Resources.lines(new String(data));
        Vector rects = new Vector();
        Vector corners = new Vector();
        Vector steps = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.startsWith("image ")) {
                image = Resources.getImage(Integer.parseInt(line.substring(6).trim()));
            } else if (line.startsWith("frame ")) {
                int[] v = numbers(line.substring(6));
                rects.addElement(new Rect(v[4], v[5], v[2], v[3]));
                corners.addElement(v);
            } else if (line.startsWith("track ")) {
                steps.addElement(numbers(line.substring(6)));
            }
        }
        frames = new Rect[rects.size()];
        rects.copyInto(frames);
        sources = new int[2 * frames.length];
        for (int i = 0; i < frames.length; i++) {
            int[] v = (int[]) corners.elementAt(i);
            sources[2 * i] = v[0];
            sources[2 * i + 1] = v[1];
        }
        tracks = new AnimationTrack[steps.size()];
        for (int i = 0; i < tracks.length; i++) {
            tracks[i] = new AnimationTrack(frames, (int[]) steps.elementAt(i));
        }
    }

    /**
     * A whole image as the one frame of one track, shown for a second a play; centred puts its
     * middle on the anchor, otherwise its top-left corner.
     */
    Animation(Image image, boolean centred) {
        this.image = image;
        int width = image.getWidth();
        int height = image.getHeight();
        frames = new Rect[] {
            centred ? new Rect(-(width >> 1), -(height >> 1), width, height) : new Rect(0, 0, width, height)
        };
        sources = new int[2];
        tracks = new AnimationTrack[] {
            new AnimationTrack(frames, new int[] { 0, 1000 })
        };
    }

    /**
     * The whole numbers in text, split at spaces and colons.
     */
    private static int[] numbers(String text) {
        String[] words = Resources.split(text.replace(':', ' '));
        int[] result = new int[words.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.parseInt(words[i]);
        }
        return result;
    }

    public AnimationTrack getTrack(int index) {
        return tracks[index];
    }

}

/**
 * An animation player drawn at x,y. It plays one track of its animation: each frame shows for
 * its time, and the track plays the number of times set by start or setRepeat (-1 for ever, 1
 * once by default). When the plays are used up the player is finished and, unless start asked
 * for loop, holds its last frame. A player with no animation (id -1, new Sprite(), or after
 * release) draws nothing, has size 0 and is finished.
 */
final class Sprite {
    private Animation animation;
    private AnimationTrack track;
    private int sequence;
    /**
     * The step of the track shown, and the ms it has shown so far.
     */
    private int frame;
    private int time;
    /**
     * Plays per start (-1 for ever), and the plays still to come, counting the current one.
     */
    private int repeat = 1;
    private int plays;
    /**
     * What a finished player shows: true goes back to the first step of the track, false holds
     * the last. GameObject passes false only for the vehicle's swing and end poses (states
     * 5, 6, 11, 12), and state 13 keeps showing the end pose, so false holds it; its other
     * one-shots (true) switch state or stop drawing as soon as they finish.
     */
    private boolean loop;
    /**
     * The position setPosition stores; draw and drawAt take their own.
     */
    private int x;
    private int y;

    public Sprite() {
    }

    public Sprite(int id) {
        if (id != -1) {
            setAnimation(Resources.load(id));
        }
    }

    public Sprite(Image image, boolean centred) {
        setAnimation(new Animation(image, centred));
    }

    public Sprite(Animation animation) {
        setAnimation(animation);
    }

    private void setAnimation(Animation animation) {
        this.animation = animation;
        setSequence(0);
    }

    /**
     * Gives target this player's animation; target keeps its repeat and loop settings and starts
     * track 0 afresh.
     */
    public void attach(Sprite target) {
        target.setAnimation(animation);
    }

    /**
     * Starts track sequence from its first step, to play repeat times (-1 for ever).
     */
    public void start(int sequence, int repeat, boolean loop) {
        this.repeat = repeat;
        this.loop = loop;
        setSequence(sequence);
    }

    /**
     * Selects a track and starts it from its first step with the plays set by start or
     * setRepeat.
     */
    public void setSequence(int sequence) {
        this.sequence = sequence;
        track = animation.tracks[sequence];
        setFrame(0);
    }

    /**
     * Shows step frame of the track from its start and counts the plays afresh, so a finished
     * player plays again.
     */
    public void setFrame(int frame) {
        this.frame = frame;
        time = 0;
        plays = repeat;
    }

    public int getFrameIndex() {
        return frame;
    }

    public int getFrameCount() {
        return track.frames.length;
    }

    /**
     * The time of one play of the track, in ms.
     */
    public int getLength() {
        return track.length;
    }

    /**
     * The plays still to come, counting the current one: -1 for ever, 0 once finished. The
     * launchers (GameObject types 41-44) go back to state 1 when this is 0 in state 10, but they
     * start state 10 for ever and do not update it, so they stay in state 10.
     */
    public int getRemaining() {
        return plays;
    }

    /**
     * Advances by ms; a step that ends passes the rest of the time to the next one.
     */
    public void update(int ms) {
        if (isFinished()) {
            return;
        }
        int[] times = track.times;
        time += ms;
        while (time >= times[frame]) {
            time -= times[frame];
            if (frame < times.length - 1) {
                frame++;
            } else {
                if (plays > 0) {
                    plays--;
                }
                if (plays == 0) {
                    if (loop) {
                        frame = 0;
                    }
                    time = 0;
                    return;
                }
                frame = 0;
            }
        }
    }

    public boolean isFinished() {
        return track == null || plays == 0;
    }

    /**
     * Sets the plays, -1 for ever, without moving the frame.
     */
    public void setRepeat(int repeat) {
        this.repeat = repeat;
        plays = repeat;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Draws the frame shown with its offset from x, y.
     */
    public void draw(Graphics g, int x, int y) {
        if (track == null) {
            return;
        }
        int number = track.frames[frame];
        Rect rect = animation.frames[number];
        g.drawRegion(animation.image, animation.sources[2 * number], animation.sources[2 * number + 1],
                rect.width, rect.height, javax.microedition.lcdui.game.Sprite.TRANS_NONE, x + rect.x, y + rect.y,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws on the graphics of the shared painter.
     */
    public void drawAt(int x, int y) {
        draw(Resources.getPainter().graphics, x, y);
    }

    public int getWidth() {
        return track == null ? 0 : track.getFrame(frame).width;
    }

    public int getHeight() {
        return track == null ? 0 : track.getFrame(frame).height;
    }

    /**
     * The width of the widest frame of the animation.
     */
    public int getMaxWidth() {
        int width = 0;
        for (int i = 0; animation != null && i < animation.frames.length; i++) {
            width = Math.max(width, animation.frames[i].width);
        }
        return width;
    }

    /**
     * The height of the tallest frame of the animation.
     */
    public int getMaxHeight() {
        int height = 0;
        for (int i = 0; animation != null && i < animation.frames.length; i++) {
            height = Math.max(height, animation.frames[i].height);
        }
        return height;
    }

    /**
     * The height of step frame of the track.
     */
    public int getFrameHeight(int frame) {
        return track.getFrame(frame).height;
    }

    /**
     * Step frame's offset and size, the record itself.
     */
    public Rect getBounds(int frame) {
        return track.getFrame(frame);
    }

    public Animation getAnimation() {
        return animation;
    }

    /**
     * The state is the track selected.
     */
    public int getState() {
        return sequence;
    }

    /**
     * Selects track state as setSequence does.
     */
    public void setState(int state) {
        setSequence(state);
    }

    /**
     * Drops the animation, leaving an empty player.
     */
    public void release() {
        animation = null;
        track = null;
    }

}
