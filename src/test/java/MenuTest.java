/*
 * Exercises the main menu and its sub-screens: it boots the game, answers the sound question,
 * picks entries by text id and checks screen ids and fields read through Emulator. toMainMenu is
 * the shared path to screen 15, also used by HandsetTest, TouchTest and UpsellTest, and wrapText
 * reads the text currently laid out for display. Two tests switch the record store to files so
 * that saved data outlives Emulator.boot, and they switch back to memory in finally even when an
 * assertion fails.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The menu screens: sound question, languages, options, help, about, exit, and what is saved.
 */
public class MenuTest
{
    /**
     * Boots and answers the sound question, then skips the splash to the main menu.
     */
    static void toMainMenu(int soundAnswer, String... properties) throws Exception
    {
        // Screen 3 is the sound question; its answer leads to screen 5, and FIRE there leads to
        // screen 9.
        Emulator.boot(properties);
        Emulator.waitScreen(3);
        Emulator.choose(soundAnswer);
        Emulator.waitScreen(5);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(9);
        // changeScreen is called directly with 15 and 0 to jump to the main menu, instead of
        // stepping through the screens that StartTest follows.
        Emulator.call("changeScreen", 15, 0);
        Emulator.waitScreen(15);
    }

    static String wrapText() throws Exception
    {
        // The char buffer can be longer than its text, so charLength supplies the used length and
        // the String stops there.
        char[] text = (char[]) Emulator.get("wrapText");
        return new String(text, 0, (Integer) Emulator.call("charLength", text));
    }

    @Test
    public void soundQuestionYesTurnsMusicOnAndNoTurnsItOff() throws Exception
    {
        toMainMenu(570360067);
        assertEquals(true, Emulator.get("musicOn"));
        toMainMenu(570360068);
        assertEquals(false, Emulator.get("musicOn"));
    }

    @Test
    public void multiLocaleOpensTheLanguageList() throws Exception
    {
        Emulator.boot("Glu-Locale: multi");
        Emulator.waitScreen(2);
        // With the multi locale, boot stops first on language list 2, and choosing English leads
        // on to the sound question.
        assertEquals("English|", Emulator.entries());
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(3);
        assertEquals("Turn sound on?", wrapText());
    }

    @Test
    public void optionsToggleMusicAndVibrationResetRecordsAndSaveOnLeaving() throws Exception
    {
        toMainMenu(570360068);
        Emulator.choose(570360095);
        Emulator.waitScreen(18);
        Emulator.choose(570360079);
        assertEquals(true, Emulator.get("musicOn"));
        // Turning music on plays a sample at once, so player is set; turning it off clears player
        // again.
        assertNotNull("a sample plays", Emulator.get("player"));
        // After the toggle, the first entry carries the other text id, which is why the next
        // choose finds it by 570360078.
        assertTrue(Emulator.entries().startsWith(Emulator.text(570360078)));
        Emulator.choose(570360078);
        assertEquals(false, Emulator.get("musicOn"));
        assertNull(Emulator.get("player"));
        Emulator.choose(570360082);
        assertEquals(false, Emulator.get("runInfoOn"));

        ((byte[]) Emulator.get("maxLevels"))[0] = 7;
        Emulator.choose(570360102);
        Emulator.waitScreen(40);
        Emulator.choose(570360068);
        Emulator.waitScreen(18);
        assertEquals(7, ((byte[]) Emulator.get("maxLevels"))[0]);
        Emulator.choose(570360102);
        Emulator.waitScreen(40);
        Emulator.choose(570360067);
        Emulator.waitScreen(41);
        assertEquals(0, ((byte[]) Emulator.get("maxLevels"))[0]);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(18);

        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(15);
        // Leaving options to the main menu writes the settings; the bytes read back hold 2 at
        // index 0 and the run info flag, here 0, at index 2.
        byte[] saved = (byte[]) Emulator.call("readRecord", 0, 1);
        assertEquals(2, saved[0]);
        assertEquals("run info saved off", 0, saved[2]);
    }

