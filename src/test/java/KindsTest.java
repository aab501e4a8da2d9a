import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

/**
 * The rules of the special card kinds (Card.kind 4-13) and the retry question when a badge
 * reaches the bottom row.
 */
public class KindsTest
{
    @Test
    public void bombTimerRestoresTheDeckAndZeroesTheScoreAndLockTimerLocksItsRank() throws Exception
    {
        BoardTest.quietGame();
        BoardTest.run();
        assertTrue(Emulator.getInt("score") > 0);

        // deal takes cell and value pairs: 10 at cell 0, 22 at cell 2, 35 at cell 4.
        BoardTest.deal(0, 10, 2, 22, 4, 35);
        // Cell 0 becomes a bomb timer (kind 4) with a counter of 50, so it goes off soon.
        // Afterwards its counter is set far higher, above 59000.
        BoardTest.kind(0, 4, 50);
        BoardTest.until("bomb", () -> Emulator.getInt("score") == 0);
        assertArrayEquals(new int[]{13, 13, 13, 13}, BoardTest.ints("suitCounts"));
        assertEquals(1, BoardTest.ints("cardFlags")[5] & 1);
        assertTrue(Emulator.card(0, "counter") > 59000);

        // The lock timer locks every free card of its rank, itself too, and then stops.
        BoardTest.kind(0, -1, 0);
        // Cells 2 and 4 hold 22 and 35, 13 apart and so one rank (22 % 13 = 35 % 13 = 9). Cell 0
        // holds 10, rank 10, and stays free.
        BoardTest.kind(2, 7, 50);
        BoardTest.until("lock", () -> BoardTest.state(4) == 5);
        assertEquals(5, BoardTest.state(2));
        assertEquals(0, BoardTest.state(0));
        // A locked card ignores fire. Its state stays 5 and nothing goes on the stack.
        BoardTest.moveTo(4);
        Emulator.press(Emulator.FIRE);
        assertEquals(5, BoardTest.state(4));
        assertEquals(0, Emulator.getInt("stackSize"));
    }

    @Test
    public void vineGrowsASproutOnANeighbourAndStoneLosesACharge() throws Exception
    {
        BoardTest.quietGame();
        BoardTest.deal(12, 5, 13, 19, 19, 33, 1, 40, 0, 41, 2, 42, 7, 43);
        BoardTest.kind(1, 6, 0);
        // Cell 19 becomes a stone (kind 8) with two charges. The run takes one, leaving 1.
        BoardTest.kind(19, 8, 2);
        BoardTest.pick(12, 13, 19);
        assertEquals(3, Emulator.getInt("bestCount"));
        // The vine grows with a roll below 20 of 100: a seed whose first roll is below 20.
        long seed = 0;
        while (Math.abs(new Random(seed).nextInt()) % 100 >= 20)
            seed++;
        // The seeded generator is set just before the play, so the vine's roll is the first one
        // drawn from it.
        Emulator.set("random", new Random(seed));
        Emulator.press(Emulator.LEFT_SOFT);
        int sprouts = 0;
        // Cells 0, 2 and 7 are the neighbours of the vine at cell 1. Exactly one of them gets a
        // sprout (kind 5).
        for (int cell : new int[]{0, 2, 7})
            if (Emulator.card(cell, "kind") == 5)
                sprouts++;
        assertEquals(1, sprouts);
        // The stone stays with one charge less, and its card stays in the deck.
        assertEquals(8, Emulator.card(19, "kind"));
        assertEquals(1, Emulator.card(19, "counter"));
        assertEquals(33, Emulator.card(19, "value"));
        assertEquals(1, BoardTest.ints("cardFlags")[33] & 1);
        BoardTest.idle();
        // On its last charge it breaks with the run.
        BoardTest.deal(13, 21, 18, 6);
        // The stone is picked again with one charge left, so this run breaks it: state 4, kind -1,
        // and card 33 leaves the deck.
        BoardTest.pick(19, 13, 18);
        assertEquals(3, Emulator.getInt("bestCount"));
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(4, BoardTest.state(19));
        assertEquals(-1, Emulator.card(19, "kind"));
        assertEquals(0, BoardTest.ints("cardFlags")[33]);
    }

    @Test
    public void blastClearsItsCrossRainbowFitsEitherColourAndSweepClearsThreeOfItsSuit() throws Exception
    {
        BoardTest.quietGame();
        // 19 (suit 1, rank 6) blasts ranks 4-8 of suit 1 and 5-7 of suits 0 and 2: with the run
        // card 33, eleven cards: the run 2 x 50 x 2 and the nine more 9 x 50 x 2.
        BoardTest.deal(13, 19, 14, 33);
        BoardTest.kind(13, 11, 0);
        BoardTest.pick(13, 14);
        assertEquals(200, Emulator.getInt("bestScore"));
        BoardTest.play();
        assertEquals(1100, Emulator.getInt("score"));
        int[] flags = BoardTest.ints("cardFlags");
        for (int v : new int[]{17, 18, 19, 20, 21, 5, 6, 7, 31, 32, 33})
            assertEquals("card " + v, 0, flags[v]);
        // The cards just outside the cross stay in the deck: 4 and 8 (suit 0, ranks 4 and 8), 16
        // and 22 (suit 1, ranks 3 and 9), 30 and 34 (suit 2, ranks 4 and 8), and 44 (suit 3).
        assertEquals(1, flags[4] & flags[8] & flags[16] & flags[22] & flags[30] & flags[34] & flags[44] & 1);

        // Two cards of one colour around a rainbow still alternate: 3 x 50 x 2.
        BoardTest.deal(12, 1, 13, 2, 14, 29);
        BoardTest.kind(13, 12, 0);
        BoardTest.pick(12, 13, 14);
        assertTrue((Boolean) Emulator.get("alternating"));
        assertEquals(300, Emulator.getInt("bestScore"));
        Emulator.press(48);

        // The sweep card 40 (suit 3, rank 1) also clears the three lowest cards left in its suit.
        BoardTest.deal(12, 40, 13, 28);
        BoardTest.kind(12, 13, 0);
        BoardTest.pick(12, 13);
        BoardTest.play();
        flags = BoardTest.ints("cardFlags");
        assertEquals(0, flags[40] | flags[41] | flags[42] | flags[43] | flags[28]);
        assertEquals(1, flags[39] & flags[44] & flags[27] & 1);
    }

    @Test
    public void aBadgeInTheBottomRowAsksToRetryYesRestartsTheLevelNoGoesToTheMainMenu() throws Exception
    {
        BoardTest.quietGame();
        badgeToBottom();
        Emulator.waitScreen(52);
        assertEquals("Yes|No|", Emulator.entries());
        Emulator.choose(570360067);
        BoardTest.until("new deal", () -> Emulator.getInt("screenId") == 28 && Emulator.getInt("cardsDone") == 0);
        BoardTest.quiet();
        assertEquals(0, Emulator.getInt("score"));

        badgeToBottom();
        Emulator.waitScreen(52);
        Emulator.choose(570360068);
        Emulator.waitScreen(15);
    }

    static void badgeToBottom() throws Exception
    {
        // Kind 5 at cell 18 is the badge. Clearing the run at cells 24 and 25 brings it down to
        // the bottom row, which raises the question on screen 52.
        BoardTest.deal(24, 5, 25, 19, 18, 40);
        BoardTest.kind(18, 5, 0);
        BoardTest.pick(24, 25);
        Emulator.press(Emulator.LEFT_SOFT);
        // cardsDone of 2 shows the run was played before the question opens.
        assertEquals(2, Emulator.getInt("cardsDone"));
    }
}
