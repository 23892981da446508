import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Build step: assembles the game's data source (m.asm) into the class-path resources /m.dat and
 * /m.N that ScriptRunner, Sprite and GameController read. Run by Maven as
 * {@code java DataBuilder.java SOURCE OUTDIR}; see the README's "The data" for the formats.
 */
public class DataBuilder {
    static final String[] MNEMONICS = { "nop", "sprite", "map", "actor", "spawn", "set", "clr", "layer", "period",
            "anchor", "flip", "anim", "wait", "attr", null, "reg", null, "goto", "jump", "stop", "switch", "call",
            "color", "draw", "font", "sound" };
    // Glyph n of the font sheet: A-Z, then TextRenderer's table in order.
    static final String GLYPHS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c7\u011e\u0130\u00d6\u015e\u00dc$0123456789.,:;!?()<>/*-+\\_\"'";

    static List<Object> code = new ArrayList<>();
    static List<String> scopes = new ArrayList<>();
    static Map<String, Integer> labels = new HashMap<>();
    static Map<String, Integer> names = new LinkedHashMap<>();
    static Map<Integer, byte[]> chunks = new HashMap<>();
    static ByteArrayOutputStream sounds = new ByteArrayOutputStream();
    static String scope = "";

    public static void main(String[] args) throws Exception {
        List<String> lines = Files.readAllLines(new File(args[0]).toPath());
        File out = new File(args[1]);
        out.mkdirs();
        emit(0); // no script may sit at index 0
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n);
            int semi = line.indexOf(';', line.trim().startsWith(".str") ? line.lastIndexOf('"') : 0);
            if (semi >= 0)
                line = line.substring(0, semi);
            line = line.trim();
            if (line.isEmpty())
                continue;
            try {
                n = parse(line, lines, n);
            } catch (RuntimeException e) {
                throw new RuntimeException("line " + (n + 1) + ": " + line, e);
            }
        }
        emit(0); // runScript reads two words past every opcode
        emit(0);
        chunks.put(0, sounds.toByteArray());
        ByteArrayOutputStream dat = new ByteArrayOutputStream();
        writeInt(dat, 0x43534C47);
        writeInt(dat, code.size());
        writeInt(dat, names.size());
        writeInt(dat, 0);
        for (Map.Entry<String, Integer> e : names.entrySet()) {
            byte[] record = new byte[16];
            byte[] name = e.getKey().getBytes("US-ASCII");
            if (name.length > 15)
                throw new RuntimeException("name too long: " + e.getKey());
            System.arraycopy(name, 0, record, 0, name.length);
            dat.write(record);
            writeShort(dat, e.getValue());
        }
        for (int i = 0; i < code.size(); i++)
            writeShort(dat, resolve(code.get(i), scopes.get(i)));
        Files.write(new File(out, "m.dat").toPath(), dat.toByteArray());
        for (Map.Entry<Integer, byte[]> e : chunks.entrySet())
            Files.write(new File(out, "m." + e.getKey()).toPath(), e.getValue());
    }

    static int parse(String line, List<String> lines, int n) throws Exception {
        String[] t = line.split("\\s+");
        if (t[0].startsWith("@")) {
            scope = t[0].substring(1);
            labels.put(scope, code.size());
            names.put(scope, code.size());
        } else if (t[0].endsWith(":")) {
            labels.put(scope + "." + t[0].substring(0, t[0].length() - 1), code.size());
        } else if (t[0].equals(".w")) {
            for (int i = 1; i < t.length; i++)
                emit(t[i]);
        } else if (t[0].equals(".b")) {
            byte[] b = new byte[t.length - 1];
            for (int i = 1; i < t.length; i++)
                b[i - 1] = (byte)num(t[i]);
            emitBytes(b);
        } else if (t[0].equals(".str")) {
            // the length byte, the text and a spare, padded to whole words as decodeString reads it
            byte[] s = line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')).getBytes("US-ASCII");
            byte[] b = new byte[s.length + 2 + (s.length & 1)];
            b[0] = (byte)s.length;
            System.arraycopy(s, 0, b, 1, s.length);
            emitBytes(b);
        } else if (t[0].equals(".sound")) {
            // A sound record [0xFFFF, offset in chunk 0, byte length]; the MIDI goes into chunk 0.
            byte[] midi = midi(t);
            emit(0xFFFF);
            emit(sounds.size());
            emit(midi.length);
            sounds.write(midi);
        } else if (t[0].equals(".png")) {
            chunks.put(num(t[1]), t[2].equals("font") ? png(fontSheet()) : png(flat(t)));
        } else if (t[0].equals(".sprite")) {
            chunks.put(num(t[1]), sprite(t));
        } else if (t[0].equals(".layouts")) {
            // Rows of '#' (solid) and '.', bit k = bit (k & 7) of byte k / 8.
            int count = num(t[2]) * 23;
            byte[] bits = new byte[(count * 22 + 7) / 8];
            for (int row = 0; row < count; row++) {
                String r = lines.get(++n).trim();
                if (r.length() != 22)
                    throw new RuntimeException("layout row " + row + " is not 22 wide");
                for (int col = 0; col < 22; col++) {
                    int k = row * 22 + col;
                    if (r.charAt(col) == '#')
                        bits[k / 8] |= 1 << (k & 7);
                }
            }
            chunks.put(num(t[1]), bits);
        } else {
            int op = java.util.Arrays.asList(MNEMONICS).indexOf(t[0]);
            if (op < 0)
                throw new RuntimeException("unknown op " + t[0]);
            if (op == 22) {
                // color R G B: arg red, operand green | blue << 8
                emit(op | num(t[1]) << 8);
                emit(num(t[2]) | num(t[3]) << 8);
            } else {
                // flip and jump take no arg: their tokens are all operands
                int first = op == 10 || op == 18 ? 1 : 2;
                emit(op | (first == 2 && t.length > 1 ? num(t[1]) : 0) << 8);
                for (int i = first; i < t.length; i++)
                    emit(t[i]);
            }
        }
        return n;
    }

    static void emit(Object word) {
        code.add(word);
        scopes.add(scope);
    }

    /** Bytes two to a word, low byte first; an odd last byte gets a zero high byte. */
    static void emitBytes(byte[] b) {
        for (int i = 0; i < b.length; i += 2)
            emit(b[i] & 0xff | (i + 1 < b.length ? b[i + 1] & 0xff : 0) << 8);
    }

