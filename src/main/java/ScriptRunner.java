/*
 * Runs compiled scripts stored as 16-bit words in one shared code array, which loadData reads from
 * the "/m.dat" resource together with a table mapping script names to their start indices. A fixed
 * pool of runners each holds a codeBase (the index of its script's entry-address table), a pc and
 * an optional actor; allocate claims a free slot, and start jumps to an entry and interprets
 * instructions until a wait or stop opcode yields. updateAll and renderAll first re-sort the pool
 * by layer when needed, then run every script, update the movers and draw the actors in that
 * order. Registers, the decoded string buffer, the current sprite and up to 16 MIDI players are
 * shared by all runners.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The interpreter. A pool of these executes compiled scripts between frames
 * (update) and while drawing (render); each owns an actor and a
 * read cursor into the shared {@code code} array. Most opcodes are executed
 * inline here; the long tail goes to {@link GameController}.
 */
public class ScriptRunner {
    /**
     * Shared by every runner: opcode 15 loads one, and opcode 20 uses one to index a jump table.
     */
    public static final short[] registers = new short[16];
    /**
     * When false, renderAll only draws; scripts, mover updates and actor logic are held. clearAll
     * sets it back to true.
     */
    public static boolean needsUpdate = true;

    // =====================================================================
    // Pool and shared state
    // =====================================================================
    public static ScriptRunner[] pool = new ScriptRunner[72];
    static {
        // A slot counts as free while its codeBase is 0, so no live script can start at index 0.
        for (int i = 0; i < 72; i++)
            pool[i] = new ScriptRunner();
    }
    /**
     * Stands outside the pool and is used by run and startAt for one-shot scripts; updateAll and
     * renderAll never run it.
     */
    public static ScriptRunner player = new ScriptRunner();
    /**
     * Cleared by setLayer so that the next updateAll or renderAll calls sortPool first.
     */
    public static boolean sorted = false;
    /**
     * End of the range that is scheduled and drawn. allocate grows it by one only when the free
     * slot it picks is exactly at the end, and clearAll resets it to 0.
     */
    public static int activeCount = 0;
    /**
     * Script addresses, jump targets and resource descriptors are all indices into this array.
     */
    public static short[] code;
    /**
     * Parallel to nameIds: names[i] is the script whose code base is nameIds[i], read as unsigned.
     */
    public static String[] names;
    public static short[] nameIds;
    public static Graphics graphics;

    /**
     * Index of the next instruction word; any value below 1 (0 after release, -1 after an end)
     * makes runScript return without doing anything.
     */
    public int pc;
    /**
     * Lower layers come first in the pool, so they run first and are drawn underneath.
     */
    public byte layer; // sort key for the pool order
    /**
     * Entry n of this script starts at code[codeBase + n]; 0 marks the runner as a free pool slot.
     */
    public int codeBase;
    public Actor actor;

    /**
     * The reorder is lazy: sortPool runs on the next update or render.
     */
    public void setLayer(int value) {
        layer = (byte)value;
        sorted = false;
    }

    /**
     * Searches only the first 256 table words for the address and returns its position; aborts when
     * none matches.
     */
    private int findCode(int address) {
        // Linear scan, so it returns the lowest entry index whose address matches.
        int i = 0;
        while (i < 256 && code[codeBase + i] != address)
            i++;
        if (i == 256) {
            GameView.midlet.abort();
            return -1;
        }
        return i;
    }

    /**
     * Jumps to an entry without running it; for a mover it also resets the animation state so the
     * new entry starts from step 0 with no pending wait.
     */
    public void setTarget(int entry) {
        pc = code[codeBase + entry];
        if ((actor != null) && (actor.attrs != null) && (actor.kind == Actor.KIND_MOVER)) {
            ToneChannel mover = (ToneChannel)actor;
            // clear the first four attributes
            for (int j = 0; j < 4; j++)
                mover.attrs[j] = 0;
            // Records the entry index, as opcode 17 does after its jump.
            mover.phase = (byte)entry;
            mover.moving = false;
            mover.animating = true;
            mover.animStep = 0;
            mover.frameTimer = 0;
            mover.waitFrames = 0;
        }
    }

    public ScriptRunner() {
    }

