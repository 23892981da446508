/**
 * Draws text in a 6 by 8 bitmap font by clipping to one character cell and placing the whole font
 * sheet image so that the wanted glyph falls inside the clip. Text comes either from a String
 * through setText or from a zero-terminated byte array through setEncodedText; textMode records
 * which, and glyphIndex maps characters differently for each. layoutAndDraw aligns by character
 * count, draws inline small-font frames for "~NN" codes and jitters each character's y while
 * shaking is set.
 */
public class TextRenderer {
    public static boolean shaking = false;
    public static final byte[] waveOffsets = {-2, -1, 0, 1, 2, 1, 0, -1};
    public static StringBuffer textBuffer = new StringBuffer(64);
    public static char[] textChars = new char[64];
    public static int textLength;
    public static int textMode; // 0 plain string, 1 encoded bytes
    public static Sprite smallFont;
    public static Sprite fontSheet;

    public static StringBuffer setText(String s) {
        textBuffer.setLength(0);
        textBuffer.append(s);
        // A length of 0 defers copying into textChars until syncChars runs at draw time.
        textLength = 0;
        textMode = 0;
        return textBuffer;
    }

    public static void setEncodedText(byte[] bytes) {
        textLength = 0;
        textMode = 1;
        while (bytes[textLength] != 0) {
            textChars[textLength] = (char)bytes[textLength];
            textLength++;
        }
    }

    /**
     * Copies only when textLength is 0, so encoded text, whose length is already set, is left
     * alone; an empty string copies nothing.
     */
    private static void syncChars() {
        if (textLength == 0) {
            textLength = textBuffer.length();
            textBuffer.getChars(0, textLength, textChars, 0);
        }
    }

    /**
     * 0 means no glyph; letters map to 1 to 26 and other known characters to 27 plus their
     * position: 'C' gives 3, and '0' in string mode gives 34.
     */
    private static int glyphIndex(char c) {
        if (c <= ' ')
            return 0;
        if (c >= 'A' && c <= 'Z')
            return 1 + c - 'A';
        if (textMode == 0) {
            int i = "ÇĞİÖŞÜ$0123456789.,:;!?()<>/*-+\\_\"'".indexOf(c);
            return i < 0 ? 0 : 27 + i;
        }
        byte code = (byte)c;
        for (int i = 0; i < encodedChars.length; i++) {
            if (code == encodedChars[i])
                return 27 + i;
        }
        return 0;
    }

    public static final byte[] encodedChars = {-57, -48, -35, -42, -34, -36, 36, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, '.', ',', ':', ';', '!', '?', '(', ')', '<', '>', '/', '*', '-', '+', '\\', '_', '\"', '\''};

    public static void drawEncodedText(byte[] bytes, int x, int y, int style, int align) {
        setEncodedText(bytes);
        layoutAndDraw(x, y, style, align);
    }

    public static void drawText(String s, int x, int y, int style, int align) {
        setText(s);
        layoutAndDraw(x, y, style, align);
    }

    public static void layoutAndDraw(int x, int y, int style, int align) {
        syncChars();
        int n = textLength;
        // Width counts 6 pixels per character, including the characters of "~NN" codes: centring 5
        // characters moves x left by 15.
        if ((align & Sprite.ALIGN_RIGHT) != 0)
            x -= n * 6;
        else if ((align & Sprite.ALIGN_HCENTER) != 0)
            x -= n * 6 / 2;
        if ((align & Sprite.ALIGN_BOTTOM) != 0)
            y -= 8;
        else if ((align & Sprite.ALIGN_VCENTER) != 0)
            y -= 4;
        int startY = y;
        for (int i = 0; i < n; i++) {
            if (shaking)
                y = startY + GameController.randomRange(-2, 2);
            char c = textChars[i];
            if (c == '~') {
                // "~NN" draws frame NN of the small font inline
                i++;
                // The two digits after '~' form the frame number: "~07" draws frame 7, then x
                // advances by its width plus 2.
                int id = (textChars[i] - 48) * 10 + (textChars[i + 1] - 48);
                smallFont.paintFrame(id, x, y, false, 0);
                x += (smallFont.getFrameWidth(id) + 2);
                i++;
            } else {
                int index = glyphIndex(c);
                if (index > 0) {
                    // Glyph numbers become zero-based; the sheet holds 16 glyphs per column, so
                    // glyph 18 sits in column 1, row 2, and the image is drawn at x - 6, y - 16.
                    index--;
                    // Glyphs that would cross the screen edge are skipped, but x still advances by
                    // 6.
                    if (x > 0 && y > 0 && x < 122 && y < 120) {
                        ScriptRunner.graphics.setClip(x, y, 6, 8);
                        // 0x14 combines Graphics.TOP and Graphics.LEFT as the anchor.
                        ScriptRunner.graphics.drawImage(fontSheet.image, x - (index >> 4) * 6, y - (index & 0xf) * 8, 0x14);
                    }
                }
                x += 6;
            }
        }
        ScriptRunner.graphics.setClip(0, 0, 128, 128);
    }
}
