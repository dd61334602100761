/*
 * Models one game-world entity: a typed object with a position, a collision box chosen by type, a
 * numbered state and an animation taken from the sprite bank for that type and state. setup fixes
 * the box and flags and leaves the object in state 0, or 4 for a few types. think then performs
 * the deferred start to state 1 and drives timed and animation-finished transitions through
 * setState, which stamps startTime from the world clock for any nonzero state and attaches the
 * matching sprite. update advances the animation, or for types 5000 and 5001 steps the position
 * along track values, and draw projects the position to the screen. State 7 marks the object
 * inactive for update, think and draw, and the static launcherFrame is shared by every instance.
 */
import javax.microedition.lcdui.Graphics;

public final class GameObject {

    /**
     * Selects the collision box in setup, the resources in setState and getResourceIds, and the
     * per-type branches of update, think and draw.
     */
    public int type;
    public int x;
    public int y;
    public int z;
    /**
     * Measured in 1024 steps per full turn; resIdForAngle masks it with 0x3ff, so negative or
     * oversized values wrap instead of failing.
     */
    public int angle;

    /**
     * 0 means started but not yet animated, 7 means inactive, and the other values are interpreted
     * per type by setState and think.
     */
    public int state;
    /**
     * World time stamped by setState for every nonzero state; getElapsed subtracts it from the
     * current time.
     */
    private int startTime;

    /**
     * setSpeed divides by this value, so it must be nonzero before any rescale has an effect.
     */
    public int speed;
    /**
     * These three components are rescaled together by setSpeed whenever speed changes.
     */
    public int velocityZ;
    public int velocityX;
    public int velocityY;

    /**
     * Box offsets are relative to x and y, so the box moves with the object without being
     * recomputed; setup sets all four per type.
     */
    private int boxX;
    private int boxY;
    public int boxWidth;
    private int boxHeight;
    /**
     * Drawn beside the sprite for types 130 to 133 through world.drawNumber.
     */
    public int number;
    public GameObject link;
    /**
     * Created in each constructor and handed to a bank sprite's attach in setState; release drops
     * it.
     */
    Sprite animator;
    /**
     * Written by update for types 41 to 44 in state 9 with the bounds of the frame just chosen, so
     * the last such object updated wins.
     */
    public static Rect launcherFrame;

    /**
     * Supplies the clock for setState and getElapsed, plus the view test and number drawing used
     * by draw.
     */
    private GameEngine world;

    /**
     * Bit 0 is set or cleared by setState per type and state, setup sets bit 2 for types 1 to 3
     * and bit 4 for type 206, and bits 8, 0x10, 0x20 and 0x40 are consumed one at a time by
     * setState for type 206 in state 4.
     */
    public int flags;

    /**
     * Indexed as [type 198 or 199][state row][heading 0..5]. The -1 rows hold no resource.
     */
    private static final int[][][] defaultResIds = {
        {
            { 65773, 65773, 65705, 65705, 65677, 65715 },
            { 65750, 65750, 65742, 65742, 65704, 65756 },
            { -1 },
            { -1 }
        },
        {
            { 65725, 65725, 65726, 65726, 65710, 65692 },
            { 65674, 65674, 65706, 65706, 65749, 65693 },
            { -1 },
            { -1 }
        }
    };

    /**
     * After class initialisation this field refers to the same array object as defaultResIds, so a
     * write through either name is seen through both.
     */
    private static int[][][] resIds = {
        {
            { -1, 65773, 65705, -1, 65677, 65715 },
            { -1, 65750, 65742, -1, 65704, 65756 },
            { -1, -1, -1, -1, -1, -1 },
            { -1 },
            { -1 }
        },
        {
            { -1, 65725, 65726, -1, 65710, 65692 },
            { -1, 65674, 65706, -1, 65749, 65693 },
            { -1, -1, 65735, -1, -1, 65708 },
            { -1 },
            { -1 }
        }
    };

    static {
        // The static block replaces the initial table, so resIdForAngle reads defaultResIds. Both
        // tables have the same first two rows per type for lookups at index 0..5, but differ in
        // the third row and in columns 0 and 3.
        resIds = defaultResIds;
    }

    /**
     * Milliseconds accumulated by update for types 5000 and 5001; after each step the value left
     * over is below 100.
     */
    private int stepTime;
    /**
     * Current point on the 60-point track for types 5000 and 5001, kept in 0..59 by the modulo in
     * update.
     */
    private int trackStep;
    /**
     * The resource last attached by setState, or -1 when that call attached nothing; update and
     * draw skip the animator while it is -1.
     */
    private int attachedResId;

    /**
     * Drops the references to link, animator and world. After this call getElapsed and setState
     * throw, because world is null, and update swallows any such exception.
     */
    public final void release() {
        // The animator is released before its reference is cleared, and the null check lets
        // release run a second time without failing.
        link = null;
        if (animator != null) {
            animator.release();
            animator = null;
        }
        world = null;
    }

    /**
     * Tests overlap of the two axis-aligned boxes in world units and ignores z. Example: two type
     * 4 objects with the same y, one at x 0 and one at x 1024, have boxes meeting at x 512 and do
     * not collide; moving the second to x 1023 makes them overlap by one unit.
     */
    public final boolean collidesWith(GameObject other) {
        int other_x1;
        // Boxes are offsets from the object position, so each edge is the position plus boxX or
        // boxY. The assignments inside the expressions set other_x1 and other_y1 before the sums
        // use them.
        int other_x2 = (other_x1 = other.x + other.boxX) + other.boxWidth;
        int other_y1;
        int other_y2 = (other_y1 = other.y + other.boxY) + other.boxHeight;
        // Comparisons are strict, so boxes that only touch along an edge do not collide, and a
        // zero-width box never collides.
        if (other_x2 > x + boxX
                && other_x1 < x + boxX + boxWidth
                && other_y2 > y + boxY
                && other_y1 < y + boxY + boxHeight) {
            return true;
        }
        return false;
    }