    @Test
    public void helpShowsControlsWithSoftKeyNamesAndPagesTheLongPages() throws Exception
    {
        toMainMenu(570360068);
        Emulator.choose(570360096);
        Emulator.waitScreen(19);
        Emulator.choose(570360105);
        Emulator.waitScreen(20);
        String controls = wrapText();
        // The controls page must hold both soft key names in place of its placeholders, and no
        // \001 placeholder may be left in it.
        assertTrue(controls, controls.contains(Emulator.text(570360115)) && controls.contains(Emulator.text(570360114)));
        assertFalse(controls.contains("\001"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(19);
        int[] pages = {570360106, 570360107, 570360108, 570360109};
        // Page i opens screen 21 + i with text id 570360116 + i; for example, i = 2 gives screen
        // 23 and text 570360118.
        for (int i = 0; i < 4; i++)
        {
            Emulator.choose(pages[i]);
            Emulator.waitScreen(21 + i);
            assertEquals(Emulator.text(570360116 + i), wrapText());
            // When more lines are wrapped than fit, DOWN moves the start by wrapVisible - 1 lines,
            // keeping one line of overlap, and UP returns it to 0; zeroing pages[i] records that
            // at least one page scrolled.
            if (Emulator.getInt("wrapCount") > Emulator.getInt("wrapVisible"))
            {
                Emulator.press(Emulator.DOWN);
                assertEquals(Emulator.getInt("wrapVisible") - 1, Emulator.getInt("wrapStart"));
                Emulator.press(Emulator.UP);
                assertEquals(0, Emulator.getInt("wrapStart"));
                pages[i] = 0;
            }
            Emulator.press(Emulator.RIGHT_SOFT);
            Emulator.waitScreen(19);
        }
        // The product is zero only if some page id was zeroed above.
        assertTrue("one page is longer than the screen", pages[0] * pages[1] * pages[2] * pages[3] == 0);
    }

    @Test
    public void aboutShowsTheVersionAndTheExtraTextWithCheats() throws Exception
    {
        toMainMenu(570360068);
        Emulator.choose(570360097);
        Emulator.waitScreen(27);
        String about = wrapText();
        // Without cheats the extra text is absent; with Glu-Cheats-Enable the about text ends with
        // it.
        assertTrue(about, about.contains("\nVersion 1.0.0\n"));
        assertFalse(about.contains(Emulator.text(570360077)));
        toMainMenu(570360068, "Glu-Cheats-Enable: true");
        Emulator.choose(570360097);
        Emulator.waitScreen(27);
        assertTrue(wrapText().endsWith(Emulator.text(570360077)));
    }

    @Test
    public void exitAsksFirstNoStaysYesEndsTheMidlet() throws Exception
    {
        toMainMenu(570360068);
        Emulator.choose(570360098);
        Emulator.waitScreen(4);
        assertEquals(Emulator.text(570360110), wrapText());
        Emulator.choose(570360068);
        Emulator.waitScreen(15);
        Emulator.choose(570360098);
        Emulator.waitScreen(4);
        Emulator.choose(570360067);
        // The sleep gives the midlet time to end, after which the bridge no longer reports it as
        // the current midlet.
        Thread.sleep(500);
        assertNotSame(Emulator.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void settingsAndProgressSurviveARestart() throws Exception
    {
        Emulator.rms = "file";
        try
        {
            toMainMenu(570360067);
            ((byte[]) Emulator.get("maxLevels"))[0] = 3;
            ((int[]) Emulator.get("highScores"))[2] = 4500;
            // The values are set directly and saveSettings is called, so this test does not depend
            // on the options screen.
            Emulator.set("soundOn", true);
            Emulator.set("runInfoOn", false);
            Emulator.call("saveSettings");
            // Rebooting with the file store reloads what was saved, and the four values must come
            // back unchanged.
            Emulator.boot();
            Emulator.waitScreen(3);
            assertEquals(true, Emulator.get("soundOn"));
            assertEquals(false, Emulator.get("runInfoOn"));
            assertEquals(3, ((byte[]) Emulator.get("maxLevels"))[0]);
            assertEquals(4500, ((int[]) Emulator.get("highScores"))[2]);
        } finally
        {
            Emulator.rms = "memory";
        }
    }
}
