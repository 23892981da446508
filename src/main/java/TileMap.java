/*
 * Draws a scrolling tile layer: tiles holds one byte per cell, row by row, and each value selects
 * a tile-wide column of the strip in sprite.image. buildCache renders the map once into the shared
 * off-screen cacheImage, through a script entry point when drawEntry is set and through paintTiles
 * otherwise. After that, paintTiles copies the cache at the scroll offset instead of drawing each
 * tile. Lookups return -1 for cells off the map.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap extends Actor {
   public boolean rendered;
   public byte[] tiles;
   public byte tileMask;
   public int drawEntry;
   public int emptyTile;
   public int width;
   public int height;
   public static Image cacheImage;
   public static int scrollX;
   public static int scrollY;

   public void reset() {
      // -1 keeps every bit of each tile byte.
      this.tileMask = -1;
      this.name = null;
      this.sprite = null;
      this.attrs = null;
      this.tiles = null;
      this.tag = 0;
      this.drawEntry = 0;
      this.emptyTile = 0;
      this.active = true;
      this.kind = 0;
      this.rendered = false;
      this.height = 0;
      this.width = 0;
      this.posY = 0;
      this.posX = 0;
   }

   public void allocateTiles(int columns, int rows) {
      this.tiles = null;
      // The old array is dropped and the collector given time before the new one is allocated, so
      // both need not fit in memory at once.
      GameView.settleMemory();
      this.width = columns;
      this.height = rows;
      this.tiles = new byte[columns * rows];
      this.tileMask = -1;
   }

   public void loadFromData(int index) {
      // Arguments are evaluated left to right, so code[index] is the column count, the next entry
      // the row count and the third the chunk to read.
      this.allocateTiles(ScriptRunner.code[index++], ScriptRunner.code[index++]);
      ScriptRunner.openChunk(ScriptRunner.code[index++]);
      ScriptRunner.readFully(this.tiles);
      ScriptRunner.closeResource();
   }

   /**
    * With tileMask at -1 the mask keeps every bit and returns the signed byte. A result of
    * -1 also means the cell is off the map.
    */
   public int getTileMasked(int x, int y) {
      if (x >= 0 && x < this.width && y >= 0 && y < this.height) {
         int tile = this.tiles[y * this.width + x];
         return tile & this.tileMask;
      } else {
         return -1;
      }
   }

   public int getTile(int x, int y) {
      // Unsigned lookup; for example, a stored byte of -56 gives 200, where getTileMasked with
      // mask -1 gives -56.
      return x >= 0 && x < this.width && y >= 0 && y < this.height ? this.tiles[y * this.width + x] & 255 : -1;
   }

   public void buildCache(ScriptRunner runner) {
      if (cacheImage == null) {
         // Sized to the whole map in pixels but never under 128 on a side; it is created only when
         // none exists and is shared by every TileMap.
         cacheImage = Image.createImage(Math.max(128, this.width * this.sprite.frameWidth), Math.max(128, this.height * this.sprite.frameHeight));
         Sprite.addImageBytes(cacheImage);
      }

      // rendered stays false while drawing, so paintTiles, if reached, draws tiles instead of
      // copying the cache into itself.
      this.rendered = false;
      // Drawing goes to the cache image until ScriptRunner.graphics is restored below.
      ScriptRunner.graphics = cacheImage.getGraphics();
      GameController.drawBackground(ScriptRunner.graphics);
      if (runner != null && this.drawEntry != 0) {
         // Setting runner.pc to drawEntry makes runScript run the map's draw script.
         runner.pc = (short)this.drawEntry;
         runner.runScript();
      } else {
         this.paintTiles();
      }

      ScriptRunner.graphics = GameView.graphics;
      if (runner != null) {
         runner.pc = -2;
      }
      this.rendered = true;
   }

   public void paintTiles() {
      Graphics target = ScriptRunner.graphics;
      if (this.rendered) {
         target.setClip(0, 0, 128, 128);
         // Copies the cached map shifted by the scroll offset; anything outside the 128 by 128
         // view is clipped.
         target.drawImage(cacheImage, -scrollX, -scrollY, 0);
      } else {
         // posX and posY are divided by 128 before the view offset is subtracted, which gives the
         // map's top-left on screen.
         int startX = this.posX / 128 - viewX;
         int startY = this.posY / 128 - viewY;
         int row;
         // skip rows above the visible area
         if (startY < 0) {
            // For example, startY -40 with 16-pixel tiles skips 2 rows and starts drawing at y =
            // -8.
            row = -startY / this.sprite.frameHeight;
            startY += row * this.sprite.frameHeight;
         } else {
            row = 0;
         }

         int lastRow = row + 128 / this.sprite.frameHeight + 1;
         if (lastRow > this.height) {
            lastRow = this.height;
         }

         int firstColumn;
         // skip columns left of the visible area
         if (startX < 0) {
            firstColumn = -startX / this.sprite.frameWidth;
            startX += firstColumn * this.sprite.frameWidth;
         } else {
            firstColumn = 0;
         }

         // One tile more than fits the view covers a partly shown column at the edges; for
         // example, 16-pixel tiles give 9 columns.
         int lastColumn = firstColumn + 128 / this.sprite.frameWidth + 1;
         if (lastColumn > this.width) {
            lastColumn = this.width;
         }

         for(int y = startY; row < this.height; y += this.sprite.frameHeight) {
            int x = startX;

            for(int column = firstColumn; column < lastColumn; x += this.sprite.frameWidth) {
               int tile = this.tiles[row * this.width + column] & this.tileMask;
               // Cells equal to emptyTile are skipped, leaving the background showing.
               if (tile != this.emptyTile) {
                  ScriptRunner.graphics.setClip(x, y, this.sprite.frameWidth, this.sprite.frameHeight);
                  // The clip shows one tile-sized cell, and shifting the strip left by tile ×
                  // frameWidth brings that tile into it; for example, tile 3 with 16-pixel tiles
                  // draws the image 48 pixels left of x.
                  ScriptRunner.graphics.drawImage(this.sprite.image, x - tile * this.sprite.frameWidth, y, 0);
               }

               ++column;
            }

            ++row;
         }

         // The clip is reset to the full view for later drawing.
         ScriptRunner.graphics.setClip(0, 0, 128, 128);
      }
   }
}
