/*
 * Keeps up to 16 loaded images in a fixed pool and draws them. ScriptRunner.code doubles as the
 * index: code[key] holds the pool slot of a loaded resource or -1, and code[key + 1] identifies
 * its data. loadSprite loads a whole image from a resource file, while loadAnimated decodes a
 * chunk of paletted frames through PngEncoder into one Image per frame, plus mirrored copies when
 * asked. memoryUsed keeps an estimate of 2 bytes per pixel, added on load and removed on release.
 * Drawing goes to ScriptRunner.graphics and is culled to a 128 by 128 view.
 */
import javax.microedition.lcdui.Image;

public class Sprite {
   /**
    * Index into ScriptRunner.code of the loaded resource; 0 or less marks a free pool slot.
    */
   public int cacheKey;
   public Image image;
   /**
    * Per-frame images from loadAnimated; when mirrored, the flipped copy of frame i sits at i +
    * frameCount.
    */
   public Image[] frames;
   public short[] pixels;
   public int width;
   public int height;
   public int frameCount;
   /**
    * 8 bytes per frame, read from the data; bytes 2 and 3 are the frame's width and height, read
    * unsigned.
    */
   public byte[][] frameRects;
   public short[] frameStarts;
   public byte columns;
   public byte rows;
   public byte frameWidth;
   public byte frameHeight;
   public boolean mirrored;
   public static Sprite[] cache = new Sprite[16];
   public static int usedSlots = 0;
   /**
    * releaseAll frees only slots from this one up, so lower slots stay loaded.
    */
   public static int firstSlot;
   public static int memoryUsed = 0;
   public static int zeroCounter = 0;
   /**
    * Anchor bits; 0 means left and top.
    */
   public static int ALIGN_LEFT = 0;
   public static int ALIGN_RIGHT = 1;
   public static int ALIGN_BOTTOM = 2;
   public static int ALIGN_HCENTER = 4;
   public static int ALIGN_VCENTER = 8;
   public static int ALIGN_CENTER;
   public static short[] paletteShort;
   public static byte[] rgbPalette;

   public int getMemorySize() {
      if (this.image != null) {
         // Estimates 2 bytes per pixel, checking image, pixels and frames in that order; the
         // frames total includes mirrored copies.
         return this.image.getWidth() * this.image.getHeight() * 2;
      } else if (this.pixels != null) {
         return this.pixels.length * 2;
      } else if (this.frames == null) {
         return 0;
      } else {
         int total = 0;

         for(int i = 0; i < this.frames.length; ++i) {
            total += this.frames[i].getWidth() * this.frames[i].getHeight();
         }

         return total * 2;
      }
   }

   public static void addImageBytes(Image img) {
      memoryUsed += img.getWidth() * img.getHeight() * 2;
   }

   public static void removeImageBytes(Image img) {
      memoryUsed -= img.getWidth() * img.getHeight() * 2;
   }

   public static void addSpriteBytes(Sprite sprite) {
      memoryUsed += sprite.getMemorySize();
   }

   public static void removeSpriteBytes(Sprite sprite) {
      memoryUsed -= sprite.getMemorySize();
   }

   private static int allocSlot() {
      int slot;
      // A slot is free when its cacheKey is 0 or less, and the scan takes the lowest free one.
      for(slot = 0; slot < 16 && cache[slot].cacheKey > 0; ++slot) {
      }

      // With all 16 slots taken, the midlet is told to quit.
      if (slot == 16) {
         GameView.midlet.quit();
      }

      ++usedSlots;
      return slot;
   }

   public static Sprite loadSprite(int key, int paletteRef) {
      // A code[key] of -1 means not loaded; otherwise the pooled sprite is returned as it is.
      if (ScriptRunner.code[key] == -1) {
         int slot = allocSlot();
         Sprite sprite = cache[slot];
         ScriptRunner.code[key] = (short)slot;
         sprite.frameStarts = null;
         sprite.frameRects = null;

         try {
            // The resource name is "/m." plus the number in code[key + 1]; for example, 7 gives
            // "/m.7".
            sprite.image = Image.createImage("/m." + ScriptRunner.code[key + 1]);
            sprite.mirrored = false;
            sprite.width = sprite.image.getWidth();
            sprite.height = sprite.image.getHeight();
            sprite.pixels = null;
            // Frames left by the slot's previous occupant are cleared before the slot is reused.
            clearArray(sprite.frames);
            sprite.frames = null;
            sprite.cacheKey = key;
            // Bytes are counted after image is set, so getMemorySize sees it.
            addSpriteBytes(sprite);
         } catch (Exception e) {
         }

         return sprite;
      } else {
         return getCached(key);
      }
   }

