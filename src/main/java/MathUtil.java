/**
 * Integer trigonometry with 1024 angle units per turn and results scaled so that 1.0 is 1024.
 */
public final class MathUtil {
    /**
     * Cosine of each angle, 0 to 1023; the first half falls from 1024 to -1024.
     */
    public static int[] cosTable;

    public static void init() {
        if (cosTable != null) {
            return;
        }
        cosTable = new int[1024];
        for (int i = 0; i < 1024; i++) {
            cosTable[i] = (int) Math.floor(Math.cos(i * Math.PI / 512) * 1024 + 0.5);
        }
    }

    public static int cos(int angle) {
        init();
        return cosTable[angle & 1023];
    }

    public static int sin(int angle) {
        return cos(angle - 256);
    }

    /**
     * Integer square root, rounded down; negative values give 0.
     */
    public static int sqrt(int value) {
        if (value <= 0) {
            return 0;
        }
        int root = 0;
        for (int bit = 1 << 30; bit != 0; bit >>= 2) {
            if (value >= root + bit) {
                value -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return root;
    }

    /**
     * Blends two RGB colours channel by channel: pos 0 gives from, pos max gives to.
     */
    public static int lerpColor(int from, int to, int max, int pos) {
        int color = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = from >> shift & 0xff;
            int b = to >> shift & 0xff;
            color |= (a + (b - a) * pos / max & 0xff) << shift;
        }
        return color;
    }
}
