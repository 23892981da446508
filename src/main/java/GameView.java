/*
 * Runs the game's frame loop on its own thread and keeps shared state in static fields: the pause
 * and ready flags, the held-key bit mask, the screen Graphics, frame timing and a 64-byte save
 * buffer. The platform's key callbacks fold each key into keyState through inputBits, and
 * hideNotify and showNotify drive paused. MainMidlet calls startGame, which loads resources and
 * the saved record, before it starts the thread. run then calls GameController.updateFrame and
 * flushes the screen each frame until looping is cleared, and then asks the midlet to quit. Saves
 * go to record 1 of the record store "Ghost".
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class GameView extends GameCanvas implements Runnable {
   /**
    * Set through setMidlet; run and Sprite.allocSlot call quit on it, so it has to be set before
    * either gets that far.
    */
   public static MainMidlet midlet;
   public static boolean paused;
   public static boolean ready;
   /**
    * Bit mask of every key now held, built from inputBits: a press ORs the key's bits in and a
    * release clears them.
    */
   public static int keyState;
   public static int offsetX;
   public static int offsetY;
   /**
    * Three bytes; of these only index 0 is read or written here, as the sound switch with 1 for on
    * and 0 for off.
    */
   public static byte[] flags;
   /**
    * Frames counted until the summed frameTime of those frames passes 999 ms; it only changes
    * while capFps is set.
    */
   public static int fps;
   public static Graphics graphics;
   public static Thread gameThread;
   public static long frameStart;
   /**
    * Milliseconds spent on update and flush in the last frame, measured before the pacing sleep.
    */
   public static int frameTime;
   public static int fpsAccum;
   public static int framesThisSecond;
   public static int frameCount;
   public static boolean blink;
   public static boolean toggle;
   public static volatile boolean looping;
   public static volatile boolean capFps;
   /**
    * Fixed at 64 bytes: loadRecord fills it from record 1 and saveRecord writes all of it back.
    */
   public static byte[] recordData;
   private static final Runtime runtime;

   public GameView() {
      super(false);
   }

   public static int toggleSound() {
      // XOR with 1 turns 0 into 1 and 1 into 0; the new setting is applied and returned.
      int mode = flags[0] ^ 1;
      setSound(mode == 1);
      return mode;
   }

   /**
    * Setting the flag plays ScriptRunner.currentMusic. Clearing it stops every sound.
    */
   public static void setSound(boolean enabled) {
      if (enabled) {
         flags[0] = 1;
         ScriptRunner.playSound(ScriptRunner.currentMusic, 0);
      } else {
         flags[0] = 0;
         ScriptRunner.stopSounds();
      }

   }

   public static void setMidlet(MainMidlet owner) {
      midlet = owner;
   }

   public static void startGame() {
      GameController.loadResources();
      // Creates record 1 on a fresh store, so the first save has a record to set.
      loadRecord();
      ready = true;
      paused = false;
   }

   public void run() {
      this.setFullScreenMode(true);
      offsetX = 2;
      offsetY = 24;
      graphics = this.getGraphics();
      // After this translate, a draw at (0, 0) lands at (2, 24) on the canvas.
      graphics.translate(offsetX, offsetY);
      // volatile, so clearing it from another thread ends the loop after the current frame.
      looping = true;

      while (looping) {
         frameStart = System.currentTimeMillis();
         GameController.updateFrame();
         this.flushGraphics();
         // Gives other threads, such as the one delivering key events, a chance to run between
         // frames.
         Thread.yield();
         ++frameCount;
         // Uses the low three bits of the counter: frames 0 to 3 of every 8 give true and 4 to 7
         // give false, so blink changes every 4 frames while toggle changes every frame.
         blink = (frameCount & 7) < 4;
         toggle = !toggle;
         if (capFps) {
            ++framesThisSecond;
            frameTime = (int)(System.currentTimeMillis() - frameStart);
            // keep each frame at about 90 ms
            int remaining = 90 - frameTime;
            // A frame that already took 90 ms or more skips the sleep; for example, 30 ms of work
            // sleeps 60 ms.
            if (remaining > 0) {
               try {
                  Thread.sleep(remaining);
               } catch (Exception e) {
               }
            }

            // Only work time is summed, not the sleep, so fps becomes the number of frames whose
            // work time together passed 999 ms.
            fpsAccum += frameTime;
            if (fpsAccum > 999) {
               fps = framesThisSecond;
               framesThisSecond = 0;
               fpsAccum = 0;
            }
         }
      }

      // Reached only once looping is cleared; the application is ended from the game thread.
      midlet.quit();
   }

   /**
    * Called by the platform when the canvas is hidden; paused is set and GameController.resetInput
    * is called, while showNotify only clears paused.
    */
   public void hideNotify() {
      paused = true;
      GameController.resetInput();
   }

   public void showNotify() {
      paused = false;
   }

   // maps game actions and raw key codes to input bit flags
   public int inputBits(int keyCode) {
      // Both switches run on every code, so one key can give an action bit and a raw-key bit at
      // once; for example, if a device reports FIRE for KEY_NUM5 the result is 16 | 16384 = 16400.
      int actionBits = 0;
      int keyBits = 0;
      // The nine game actions fill bits 1 to 256.
      switch(this.getGameAction(keyCode)) {
      case UP:
         actionBits |= 4;
         break;
      case LEFT:
         actionBits |= 1;
         break;
      case RIGHT:
         actionBits |= 2;
         break;
      case DOWN:
         actionBits |= 8;
         break;
      case FIRE:
         actionBits |= 16;
         break;
      case GAME_A:
         actionBits |= 32;
         break;
      case GAME_B:
         actionBits |= 64;
         break;
      case GAME_C:
         actionBits |= 128;
         break;
      case GAME_D:
         actionBits |= 256;
      }

      // Raw codes fill bits from 512 upward, so an action and a key can be held together. The
      // sign of the code is ignored.
      switch(Math.abs(keyCode)) {
      // The raw-key bits run from 512 for KEY_NUM0 up to 4194304, so the combined mask stays below
      // 2^23.
      case 1:
         keyBits |= 2097152;
         break;
      case 4:
         keyBits |= 4194304;
         break;
      case KEY_POUND:
         keyBits |= 1048576;
         break;
      case KEY_STAR:
         keyBits |= 524288;
         break;
      case KEY_NUM0:
         keyBits |= 512;
         break;
      case KEY_NUM1:
         keyBits |= 1024;
         break;
      case KEY_NUM2:
         keyBits |= 2048;
         break;
      case KEY_NUM3:
         keyBits |= 4096;
         break;
      case KEY_NUM4:
         keyBits |= 8192;
         break;
      case KEY_NUM5:
         keyBits |= 16384;
         break;
      case KEY_NUM6:
         keyBits |= 32768;
         break;
      case KEY_NUM7:
         keyBits |= 65536;
         break;
      case KEY_NUM8:
         keyBits |= 131072;
         break;
      case KEY_NUM9:
         keyBits |= 262144;
      }

      return actionBits | keyBits;
   }

   public void keyPressed(int keyCode) {
      // ORs the key's bits in and leaves the others alone, so several held keys add up.
      keyState |= this.inputBits(keyCode);
   }

   public void keyReleased(int keyCode) {
      // Clears every bit the key maps to, including its action bit; if two held keys share an
      // action, releasing either one clears that action.
      keyState &= ~this.inputBits(keyCode);
   }

   /**
    * Writes all 64 bytes of recordData over record 1; failures are swallowed, so the caller gets
    * no signal.
    */
   public static void saveRecord() {
      writeRecord(1);
   }

   public static void loadRecord() {
      readRecord(1);
   }

   private static void writeRecord(int slot) {
      RecordStore store = null;

      try {
         String storeName = "Ghost";
         // true creates the store when it is missing.
         store = RecordStore.openRecordStore(storeName, true);
         // setRecord throws when record 1 does not exist, and the catch then only tries to close
         // the store.
         store.setRecord(1, recordData, 0, 64);
         store.closeRecordStore();
      } catch (Exception e) {
         try {
            store.closeRecordStore();
         } catch (Exception closeFailed) {
         }
      }

   }

   private static boolean readRecord(int slot) {
      RecordStore store = null;

      try {
         String storeName = "Ghost";
         store = RecordStore.openRecordStore(storeName, true);
         // An empty store gets recordData as its first record, which the record store numbers 1,
         // so the buffer's current contents become the initial save.
         if (store.getNumRecords() == 0) {
            store.addRecord(recordData, 0, 64);
            store.closeRecordStore();
            return true;
         } else {
            // Copies record 1 into recordData from index 0; a stored record longer than the buffer
            // makes getRecord throw, and the method returns false.
            store.getRecord(1, recordData, 0);
            store.closeRecordStore();
            return true;
         }
      } catch (Exception e) {
         // Any failure, including failing to open the store, returns false; loadRecord ignores the
         // result.
         return false;
      }
   }

   public static void collectGarbage() {
      try {
         System.gc();
      } catch (Exception e) {
      }

   }

   /**
    * Three GC requests 50 ms apart, about 150 ms in all, give the collector time to reclaim memory
    * before a large allocation such as the one in TileMap.allocateTiles.
    */
   public static void settleMemory() {
      try {
         for(int i = 0; i < 3; ++i) {
            System.gc();
            Thread.sleep(50L);
         }
      } catch (Exception e) {
      }

   }

   static {
      // paused starts true and ready false until startGame runs; capFps starts true, so the loop
      // paces frames from its first pass.
      paused = true;
      ready = false;
      keyState = 0;
      flags = new byte[]{0, 0, 0};
      graphics = null;
      gameThread = null;
      fpsAccum = 0;
      framesThisSecond = 0;
      blink = false;
      toggle = false;
      looping = false;
      capFps = true;
      recordData = new byte[64];
      midlet = null;
      runtime = Runtime.getRuntime();
   }
}
