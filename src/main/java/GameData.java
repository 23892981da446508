/**
 * Constant tables for the rest of the program: a colour palette, two rows of weights, letter and
 * word strings, pairs of reward numbers, rows of four unit stats, a price grid and the two
 * sound-setting labels.
 */
public interface GameData {
    // colour palette
    public static final int[] palette = { 0xFFFF00, 0x00FF00, 0x0000FF, 0xFF0000, 0xFFFF00FF, 0xFF00FFFF, 0xFF990099, 0xFF009900,
            0xFF440099, 0x55002233, 0xFF886600, 0xFF777711 };

    /**
     * The rows differ in length: the first has eight entries and the second four, so indexing must
     * stay within each row's own length.
     */
    public static final short itemWeights[][] = { { 250, 250, 180, 120, 90, 60, 48, 5 }, { 320, 320, 320, 40 } };

    public static final String letterNames[] = { "A", "C", "E", "G", "W", "K", "L", "M", "N", "P", "R" };

    public static final String wordList[] = { "AREA", "KEEN", "RACE", "CAKE", "ECML", "ERKN", "GRKN", "GALP", "REPH" };

    /**
     * Nine two-number rows; the first number of each is a multiple of 5000.
     */
    public static final int[][] bonusRewards = { { 25000, 1 }, { 50000, 1 }, { 25000, 2 }, { 50000, 2 },
            { 75000, 2 }, { 25000, 3 }, { 50000, 3 }, { 75000, 3 }, { 60000, 4 } };

    public static final byte[][] unitStats = { { 4, 5, 11, 7 }, { 4, 5, 6, 7 }, { 9, 8, 11, 7 }, { 11, 11, 11, 11 } };

    // -1 = unused
    public static final short[][] priceTable = {
            { 1000, 1000, 1000, -1, 250, 400 },
            { 1500, 1500, 1500, -1, 250, 400 },
            { 3000, 3000, 3000, -1, 250, 400 },
            { 5000, 5000, 5000, -1, 250, 400 },
            { 7500, 7500, 7500, -1, 250, 400 },
            { -1, -1, -1, -1, 250, 400 } };

    // sound setting labels
    public static final String[] soundLabels = { "SOUND OFF", "SOUND ON" };
}