    static int num(String s) {
        int v = 0;
        for (String part : s.split("\\|"))
            v |= part.startsWith("0x") ? Integer.parseInt(part.substring(2), 16) : Integer.parseInt(part);
        return v;
    }

    /** A word: a number, or a label (this script's own first). */
    static int resolve(Object word, String inScope) {
        if (word instanceof Integer)
            return (Integer)word;
        String name = (String)word;
        if (name.matches("-?[0-9].*"))
            return num(name);
        Integer at = labels.get(inScope + "." + name);
        if (at == null)
            at = labels.get(name);
        if (at == null)
            throw new RuntimeException("unknown label " + name + " in " + inScope);
        return at;
    }

    static void writeInt(ByteArrayOutputStream out, int v) {
        writeShort(out, v);
        writeShort(out, v >> 16);
    }

    static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write(v >> 8 & 0xff);
    }

    static void delta(ByteArrayOutputStream out, int ticks) {
        out.write(0x80 | ticks >> 7);
        out.write(ticks & 0x7f);
    }

    static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** 24 x 128 sheet of 6 x 8 glyphs in columns of 16, drawn with the JDK's own font. */
    static BufferedImage fontSheet() {
        BufferedImage image = new BufferedImage(24, 128, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < GLYPHS.length(); i++) {
            // drawn smooth on a taller scratch cell, then cut to solid pixels and raised where it
            // would fall below the 8 rows
            BufferedImage glyph = new BufferedImage(6, 16, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = glyph.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 9));
            g.setColor(Color.WHITE);
            String c = GLYPHS.substring(i, i + 1);
            g.drawString(c, (6 - g.getFontMetrics().stringWidth(c)) / 2, 8);
            int bottom = 0;
            for (int y = 0; y < 16; y++)
                for (int x = 0; x < 6; x++)
                    if (glyph.getRGB(x, y) >>> 24 > 110)
                        bottom = y;
            int top = 2 + Math.max(0, bottom - 9);
            for (int y = 0; y < 8; y++)
                for (int x = 0; x < 6; x++)
                    if (glyph.getRGB(x, top + y) >>> 24 > 110)
                        image.setRGB((i >> 4) * 6 + x, (i & 15) * 8 + y, 0xFFFFFFFF);
        }
        return image;
    }

    /** .png ID W H RGB [FRAMES]: a flat block, or a strip of FRAMES bordered blocks. */
    static BufferedImage flat(String[] t) {
        int w = num(t[2]), h = num(t[3]), frames = t.length > 5 ? num(t[5]) : 1;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color color = new Color(num(t[4]));
        for (int f = 0; f < frames; f++) {
            g.setColor(frames > 1 ? color.darker() : color);
            g.fillRect(f * w / frames, 0, w / frames, h);
            g.setColor(color);
            if (frames > 1)
                g.fillRect(f * w / frames, 0, w / frames - 1, h - 1);
        }
        return image;
    }

    /**
     * .sprite ID W H RGB...: an indexed sprite chunk with one W x H frame a colour, each a block
     * with a dark outline. Palette index 0 is transparent, 1 the outline.
     */
    static byte[] sprite(String[] t) {
        int w = num(t[2]), h = num(t[3]), frames = t.length - 4, colors = frames + 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int tableStart = 20 + colors * 2;
        writeInt(out, colors);
        writeInt(out, 0);
        writeInt(out, tableStart);
        writeInt(out, tableStart + frames * 8);
        writeInt(out, 0);
        writeShort(out, 0);
        writeShort(out, 0x111);
        for (int f = 0; f < frames; f++) {
            int rgb = num(t[4 + f]);
            writeShort(out, (rgb >> 20 & 15) << 8 | (rgb >> 12 & 15) << 4 | rgb >> 4 & 15);
        }
        for (int f = 0; f < frames; f++)
            out.writeBytes(new byte[] { 0, 0, (byte)w, (byte)h, 0, 0, 0, 0 });
        for (int f = 0; f < frames; f++)
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    out.write(x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 1 : 2 + f);
        return out.toByteArray();
    }

    /** .sound PROGRAM NOTE:TICKS...: a one-track MIDI file, 96 ticks a beat; note 0 rests. */
    static byte[] midi(String[] t) {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        track.writeBytes(new byte[] { 0, (byte)0xC0, (byte)num(t[1]) });
        int rest = 0;
        for (int i = 2; i < t.length; i++) {
            int note = num(t[i].split(":")[0]), ticks = num(t[i].split(":")[1]);
            if (note == 0) {
                rest += ticks;
                continue;
            }
            delta(track, rest);
            track.writeBytes(new byte[] { (byte)0x90, (byte)note, 100 });
            delta(track, ticks);
            track.writeBytes(new byte[] { (byte)0x80, (byte)note, 0 });
            rest = 0;
        }
        delta(track, rest);
        track.writeBytes(new byte[] { (byte)0xFF, 0x2F, 0 });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0 });
        out.write(track.size() >> 8);
        out.write(track.size());
        out.writeBytes(track.toByteArray());
        return out.toByteArray();
    }
}
