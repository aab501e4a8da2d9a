import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The board: the tutorial hints of a new game, the cursor, building, scoring and playing a run,
 * and the overview. The helpers here start games for the other board tests too.
 */
public class BoardTest
{
    /**
     * Unlike a plain supplier, a check may throw the reflection exceptions that Emulator reads
     * raise.
     */
    interface Check
    {
        boolean ok() throws Exception;
    }

    /**
     * Polls until the check holds, for at most 10 s.
     */
    static void until(String what, Check check) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (!check.ok())
        {
            // The message carries the screen and board phase, to show where the game stalled.
            if (System.currentTimeMillis() > end)
                throw new AssertionError(what + " not reached, at screen " + Emulator.getInt("screenId") + " phase " + Emulator.getInt("boardPhase"));
            Thread.sleep(10);
        }
    }

    /**
     * Boots and waits for the main menu. The headless host keeps record stores in memory, so
     * every boot starts with no saved progress.
     */
    static void mainMenu(String... properties) throws Exception
    {
        MenuTest.toMainMenu(570360068, properties);
    }

    /**
     * A new game from the main menu, up to its first hint.
     */
    static void newGame(String... properties) throws Exception
    {
        mainMenu(properties);
        Emulator.choose(570360092);
        hint(570360155);
    }

    static void hint(int id) throws Exception
    {
        until("hint " + id, () -> Emulator.getInt("activeHint") == id);
    }

    /**
     * A new game whose hints are all marked as seen, waiting on the idle board.
     */
    static void quietGame(String... properties) throws Exception
    {
        newGame(properties);
        quiet();
    }

    static void quiet() throws Exception
    {
        // Waits for the idle board first, so the changes below are not overtaken by a hint still
        // coming up.
        idle();
        // -1 marks every hint as seen, so none comes up again in this game.
        Emulator.set("seenHints", -1);
        Emulator.set("queuedHint", 0);
        Emulator.set("activeHint", 0);
        Emulator.call("resetLayout");
    }

    static void idle() throws Exception
    {
        // Screen 28 is the board; phase 0 is its idle phase.
        until("idle board", () -> Emulator.getInt("screenId") == 28 && Emulator.getInt("boardPhase") == 0);
    }

    /**
     * Sets cells to plain cards: pairs of cell and value.
     */
    static void deal(int... cellValues) throws Exception
    {
        // Values come in cell-value pairs; an odd count throws on the last cell.
        for (int i = 0; i < cellValues.length; i += 2)
        {
            Emulator.card(cellValues[i], "value", cellValues[i + 1]);
            // Kind and state are reset too, so a kind or block left by an earlier step does not
            // change the run.
            Emulator.card(cellValues[i], "kind", -1);
            Emulator.card(cellValues[i], "state", 0);
        }
    }

    /**
     * Moves the hand to the cell with the arrow keys.
     */
    static void moveTo(int cell) throws Exception
    {
        // Row first, then column; the board is 6 cells wide, so a cell's row is cell / 6. The
        // moves never wrap, so at most 4 up or down and 5 sideways.
        while (Emulator.getInt("cursor") / 6 != cell / 6)
            Emulator.press(Emulator.getInt("cursor") / 6 < cell / 6 ? Emulator.DOWN : Emulator.UP);
        while (Emulator.getInt("cursor") != cell)
            Emulator.press(Emulator.getInt("cursor") < cell ? Emulator.RIGHT : Emulator.LEFT);
    }

    /**
     * Picks the cells with the hand and fire.
     */
    static void pick(int... cells) throws Exception
    {
        for (int cell : cells)
        {
            moveTo(cell);
            Emulator.press(Emulator.FIRE);
        }
    }

    /**
     * Plays the marked run with the deal soft key and waits until the board is idle again.
     */
    static void play() throws Exception
    {
        Emulator.press(Emulator.LEFT_SOFT);
        idle();
    }

    /**
     * Gives a cell a kind and its counter.
     */
    static void kind(int cell, int kind, int counter) throws Exception
    {
        Emulator.card(cell, "kind", kind);
        Emulator.card(cell, "counter", counter);
    }

    static int[] values() throws Exception
    {
        int[] v = new int[30];
        for (int i = 0; i < 30; i++)
            v[i] = Emulator.card(i, "value");
        return v;
    }

    static int[] ints(String name) throws Exception
    {
        return (int[]) Emulator.get(name);
    }

    static int state(int cell) throws Exception
    {
        return Emulator.card(cell, "state");
    }

    static void run() throws Exception
    {
        // A two-card run in the middle row; in the tutorial each one played moves on to the next
        // hint.
        deal(12, 5, 13, 19);
        pick(12, 13);
        play();
    }

    @Test
    public void newGameLoadsTheBoardAndItsHintsFollowOneAnotherAndCloseWithTheirKeys() throws Exception
    {
        mainMenu();
        Emulator.choose(570360092);
        // Right after the menu choice the game is on screen 0, before the board.
        assertEquals(0, Emulator.getInt("screenId"));
        hint(570360155);
        assertEquals(Emulator.text(570360155), new String((char[]) Emulator.get("wrapText")));
        Emulator.press(Emulator.FIRE);
        hint(570360156);
        Emulator.press(Emulator.FIRE);
        hint(570360157);
        // The deal soft key does not close a fire hint.
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(570360157, Emulator.getInt("activeHint"));
        Emulator.press(Emulator.FIRE);
        hint(0);

        deal(12, 5, 13, 19);
        pick(12, 13);
        hint(570360158);
        // Fire does not close the deal hint, the deal soft key closes it and plays the run.
        Emulator.press(Emulator.FIRE);
        assertEquals(570360158, Emulator.getInt("activeHint"));
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(2, Emulator.getInt("cardsDone"));
        hint(570360159);
        Emulator.press(Emulator.FIRE);
        hint(0);

        run();
        hint(570360160);
        Emulator.press(Emulator.FIRE);
        hint(570360161);
        Emulator.press(Emulator.FIRE);
        assertEquals(570360161, Emulator.getInt("activeHint"));
        // Key code 55 is the '7' key, which opens the overview.
        Emulator.press(55);
        hint(570360162);
        assertEquals(1, Emulator.getInt("boardPhase"));
        Emulator.press(Emulator.FIRE);
        hint(570360163);
        Emulator.press(Emulator.FIRE);
        hint(0);
        Emulator.press(55);
        assertEquals(0, Emulator.getInt("boardPhase"));

        run();
        hint(570360164);
        Emulator.press(Emulator.FIRE);
        hint(0);
        run();
        run();
        // Closing the last hint ends the practice game.
        hint(570360165);
        Emulator.press(Emulator.FIRE);
        // Phase 6: closing this hint ends the practice game.
        assertEquals(6, Emulator.getInt("boardPhase"));
    }

    @Test
    public void cursorWrapsAndAPickedRunIsMarkedScoredAndPlayed() throws Exception
    {
        quietGame();
        // The hand wraps at every edge of the 6 x 5 grid.
        Emulator.press(Emulator.LEFT);
        // Left from cell 0 wraps to the end of the same row, cell 5.
        assertEquals(5, Emulator.getInt("cursor"));
        Emulator.press(Emulator.UP);
        assertEquals(29, Emulator.getInt("cursor"));
        Emulator.press(Emulator.RIGHT);
        assertEquals(24, Emulator.getInt("cursor"));
        Emulator.press(Emulator.DOWN);
        assertEquals(0, Emulator.getInt("cursor"));

        // Two cards of one colour: 2 x 50. The first pick blocks every cell but its neighbours.
        deal(12, 5, 13, 6, 14, 33, 15, 7);
        pick(12);
        // Cell 15 is not next to 12 and gets blocked; 13 is and stays free.
        assertEquals(1, state(15));
        assertEquals(0, state(13));
        // Free, blocked, selected and marked faces each show in a colour of their own.
        Object[] faces = (Object[]) Emulator.get("faceFrames");
        java.util.Set<Integer> colours = new java.util.HashSet<>();
        // One pixel from each face image; four distinct colours prove the four faces differ.
        for (Object face : new Object[]{faces[0], faces[1], faces[2], Emulator.get("pickedFace")})
        {
            int[] rgb = new int[1];
            ((javax.microedition.lcdui.Image) Emulator.field(face.getClass(), "image").get(face)).getRGB(rgb, 0, 1, 0, 0, 1, 1);
            colours.add(rgb[0]);
        }
        assertEquals(4, colours.size());
        pick(13);
        assertEquals(3, state(12));
        assertEquals(3, state(13));
        // 2 cards x 50 = 100.
        assertEquals(100, Emulator.getInt("bestScore"));
        // Fire on a picked card drops it again.
        Emulator.press(Emulator.FIRE);
        assertEquals(0, Emulator.getInt("bestCount"));
        assertEquals(2, state(12));

        // Alternating colours double, an x2 and an x3 card add up to x5: 3 x 50 x 2 x 5.
        deal(13, 19, 14, 33);
        kind(13, 9, 0);
        kind(14, 10, 0);
        pick(13, 14);
        assertEquals(3, Emulator.getInt("bestCount"));
        assertEquals(1500, Emulator.getInt("bestScore"));
        // The run summary box shows one item a line, inside the screen.
        assertEquals("3 cards to clear\nColours: x2\nMultiplier: x5\nPoints: 1500", MenuTest.wrapText());
        assertEquals(4, Emulator.getInt("wrapCount"));
        // viewX below 0 would put the box's left edge off the screen.
        assertTrue(Emulator.getInt("viewX") >= 0);

        int[] above = values();
        Emulator.press(Emulator.LEFT_SOFT);
        // Phase 5 runs while the marked cards are cleared, in state 4.
        assertEquals(5, Emulator.getInt("boardPhase"));
        assertEquals(4, state(12));
        idle();
        assertEquals(1500, Emulator.getInt("score"));
        assertEquals(3, Emulator.getInt("cardsDone"));
        int[] flags = ints("cardFlags");
        assertEquals(0, flags[5] | flags[19] | flags[33]);
        // One card of each of suits 0, 1 and 2 (5, 19, 33) has left its suit of 13.
        assertArrayEquals(new int[]{12, 12, 12, 13}, ints("suitCounts"));
        // Each column falls by one cell and gets a new card on top.
        for (int x = 0; x < 3; x++)
        {
            assertEquals(above[6 + x], Emulator.card(12 + x, "value"));
            assertEquals(above[x], Emulator.card(6 + x, "value"));
            assertEquals(0, state(x));
        }
        assertEquals(above[18], Emulator.card(18, "value"));
    }

    @Test
    public void aWholeColumnPlayedMovesTheColumnsToItsRightOver() throws Exception
    {
        quietGame();
        deal(0, 1, 6, 2, 12, 3, 18, 4, 24, 5);
        pick(0, 6, 12, 18, 24);
        assertEquals(5, Emulator.getInt("bestCount"));
        int[] before = values();
        play();
        assertEquals(5, Emulator.getInt("cardsDone"));
        // Column 0 is gone and every cell of columns 0-4 takes the value from its right; the last
        // column is new and not checked.
        for (int i = 0; i < 30; i++)
            if (i % 6 < 5)
                assertEquals("cell " + i, before[i + 1], Emulator.card(i, "value"));
    }

    @Test
    public void sevenShowsTheOverviewWithTheRunMarkedAndSevenGoesBack() throws Exception
    {
        quietGame();
        deal(12, 5, 13, 19);
        pick(12, 13);
        Emulator.press(55);
        assertEquals(1, Emulator.getInt("boardPhase"));
        int[] flags = ints("cardFlags");
        // Bit 4 of a card's flags marks it as in the run the overview shows.
        assertEquals(4, flags[5] & flags[19] & 4);
        // The deal key does not play from the overview.
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(1, Emulator.getInt("boardPhase"));
        assertEquals(0, Emulator.getInt("cardsDone"));
        Emulator.press(55);
        assertEquals(0, Emulator.getInt("boardPhase"));
        assertEquals(3, state(12));
        play();
        assertEquals(2, Emulator.getInt("cardsDone"));
    }
}
