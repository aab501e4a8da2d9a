/*
 * MIDlet entry point that builds the game canvas through Game.initGame, pauses and resumes the
 * game along with the application lifecycle, runs the helper threads that openUrl starts, and
 * reads trimmed application properties with defaults.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class solitpop extends MIDlet implements Runnable {
   private static GameCanvas canvas;

   private static Displayable currentDisplayable;

   public solitpop() {
      Game.midlet = this;
      currentDisplayable = canvas = Game.initGame();
   }

   public void destroyApp(boolean flag) {
   }

   public void pauseApp() {
      Game.stopSound();
      Game.pause(true);
   }

   public void startApp() {
      // Restores the saved screen only if another displayable has taken over. The game resumes
      // only when that screen is the canvas.
      if (currentDisplayable != null && Game.display.getCurrent() != currentDisplayable) {
         Game.display.setCurrent(currentDisplayable);
      }

      if (currentDisplayable == canvas) {
         Game.resume();
      }

   }

   public void run() {
      // Game.throttle counts helper threads while this body runs.
      ++Game.throttle;

      try {
         switch(Game.threadIndex) {
         // Case 1 falls through to case 2, so after the request and a 100 ms wait the MIDlet is
         // destroyed. Case 2 on its own destroys it at once.
         case 1:
            this.platformRequest((String)Game.threadParams[0]);
            Game.sleep(100L);
         case 2:
            this.notifyDestroyed();
         default:
         }
      } catch (Exception e) {
      }

      --Game.throttle;
      // Frees this thread's slot when done, even if the request threw.
      Game.threads[Game.threadIndex] = null;
   }

   public final String getStringProperty(String key, String defVal) {
      String val;
      if ((val = this.getAppProperty(key)) == null) {
         return defVal;
      }
      return val.trim();
   }

   public final int getIntProperty(String key, int defVal) {
      String val;
      if ((val = this.getAppProperty(key)) == null) {
         return defVal;
      }
      // A non-numeric value throws NumberFormatException to the caller.
      return Integer.parseInt(val.trim());
   }

   public final boolean getBooleanProperty(String key) {
      String ap;
      // A missing key gives false. Otherwise the value is trimmed and compared with "true"
      // ignoring case.
      return (ap = this.getAppProperty(key)) != null ? ap.trim().toLowerCase().equals("true") : false;
   }
}
