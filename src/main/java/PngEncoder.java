/*
 * Builds a PNG file in one shared 5120-byte buffer and turns it into an Image. begin writes the
 * header chunks, leaves a gap for the palette and writes the image-data chunk's header. setPalette
 * then copies colours into the gap, writeRow fills each row from ScriptRunner's open stream, and
 * toImage writes the checksums and the end chunk before decoding. reverseRows can then mirror the
 * rows in place, so a second toImage gives a flipped copy. All state is static, so only one image
 * is built at a time, in that call order.
 */
import javax.microedition.lcdui.Image;

public class PngEncoder {
   private static byte[] buffer = new byte[5120];
   private static int pos;
   private static int dataStart;
   private static int paletteSize;
   private static int width;
   private static int height;
   private static int totalSize;
   private static int rawSize;
   private static boolean pendingHeader;
   private static boolean finished;
   private static boolean useTransparency = true;
   private static final byte[] pngSignature;
   private static final byte[] ihdrData;
   private static final byte[] idatHeader;
   private static final byte[] transparencyChunk;
   private static final byte[] iendChunk;
   public static int[] crcTable;

   /**
    * Both sums run modulo 65521, with sum1 starting at 1, and the result packs sum2 in the high
    * half; for example, bytes {1, 2} give sum1 2 then 4 and sum2 2 then 6, so the result is
    * 0x00060004.
    */
   public static final int adler32(byte[] data, int offset, int length) {
      int sum1 = 1;
      int sum2 = 0;
      int end = length + offset;

      for(int i = offset; i < end; ++i) {
         sum1 = (sum1 + (data[i] & 255)) % 65521;
         sum2 = (sum2 + sum1) % 65521;
      }

      return sum2 << 16 | sum1;
   }

   private static void writeBytes(byte[] data) {
      for(int i = 0; i < data.length; ++i) {
         buffer[pos++] = data[i];
      }

   }

   /**
    * Most significant byte first, the order PNG uses for lengths and checksums; for example, 13
    * becomes 0, 0, 0, 13.
    */
   private static void writeInt(int value) {
      buffer[pos + 3] = (byte)(value >>> 0);
      buffer[pos + 2] = (byte)(value >>> 8);
      buffer[pos + 1] = (byte)(value >>> 16);
      buffer[pos + 0] = (byte)(value >>> 24);
      pos += 4;
   }

   /**
    * Low byte first, unlike writeInt, because a stored deflate block's length fields are
    * little-endian; only the low 16 bits are kept.
    */
   private static void writeShort(int value) {
      buffer[pos + 0] = (byte)(value >>> 0);
      buffer[pos + 1] = (byte)(value >>> 8);
      pos += 2;
   }

   /**
    * Keeps only the low byte of each char, so it suits ASCII chunk names.
    */
   private static void writeAscii(String text) {
      for(int i = 0; i < text.length(); ++i) {
         buffer[pos++] = (byte)text.charAt(i);
      }

   }

   // lays out an 8-bit paletted PNG whose image data is one stored (uncompressed) deflate block
   public static final void begin(int w, int h, int colorCount, boolean transparent) {
      paletteSize = colorCount * 3;
      width = w;
      height = h;
      // One filter byte comes before each row's w index bytes; for example, 16 by 8 gives 17 × 8 =
      // 136 bytes.
      rawSize = (w + 1) * h;
      pendingHeader = true;
      finished = false;
      useTransparency = transparent;
      // Final file length: the fixed parts plus palette and pixel bytes, less the transparency
      // chunk when it is left out.
      totalSize = 93 + paletteSize + rawSize - (useTransparency ? 0 : transparencyChunk.length);
      pos = 0;
      writeBytes(pngSignature);
      writeInt(13);
      writeAscii("IHDR");
      writeInt(w);
      writeInt(h);
      writeBytes(ihdrData);
      // IHDR's CRC covers its type and 13 data bytes: it starts at offset 12, after the 8-byte
      // signature and 4-byte length, and runs 17 bytes.
      writeInt(crc32(buffer, 12, 17));
      writeInt(paletteSize);
      writeAscii("PLTE");
      // palette bytes and their CRC are filled in later
      pos += paletteSize + 4;
      if (useTransparency) {
         writeBytes(transparencyChunk);
      }

      writeInt(rawSize + 11);
      writeBytes(idatHeader);
      writeShort(rawSize);
      // The one's complement of the length follows it, as a stored block requires.
      writeShort(~rawSize);
      // dataStart marks the first row's filter byte; writeRow, reverseRows and toImage all index
      // from it.
      dataStart = pos;
   }