   // expands 12-bit colors to 8-bit RGB triplets
   private static void loadPalette(int count) {
      int i = 0;

      for(int offset = 0; i < count; offset += 3) {
         short color = paletteShort[i];
         // Each 4-bit channel times 17 spreads 0 to 15 over 0 to 255; for example, 0x0F80 gives
         // 255, 136 and 0.
         byte red = (byte)((color >> 8 & 15) * 17);
         byte green = (byte)((color >> 4 & 15) * 17);
         byte blue = (byte)((color >> 0 & 15) * 17);
         rgbPalette[offset + 0] = red;
         rgbPalette[offset + 1] = green;
         rgbPalette[offset + 2] = blue;
         ++i;
      }

   }

   private static boolean readPalette(int paletteRef) {
      if (paletteRef <= 0) {
         return false;
      } else {
         // code[paletteRef] is a byte offset into chunk 0 and code[paletteRef + 1] a byte length,
         // so halving it gives the count of 2-byte colours.
         int count = ScriptRunner.code[paletteRef + 1] / 2;
         ScriptRunner.openChunk(0);
         ScriptRunner.skipBytes(ScriptRunner.code[paletteRef]);

         for(int i = 0; i < count; ++i) {
            paletteShort[i] = ScriptRunner.readShort();
         }

         ScriptRunner.closeResource();
         return true;
      }
   }

   // decodes indexed frames into PNG images, optionally with mirrored copies
   public static Sprite loadAnimated(int key, int paletteRef, boolean mirror) {
      if (ScriptRunner.code[key] == -1) {
         int slot = allocSlot();
         Sprite sprite = cache[slot];
         ScriptRunner.code[key] = (short)slot;
         sprite.cacheKey = key;
         sprite.pixels = null;
         sprite.image = null;
         sprite.frameRects = null;
         sprite.frameStarts = null;
         sprite.mirrored = mirror;
         readPalette(paletteRef);
         ScriptRunner.openChunk(ScriptRunner.code[key + 1]);
         // Five ints head the chunk: the colour count, the start and end of the frame table, and
         // two values that are read and discarded.
         int colorCount = ScriptRunner.readInt();
         ScriptRunner.readInt();
         int tableStart = ScriptRunner.readInt();
         int tableEnd = ScriptRunner.readInt();
         ScriptRunner.readInt();
         // Each frame record is 8 bytes; for example, a table from 20 to 52 holds 4 frames.
         int count = (tableEnd - tableStart) / 8;
         if (paletteRef > 0) {
            // the embedded palette is replaced by the one read above
            ScriptRunner.skipBytes(colorCount * 2);
         } else {
            for(int i = 0; i < colorCount; ++i) {
               paletteShort[i] = ScriptRunner.readShort();
            }
         }

         loadPalette(colorCount);
         paletteShort[0] = 0;
         sprite.frameRects = new byte[count][8];
         sprite.frameStarts = new short[count];
         int pixelOffset = 0;

         for(int frame = 0; frame < count; ++frame) {
            ScriptRunner.readFully(sprite.frameRects[frame]);
            sprite.frameStarts[frame] = (short)(pixelOffset & 0xffff);
            // Offsets add up width × height per frame; for example, a 16 by 16 frame then an 8 by
            // 8 frame start at 0 and 256.
            pixelOffset += (sprite.frameRects[frame][2] & 255) * (sprite.frameRects[frame][3] & 255);
         }

         sprite.pixels = null;
         clearArray(sprite.frames);
         sprite.frames = null;
         // Mirroring doubles the array, with the flipped copies in the upper half.
         sprite.frames = new Image[mirror ? count * 2 : count];
         sprite.frameCount = count;

         for(int frame = 0; frame < count; ++frame) {
            int w = sprite.getFrameWidth(frame);
            int h = sprite.getFrameHeight(frame);
            PngEncoder.begin(w, h, colorCount, true);
            PngEncoder.setPalette(rgbPalette, 0);

            for(int row = 0; row < h; ++row) {
               // Each writeRow call pulls the next width bytes from the open chunk, so frames are
               // decoded in the order their pixels are stored.
               PngEncoder.writeRow(row);
            }

            sprite.frames[frame] = PngEncoder.toImage();
            if (mirror) {
               // The mirror reuses the rows already in the encoder buffer, so it needs no extra
               // stream read.
               PngEncoder.reverseRows();
               sprite.frames[frame + count] = PngEncoder.toImage();
            }
         }

         addSpriteBytes(sprite);
         ScriptRunner.closeResource();
         return sprite;
      } else {
         return getCached(key);
      }
   }

   public static Sprite getCached(int key) {
      // Looks up the slot through code[key], so the key has to be loaded; a -1 entry has no slot.
      return cache[ScriptRunner.code[key]];
   }

   /**
    * Resolves a name to its key; a key of 0 or less gives null.
    */
   public static Sprite getByName(String name) {
      int key = ScriptRunner.indexOfName(name);
      return key > 0 ? getCached(key) : null;
   }

   public static void releaseAll() {
      for(int slot = firstSlot; slot < 16; ++slot) {
         cache[slot].releaseInstance();
      }

      if (TileMap.cacheImage != null) {
         removeImageBytes(TileMap.cacheImage);
         TileMap.cacheImage = null;
      }

      GameView.collectGarbage();
   }

