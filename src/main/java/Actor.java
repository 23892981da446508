/**
 * One entity of the game world: a moving actor with an optional sprite, or a
 * background tile map. Instances live in a fixed pool.
 */
public abstract class Actor {
    static final int KIND_MOVER = 1;
    static final int KIND_BACKGROUND = 2;
    /**
     * Slots 0-43 hold ToneChannel and 44-47 TileMap; the casts in newMover and newBackground rely on
     * this split, so change the static block and the acquire ranges together.
     */
    public static Actor[] pool = new Actor[48]; // 44 movers + 4 backgrounds
    static {
        for (int i = 0; i < 44; i++)
            pool[i] = new ToneChannel();
        for (int i = 44; i < 48; i++)
            pool[i] = new TileMap();
    }
    public static int viewX;
    public static int viewY;
    public static int nextId;
    public static int stepCount;

    public static TileMap newBackground() {
        TileMap map = (TileMap)acquire(44, 48);
        if (map == null)
            return null;
        map.kind = KIND_BACKGROUND;
        // Four extra attributes, so setAttr indices 3 to 6 are valid.
        map.attrs = new int[4];
        return map;
    }

    public static ToneChannel newMover() {
        ToneChannel mover = (ToneChannel)acquire(0, 44);
        if (mover == null)
            return null;
        mover.kind = KIND_MOVER;
        // Replaced on every acquire; setAttr indices 3 to 34 are valid.
        mover.attrs = new int[32];
        return mover;
    }

    /**
     * A slot counts as free while its kind is 0. Returns null when every slot in [from, to) is
     * taken.
     */
    private static Actor acquire(int from, int to) {
        int i = from;
        while (i < to && pool[i].kind != 0)
            i++;
        if (i == to)
            return null;
        pool[i].reset();
        return pool[i];
    }

    public static void resetPool() {
        for (int i = 0; i < 48; i++)
            pool[i].reset();
        resetCounters();
        GameView.collectGarbage();
    }

    public static void resetCounters() {
        stepCount = 0;
        nextId = 0;
        viewY = 0;
        viewX = 0;
    }

    public Sprite sprite;
    public String name;
    public int[] attrs;
    public int posX, posY;
    public int tileX;
    public int tileY;
    public byte tag;
    public byte kind;
    public boolean active;

    public abstract void reset();

    public void setAttr(int index, int value) {
        switch (index) {
            case 0 -> posX = value;
            case 1 -> posY = value;
            case 2 -> tag = (byte)value;
            // Indices 0-2 map to fields, so attribute n lives at attrs[n - 3].
            default -> attrs[index - 3] = value;
        }
    }
}