    /**
     * One decoded string at a time; strBuf[0] receives the length byte and the text follows from
     * strBuf[1], so each decode overwrites the last.
     */
    public static byte[] strBuf = new byte[256];
    public static int stringLength = 0;

    /** Decode an inline length-prefixed string at index; returns index after it. */
    public static int decodeString(int index) {
        // The low byte of the first word is the length; words are copied little-endian, low byte
        // first.
        stringLength = code[index] & 0xff;
        // Byte count copied, including the length byte, rounded up to an even number: length 5
        // gives 8 bytes (4 words), length 4 gives 6 bytes (3 words).
        int words = stringLength + 2 + (stringLength & 1);
        int out = 0;
        for (; out < words; out += 2) {
            strBuf[out] = (byte)(code[index] & 0xff);
            strBuf[1 + out] = (byte)(code[index] >> 8 & 0xff);
            index++;
        }
        // Zero terminator after the copied bytes, which setEncodedText relies on to find the end.
        strBuf[out] = 0;
        // Index of the first word after the string, so callers can continue decoding there.
        return index;
    }

    /** skip count inline strings, then decode the next one */
    public static int skipBlocks(int index, int count) {
        // Each skipped string advances by the same word count decodeString uses: a length of 5
        // advances 4 words.
        while (count-- > 0) {
            stringLength = code[index] & 0xff;
            index += (stringLength + 2 + (stringLength & 1)) / 2;
        }
        return decodeString(index);
    }

    // =====================================================================
    // Main control
    // =====================================================================

    /** Sort object pool on layer to make rendering right. */
    public static void sortPool() {
        // Exchange sort of the active range by ascending layer, so higher layers run and draw
        // later, on top. Order among equal layers is not kept.
        for (int i = 0; i < activeCount - 1; i++) {
            // a holds the smallest layer seen so far for slot i; when a later slot has a lower
            // layer they swap and a becomes that runner, so after the inner loop slot i holds the
            // minimum. Layers [3, 1, 2] become [1, 3, 2] after the first pass.
            ScriptRunner a = pool[i];
            for (int j = i; j < activeCount; j++) {
                ScriptRunner b = pool[j];
                if (a.layer > b.layer) {
                    pool[i] = b;
                    pool[j] = a;
                    a = b;
                }
            }
        }
    }

    /**
     * Zeroing codeBase frees the slot for allocate and zeroing pc stops the script; activeCount is
     * left unchanged, so the slot stays in the scheduled range.
     */
    private void release() {
        if (actor != null)
            actor.reset();
        actor = null;
        codeBase = 0;
        pc = 0;
    }

    /**
     * Public entry point to release.
     */
    public void free() {
        release();
    }

    /**
     * Runs the script at once, up to its first yield; for an actor tagged 1 a pending wait is
     * cleared first, otherwise runScript would only count down and return.
     */
    public void start(int offset) {
        pc = code[codeBase + offset];
        if ((actor != null) && (actor.tag == 1))
            ((ToneChannel)actor).waitFrames = 0;
        runScript();
    }

    // =========================================================================
    // Script interpreter
    // =========================================================================

