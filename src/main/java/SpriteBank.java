/**
 * Cache of loaded animations, one shared Sprite per id.
 */
public final class SpriteBank {
    public static SpriteBank getInstance() {
        throw new UnsupportedOperationException("issue 5");
    }

    public Sprite getSprite(int id) {
        throw new UnsupportedOperationException("issue 5");
    }

    public void load(int[] ids) {
        throw new UnsupportedOperationException("issue 5");
    }

    void clear() {
        throw new UnsupportedOperationException("issue 5");
    }

    public void load(int index) {
        throw new UnsupportedOperationException("issue 5");
    }

}
