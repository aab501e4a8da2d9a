/*
 * Drives the in-game menu through the emulator: each test opens it from the board with the right
 * soft key, then picks entries by text id and waits for the screen id that should follow. The
 * first test checks three things in turn: resuming leaves the dealt values and progress as they
 * were, the options and help screens lead back to the menu, and a confirmed restart deals afresh.
 * The second test walks the level select question into the group and level lists, then confirms
 * the quit question to reach the main menu. Both tests start from BoardTest.quietGame, so no hint
 * gets in the way.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The in-game menu (the right soft key on the board, screen 29): resume, restart, level select,
 * options, help and quit to the main menu.
 */
public class GameMenuTest
{
    /**
     * Opening the menu is asynchronous, so waiting for screen 29 makes sure the next choose acts
     * on the menu and not on the board.
     */
    static void menu() throws Exception
    {
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(29);
    }

    @Test
    public void resumeKeepsTheGameRestartDealsAgainOptionsAndHelpReturnToTheMenu() throws Exception
    {
        BoardTest.quietGame();
        BoardTest.run();
        // The board values are taken before the menu opens, so the comparison after resuming shows
        // the deal was kept.
        int[] board = BoardTest.values();
        menu();
        assertEquals("Resume|Restart|Select level|Options|Help|Main menu|", Emulator.entries());
        Emulator.choose(570360103);
        Emulator.waitScreen(28);
        assertArrayEquals(board, BoardTest.values());
        assertEquals(2, Emulator.getInt("cardsDone"));

        menu();
        Emulator.choose(570360104);
        // Restart asks first on screen 47, and the first answer returns to the menu without
        // dealing again.
        Emulator.waitScreen(47);
        Emulator.choose(570360068);
        Emulator.waitScreen(29);
        Emulator.choose(570360095);
        Emulator.waitScreen(38);
        // Choosing the run info entry flips it in place on screen 38, so the listed text changes
        // from On to Off with no screen change.
        assertEquals("Sound: Off|Run info: On|", Emulator.entries());
        Emulator.choose(570360082);
        assertEquals("Sound: Off|Run info: Off|", Emulator.entries());
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(29);
        Emulator.choose(570360096);
        Emulator.waitScreen(39);
        Emulator.choose(570360105);
        Emulator.waitScreen(20);
        // Each right soft key press backs out one level: controls page 20, then help 39, then menu
        // 29, then board 28.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(39);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(29);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(28);
        // With run info off, a marked run shows no summary box.
        BoardTest.deal(12, 5, 13, 19);
        BoardTest.pick(12, 13);
        // Two picked cards give bestCount 2, yet layoutMode stays 0 because run info is now off.
        assertEquals(2, Emulator.getInt("bestCount"));
        assertEquals(0, Emulator.getInt("layoutMode"));

        menu();
        Emulator.choose(570360104);
        Emulator.waitScreen(47);
        Emulator.choose(570360067);
        // The new deal arrives over several frames, so this polls until the board screen shows
        // again with cardsDone back at 0.
        BoardTest.until("new deal", () -> Emulator.getInt("screenId") == 28 && Emulator.getInt("cardsDone") == 0);
        assertEquals(4, Emulator.getInt("boardPhase"));
    }

    @Test
    public void levelSelectLeavesForTheLevelListsAndMainMenuQuitsAfterYes() throws Exception
    {
        BoardTest.quietGame();
        menu();
        // Level select also asks first, on screen 48; the first answer returns to the menu, and
        // the second leads to the group list 45 and the level list 46.
        Emulator.choose(570360186);
        Emulator.waitScreen(48);
        Emulator.choose(570360068);
        Emulator.waitScreen(29);
        Emulator.choose(570360186);
        Emulator.waitScreen(48);
        Emulator.choose(570360067);
        Emulator.waitScreen(45);
        assertEquals("Beginner|", Emulator.entries());
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(46);
        assertEquals("Level 1|", Emulator.entries());
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(28);
        BoardTest.quiet();

        menu();
        Emulator.choose(570360101);
        Emulator.waitScreen(30);
        Emulator.choose(570360068);
        Emulator.waitScreen(29);
        Emulator.choose(570360101);
        Emulator.waitScreen(30);
        Emulator.choose(570360067);
        // Confirming the quit question on screen 30 lands on main menu 15.
        Emulator.waitScreen(15);
        assertEquals("New game|Options|Help|About|Exit|", Emulator.entries());
    }
}