    public void runScript() {
        // 0 means released, -1 means ended by opcode 19 arg 1.
        if (pc < 1)
            return;
        // Any actor whose kind is not background is treated as a mover, so opcodes for the other
        // kind must not reach a runner without one.
        ToneChannel mover = null;
        TileMap background = null;
        if (actor != null) {
            if (actor.kind != Actor.KIND_BACKGROUND)
                mover = (ToneChannel)actor;
            else
                background = (TileMap)actor;
        }
        // A pending wait uses up this call without executing any instruction.
        if ((mover != null) && mover.waitFrames > 0) {
            --mover.waitFrames;
            return;
        }
        while (true) {
            // Each instruction word holds the opcode in its low byte and an argument in its high
            // byte; the two following words are read ahead as p1 and p2 whether used or not. Each
            // case advances pc past the operands it consumes, and the ++pc at the end of the loop
            // skips the opcode word itself.
            short opcode = code[pc];
            int op = opcode & 0xff;
            int arg = opcode >> 8 & 0xff;
            short p1 = code[1 + pc];
            short p2 = code[2 + pc];
            switch (op) {
                case 0:
                    break;
                // The table of addresses follows the opcode word directly; the -1 cancels the ++pc
                // at the end of the loop.
                case 20:
                    // jump through a table indexed by a register
                    pc = code[1 + pc + registers[arg]] - 1;
                    break;
                // The -1 cancels the loop's ++pc, so execution continues exactly at p1.
                case 18:
                    // jump to an absolute address
                    pc = p1 - 1;
                    break;
                case 17:
                    // jump to an entry of this script's table, looked up by value when arg is 255
                    int index;

                    // With arg below 255 p1 is not used; with 255 p1 is an address that findCode
                    // turns back into an entry index.
                    if (arg < 255)
                        index = arg;
                    else
                        index = findCode(p1);
                    pc = code[codeBase + index] - 1;
                    if (mover != null)
                        mover.phase = (byte)index;
                    break;
                case 21:
                    // built-in operation
                    pc += GameController.executeOp(this, arg, p1, p2);
                    break;
                case 12:
                    // wait a number of frames
                    if (arg == 255)
                        mover.waitFrames = mover.animFrames;
                    else
                        mover.waitFrames = (byte)(arg - 1);
                    // Arg 3 sets a counter of 2: the next two calls only count down and the third
                    // resumes after this instruction. Arg 255 waits animFrames, set by opcode 11.
                    pc++;
                    // Returning with pc already past this instruction means the wait resumes after
                    // it.
                    return;
                case 19:
                    // stop running for now
                    switch (arg) {
                        case 1:
                            // end the script
                            pc = -1;
                            // Any negative pc makes every later runScript return at once.
                            break;
                        case 2:
                            // release the actor
                            release();
                            // release also zeroes pc and codeBase, so the script stops and its
                            // slot becomes free.
                            break;
                        case 0:
                            // continue next frame
                            pc++;
                            break;
                    }
                    // Any arg other than 0, 1 or 2 leaves pc on this instruction, so the next call
                    // executes it again.
                    return;
                case 3:
                    // create a mover (0) or a background actor
                    if (arg == 0)
                        actor = mover = Actor.newMover();
                    else
                        actor = background = Actor.newBackground();
                    // When the chosen actor range is full, newMover or newBackground returns null
                    // and the runner is left without an actor.
                    break;
                case 4:
                    // start another script, optionally placed relative to this actor
                    pc++;
                    if (arg < 3) {
                        ScriptRunner process = allocate(p1);
                        process.start(0);
                        if (arg > 0) {
                            // The two offset words are scaled by 1024 to match the units of posX
                            // and posY: an offset of 3 becomes 3072.
                            int xrel = code[++pc];
                            int yrel = code[++pc];
                            int fx = xrel * 1024;
                            int fy = yrel * 1024;
                            // Entry 2 runs before the position is assigned below, so any position
                            // it sets is overwritten.
                            process.start(2);
                            if (arg == 2) {
                                // The x offset is mirrored when this actor is flipped,
                                // and the flag passes to the new actor.
                                if (mover.flipped)
                                    fx = -fx;
                                ((ToneChannel)process.actor).flipped = mover.flipped;
                                // With arg 2 the offset is relative to this mover: offset 3 on a
                                // flipped mover at posX 10000 gives 10000 - 3072 = 6928.
                                fx += mover.posX;
                                fy += mover.posY;
                            }
                            process.actor.posX = fx;
                            process.actor.posY = fy;
                        }
                        // Inside a player script, later instructions such as opcode 13 then act on
                        // the actor just spawned.
                        if (this == player)
                            player.actor = process.actor;
                    }
                    break;
                case 13:
                    // set an actor attribute
                    pc++;
                    // Index 0 and 1 set posX and posY with the raw value, 2 sets the tag, and
                    // higher indices write attrs[index - 3].
                    actor.setAttr(arg, p1);
                    break;
                case 15:
                    // load a register
                    pc++;
                    registers[arg] = p1;
                    break;
                case 25:
                    // sounds
                    switch (arg) {
                        // p1 is a sound descriptor: code[p1] is 0xFFFF until loaded, then holds
                        // the player slot.
                        case 0:
                            loadSound(p1);
                            break;
                        case 1:
                            playSoundAt(p1, 1);
                            break;
                        case 2:
                            // switch to another entry if it differs from the current one
                            int v = code[p1];
                            if (v != currentMusic) {
                                stopSounds();
                                playSoundAt(p1, 0);
                                currentMusic = v;
                            }
                            break;
                        case 3:
                            stopSounds();
                            currentMusic = -1;
                            // Arg 3 has no operand word, so this cancels the pc++ below.
                            --pc;
                            break;
                    }
                    // Skips the p1 word that args 0 to 2 use.
                    pc++;
                    break;
                case 5:
                    mover.setFlag(arg, true);
                    break;
                case 6:
                    mover.setFlag(arg, false);
                    break;
                case 7:
                    setLayer(arg);
                    break;
                case 8:
                    // Must be set before opcode 11 mode 0, which multiplies by it.
                    mover.frameTicks = (byte)arg;
                    break;
                case 9:
                    mover.anchor = (byte)arg;
                    break;
                case 10:
                    mover.flipped = !mover.flipped;
                    break;
                case 11:
                    // select a step table (arg < 2) or stop animating
                    mover.mode = (byte)arg;
                    // Arg 0 or 1 consumes p1, the step table's address; any higher arg stops
                    // animating.
                    if (arg < 2) {
                        mover.animTable = p1;
                        mover.animStep = 0;
                        mover.frameTimer = 0;
                        // The low byte of the table's first word is the step count. Mode 0 sets
                        // animFrames to count times frameTicks, so opcode 8 must come first: 4 steps
                        // at period 3 give 12.
                        mover.animSteps = (byte)(code[p1] & 0xff);
                        if (arg == 1) {
                            // Arg 1 tables hold pairs, so the count is halved and animFrames sums the
                            // values read at offsets 2, 4 and so on.
                            mover.animSteps /= 2;
                            mover.animFrames = 0;
                            for (int i = 1; i <= mover.animSteps; i++)
                                mover.animFrames += mover.readAnimByte(i * 2);
                        }
                        else
                            mover.animFrames = (byte)(mover.animSteps * mover.frameTicks);
                        pc++;
                    }
                    else
                        mover.animating = false;
                    break;
                case 22:
                    // set the drawing colour
                    graphics.setColor(arg & 0xff, p1 & 0xff, p1 >> 8 & 0xff);
                    pc++;
                    break;
                case 23:
                    // fill a rectangle (0) or draw the current text (1)
                    switch (arg) {
                        case 0:
                            // Four operand words follow the instruction: x, y, width and height
                            // for the fill, or x, y, style and align for the text.
                            graphics.fillRect(p1, p2, code[3 + pc], code[4 + pc]);
                            pc += 4;
                            break;
                        case 1:
                            TextRenderer.layoutAndDraw(p1, p2, code[3 + pc], code[4 + pc]);
                            pc += 4;
                            break;
                    }
                    break;
                case 24:
                    // text setup
                    pc++;
                    // Args 0 to 2 consume p1; args 3 and 4 have no operand, so they cancel the
                    // pc++ above.
                    switch (arg) {
                        case 0:
                            TextRenderer.fontSheet = Sprite.getCached(p1);
                            // The font sheet is set up as a 4 by 16 grid of 6 by 8 pixel cells,
                            // matching how layoutAndDraw indexes it.
                            TextRenderer.fontSheet.setFrameGrid(4, 16);
                            break;
                        case 1:
                            TextRenderer.smallFont = Sprite.getCached(p1);
                            break;
                        case 2:
                            // Draws nothing here; the decoded text is stored for a later opcode 23
                            // arg 1.
                            decodeString(p1);
                            TextRenderer.setEncodedText(strBuf);
                            break;
                        case 3:
                            TextRenderer.shaking = true;
                            --pc;
                            break;
                        case 4:
                            TextRenderer.shaking = false;
                            --pc;
                            break;
                    }
                    break;
                case 1:
                    // sprite loading and drawing
                    switch (arg & 0xf) {
                        case 0:
                            ++pc;
                            Sprite.loadAnimated(p1, (arg & 0x80) != 0 ? p1 + 3 : 0, ((arg & 0x40) == 0));
                            if (actor != null)
                                actor.sprite = Sprite.getCached(p1);
                            break;
                        case 1:
                            ++pc;
                            // Unlike case 0, only an arg of exactly 129 passes p1 + 3, so no other
                            // high bits may be set.
                            currentSprite = Sprite.loadSprite(p1, (arg == 129) ? p1 + 3 : 0);
                            if (actor != null)
                                actor.sprite = currentSprite;
                            break;
                        case 4:
                            Sprite.firstSlot = Sprite.usedSlots;
                            break;
                        case 3:
                            Sprite.firstSlot = 0;
                            Sprite.releaseAll();
                            break;
                        case 5:
                            // p1 names the cached sprite, p2 and the next two words are the draw
                            // arguments; four operand words in all.
                            Sprite.getCached(p1).draw(p2, code[pc + 3], code[pc + 4]);
                            pc += 4;
                            break;
                        case 2:
                            currentSprite = Sprite.loadSprite(p1, (arg == 130) ? p1 + 3 : 0);
                            // The low byte of p2 gives the first grid value and the high byte the
                            // second; p1 and p2 are both consumed.
                            currentSprite.setFrameGrid(p2 & 0xff, p2 >> 8);
                            if (actor != null)
                                actor.sprite = currentSprite;
                            pc += 2;
                            break;
                        case 6:
                        case 7:
                            // Acts on the sprite set by the most recent case 1 or 2 of this
                            // opcode, shared across all runners.
                            currentSprite.mirrored = true;
                            break;
                    }
                    break;
                case 2:
                    // tile map setup
                    pc++;
                    switch (arg) {
                        case 1:
                            pc++;
                            background.allocateTiles(p1, p2);
                            break;
                        case 2:
                            background.paintTiles();
                            break;
                        case 3:
                            // renderAll re-enters this background's script at this address on
                            // every draw.
                            background.drawEntry = p1;
                            break;
                        case 4:
                            background.tileMask = (byte)p1;
                            break;
                        case 0:
                            background.loadFromData(p1);
                            break;
                    }
                    break;
                // Unknown opcodes are ignored and only the opcode word is skipped.
                default:
                    break;
            }
            ++pc;
        }
    }

