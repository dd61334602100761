import java.util.Hashtable;
import java.util.Vector;

/**
 * Cache of loaded animations, one shared Sprite per id.
 */
public final class SpriteBank {
    private static SpriteBank instance;
    private final Hashtable sprites = new Hashtable();
    /**
     * Ids queued by enqueue, loaded one at a time by load.
     */
    private final Vector queue = new Vector();

    public static SpriteBank getInstance() {
        if (instance == null) {
            instance = new SpriteBank();
        }
        return instance;
    }

    /**
     * The shared player of id, loaded on first use; -1 gives an empty player.
     */
    public Sprite getSprite(int id) {
        Integer key = new Integer(id);
        Sprite sprite = (Sprite) sprites.get(key);
        if (sprite == null) {
            sprite = new Sprite(id);
            sprites.put(key, sprite);
        }
        return sprite;
    }

    /**
     * Queues the ids that are neither loaded nor queued yet; -1 is skipped.
     */
    public void enqueue(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            Integer key = new Integer(ids[i]);
            if (ids[i] != -1 && !sprites.containsKey(key) && !queue.contains(key)) {
                queue.addElement(key);
            }
        }
    }

    /**
     * Empties the cache and the queue.
     */
    void clear() {
        sprites.clear();
        queue.removeAllElements();
    }

    /**
     * Loads queued entry index, if there is one.
     */
    public void load(int index) {
        if (index < queue.size()) {
            getSprite(((Integer) queue.elementAt(index)).intValue());
        }
    }

}