   public static final void setPalette(byte[] palette, int offset) {
      // Copies paletteSize bytes, three per colour as set by begin, into the gap at offset 41, so
      // begin has to run first.
      System.arraycopy(palette, offset, buffer, 41, paletteSize);
      pendingHeader = true;
   }

   public static final void writeRow(int row) {
      // Rows are width + 1 bytes apart; for example, with width 16, row 2 starts 34 bytes past
      // dataStart.
      int start = dataStart + row * width + row;
      // Filter type 0 leaves the row bytes as stored, so the index bytes can be read straight in.
      buffer[start] = 0;
      // Reads width index bytes from the stream ScriptRunner has open, so rows come out in stream
      // order.
      ScriptRunner.readFully(buffer, start + 1, width);
   }

   // mirrors every row horizontally, leaving the filter byte in place
   public static final void reverseRows() {
      int rowStart = dataStart;

      for(int row = 0; row < height; rowStart += width + 1) {
         // Swaps inward from positions 1 and width; for example, width 4 swaps 1 with 4 and 2 with
         // 3.
         int right = width;

         for(int left = 1; left < right; --right) {
            byte tmp = buffer[rowStart + left];
            buffer[rowStart + left] = buffer[rowStart + right];
            buffer[rowStart + right] = tmp;
            ++left;
         }

         ++row;
      }

   }

   public static final Image toImage() {
      if (width != 0 && height != 0) {
         if (pendingHeader) {
            // The palette CRC goes right after the palette and covers the PLTE type at offset 37
            // plus the palette bytes.
            pos = 41 + paletteSize;
            writeInt(crc32(buffer, 37, paletteSize + 4));
         }

         if (!finished) {
            // The Adler sum follows the last row and covers only the raw rows; the chunk CRC
            // starts 11 bytes before dataStart and spans the 15 + rawSize bytes through that sum.
            pos = dataStart + rawSize;
            writeInt(adler32(buffer, dataStart, rawSize));
            writeInt(crc32(buffer, dataStart - 11, 15 + rawSize));
            writeBytes(iendChunk);
         }

         Image img;
         try {
            // If decoding fails, a blank mutable image of the same size is returned instead.
            img = Image.createImage(buffer, 0, totalSize);
         } catch (Exception e) {
            img = Image.createImage(width, height);
         }

         return img;
      } else {
         // A zero width or height gives a blank 2 by 2 image without touching the buffer.
         return Image.createImage(2, 2);
      }
   }

   /**
    * Eight shift-and-XOR rounds over the low byte produce one table entry.
    */
   private static final int crcTableEntry(int value) {
      int count = 8;
      int crc = value & 255;

      while(count-- > 0) {
         if ((crc & 1) != 0) {
            crc = crc >>> 1 ^ -306674912;
         } else {
            crc >>>= 1;
         }
      }

      return crc;
   }

   public static final int crc32(byte[] data, int offset, int length) {
      int crc = -1;
      // The 256-entry table is built on the first call and reused after that.
      if (crcTable == null) {
         crcTable = new int[256];

         for(int n = 256; n-- > 0; crcTable[n] = crcTableEntry(n)) {
         }
      }

      int end = length + offset;

      for(int i = offset; i < end; ++i) {
         int value = data[i] & 255;
         // Each byte indexes the table with the low 8 bits of the running value; the value starts
         // as all ones and is complemented at the end.
         crc = crc >>> 8 ^ crcTable[value ^ crc & 255];
      }

      return ~crc;
   }

   static {
      pngSignature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
      ihdrData = new byte[]{8, 3, 0, 0, 0};
      idatHeader = new byte[]{73, 68, 65, 84, 120, -38, 1};
      transparencyChunk = new byte[]{0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
      iendChunk = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
   }
}