    // =====================================================================
    // Pool scheduling
    // =====================================================================

    public static void run(String name) {
        // Runs entry 0 of the named script on the player runner, with no pool slot taken.
        startAt(name, 0);
    }

    private static void startAt(String name, int offset) {
        // An unknown name gives code base 0, so the entry address is then read from the start of
        // the code array.
        player.codeBase = indexOfName(name);
        player.actor = null;
        player.start(offset);
        // Cleared again so the spawned actor is not left attached to the player runner.
        player.actor = null;
    }

    public static ScriptRunner createFor(String script) {
        // The runner stays scheduled in the pool until its script releases it or clearAll runs.
        ScriptRunner r = allocate(indexOfName(script));
        r.start(0);
        return r;
    }

    public static ScriptRunner allocate(int base) {
        int i = 0;
        // Takes the lowest free slot, so slots freed inside the active range are reused before the
        // range grows.
        while (i < 72 && pool[i].codeBase != 0)
            i++;
        if (i == 72) {
            GameView.midlet.abort();
            return null;
        }
        if (i == activeCount)
            activeCount++;
        ScriptRunner runner = pool[i];
        // Resets any actor left by the slot's previous script before the new base is set.
        runner.release();
        runner.codeBase = base;
        return runner;
    }

    public static void clearAll() {
        for (int i = 0; i < activeCount; i++) {
            // Only runners still holding a script are released; the rest have nothing to reset.
            if (pool[i].codeBase > 0)
                pool[i].release();
        }
        // needsUpdate is set so the next renderAll runs scripts again.
        activeCount = 0;
        needsUpdate = true;
        GameView.settleMemory();
    }

