/*
 * Tests the bonus menu opened with the * key. The first test earns one charge per bonus by
 * clearing cards whose cardTargets entries point at bonuses 0 to 3, then spends charges on
 * clean-up and free run. The second test sets charges directly to try shuffle and suit change. It
 * then checks that with no charges left, confirming a bonus changes nothing. Each test builds on
 * the board state left by its earlier steps.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * The bonus menu (*, screen 49): charges earned by clearing framed cards, the four bonuses, and
 * nothing without a charge.
 */
public class BonusTest
{
    /**
     * Opens the bonus menu with *, moves with the keys and confirms with fire.
     */
    static void bonus(int... keys) throws Exception
    {
        Emulator.press(42);
        Emulator.waitScreen(49);
        // No key keeps the first bonus (clean-up), one RIGHT gives free run, two give shuffle, and
        // LEFT wraps round to suit change.
        for (int key : keys)
            Emulator.press(key);
        Emulator.press(Emulator.FIRE);
    }

    @Test
    public void framedCardsEarnChargesCleanUpRemovesBadgesAndLocksFreeRunPlaysAnyFiveCards() throws Exception
    {
        BoardTest.quietGame();
        // cardTargets is indexed by card value, so clearing the four dealt values 5, 19, 33 and 47
        // earns one charge for each of bonuses 0 to 3.
        int[] targets = BoardTest.ints("cardTargets");
        targets[5] = 0;
        targets[19] = 1;
        targets[33] = 2;
        targets[47] = 3;
        BoardTest.deal(12, 5, 13, 19, 14, 33, 15, 47);
        BoardTest.pick(12, 13, 14, 15);
        BoardTest.play();
        assertArrayEquals(new int[]{1, 1, 1, 1}, BoardTest.ints("bonusCounts"));
        int score = Emulator.getInt("score");

        // Clean-up: badge kinds (4-8) go, other kinds stay, locked cards are free again.
        BoardTest.kind(3, 5, 0);
        BoardTest.kind(9, 8, 3);
        BoardTest.kind(10, 9, 0);
        Emulator.card(4, "state", 5);
        // Clean-up spends only its own charge, so bonusCounts[0] drops from 1 to 0.
        bonus();
        Emulator.waitScreen(28);
        assertEquals(0, BoardTest.ints("bonusCounts")[0]);
        assertEquals(-1, Emulator.card(3, "kind"));
        assertEquals(-1, Emulator.card(9, "kind"));
        assertEquals(9, Emulator.card(10, "kind"));
        assertEquals(0, BoardTest.state(4));

        // Free run: up to five free cards anywhere, a picked one drops again, no points.
        BoardTest.deal(0, 10, 1, 11, 2, 25, 3, 38, 4, 1, 5, 2);
        bonus(Emulator.RIGHT);
        Emulator.waitScreen(28);
        assertEquals(7, Emulator.getInt("boardPhase"));
        // Free run takes at most five cards, so the sixth pick, cell 5, stays free.
        BoardTest.pick(0, 1, 2, 3, 4, 5);
        assertEquals(0, BoardTest.state(5));
        assertEquals(5, Emulator.getInt("stackSize"));
        BoardTest.pick(4);
        assertEquals(0, BoardTest.state(4));
        BoardTest.play();
        assertEquals(score, Emulator.getInt("score"));
        // 8 is the 4 cards of the first run plus the 4 left after cell 4 is dropped.
        assertEquals(8, Emulator.getInt("cardsDone"));
        int[] flags = BoardTest.ints("cardFlags");
        assertEquals(0, flags[10] | flags[11] | flags[25] | flags[38]);
        assertEquals(1, flags[1] & flags[2] & 1);
    }

    @Test
    public void shuffleKeepsBadgesOffTheBottomRowSuitChangeTurnsACardAndNoChargeDoesNothing() throws Exception
    {
        BoardTest.quietGame();
        int[] counts = BoardTest.ints("bonusCounts");
        counts[2] = 1;
        counts[3] = 1;
        for (int i = 0; i < 24; i += 2)
            BoardTest.kind(i, 5, 0);
        int[] before = BoardTest.values();
        bonus(Emulator.RIGHT, Emulator.RIGHT);
        Emulator.waitScreen(28);
        BoardTest.idle();
        int[] after = BoardTest.values();
        assertFalse(Arrays.equals(before, after));
        Arrays.sort(before);
        Arrays.sort(after);
        assertArrayEquals(before, after);
        // Each badge above the bottom row counts 1 and each badge in it counts 100, so a total of
        // 12 means all twelve stayed and none reached row 5.
        int badges = 0;
        for (int i = 0; i < 30; i++)
            if (Emulator.card(i, "kind") == 5)
                badges += i < 24 ? 1 : 100;
        assertEquals(12, badges);

        // Suit change: left from the first bonus wraps to the last.
        BoardTest.deal(14, 5);
        bonus(Emulator.LEFT);
        Emulator.waitScreen(28);
        assertEquals(8, Emulator.getInt("boardPhase"));
        BoardTest.pick(14);
        // Value 5 (suit 0, rank 5) turns into 18 (suit 1, rank 5).
        assertEquals(18, Emulator.card(14, "value"));
        assertEquals(0, Emulator.getInt("boardPhase"));

        assertArrayEquals(new int[4], BoardTest.ints("bonusCounts"));
        // With every charge spent, fire leaves the menu open, and the right soft key returns to
        // the board with nothing changed.
        bonus();
        assertEquals(49, Emulator.getInt("screenId"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(28);
        assertEquals(0, Emulator.getInt("boardPhase"));
        assertEquals(18, Emulator.card(14, "value"));
    }
}
