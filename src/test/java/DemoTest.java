import static org.junit.Assert.*;

import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * Demo mode: its main menu, the plays left across restarts, the purchase prompt, the time and
 * game limits, and buying, which opens the demo URL as Glu-PlatReq-Mode says and ends the MIDlet.
 */
public class DemoTest
{
    static final String URL = "http://127.0.0.1/buy";

    /**
     * The URLs the MIDlet has asked the host to open (MicroEmulator's headless host only reports
     * them).
     */
    static final List<String> opened = new Vector<>();

    @BeforeClass
    public static void listen()
    {
        // Takes all after the first ':'; this holds only while no ':' comes before the "URL:" of
        // the message, else the URL's own "http:" would cut it.
        Message.addListener((level, title, text, e) -> {
            if (text.contains("handle the following URL:"))
                opened.add(text.substring(text.indexOf(':') + 1).trim());
        });
    }

    static void mainMenu(String... properties) throws Exception
    {
        // The three demo properties first, then the caller's, which may add limits.
        String[] all = new String[properties.length + 3];
        all[0] = "Glu-Demo-Enabled: true";
        all[1] = "Glu-Demo-URL: " + URL;
        all[2] = "Glu-Wap-Type: 2";
        System.arraycopy(properties, 0, all, 3, properties.length);
        MenuTest.toMainMenu(570360068, all);
    }

    /**
     * Picks "Play trial", then the first group and level, and waits for the board.
     */
    static void playTrial() throws Exception
    {
        Emulator.choose(570360317);
        Emulator.waitScreen(31);
        // Fire on screen 31, then on the group (45) and level (46) screens, reaches the board
        // (28).
        for (int screen : new int[]{45, 46, 28})
        {
            Emulator.press(Emulator.FIRE);
            Emulator.waitScreen(screen);
        }
        BoardTest.quiet();
    }

    /**
     * Waits until the demo URL has been asked for and, unless the MIDlet is to stay, until it has
     * ended.
     */
    static void assertBought(boolean ends) throws Exception
    {
        long end = System.currentTimeMillis() + 3000;
        // Waits up to 3 s for the URL and, when the MIDlet should end, for the host to drop it.
        while ((opened.isEmpty() || (ends && MIDletBridge.getCurrentMIDlet() == Emulator.midlet)) && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertEquals(URL, Emulator.get("exitUrl"));
        assertEquals("[" + URL + "]", opened.toString());
        assertEquals(ends, MIDletBridge.getCurrentMIDlet() != Emulator.midlet);
        // Cleared so the next boot starts with no URL reported.
        opened.clear();
    }

    @Test
    public void mainMenuOffersBuyAndTrialAndFlashesTheFreeTrialLine() throws Exception
    {
        mainMenu();
        assertEquals("Buy full game|Play trial|Options|Help|About|Exit|", Emulator.entries());
        // Offset of the line's first pixel in the row-major pixel array.
        int row = Emulator.getInt("demoFreeTrialY") * Emulator.getInt("viewWidth");
        boolean on = false, off = false;
        // Samples every 50 ms for up to 1.5 s, stopping once the line has been seen both lit and
        // unlit.
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end && !(on && off); Thread.sleep(50))
        {
            int[] pixels = Emulator.render();
            boolean lit = false;
            for (int i = row; i < row + Emulator.getInt("viewWidth"); i++)
                lit |= pixels[i] == 0xeae1aa;
            on |= lit;
            off |= !lit;
        }
        assertTrue("the free trial line shows", on);
        assertTrue("and flashes", off);
    }

    @Test
    public void playsLeftSurviveARestartAndWithNoneLeftThePurchasePromptOpens() throws Exception
    {
        // File records keep the plays left across the two boots; finally restores memory so later
        // tests start empty.
        Emulator.rms = "file";
        try
        {
            mainMenu("Glu-Demo-Play-Limit: 1");
            playTrial();
            // A limit of 1 leaves 0 after one trial.
            assertEquals(0, Emulator.getInt("demoPlaysLeft"));
            mainMenu("Glu-Demo-Play-Limit: 1");
            Emulator.choose(570360317);
            Emulator.waitScreen(33);
            assertEquals(Emulator.text(570360320), MenuTest.wrapText());
            Emulator.press(Emulator.FIRE);
            Emulator.waitScreen(32);
            assertEquals("No|Yes|", Emulator.entries());
        } finally
        {
            Emulator.rms = "memory";
        }
    }

    @Test
    public void theTimeLimitEndsTheGameInTheEndOfDemoScreenWhichBuys() throws Exception
    {
        mainMenu("Glu-Demo-Time-Limit: 1500");
        playTrial();
        Emulator.waitScreen(34);
        assertEquals(Emulator.text(570360320), MenuTest.wrapText());
        Emulator.press(Emulator.LEFT_SOFT);
        assertBought(true);
    }

    @Test
    public void theGameLimitEndsTheDemoAfterItsLastLevelWithoutUnlockingTheNext() throws Exception
    {
        // Twelve levels: the trial starts on the latest unlocked, level 12 (group 2, level 2).
        mainMenu("Glu-Demo-Game-Limit: 12", "Glu-Cheats-Enable: true");
        ((byte[]) Emulator.get("maxLevels"))[0] = 11;
        playTrial();
        // 11 is the twelfth level, the same one maxLevels[0] = 11 unlocks.
        assertEquals(11, Emulator.getInt("levelTens") * 10 + Emulator.getInt("levelOnes"));
        Emulator.press(51);
        // The win shows for 2 s, then the outro (50) and the score (51) are confirmed.
        for (long end = System.currentTimeMillis() + 5000; Emulator.getInt("screenId") != 34 && System.currentTimeMillis() < end; )
            Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(34, Emulator.getInt("screenId"));
        // Still 11: finishing the last demo level does not unlock the next.
        assertEquals(11, ((byte[]) Emulator.get("maxLevels"))[0]);
    }

    @Test
    public void buyingOpensTheDemoUrlAsPlatReqModeSaysAndEndsTheMidlet() throws Exception
    {
        for (int mode = 0; mode <= 4; mode++)
        {
            mainMenu("Glu-PlatReq-Mode: " + mode);
            Emulator.choose(570360318);
            Emulator.waitScreen(32);
            Emulator.choose(570360067);
            // MicroEmulator's headless platformRequest answers false, so mode 4 stays.
            assertBought(mode != 4);
        }
    }
}