    /**
     * Synchronized on the class together with renderAll, so the two never interleave. Runners with
     * no script still get called but return at once because their pc is 0.
     */
    public static synchronized void updateAll() {
        int i;

        if (!sorted) {
            sortPool();
            sorted = true;
        }
        for (i = 0; i < activeCount; i++)
            pool[i].runScript();
    }

    /**
     * Runs in three passes over the sorted pool: all scripts, then every active mover's update,
     * then drawing in pool order, so higher layers land on top.
     */
    public static synchronized void renderAll() {
        int i;

        if (!sorted) {
            sortPool();
            sorted = true;
        }
        // Without needsUpdate only drawing happens; scripts, animations and actor logic are held.
        if (needsUpdate) {
            // first run all enabled objects
            for (i = 0; i < activeCount; i++) {
                ScriptRunner runner = pool[i];
                if (runner.codeBase > 0)
                    runner.runScript();
            }

            // next update all movers
            for (i = 0; i < activeCount; i++) {
                // Only active movers are updated; backgrounds and inactive actors are skipped.
                Actor act = pool[i].actor;
                if ((act != null) && act.active && (act.kind == Actor.KIND_MOVER))
                    ((ToneChannel)act).update();
            }
        }

        // now draw all active objects
        for (i = 0; i < activeCount; i++) {
            ScriptRunner runner = pool[i];
            Actor act = runner.actor;
            if (act == null || !act.active)
                continue;
            switch (act.kind) {
                case Actor.KIND_MOVER:
                    // Actor logic runs just before each mover is drawn, and only while updates are
                    // enabled.
                    if (needsUpdate)
                        GameController.updateActorLogic(runner);
                    ((ToneChannel)act).draw();
                    break;
                case Actor.KIND_BACKGROUND:
                    // A background whose script has ended only repaints; otherwise its script is
                    // re-entered at drawEntry on every draw, overwriting pc.
                    if (runner.pc <= 0) {
                        ((TileMap)act).paintTiles();
                    } else {
                        // drawEntry is an address, so the script resumes there directly instead of
                        // through the entry table.
                        runner.pc = ((TileMap)act).drawEntry;
                        runner.runScript();
                    }
                    break;
            }
        }
        // Restores the full 128 by 128 clip, since text drawing and script drawing change it.
        graphics.setClip(0, 0, 128, 128);
    }

