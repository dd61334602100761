/**
 * Challenge-mode items, numbered from 1: the level file of each item, the items of each
 * difficulty and of each of the four categories whose icons QuestGame draws.
 */
public final class ItemTable {
    /**
     * Level resource id of item n at index n - 1: easy plays levels 66001-66010, normal
     * 66006-66015, hard 66011-66020.
     */
    public static final int[] levelIds = {
        66001, 66002, 66003, 66004, 66005, 66006, 66007, 66008, 66009, 66010,
        66006, 66007, 66008, 66009, 66010, 66011, 66012, 66013, 66014, 66015,
        66011, 66012, 66013, 66014, 66015, 66016, 66017, 66018, 66019, 66020,
    };
    public static final int[] modeARange = { 1, 10 };
    public static final int[] modeBRange = { 11, 20 };
    public static final int[] modeCRange = { 21, 30 };
    /**
     * Categories by course: items on levels 66001-66005, 66006-66010, 66011-66015 and
     * 66016-66020.
     */
    public static final int[] category1Range = { 1, 5 };
    public static final int[] category2Range = { 6, 15 };
    public static final int[] category3Range = { 16, 25 };
    public static final int[] category4Range = { 26, 30 };
}