    /**
     * Reads the clock through world and subtracts startTime; think compares the result with 200,
     * 500 and 2000, and update uses it directly as a frame counter.
     */
    public final int getElapsed() {
        return world.getTimeNow() - startTime;
    }

    /**
     * Starts in state 7, which update, think and draw all treat as inactive, until setup is
     * called.
     */
    public GameObject(GameEngine world) {
        animator = new Sprite();
        this.world = world;
        state = 7;
    }

    public GameObject(GameEngine world, int x, int y, int z,
            int type) {
        animator = new Sprite();
        // world must be assigned before setup, since setup ends in setState and the types that
        // start in state 4 read the clock there.
        this.world = world;
        setup(x, y, z, type);
    }

    /**
     * Resets the flags on every call, then sets the collision box for the type. It ends with
     * setState, so world must be set first.
     */
    public final void setup(int x, int y, int z, int type) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.z = z;
        // Clearing here drops bits left from an earlier use, including pending type 206 bits, so
        // setup can be called again on an object that was used before.
        flags = 0;
        int initialState = 0;
        switch (this.type) {
            case 1:
            case 2:
            case 3:
                // A square from -512 to +512 on both axes, 1024 units wide, centred on the
                // position.
                boxX = -512;
                boxY = -512;
                boxWidth = 1024;
                boxHeight = 1024;
                flags |= 2;
                break;

            case 4:
            case 5:
                boxX = -512;
                boxY = -512;
                boxWidth = 1024;
                boxHeight = 1024;
                break;

            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                boxX = -512;
                boxY = -512;
                boxWidth = 1024;
                boxHeight = 1024;
                break;

            case 12:
            case 13:
                // Twice the default square: -1024 to +1024 on both axes.
                boxX = -1024;
                boxY = -1024;
                boxWidth = 2048;
                boxHeight = 2048;
                break;

            case 14:
                // One-sided strip: x spans -1024..1024, but y runs only from the position to 5120
                // beyond it.
                boxX = -1024;
                boxY = 0;
                boxWidth = 2048;
                boxHeight = 5120;
                break;

            case 15:
                // Mirror of type 16 on the x axis: the box runs from 5120 units before x up to x
                // itself.
                boxX = -5120;
                boxY = -1024;
                boxWidth = 5120;
                boxHeight = 2048;
                break;

            case 16:
                // The box starts at x and reaches 5120 units past it, centred only on y.
                boxX = 0;
                boxY = -1024;
                boxWidth = 5120;
                boxHeight = 2048;
                break;

            case 17:
                // Mirror of type 14 on the y axis: the box covers y - 5120 up to y.
                boxX = -1024;
                boxY = -5120;
                boxWidth = 2048;
                boxHeight = 5120;
                break;

            case 18:
            case 21:
                // Centred strip 2048 wide and 10240 tall, reaching 5120 units each way along y.
                boxX = -1024;
                boxY = -5120;
                boxWidth = 2048;
                boxHeight = 10240;
                break;

            case 19:
            case 20:
                // The same strip turned along x: 10240 wide and 2048 tall.
                boxX = -5120;
                boxY = -1024;
                boxWidth = 10240;
                boxHeight = 2048;
                break;

            case 22:
            case 26:
            case 27:
            case 30:
            case 31:
            case 34:
            case 35:
            case 36:
                boxX = -1024;
                boxY = -1024;
                boxWidth = 2048;
                boxHeight = 2048;
                break;

            case 23:
                // Same one-sided box as type 16, from x to x + 5120.
                boxX = 0;
                boxY = -1024;
                boxWidth = 5120;
                boxHeight = 2048;
                break;

            case 24:
            case 28:
            case 32:
            case 37:
                // Tall box 1024 by 3072, centred on the position.
                boxX = -512;
                boxY = -1536;
                boxWidth = 1024;
                boxHeight = 3072;
                break;

            case 25:
            case 29:
            case 33:
            case 38:
                // The same box turned: 3072 by 1024, centred.
                boxX = -1536;
                boxY = -512;
                boxWidth = 3072;
                boxHeight = 1024;
                break;

            case 40:
                boxX = -1024;
                boxY = -5120;
                boxWidth = 2048;
                boxHeight = 5120;
                break;

            case 41:
            case 44:
                // Not centred on y: the box spans y - 2048 up to y + 1024, while x spans
                // -2048..2048.
                boxX = -2048;
                boxY = -2048;
                boxWidth = 4096;
                boxHeight = 3072;
                break;

            case 42:
            case 43:
                // Not centred on x: the box spans x - 1024 up to x + 2048, while y spans
                // -2048..2048.
                boxX = -1024;
                boxY = -2048;
                boxWidth = 3072;
                boxHeight = 4096;
                break;

            case 123:
                // The largest box here, 16384 units square and centred.
                boxX = -8192;
                boxY = -8192;
                boxWidth = 16384;
                boxHeight = 16384;
                break;

            // Falls through into 207 on purpose: 206 gets flag 4 plus the 512-unit box shared with
            // 207.
            case 206:
                flags |= 4;
            case 207:
                boxX = -256;
                boxY = -256;
                boxWidth = 512;
                boxHeight = 512;
                break;

            // These types keep the previous box, because no box is set here. Starting in state 4,
            // which has no resource for them, lets think move them to 7 once the animator reports
            // finished.
            case 211:
            case 213:
            case 214:
            case 215:
                initialState = 4;
                break;

            case 5000:
            case 5001:
                // Centred square 3072 wide; update moves these types, and the box moves with them.
                boxX = -1536;
                boxY = -1536;
                boxWidth = 3072;
                boxHeight = 3072;
                break;

            default:
                // Any type not listed, including 198, 199 and 212, gets the 1024-unit default
                // square.
                boxX = -512;
                boxY = -512;
                boxWidth = 1024;
                boxHeight = 1024;
                break;
        }
        // State 0 only records the state. think then switches it to state 1 on the first tick,
        // where the animation is attached.
        setState(initialState);
    }

    /**
     * Picks a resource id for the types 198 and 199 from the current angle and the given state. It
     * returns -1 for any other type or any state other than 1, 5, 6, 11 and 12.
     */
    private int resIdForAngle(int state) {
        int typeIndex;
        switch (type) {
            default:
                return -1;

            case 198:
                typeIndex = 0;
                break;

            case 199:
                typeIndex = 1;
                break;
        }
        // angle uses 1024 steps per turn; convert to degrees and pick one of six directions
        int heading = (angle - 128 & 0x3ff) * 360 >> 10;
        // Example: angle 384 gives (256 * 360) >> 10 = 90 and index 2; angle 0 wraps through the
        // mask to 896, giving 315, which falls back to index 0.
        int headingIndex = 0;
        // Bands are 45 degrees wide except index 5, which covers 225..314. Anything at 315 or
        // above falls back to index 0, like values under 45.
        if (heading >= 45) {
            if (heading < 90) {
                headingIndex = 1;
            } else if (heading < 135) {
                headingIndex = 2;
            } else if (heading < 180) {
                headingIndex = 3;
            } else if (heading < 225) {
                headingIndex = 4;
            } else if (heading < 315) {
                headingIndex = 5;
            }
        }
        // States 1, 6, 11 and 12 all read row 0, and only state 5 reads row 1.
        int stateIndex;
        switch (state) {
            default:
                return -1;

            case 1:
                stateIndex = 0;
                break;

            case 5:
                stateIndex = 1;
                break;

            case 6:
                stateIndex = 0;
                break;

            case 11:
                stateIndex = 0;
                break;

            case 12:
                stateIndex = 0;
                break;
        }
        // Only the first two state rows of a type are reachable, and each of those rows has six
        // entries, so headingIndex 0..5 always stays in range.
        return resIds[typeIndex][stateIndex][headingIndex];
    }

    /**
     * Returns the resource ids a type can use. Types that are unknown or have no art give a single
     * -1, and a new array is built on every call.
     */
    public static int[] getResourceIds(int type) {
        // Cases that write ids[0] reuse this one-element array, while the others replace it with a
        // longer one.
        int ids[] = {
            -1
        };
        switch (type) {
            case 1:
                // For the types with two distinct entries, the first is the id setState attaches
                // in state 1 and the second the one it attaches in state 10, or in states 2 and 3
                // for type 1.
                ids = (new int[]{65745, 65734});
                break;

            case 2:
                ids = (new int[]{65907, 65908});
                break;

            case 3:
                ids = (new int[]{65909, 65903});
                break;

            case 4:
                ids[0] = 65709;
                break;

            case 5:
                ids = (new int[]{65796, 65797});
                break;

            case 6:
                ids[0] = -1;
                break;

            case 7:
                ids[0] = -1;
                break;

            case 8:
                ids[0] = -1;
                break;

            case 9:
                ids[0] = -1;
                break;

            case 10:
                ids[0] = -1;
                break;

            case 11:
                ids[0] = -1;
                break;

            case 12:
                ids[0] = 65895;
                break;

            case 13:
                ids[0] = 65785;
                break;

            case 14:
                ids = (new int[]{65717, 65712});
                break;

            case 15:
                ids = (new int[]{65744, 65764});
                break;

            case 16:
                ids = (new int[]{65777, 65739});
                break;

            case 17:
                ids = (new int[]{65698, 65746});
                break;

            case 18:
                ids = (new int[]{65789, 65792});
                break;

            case 19:
                ids = (new int[]{65691, 65714});
                break;

            case 20:
                ids = (new int[]{65783, 65752});
                break;

            case 21:
                ids = (new int[]{65758, 65722});
                break;

            case 22:
                ids = (new int[]{65884, 65878});
                break;

            case 23:
                ids = (new int[]{65804, 65808});
                break;

            case 24:
                ids = (new int[]{65864, 65865});
                break;

            case 25:
                ids = (new int[]{65859, 65861});
                break;

            case 26:
                ids = (new int[]{65879, 65881});
                break;

            case 27:
                ids = (new int[]{65871, 65862});
                break;

            case 28:
                ids = (new int[]{65867, 65866});
                break;

            case 29:
                ids = (new int[]{65870, 65858});
                break;

            case 30:
                ids = (new int[]{65885, 65882});
                break;

            case 31:
                ids = (new int[]{65854, 65874});
                break;

            case 32:
                ids = (new int[]{65855, 65860});
                break;

            case 33:
                ids = (new int[]{65863, 65872});
                break;

            case 34:
                // The three entries match setState for type 34: states 1 and 8, state 10, and
                // state 12.
                ids = (new int[]{65839, 65837, 65838});
                break;

            case 35:
                ids = (new int[]{65887, 65883});
                break;

            case 36:
                ids = (new int[]{65873, 65869});
                break;

            case 37:
                ids = (new int[]{65868, 65856});
                break;

            case 38:
                ids = (new int[]{65857, 65853});
                break;

            case 40:
                ids = (new int[]{65810, 65811});
                break;

            case 41:
                // Types 41 to 44 list one id twice, because setState attaches the same resource in
                // states 1, 9 and 10.
                ids = (new int[]{65843, 65843});
                break;

            case 42:
                ids = (new int[]{65844, 65844});
                break;

            case 43:
                ids = (new int[]{65842, 65842});
                break;

            case 44:
                ids = (new int[]{65841, 65841});
                break;

            case 50:
                ids[0] = -1;
                break;

            case 51:
                ids[0] = -1;
                break;

            case 52:
                ids[0] = -1;
                break;

            case 53:
                ids[0] = -1;
                break;

            case 54:
                ids[0] = -1;
                break;

            case 55:
                ids[0] = -1;
                break;

            case 56:
                ids[0] = -1;
                break;

            case 57:
                ids[0] = -1;
                break;

            case 58:
                ids[0] = -1;
                break;

            case 59:
                ids[0] = -1;
                break;

            case 60:
                ids[0] = -1;
                break;

            case 61:
                ids[0] = -1;
                break;

            case 62:
                ids[0] = -1;
                break;

            case 63:
                ids[0] = -1;
                break;

            case 64:
                ids[0] = -1;
                break;

            case 65:
                ids[0] = -1;
                break;

            case 66:
                ids[0] = -1;
                break;

            case 67:
                ids[0] = -1;
                break;

            case 68:
                ids[0] = -1;
                break;

            case 69:
                ids[0] = -1;
                break;

            case 70:
                ids[0] = -1;
                break;

            case 71:
                ids[0] = -1;
                break;

            case 72:
                ids[0] = -1;
                break;

            case 73:
                ids[0] = -1;
                break;

            case 74:
                ids[0] = -1;
                break;

            case 75:
                ids[0] = -1;
                break;

            case 76:
                ids[0] = -1;
                break;

            case 77:
                ids[0] = -1;
                break;

            case 78:
                ids[0] = -1;
                break;

            case 79:
                ids[0] = -1;
                break;

            case 80:
                ids[0] = -1;
                break;

            case 81:
                ids[0] = -1;
                break;

            case 82:
                ids[0] = -1;
                break;

            case 83:
                ids[0] = -1;
                break;

            case 84:
                ids[0] = -1;
                break;

            case 85:
                ids[0] = -1;
                break;

            case 86:
                ids[0] = -1;
                break;

            case 87:
                ids[0] = -1;
                break;

            case 88:
                ids[0] = -1;
                break;

            case 89:
                ids[0] = -1;
                break;

            case 90:
                ids[0] = -1;
                break;

            case 91:
                ids[0] = -1;
                break;

            case 92:
                ids[0] = -1;
                break;

            case 93:
                ids[0] = -1;
                break;

            case 94:
                ids[0] = -1;
                break;

            case 95:
                ids[0] = -1;
                break;

            case 96:
                ids[0] = -1;
                break;

            case 97:
                ids[0] = -1;
                break;

            case 98:
                ids[0] = -1;
                break;

            case 99:
                ids[0] = -1;
                break;

            case 100:
                ids[0] = -1;
                break;

            case 101:
                ids[0] = -1;
                break;

            case 102:
                ids[0] = -1;
                break;

            case 103:
                ids[0] = -1;
                break;

            case 104:
                ids[0] = -1;
                break;

            case 105:
                ids[0] = -1;
                break;

            case 106:
                ids[0] = -1;
                break;

            case 107:
                ids[0] = -1;
                break;

            case 108:
                ids[0] = -1;
                break;

            case 109:
                ids[0] = -1;
                break;

            case 110:
                ids[0] = -1;
                break;

            case 111:
                ids[0] = -1;
                break;

            case 112:
                ids[0] = -1;
                break;

            case 113:
                ids[0] = -1;
                break;

            case 114:
                ids[0] = -1;
                break;

            case 115:
                ids[0] = -1;
                break;

            case 116:
                ids[0] = -1;
                break;

            case 117:
                ids[0] = -1;
                break;

            case 118:
                ids[0] = -1;
                break;

            case 119:
                ids[0] = -1;
                break;

            case 120:
                ids[0] = -1;
                break;

            case 121:
                ids[0] = -1;
                break;

            case 122:
                ids[0] = -1;
                break;

            case 123:
                ids[0] = 65875;
                break;

            case 124:
                ids[0] = -1;
                break;

            case 125:
                ids[0] = -1;
                break;

            case 126:
                ids[0] = -1;
                break;

            case 127:
                ids[0] = -1;
                break;

            case 128:
                ids[0] = -1;
                break;

            case 130:
                // The second id of types 130 to 133 is the resource draw passes to
                // world.drawNumber when it draws number.
                ids = (new int[]{65877, 65697});
                break;

            case 131:
                ids = (new int[]{65886, 65697});
                break;

            case 132:
                ids = (new int[]{65880, 65697});
                break;

            case 133:
                ids = (new int[]{65896, 65697});
                break;

            case 198:
            case 199:
                // The two halves repeat rows 0 and 1 of defaultResIds for 198 and then 199, each
                // padded with two -1 entries.
                ids = (new int[]{65773, 65773, 65705, 65705, 65677, 65715, 65750, 65750, 65742, 65742, 65704, 65756, -1,
                      -1, 65725, 65725, 65726, 65726, 65710, 65692, 65674, 65674, 65706, 65706, 65749, 65693, -1, -1
                     });
                break;

            case 206:
                // These are the resources setState attaches for type 206 in its default and state
                // 4 branches, plus 65719, the extra sprite draw shows at ground level.
                ids = (new int[]{65769, 65738, 65916, 65915, 65917, 65914, 65719});
                break;

            case 211:
                ids[0] = -1;
                break;

            case 212:
                ids[0] = -1;
                break;

            case 213:
                ids[0] = -1;
                break;

            case 214:
                ids[0] = -1;
                break;

            case 215:
                ids[0] = -1;
                break;

            case 5000:
                ids[0] = 65892;
                break;

            case 5001:
                ids[0] = 65893;
                break;

            default:
                break;
        }
        return ids;
    }

    /**
     * Setting state 0 returns before startTime is touched, so getElapsed keeps counting from the
     * previous state.
     */
    final void setState(int newState) {
        if (newState == 0) {
            state = 0;
            return;
        }
        // This stamp comes before the type switch, so any nonzero state restarts getElapsed,
        // including states that attach nothing.
        startTime = world.getTimeNow();
        int resId = -1;
        // The default is forever true and loop true. Only the 198/199 one-shot states clear loop.
        boolean forever = true;
        boolean loop = true;
        // A type or state with no branch leaves resId at -1: nothing new is attached, and
        // attachedResId becomes -1, so update and draw ignore the animator until a later state
        // attaches one.
        switch (type) {
            case 1:
                // Types 1, 2, 3, 4 and 5 set bit 0 on every state change, whether or not a
                // resource is attached.
                flags |= 1;
                switch (newState) {
                    case 1:
                        resId = 65745;
                        break;

                    case 2:
                        // States 2 and 3 play the same resource once.
                        resId = 65734;
                        forever = false;
                        break;

                    case 3:
                        resId = 65734;
                        forever = false;
                        break;
                }
                break;

            case 2:
                flags |= 1;
                switch (newState) {
                    case 1:
                        resId = 65907;
                        break;

                    case 10:
                        resId = 65908;
                        forever = false;
                        break;
                }
                break;

            case 3:
                flags |= 1;
                switch (newState) {
                    case 1:
                        resId = 65909;
                        break;

                    case 10:
                        resId = 65903;
                        forever = false;
                        break;
                }
                break;

            case 4:
                // Type 4 sets bit 0 but attaches nothing in any state.
                flags |= 1;
                break;

            case 5:
                flags |= 1;
                switch (newState) {
                    case 1:
                        resId = 65796;
                        break;

                    case 10:
                        resId = 65797;
                        forever = true;
                        break;
                }
                break;

            case 6:
                // Types 6 to 11 never attach a resource, so they are never drawn.
                resId = -1;
                break;

            case 7:
                resId = -1;
                break;

            case 8:
                resId = -1;
                break;

            case 9:
                resId = -1;
                break;

            case 10:
                resId = -1;
                break;

            case 11:
                resId = -1;
                break;

            case 12:
                switch (newState) {
                    case 1:
                        resId = 65895;
                        break;

                    case 4:
                        // Types 12 and 13 play this one-shot in state 4; think moves state 4 to 7
                        // once the animator reports finished, which ends the object.
                        resId = 65894;
                        forever = false;
                        break;
                }
                break;

            case 13:
                switch (newState) {
                    case 1:
                        resId = 65785;
                        break;

                    case 4:
                        resId = 65747;
                        forever = false;
                        break;
                }
                break;

            case 14:
                switch (newState) {
                    case 1:
                        resId = 65717;
                        break;

                    case 10:
                        // For types 5 and 14 to 21 the state 10 animation repeats forever, and
                        // think has no branch for these types, so leaving state 10 needs another
                        // setState call.
                        resId = 65712;
                        forever = true;
                        break;
                }
                break;

            case 15:
                switch (newState) {
                    case 1:
                        resId = 65744;
                        break;

                    case 10:
                        resId = 65764;
                        forever = true;
                        break;
                }
                break;

            case 16:
                switch (newState) {
                    case 1:
                        resId = 65777;
                        break;

                    case 10:
                        resId = 65739;
                        forever = true;
                        break;
                }
                break;

            case 17:
                switch (newState) {
                    case 1:
                        resId = 65698;
                        break;

                    case 10:
                        resId = 65746;
                        forever = true;
                        break;
                }
                break;

            case 18:
                switch (newState) {
                    case 1:
                        resId = 65789;
                        break;

                    case 10:
                        resId = 65792;
                        forever = true;
                        break;
                }
                break;

            case 19:
                switch (newState) {
                    case 1:
                        resId = 65691;
                        break;

                    case 10:
                        resId = 65714;
                        forever = true;
                        break;
                }
                break;

            case 20:
                switch (newState) {
                    case 1:
                        resId = 65783;
                        break;

                    case 10:
                        resId = 65752;
                        forever = true;
                        break;
                }
                break;

            case 21:
                switch (newState) {
                    case 1:
                        resId = 65758;
                        break;

                    case 10:
                        resId = 65722;
                        forever = true;
                        break;
                }
                break;

            case 22:
                switch (newState) {
                    case 1:
                        // Types 22, 26, 30 and 35 hold bit 0 set in state 1 and clear it for the
                        // one-shot state 10 animation.
                        flags |= 1;
                        resId = 65884;
                        break;

                    case 10:
                        // -2 is ~1, so this clears bit 0. Other types set bit 0 with |= 1.
                        flags &= -2;
                        resId = 65878;
                        forever = false;
                        break;
                }
                break;

            case 23:
                switch (newState) {
                    case 1:
                    case 8:
                        // State 8 shows the state 1 resource; think moves 8 to 10 after 200 time
                        // units and 10 back to 1 when it finishes.
                        resId = 65804;
                        break;

                    case 10:
                        resId = 65808;
                        forever = false;
                        break;
                }
                break;

            case 24:
                switch (newState) {
                    case 1:
                        // Types 24, 25, 28, 29, 32, 33, 37 and 38 invert that pattern: bit 0 clear
                        // in state 1, set while the state 10 one-shot plays.
                        flags &= -2;
                        resId = 65864;
                        break;

                    case 10:
                        flags |= 1;
                        resId = 65865;
                        forever = false;
                        break;
                }
                break;

            case 25:
                switch (newState) {
                    case 1:
                        flags &= -2;
                        resId = 65859;
                        break;

                    case 10:
                        flags |= 1;
                        resId = 65861;
                        forever = false;
                        break;
                }
                break;

            case 26:
                switch (newState) {
                    case 1:
                        flags |= 1;
                        resId = 65879;
                        break;

                    case 10:
                        flags &= -2;
                        resId = 65881;
                        forever = false;
                        break;
                }
                break;

            case 27:
                // Types 27, 31 and 36 set bit 0 in every state, not only in state 1.
                flags |= 1;
                switch (newState) {
                    case 1:
                        resId = 65871;
                        break;

                    case 10:
                        resId = 65862;
                        forever = false;
                        break;
                }
                break;

            case 28:
                switch (newState) {
                    case 1:
                        flags &= -2;
                        resId = 65867;
                        break;

                    case 10:
                        flags |= 1;
                        resId = 65866;
                        forever = false;
                        break;
                }
                break;

            case 29:
                switch (newState) {
                    case 1:
                        flags &= -2;
                        resId = 65870;
                        break;

                    case 10:
                        flags |= 1;
                        resId = 65858;
                        forever = false;
                        break;
                }
                break;

            case 30:
                switch (newState) {
                    case 1:
                        flags |= 1;
                        resId = 65885;
                        break;

                    case 10:
                        flags &= -2;
                        resId = 65882;
                        forever = false;
                        break;
                }
                break;

            case 31:
                flags |= 1;
                switch (newState) {
                    case 1:
                        resId = 65854;
                        break;

                    case 10:
                        resId = 65874;
                        forever = false;
                        break;
                }
                break;

            case 32:
                switch (newState) {
                    case 1:
                        flags &= -2;
                        resId = 65855;
                        break;

                    case 10:
                        flags |= 1;
                        resId = 65860;
                        forever = false;
                        break;
                }
                break;

            case 33:
                switch (newState) {
                    case 1:
                        flags &= -2;
                        resId = 65863;
                        break;

                    case 10:
                        flags |= 1;
                        resId = 65872;
                        forever = false;
                        break;
                }
                break;

            case 34:
                switch (newState) {
                    case 1:
                    case 8:
                        // States 1 and 8 share this resource and set bit 0; think moves state 8 to
                        // 12 after 500 time units.
                        flags |= 1;
                        resId = 65839;
                        break;

                    case 10:
                        flags &= -2;
                        resId = 65837;
                        forever = false;
                        break;

                    case 12:
                        flags &= -2;
                        resId = 65838;
                        forever = false;
                        break;
                }
                break;

            case 35:
                switch (newState) {
                    case 1:
                        flags |= 1;
                        resId = 65887;
                        break;

                    case 10:
                        flags &= -2;
                        resId = 65883;
                        forever = false;
                        break;
                }
                break;

            case 36:
                flags |= 1;
                switch (newState) {
                    case 1:
                        resId = 65873;
                        break;

                    case 10:
                        resId = 65869;
                        forever = false;
                        break;
                }
                break;

            case 37:
                switch (newState) {
                    case 1:
                        flags &= -2;
                        resId = 65868;
                        break;

                    case 10:
                        flags |= 1;
                        resId = 65856;
                        forever = false;
                        break;
                }
                break;

            case 38:
                switch (newState) {
                    case 1:
                        flags &= -2;
                        resId = 65857;
                        break;

                    case 10:
                        flags |= 1;
                        resId = 65853;
                        forever = false;
                        break;
                }
                break;

            case 40:
                switch (newState) {
                    case 1:
                    case 8:
                        resId = 65810;
                        break;

                    case 10:
                        resId = 65811;
                        forever = false;
                        break;
                }
                break;

            case 41:
                switch (newState) {
                    case 1:
                        // Types 41 to 44 attach the same resource in states 1, 9 and 10; update
                        // chooses their frames itself instead of advancing the animator, and think
                        // ends state 10 once getRemaining returns 0.
                        resId = 65843;
                        break;

                    case 9:
                    case 10:
                        resId = 65843;
                        forever = true;
                        break;
                }
                break;

            case 42:
                switch (newState) {
                    case 1:
                        resId = 65844;
                        break;

                    case 9:
                    case 10:
                        resId = 65844;
                        forever = true;
                        break;
                }
                break;

            case 43:
                switch (newState) {
                    case 1:
                        resId = 65842;
                        break;

                    case 9:
                    case 10:
                        resId = 65842;
                        forever = true;
                        break;
                }
                break;

            case 44:
                switch (newState) {
                    case 1:
                        resId = 65841;
                        break;

                    case 9:
                    case 10:
                        resId = 65841;
                        forever = true;
                        break;
                }
                break;

            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 96:
            case 97:
            case 98:
            case 99:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
            case 118:
            case 119:
            case 120:
            case 121:
            case 122:
                // Types 50 to 122 and 124 to 128 attach nothing in any state.
                resId = -1;
                break;

            case 123:
                // Type 123 sets bit 0 and shows one resource whatever the state.
                flags |= 1;
                resId = 65875;
                break;

            case 124:
            case 125:
            case 126:
            case 127:
            case 128:
                resId = -1;
                break;

            case 130:
                // Types 130 to 133 show one resource in any state, and draw adds number beside it.
                resId = 65877;
                break;

            case 131:
                resId = 65886;
                break;

            case 132:
                resId = 65880;
                break;

            case 133:
                resId = 65896;
                break;

            case 198:
            case 199:
                switch (newState) {
                    case 1:
                        // The resource depends on the angle at this moment; while the state stays
                        // 1, think reattaches the sprite for the current angle on each tick.
                        resId = resIdForAngle(newState);
                        break;

                    case 5:
                    case 6:
                    case 11:
                    case 12:
                        // These four play once without looping; think sends 5 back to 1 and 11 or
                        // 12 on to 13, while 6 has no exit in think.
                        resId = resIdForAngle(newState);
                        forever = false;
                        loop = false;
                        break;

                    case 13:
                        // State 13 leaves the last animation and startTime in place and only
                        // records the state.
                        state = newState;
                        return;
                }
                break;

            case 206:
                switch (newState) {
                    // Consumes one pending flag, checked in the order 8, 0x10, 0x20, 0x40, and
                    // clears it with XOR. Only set bits are toggled, so this acts as a clear. With
                    // no flag pending, the fallback resource is used.
                    case 4:
                        // Example: flags holding 0x18 give 65916 and leave 0x10, so the next state
                        // 4 entry picks 65915 and the one after that falls back to 65738.
                        if ((flags & 8) != 0) {
                            flags ^= 8;
                            resId = 65916;
                        } else if ((flags & 0x10) != 0) {
                            flags ^= 0x10;
                            resId = 65915;
                        } else if ((flags & 0x20) != 0) {
                            flags ^= 0x20;
                            resId = 65917;
                        } else if ((flags & 0x40) != 0) {
                            flags ^= 0x40;
                            resId = 65914;
                        } else {
                            resId = 65738;
                        }
                        forever = false;
                        break;

                    default:
                        // Any other state of type 206, including state 1 and state 4 already
                        // consumed, loops this resource forever.
                        resId = 65769;
                        break;
                }
                break;

            case 211:
            case 213:
            case 214:
            case 215:
                resId = -1;
                forever = false;
                break;

            case 5000:
                // The animation is set to run forever, but update picks frames for these types
                // from elapsed time rather than advancing the animator.
                resId = 65892;
                forever = true;
                break;

            case 5001:
                resId = 65893;
                forever = true;
                break;
        }
        // A resource id of 0 is treated like no resource.
        if (resId == 0) {
            resId = -1;
        }
        // Recorded even when it is -1, so update and draw skip an animator that has no attached
        // sprite.
        attachedResId = resId;
        // The bank sprite is attached to this object's own animator and then restarted, so each
        // state change replays from its start.
        if (resId != -1) {
            SpriteBank.getInstance().getSprite(resId).attach(animator);
            // The forever flag is passed as a repeat of -1 or 1.
            animator.start(0, forever ? -1 : 1, loop);
            animator.setSequence(0);
        }
        // state is written only after the attach; the branches for state 0 and for state 13 of
        // types 198 and 199 write it themselves before returning.
        state = newState;
    }

    /**
     * Any exception is swallowed, so a missing animation or a zero frame count makes the tick do
     * nothing rather than fail.
     */
    final void update(int deltaMs) {
        try {
            // An inactive object does nothing, so the clock, the track step and the frames stay
            // frozen.
            if (state == 7) {
                return;
            }
            if (type == 41 || type == 42 || type == 43 || type == 44) {
                if (state == 1) {
                    // Types 41 to 44 never call animator.update: state 1 pins frame 0, state 9
                    // derives the frame from time, and state 10 leaves the frame as it is.
                    animator.setFrame(0);
                } else if (state == 9) {
                    // Steps frames by elapsed time rather than by deltaMs. The frame shown is kept
                    // in the static launcherFrame, shared by all objects.
                    animator.setFrame(getElapsed() % animator.getFrameCount());
                    // Example: with 8 frames and 25 time units elapsed the frame is 25 % 8 = 1,
                    // and launcherFrame becomes that frame's bounds.
                    launcherFrame = animator.getBounds(animator.getFrameIndex());
                }
            } else if (type == 5000 || type == 5001) {
                // The frame is taken from elapsed time modulo the frame count, so it cycles
                // however often update runs.
                animator.setFrame(getElapsed() % animator.getFrameCount());
                // deltaMs is summed in stepTime. Each full 100 moves the object to the next of
                // 60 path points around point 0, and the remainder is kept.
                stepTime += deltaMs;
                // At most one step is taken per call. Example: stepTime 95 plus deltaMs 30 gives
                // 125, one step, and 25 kept; a single deltaMs of 250 also gives one step, and the
                // modulo then keeps only 50.
                if (stepTime >= 100) {
                    int baseX = GameEngine.getTrackValue(0, 0);
                    int baseY = GameEngine.getTrackValue(0, 1);
                    trackStep++;
                    trackStep %= 60;
                    stepTime %= 100;
                    if (type == 5000) {
                        // trackStep + 1 skips index 0, which the lines above read as the base
                        // point.
                        x = baseX + GameEngine.getTrackValue(trackStep + 1, 0);
                        y = baseY + GameEngine.getTrackValue(trackStep + 1, 1);
                    } else {
                        // Type 5001 mirrors the 5000 offset through the base point.
                        x = baseX - GameEngine.getTrackValue(trackStep + 1, 0);
                        y = baseY - GameEngine.getTrackValue(trackStep + 1, 1);
                    }
                }
            } else {
                if (animator != null && attachedResId != -1) {
                    // All other types advance by real elapsed milliseconds, but only while
                    // setState has attached something.
                    animator.update(deltaMs);
                }
            }
        } catch (Exception _ex) {
        }
    }

    /**
     * Applies the state transitions that depend on time or on the animation: general rules first
     * (inactive, deferred start, end of state 4), then a per-type switch, then the type 212
     * lifetime check. Every transition goes through setState, so each one restamps startTime.
     */
    final void think() {
        if (state == 7) {
            return;
        }
        // This is the deferred start from setup; the rest of the method then sees state 1.
        if (state == 0) {
            setState(1);
        }
        // For types with no art in state 4, such as 211 and 215, this depends on what isFinished
        // reports for an animator with nothing attached.
        if (state == 4 && animator.isFinished()) {
            setState(7);
            return;
        }
        switch (type) {
            case 23:
            case 40:
                // After 200 time units in state 8 this switches to state 10. It then falls through
                // into the shared case, which returns to state 1 when that animation finishes.
                if (state == 8 && getElapsed() > 200) {
                    setState(10);
                }
            case 2:
            case 3:
            case 22:
            case 26:
            case 27:
            case 30:
            case 31:
            case 35:
            case 36:
                // Types 2, 3, 22, 26, 27, 30, 31, 35 and 36 have one rule: the state 10 one-shot
                // returns to state 1 when it finishes.
                switch (state) {
                    case 10:
                        if (animator.isFinished()) {
                            setState(1);
                        }
                        break;
                }
                break;

            case 34:
                // After 500 time units in state 8 this goes to 12. Once a 10 or 12 animation
                // finishes, the object goes back to 1.
                if (state == 8 && getElapsed() > 500) {
                    setState(12);
                    return;
                }
                // Example: in state 12 with the animation still running the method ends at the
                // break; in state 10 or 12 with it finished, the object goes back to state 1.
                if ((state != 12 && state != 10) || !animator.isFinished()) {
                    break;
                }
                setState(1);
                return;

            case 41:
            case 42:
            case 43:
            case 44:
                // State 9 has no exit in this method; only state 10 returns to 1, once
                // getRemaining returns 0.
                if (state == 10 && animator.getRemaining() == 0) {
                    setState(1);
                    return;
                }
                break;

            case 198:
            case 199:
                switch (state) {
                    case 1:
                        // While idle, the animation for the current angle is attached again on
                        // every tick, so angle changes take effect. The attach is not restarted.
                        SpriteBank.getInstance().getSprite(resIdForAngle(state)).attach(animator);
                        break;

                    case 5:
                        // Type 198 or 199 state 5 returns to the idle state 1 once its one-shot
                        // ends, and setState then picks the resource for the current angle.
                        if (animator.isFinished()) {
                            setState(1);
                            return;
                        }
                        break;

                    case 11:
                    case 12:
                        if (animator.isFinished()) {
                            // State 13 has no branch in the switch above, so once reached the
                            // object stays in 13 as far as this method goes.
                            setState(13);
                            return;
                        }
                        break;

                    case 6:
                        // State 6 has no transition here.
                        return;
                }
                // Types 198 and 199 always return here, so the type 212 check below is never
                // reached for them.
                return;
        }
        // Example: 2000 time units after state 1 began, at several ticks per unit or fewer, z has
        // grown by 170 for each tick that ran, and the object then becomes inactive.
        if (type == 212) {
            // Type 212 lasts 2000 time units and is then deactivated. Until then, z grows by
            // 170 on every tick with no wrap.
            if (getElapsed() > 2000) {
                setState(7);
                return;
            }
            z += 170;
        }
    }

    /**
     * Draws the attached animation at the projected screen position. Only type 206 is tested
     * against the view with world.isInView, so other types are drawn without a culling test here.
     */
    final void draw(Graphics g) {
        if (state == 7) {
            return;
        }
        if (animator != null && attachedResId != -1) {
            // The same projection as getScreenX and getScreenY.
            int sx = GameEngine.toScreenX(x, y);
            // z is passed as the vertical input of the projection. For type 206 the terrain
            // height h is used in its place.
            int sy = GameEngine.toScreenY(x, y, z);
            if (type == 206) {
                int h = GameEngine.getHeightAt(x, y);
                int zx = GameEngine.toScreenX(x, y);
                int zy = GameEngine.toScreenY(x, y, h);
                // In state 1 an extra sprite is drawn at ground level. It is followed by the
                // culling test at the object's own position, so that extra sprite can show even
                // when the body is culled.
                if (state == 1) {
                    // The test point is raised by a third of halfTileH above the projected point,
                    // while the sprite itself is drawn at the unraised point.
                    if (world.isInView(zx, zy - GameEngine.halfTileH / 3, x, y)) {
                        SpriteBank.getInstance().getSprite(65719).draw(g, zx, zy);
                    }
                    if (!world.isInView(sx, sy - GameEngine.halfTileH / 3, x, y)) {
                        return;
                    }
                } else {
                    if (!world.isInView(sx, sy - GameEngine.halfTileH / 3, x, y)) {
                        return;
                    }
                }
            }
            // Reached for type 206 only when the body passed the view test, and for every other
            // type whenever something is attached.
            animator.draw(g, sx, sy);
            // These types get a second frame drawn at the first frame's offset of track 0.
            if (type == 130 || type == 131 || type == 132 || type == 133) {
                Rect first = animator.getAnimation().getTrack(0).getFrame(0);
                int ox = first.x;
                int oy = first.y;
                // The number is placed at the position of frame 0 of track 0, not at the frame
                // currently shown.
                world.drawNumber(g, 65697, number, sx + ox, sy + oy);
            }
        }
    }

    /**
     * Matches the point draw uses, so callers can place things at the object's drawn position.
     */
    public final int getScreenX() {
        return GameEngine.toScreenX(x, y);
    }

    /**
     * Uses z, so for type 206 this is the body position, not the ground-level point draw uses for
     * its extra sprite.
     */
    public final int getScreenY() {
        return GameEngine.toScreenY(x, y, z);
    }

    public final void setSpeed(int newSpeed) {
        // With a zero speed the ratio cannot be formed, so nothing changes, not even speed itself;
        // an object whose speed is still 0 can never be rescaled here.
        if (speed != 0) {
            // Ratio of new to old speed in 16.16 fixed point, e.g. old 256, new 512 gives mul
            // 131072 (2.0), so velocityZ 10 becomes 20.
            int mul = (newSpeed << 16) / speed;
            // mul already holds the ratio, so changing speed here does not affect the scaling
            // below.
            speed = newSpeed;
            // Products are computed in int before the shift, so a large velocityZ times mul can
            // overflow.
            velocityZ = velocityZ * mul >> 16;
            // Integer division in mul and the arithmetic shift both round down. Example: halving
            // gives mul 32768, and velocityX -3 becomes -98304 >> 16 = -2, not -1.
            velocityX = velocityX * mul >> 16;
            velocityY = velocityY * mul >> 16;
        }
    }

    /**
     * Point 0 is the object position. Points 1..59 are absolute positions on a circle, not offsets
     * from x and y. The index steps in 1/60 turns of 1024 units, for example i = 16 gives 15 *
     * 1024 / 60 = 256, a quarter turn.
     */
    public final int[][] buildTrack() {
        // A new array on every call; each row holds an x and a y.
        int points[][] = new int[60][2];
        points[0][0] = x;
        points[0][1] = y;
        for (int i = 1; i < 60; i++) {
            // Minus binds tighter than the shift, so this is (i - 1) * 1024 / 60; the last point,
            // i = 59, gives 58 * 1024 / 60 = 989.
            int angle = (i - 1 << 10) / 60;
            // Converted to pixels and then scaled by 4.
            int tx = FixedMath.toPixels(MathUtil.cos(angle)) << 2;
            int ty = FixedMath.toPixels(MathUtil.sin(angle)) << 2;
            points[i][0] = tx;
            points[i][1] = ty;
        }

        // The circle points do not depend on x or y, so only row 0 changes between calls.
        return points;
    }

}