    /**
     * Returns the first match in the current pool order, which sortPool can change between calls.
     */
    public static ScriptRunner findByTag(int tag) {
        for (int i = 0; i < activeCount; i++) {
            ScriptRunner runner = pool[i];
            if ((runner.actor != null) && (runner.actor.tag == tag))
                return runner;
        }
        return null;
    }

    // =====================================================================
    // File I/O
    // =====================================================================

    public static int dataOffset;

    public static byte[] readChunk(int index) {
        // index points to a descriptor whose next word is the chunk number and the one after it
        // the byte length.
        byte[] chunk = new byte[code[2 + index]];
        openChunk(code[1 + index]);
        readFully(chunk);
        closeResource();
        return chunk;
    }

    public static InputStream stream;

    public static int indexOfName(String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name))
                return nameIds[i] & 0xffff;
        }
        // 0 for unknown names; a runner given base 0 still counts as a free slot.
        return 0;
    }

    public static void openChunk(int id) {
        // Chunk n is the resource "/m." followed by n in decimal.
        openResource("/m." + id);
    }

    public static void openResource(String path) {
        stream = (GameController.midlet).getClass().getResourceAsStream(path);
    }

    public static void closeResource() {
        try {
            stream.close();
            stream = null;
            // Asks for a collection after each resource is closed, since the read buffers are no
            // longer needed.
            System.gc();
        }
        catch (Exception ex) {
        }
    }

    public static void skipBytes(int n) {
        try {
            stream.skip(n);
        }
        catch (Exception ex) {
        }
    }

    public static int readUnsignedShort() {
        try {
            // Little-endian: the bytes 0x34 then 0x12 give 0x1234.
            return (stream.read() & 0xff) | ((stream.read() & 0xff) << 8);
        }
        catch (Exception ex) {
        }
        return -1;
    }

    public static short readShort() {
        return (short)readUnsignedShort();
    }

    public static int readInt() {
        try {
            // Four bytes, lowest first, like readUnsignedShort.
            return ((stream.read() & 0xff) |
                    ((stream.read() & 0xff) << 8) |
                    ((stream.read() & 0xff) << 16) |
                    ((stream.read() & 0xff) << 24));
        }
        catch (Exception ex) {
        }
        return -1;
    }

    public static void readFully(byte[] buf) {
        readFully(buf, 0, buf.length);
    }

    public static void readFully(byte[] buf, int off, int len) {
        try {
            int read;
            // Continues after partial reads, advancing off, until len bytes are in or read returns
            // -1 at the end of the stream.
            while (len > 0 && (read = stream.read(buf, off, len)) >= 0) {
                off += read;
                len -= read;
            }
        }
        catch (Exception ex) {
        }
    }

    public static void loadData() {
        byte[] name = new byte[16];
        openResource("/m.dat");
        // Header of four little-endian ints: a signature checked here, the code size in words, the
        // name count and an ignored fourth value.
        if (readInt() != 0x43534C47)
            GameView.midlet.abort();
        int dataSize = readInt();
        int nameCount = readInt();
        readInt();
        code = new short[dataSize];
        names = new String[nameCount];
        nameIds = new short[nameCount];
        // Bytes taken by the header, the 18-byte name records and the code: 3 names and 100 words
        // give 16 + 54 + 200 = 270.
        dataOffset = 16 + nameCount * 18 + dataSize * 2;
        GameController.noIndex = 0xFFFF;
        for (int i = 0; i < nameCount; i++) {
            int length = 0;
            // Each name record is 16 bytes of zero-padded text followed by a 2-byte code base.
            readFully(name);
            // The name ends at its first zero byte, so a record needs one within its 16 bytes.
            for (; name[length] != 0; length++)
                ;
            names[i] = new String(name, 0, length);
            nameIds[i] = (short)readUnsignedShort();
        }
        int i = 0;
        while (dataSize-- > 0) {
            code[i] = (short)readUnsignedShort();
            i++;
        }
        closeResource();
    }

    // =====================================================================
    // Sound players
    // =====================================================================

    public static Object[] sounds = new Object[16];

    public static void loadSound(int index) {
        int slot = 0;

        // Picks the first empty slot; when all 16 are taken the call does nothing.
        while ((slot < 16) && (sounds[slot] != null))
            slot++;
        if (slot == 16)
            return;
        // 0xFFFF marks an unloaded descriptor; storing the slot number there makes later loads
        // skip it and lets playSoundAt find the player.
        if (code[index] == (short)0xFFFF) {
            code[index] = (short)slot;
            short length = code[2 + index];
            // The descriptor's next two words are the byte offset within chunk 0 and the MIDI data
            // length.
            short offset = code[1 + index];
            byte[] midi = new byte[length];
            openChunk(0);
            skipBytes(offset);
            readFully(midi);
            closeResource();
            try {
                sounds[slot] = Manager.createPlayer(new ByteArrayInputStream(midi), "audio/midi");
            }
            catch (Exception ex) {
            }
        }
    }

    public static void playSoundAt(int index, int loops) {
        // An unloaded descriptor still holds 0xFFFF, read as -1, which playSound rejects.
        playSound(code[index], loops);
    }

    /**
     * Plays slot's sound while sound is on: loops 0 repeats it (music), 1 plays it once.
     */
    public static void playSound(int slot, int loops) {
        // flags[0] set means sound is on; when it is off nothing is played.
        if (GameView.flags[0] != 0 && slot >= 0 && sounds[slot] != null) {
            try {
                Player player = (Player)sounds[slot];
                // Stopping and rewinding makes a sound that is already playing restart from the
                // beginning.
                player.stop();
                player.setMediaTime(0);
                // A loop count of -1 makes the player repeat indefinitely.
                player.setLoopCount(loops == 0 ? -1 : loops);
                player.start();
            }
            catch (Exception ex) {
            }
        }
    }

    public static void stopSound(int slot) {
        try {
            if (sounds[slot] != null)
                ((Player)sounds[slot]).stop();
        }
        catch (Exception ex) {
        }
    }

    public static void stopSounds() {
        for (int i = 0; i < 16; i++)
            stopSound(i);
    }

    // =====================================================================
    // Shared script state
    // =====================================================================

    public static int currentMusic = -1;
    /**
     * Set by opcode 1 cases 1 and 2 and used by cases 6 and 7, which mark it as mirrored.
     */
    public static Sprite currentSprite;
    public static String label = "";
}