   public static void release(int key) {
      // Keys of 0 or less, and keys whose code entry is negative because they are not loaded, are
      // ignored.
      if (key <= 0) {
      } else {
         int slot = ScriptRunner.code[key];
         if (slot >= 0) {
            if (cache[slot].cacheKey > 0) {
               freeSlot(slot);
               GameView.collectGarbage();
            }

         }
      }
   }

   public void releaseInstance() {
      release(this.cacheKey);
   }

   public static void clearArray(Object[] items) {
      if (items != null) {
         for(int i = 0; i < items.length; ++i) {
            items[i] = null;
         }

      }
   }

   private static void freeSlot(int slot) {
      Sprite sprite = cache[slot];
      // The byte count is removed before the fields are cleared, because getMemorySize reads them.
      removeSpriteBytes(sprite);
      int key = cache[slot].cacheKey;
      // Setting the entry to -1 makes the next loadSprite or loadAnimated call reload the key into
      // a new slot.
      ScriptRunner.code[key] = -1;
      sprite.cacheKey = 0;
      sprite.pixels = null;
      sprite.image = null;
      sprite.frameRects = null;
      sprite.frameStarts = null;
      clearArray(sprite.frames);
      sprite.frames = null;
      --usedSlots;
   }

   public void setFrameGrid(int cols, int rowCount) {
      this.columns = (byte)cols;
      this.rows = (byte)rowCount;
      // Integer division; for example, a 64 by 16 image split 4 by 1 gives 16 by 16 frames and
      // frameCount 4.
      this.frameWidth = (byte)(this.width / cols);
      this.frameHeight = (byte)(this.height / rowCount);
      this.frameCount = this.columns * this.rows;
      this.mirrored = false;
   }

   public final void paintFrame(int frame, int x, int y, boolean flip, int anchor) {
      if (frame >= this.frameCount || frame < 0) {
         return;
      }

      // The flipped copy is used only when the sprite was loaded with mirror; otherwise flip is
      // ignored.
      Image img = flip && this.mirrored ? this.frames[frame + this.frameCount] : this.frames[frame];
      byte[] rect = this.frameRects[frame];
      int w = rect[2] & 255;
      int h = rect[3] & 255;
      // Centring wins over right or bottom when both bits are set, whereas drawAligned checks them
      // in the opposite order.
      if ((anchor & ALIGN_HCENTER) != 0) {
         x -= w / 2;
      } else if ((anchor & ALIGN_RIGHT) != 0) {
         x -= w;
      }

      if ((anchor & ALIGN_VCENTER) != 0) {
         y -= h / 2;
      } else if ((anchor & ALIGN_BOTTOM) != 0) {
         y -= h;
      }

      // Only frames that overlap the 128 by 128 view are drawn; anchor 20 is Graphics.TOP |
      // Graphics.LEFT.
      if (x < 128 && x + w > 0 && y < 128 && y + h > 0) {
         ScriptRunner.graphics.setClip(0, 0, 128, 128);
         ScriptRunner.graphics.drawImage(img, x, y, 20);
      }
   }

   public void drawImage(int x, int y, int srcX, int srcY, int w, int h) {
      // The clip limits drawing to the w × h window at (x, y), and shifting the image by (srcX,
      // srcY) puts that source region inside it.
      ScriptRunner.graphics.setClip(x, y, w, h);
      ScriptRunner.graphics.drawImage(this.image, x - srcX, y - srcY, 0);
   }

   public void drawAligned(int x, int y, int srcX, int srcY, int w, int h, int anchor) {
      if ((anchor & ALIGN_RIGHT) != 0) {
         x -= w;
      } else if ((anchor & ALIGN_HCENTER) != 0) {
         x -= w / 2;
      }

      if ((anchor & ALIGN_BOTTOM) != 0) {
         y -= h;
      } else if ((anchor & ALIGN_VCENTER) != 0) {
         y -= h / 2;
      }

      // For example, ALIGN_CENTER with w 20 and h 10 at (64, 64) draws at (54, 59).
      if (x < 128 && x + w > 0 && y < 128 && y + h > 0) {
         this.drawImage(x, y, srcX, srcY, w, h);
      }

   }

   public void draw(int x, int y, int anchor) {
      this.drawAligned(x, y, 0, 0, this.width, this.height, anchor);
   }

   public int getFrameWidth(int frame) {
      return this.frameRects[frame][2] & 255;
   }

   public int getFrameHeight(int frame) {
      return this.frameRects[frame][3] & 255;
   }

   static {
      ALIGN_CENTER = ALIGN_HCENTER | ALIGN_VCENTER;
      paletteShort = new short[256];
      rgbPalette = new byte[768];

      for(int i = 0; i < 16; ++i) {
         cache[i] = new Sprite();
      }
   }
}
