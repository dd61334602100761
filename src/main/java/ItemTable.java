/**
 * Challenge-mode items: the level of each item, the ranges of the three difficulties and the four categories.
 */
public final class ItemTable {
    public static final int[] itemTextIds = {};
    public static final int[] modeARange = {};
    public static final int[] modeBRange = {};
    public static final int[] modeCRange = {};
    public static final int[] category1Range = {};
    public static final int[] category2Range = {};
    public static final int[] category3Range = {};
    public static final int[] category4Range = {};
}
