import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The end of a level (game over lines, outro, score screen, next level, best score, unlock and
 * save), continuing and selecting levels, and the second variant Build Up.
 */
public class LevelsTest
{
    static String text() throws Exception
    {
        return MenuTest.wrapText();
    }

    /**
     * The text with its placeholders filled in turn.
     */
    static String fill(int id, Object... values) throws Exception
    {
        String s = Emulator.text(id);
        for (Object v : values)
            s = s.replaceFirst("\u0001", String.valueOf(v));
        return s;
    }

    @Test
    public void clearingTheLastCardsEndsTheLevelShowsTheScoreUnlocksSavesAndGoesOn() throws Exception
    {
        Emulator.rms = "file";
        try
        {
            clearTheLastCards();
        } finally
        {
            Emulator.rms = "memory";
        }
    }

    static void clearTheLastCards() throws Exception
    {
        BoardTest.quietGame();
        int[] flags = BoardTest.ints("cardFlags");
        for (int i = 0; i < 52; i++)
            flags[i] = i == 5 || i == 19 ? 1 : 0;
        int[] counts = BoardTest.ints("suitCounts");
        counts[0] = 1;
        counts[1] = 1;
        counts[2] = 0;
        counts[3] = 0;
        BoardTest.deal(12, 5, 13, 19);
        BoardTest.pick(12, 13);
        Emulator.press(Emulator.LEFT_SOFT);
        BoardTest.until("game over", () -> Emulator.getInt("boardPhase") == 6);
        int limit = Emulator.getInt("limit"), score = 200 + (limit - 2) * 100;
        assertEquals(90, limit);
        assertEquals(score, Emulator.getInt("score"));
        assertEquals(score, BoardTest.ints("highScores")[0]);
        assertEquals(1, ((byte[]) Emulator.get("maxLevels"))[0]);

        Emulator.waitScreen(50);
        assertEquals(Emulator.text(570360191), text());
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(51);
        assertEquals(fill(570360190, (limit - 2) * 100, 2, limit, score, 3000, score), text());
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(46);
        assertEquals("Level 1|Level 2|", Emulator.entries());
        assertEquals(1, Emulator.getInt("selection"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(28);
        assertEquals(1, Emulator.getInt("levelOnes"));
        assertEquals(89, Emulator.getInt("limit"));
        assertEquals(3100, Emulator.getInt("target"));

        // The level end saved the progress to record store solitpop_0: it is back after a restart.
        Emulator.boot();
        Emulator.waitScreen(3);
        assertEquals(1, ((byte[]) Emulator.get("maxLevels"))[0]);
        assertEquals(score, BoardTest.ints("highScores")[0]);
    }

    @Test
    public void continueAndTheGroupAndLevelListsStartTheChosenLevel() throws Exception
    {
        BoardTest.quietGame("Glu-Cheats-Enable: true");
        Emulator.press(51);
        Emulator.waitScreen(50);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(51);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(46);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(45);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(15);

        int total = BoardTest.ints("highScores")[0];
        Emulator.choose(570360093);
        Emulator.waitScreen(43);
        assertEquals(fill(570360129, Emulator.text(570360137), Emulator.text(570360131), total), text());
        assertEquals("Continue|Select level|Main menu|", Emulator.entries());
        Emulator.choose(570360099);
        Emulator.waitScreen(28);
        assertEquals(1, Emulator.getInt("levelOnes"));

        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(29);
        Emulator.choose(570360101);
        Emulator.waitScreen(30);
        Emulator.choose(570360067);
        Emulator.waitScreen(15);
        Emulator.choose(570360093);
        Emulator.waitScreen(43);
        Emulator.choose(570360100);
        Emulator.waitScreen(45);
        assertEquals("Beginner|", Emulator.entries());
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(46);
        Emulator.choose(570360136);
        Emulator.waitScreen(28);
        assertEquals(0, Emulator.getInt("levelOnes"));
        assertEquals(0, Emulator.getInt("cardsDone"));
    }

    @Test
    public void buildUpShowsItsIntroOnceTheFirstLevelIsDoneAndClearsEachSuitInOrder() throws Exception
    {
        BoardTest.mainMenu();
        assertEquals("New game|Options|Help|About|Exit|", Emulator.entries());
        ((byte[]) Emulator.get("maxLevels"))[0] = 1;
        Emulator.choose(570360095);
        Emulator.waitScreen(18);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(15);
        Emulator.choose(570360094);
        Emulator.waitScreen(42);
        assertEquals(Emulator.text(570360120), text());
        Emulator.press(Emulator.FIRE);
        BoardTest.idle();
        Emulator.set("seenHints", -1);
        assertEquals(1, Emulator.getInt("variant"));
        assertEquals(84, Emulator.getInt("limit"));
        assertArrayEquals(new int[]{12, 12, 12, 12}, BoardTest.ints("suitCounts"));

        // The Aces start cleared. 1 (suit 0, rank 1) sits on its cleared Ace and counts, 15
        // (suit 1, rank 2) needs 14 first and stays: 1 x 50 x 2.
        BoardTest.deal(12, 1, 13, 15);
        BoardTest.pick(12, 13);
        assertEquals(100, Emulator.getInt("bestScore"));
        BoardTest.play();
        int[] flags = BoardTest.ints("cardFlags");
        assertEquals(0, flags[1]);
        assertEquals(1, flags[15] & 1);
        assertArrayEquals(new int[]{11, 12, 12, 12}, BoardTest.ints("suitCounts"));
    }
}
