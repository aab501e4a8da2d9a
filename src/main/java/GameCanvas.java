/*
 * Full-screen MIDP canvas that hands painting, commands, size changes, its run loop and key events
 * to static Game state, remapping raw key codes through keyMap first. Pointer taps become the same
 * key events or go straight to Game's card selection methods, so touch and keypad input reach the
 * same handlers. openUrl issues a platform request and ends the MIDlet in a way chosen by
 * Game.platformMode, sometimes on a helper thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
   /**
    * Side length in pixels of each square tap zone along the top edge, so the zones start at x 0,
    * 30 and 60.
    */
   private int cellSize = 30;
   // pairs of (raw key code, mapped key code)
   public static int[] keyMap = null;

   public GameCanvas() {
      this.setFullScreenMode(true);
   }

   /**
    * Sound is stopped and the game paused unless Glu-Ignore-Notify is set. Hiding twice has no
    * further effect, as pause does nothing once stopped.
    */
   public final void hideNotify() {
      if (!Game.ignoreNotify) {
         Game.stopSound();
         Game.pause(true);
      }

   }

   /**
    * Play resumes on return unless Glu-Ignore-Notify is set.
    */
   public final void showNotify() {
      if (!Game.ignoreNotify) {
         Game.resume();
      }

   }

   protected final void pointerPressed(int x, int y) {
      // Taps are ignored on every screen except id 28.
      if (Game.screenId == 28) {
         int leftMargin = Game.boardX();
         int boardTop = Game.boardY();
         int hudBottom = Game.scoreBox.getHeight();
         // In phase 0 or 1, a tap on the top bar acts as key 55 (KEY_NUM7). The band runs 1.5 bar
         // heights down from the score box, so a score box of 10 and a bar of 20 give y 10 to 40.
         // No return follows, so the tap is still tested against the grid.
         if ((Game.boardPhase == 0 || Game.boardPhase == 1) && x >= 0 && x <= Game.topBar.getWidth() && y >= hudBottom
               && y <= hudBottom + Game.topBar.getHeight() + (Game.topBar.getHeight() >> 1)) {
            this.keyPressed(55);
         }

         // soft key areas along the top edge
         if (Game.cheatsEnabled) {
            // Bounds are strict, so with cellSize 30 the zones are x 1–29, 31–59 and 61–89 with y
            // 1–29, giving keys 3, # and 1. A hit returns before the grid loop and findBestRun.
            if (x > 0 && x < this.cellSize && y > 0 && y < this.cellSize) {
               this.keyPressed(51);
               return;
            }

            if (x > this.cellSize && x < this.cellSize << 1 && y > 0 && y < this.cellSize) {
               this.keyPressed(35);
               return;
            }

            if (x > this.cellSize << 1 && x < this.cellSize * 3 && y > 0 && y < this.cellSize) {
               this.keyPressed(49);
               return;
            }
         }

         // Walks a 6 by 5 grid in row-major order, so row 2, column 3 is index 15, and the indexes
         // cover 0 to 29 of Game.cards.
         for(int col = 0; col < 6; ++col) {
            for(int row = 0; row < 5; ++row) {
               int index = row * 6 + col;
               int cellX = leftMargin + Game.columnOffset(index);
               int cellY = boardTop + Game.rowOffset(index);
               if (x >= cellX && x <= cellX + Game.cardW && y >= cellY && y <= cellY + Game.cardH) {
                  // In phase 0 the card's state picks the action: 0 selects the card and moves the
                  // cursor to it, 1 clears the whole selection, and 2 or 3 deselect only this
                  // card. Every case except 1 refreshes the hint corner and the best run.
                  if (Game.boardPhase == 0) {
                     switch(Game.cards[index].state) {
                     case 0:
                        Game.setPhase(0);
                        Game.selectCell(index);
                        Game.cursor = index;
                        Game.updateHintCorner();
                        Game.findBestRun();
                        break;
                     case 1:
                        Game.setPhase(0);
                        Game.clearSelection();
                        break;
                     case 2:
                     case 3:
                        Game.setPhase(0);
                        Game.deselectCell(index);
                        Game.updateHintCorner();
                        Game.findBestRun();
                        break;
                     default:
                        break;
                     }
                  } else if (Game.boardPhase == 7 || Game.boardPhase == 8) {
                     Game.cursor = index;
                     Game.updateHintCorner();
                     this.keyPressed(53);
                  }
               }
            }
         }

         // The phase is read again after the loop, and setPhase(0) above may have changed it.
         if (Game.boardPhase != 7 && Game.boardPhase != 8) {
            Game.findBestRun();
         }
      }
   }

   public final void keyPressed(int i) {
      if (keyMap != null) {
         // Scans the pairs at even indexes. The first matching raw code wins, and unmatched codes
         // pass through unchanged. Codes produced by pointerPressed go through this same mapping.
         for(int n = 0; n < keyMap.length; n += 2) {
            if (keyMap[n] == i) {
               i = keyMap[n + 1];
               break;
            }
         }
      }

      Game.handleKey(i, true);
   }

   public final void keyReleased(int i) {
      if (keyMap != null) {
         for(int n = 0; n < keyMap.length; n += 2) {
            if (keyMap[n] == i) {
               i = keyMap[n + 1];
               break;
            }
         }
      }

      Game.handleKey(i, false);
   }

   public static void openUrl(MIDlet dlet, String url) {
      try {
         // Mode 1 hands the request to helper thread 1, which issues it, waits 100 ms and exits.
         // Mode 3 starts thread 2, which only exits, while the request is made here. Mode 4 exits
         // only when platformRequest returns true, which in MIDP means the app must close before
         // the request is handled. Other modes issue the request and exit directly.
         if (Game.platformMode == 1) {
            Game.startThread(1, new Object[]{url});
         } else if (Game.platformMode == 2) {
            dlet.platformRequest(url);
            Game.sleep(100L);
            dlet.notifyDestroyed();
         } else if (Game.platformMode == 3) {
            Game.startThread(2, null);
            dlet.platformRequest(url);
         } else if (Game.platformMode == 4) {
            if (dlet.platformRequest(url)) {
               dlet.notifyDestroyed();
            }
         } else {
            dlet.platformRequest(url);
            dlet.notifyDestroyed();
         }
      } catch (Exception e) {
      }

   }

   public final void run() {
      Game.runLoop();
   }

   public final void paint(Graphics g) {
      Game.paint(g);
   }

   public final void commandAction(Command c, Displayable d) {
      Game.handleCommand(c);
   }

   public final void sizeChanged(int width, int height) {
      Game.setViewSize(width, height);
   }
}
