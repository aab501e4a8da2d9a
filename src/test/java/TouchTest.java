/*
 * Taps positions on the board and then checks card states, the cursor and the board phase. The
 * game is booted once with cheats enabled before all tests, and each test restarts level 1 with
 * startLevel and waits for the board to settle, so the tests share one midlet but not one deal.
 * Cell taps go to the centre of a card, worked out from the game's own board origin, column and
 * row offsets and card size, so they follow the layout the game uses.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Taps on the board (screen 28) through GameCanvas.pointerPressed: cards, the top bar, the cheat
 * cells along the top edge, and picking in phases 7 and 8. One boot with cheats enabled.
 */
public class TouchTest
{
    @BeforeClass
    public static void boot() throws Exception
    {
        MenuTest.toMainMenu(570360068, "Glu-Cheats-Enable: true");
    }

    /**
     * Starts level 1 anew and waits until the cards have fallen and no hint is shown.
     */
    static void newBoard() throws Exception
    {
        // startLevel with 0 is called directly, so each test gets a fresh deal without going back
        // through the menus.
        Emulator.call("startLevel", 0);
        Emulator.waitScreen(28);
        BoardTest.quiet();
        Emulator.frames(2);
    }

    /**
     * Taps the middle of a board cell.
     */
    static void tapCell(int cell) throws Exception
    {
        // The centre is the board origin plus the cell's column and row offsets plus half a card
        // width and height.
        Emulator.tap((Integer) Emulator.call("boardX") + (Integer) Emulator.call("columnOffset", cell) + Emulator.getInt("cardW") / 2,
                (Integer) Emulator.call("boardY") + (Integer) Emulator.call("rowOffset", cell) + Emulator.getInt("cardH") / 2);
    }

    @Test
    public void tapSelectsAFreeCardTakesOutASelectedOneAndABlockedOneClears() throws Exception
    {
        newBoard();
        tapCell(14);
        assertEquals(2, Emulator.card(14, "state"));
        assertEquals(14, Emulator.getInt("cursor"));
        // Once cell 14 is picked, cell 0 is in state 1.
        assertEquals("a card away from the pick is blocked", 1, Emulator.card(0, "state"));
        // Tapping the selected card again takes it out, and cell 0 returns to state 0.
        tapCell(14);
        assertEquals(0, Emulator.card(14, "state"));
        assertEquals(0, Emulator.card(0, "state"));
        tapCell(14);
        // After 14 is picked again, a tap on the blocked cell 0 leaves 14 unselected and the stack
        // empty.
        tapCell(0);
        assertEquals(0, Emulator.card(14, "state"));
        assertEquals(0, Emulator.getInt("stackSize"));
    }

    @Test
    public void tapOnTheTopBarTogglesTheOverview() throws Exception
    {
        newBoard();
        // A tap at (20, 32) lands in the top bar, and each tap switches boardPhase between 0 and
        // 1.
        Emulator.tap(20, 32);
        assertEquals(1, Emulator.getInt("boardPhase"));
        Emulator.tap(20, 32);
        assertEquals(0, Emulator.getInt("boardPhase"));
    }

    @Test
    public void theThreeTopEdgeCellsActAsCheatKeys3HashAnd1() throws Exception
    {
        newBoard();
        // With cheats on, the tap at x 45 sets maxLevels to 50 and the fourth bonus count to 99,
        // the tap at x 75 sets the active hint, and the tap at x 15 moves the board to phase 6.
        Emulator.tap(45, 5);
        assertEquals(50, ((byte[]) Emulator.get("maxLevels"))[0]);
        assertEquals(99, ((int[]) Emulator.get("bonusCounts"))[3]);
        Emulator.set("levelOnes", 1);
        // The expected hint id is 570360166 plus hintCount, read before the tap.
        int hint = 570360166 + Emulator.getInt("hintCount");
        Emulator.tap(75, 5);
        assertEquals(hint, Emulator.getInt("activeHint"));
        Emulator.set("activeHint", 0);
        Emulator.tap(15, 5);
        assertEquals("3 ends the game", 6, Emulator.getInt("boardPhase"));
    }

    @Test
    public void inPhases7And8ATapPicksTheCard() throws Exception
    {
        newBoard();
        Emulator.call("setPhase", 7);
        tapCell(8);
        assertEquals(8, Emulator.getInt("cursor"));
        assertEquals("picked into the free run", 3, Emulator.card(8, "state"));
        // If cell 9 holds a value of 52 or more, cell 10 is used instead.
        int cell = Emulator.card(9, "value") < 52 ? 9 : 10;
        int value = Emulator.card(cell, "value");
        Emulator.call("setPhase", 8);
        tapCell(cell);
        // In phase 8 the tapped card's value moves on by 13 modulo 52, so 45 becomes 6, and the
        // phase then returns to 0.
        assertEquals("same rank, next suit", (value + 13) % 52, Emulator.card(cell, "value"));
        assertEquals(0, Emulator.getInt("boardPhase"));
    }

    @Test
    public void aTapOnTheLeftEdgeInPlayDoesNotThrow() throws Exception
    {
        newBoard();
        // A tap at x 0 must leave the board screen in place.
        Emulator.tap(0, 60);
        assertEquals(28, Emulator.getInt("screenId"));
    }
}
