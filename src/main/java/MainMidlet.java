/*
 * Entry point: the first startApp creates the GameController canvas, shows it, runs
 * GameController.startGame and then starts the game thread on it, while later startApp calls only
 * clear the pause flag. pauseApp sets the shared paused flag, and quit ends the application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet {
   public static GameController engine;
   public boolean initialized = false;

   public void initGame() {
      // initialized lets this run once, since the platform calls startApp again after every pause.
      if (!this.initialized) {
         engine = new GameController();
         GameController.setMidlet(this);
         this.setDisplay(engine);
         GameController.gameThread = new Thread(engine);
         GameController.startGame();
         this.initialized = true;

         try {
            GameController.gameThread.start();
         } catch (Exception e) {
         }
      }

   }

   public void setDisplay(Displayable displayable) {
      if (displayable == null) {
         displayable = engine;
      }

      Display.getDisplay(this).setCurrent(displayable);
   }

   public void startApp() {
      this.initGame();
      GameController.paused = false;
   }

   public void pauseApp() {
      GameController.paused = true;
      this.notifyPaused();
   }

   public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
   }

   public void abort() {
      this.quit();
   }

   public void quit() {
      try {
         this.destroyApp(true);
         this.notifyDestroyed();
      } catch (Exception e) {
      }

   }
}
