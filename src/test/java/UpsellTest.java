/*
 * Boots with the upsell properties pointing at a local URL and checks the extra main menu entry in
 * two ways. The first hashes the pixel band of that entry and of the entry below it over a second
 * of renders. The second follows the entry's question to the exit. The exit check listens to the
 * emulator's messages and waits until the midlet is no longer current and a message has arrived,
 * then expects that message to end with the URL.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * The upsell link (Glu-Upsell-Enabled with Glu-Upsell-URL and WAP type 2): its blinking main
 * menu entry, its question (screen 35), and the URL opened on the way out.
 */
public class UpsellTest
{
    static final String URL = "http://127.0.0.1/more";

    static void mainMenu() throws Exception
    {
        MenuTest.toMainMenu(570360068, "Glu-Upsell-Enabled: true", "Glu-Upsell-URL: " + URL, "Glu-Wap-Type: 2");
    }

    @Test
    public void theUpsellEntryBlinks() throws Exception
    {
        mainMenu();
        assertEquals("New game|More games|Options|Help|About|Exit|", Emulator.entries());
        // Each entry is step rows tall, and the upsell entry is the second line; for example, with
        // w 176, step 20 and listStartY 40, upsell = 60 * 176 = 10560 and options = 10560 + 20 *
        // 176 = 14080.
        int w = Emulator.getInt("viewWidth"), step = Emulator.getInt("lineStep") + Emulator.getInt("lineGap");
        int upsell = (Emulator.getInt("listStartY") + step) * w, options = upsell + step * w;
        Set<Integer> upsellLooks = new HashSet<>(), optionsLooks = new HashSet<>();
        // Over a second of renders taken every 50 ms, the upsell band must produce at least two
        // distinct hashes, and the options band exactly one.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(50))
        {
            int[] pixels = Emulator.render();
            upsellLooks.add(Arrays.hashCode(Arrays.copyOfRange(pixels, upsell, upsell + step * w)));
            optionsLooks.add(Arrays.hashCode(Arrays.copyOfRange(pixels, options, options + step * w)));
        }
        assertTrue("the upsell entry comes and goes", upsellLooks.size() >= 2);
        assertEquals("the next entry stays", 1, optionsLooks.size());
    }

    @Test
    public void itsQuestionOpensTheUpsellUrlOnExit() throws Exception
    {
        StringBuffer opened = new StringBuffer();
        // The listener is added before boot, so any message raised on the way out is collected.
        Message.addListener((level, title, text, e) -> opened.append(text));
        mainMenu();
        Emulator.choose(570360089);
        Emulator.waitScreen(35);
        assertEquals(Emulator.text(570360091), new String((char[]) Emulator.get("wrapText")));
        Emulator.choose(570360068);
        Emulator.waitScreen(15);
        // Declining the question leaves exitUrl null and returns to the main menu.
        assertNull(Emulator.get("exitUrl"));
        Emulator.choose(570360089);
        Emulator.waitScreen(35);
        Emulator.choose(570360067);
        long end = System.currentTimeMillis() + 3000;
        // The wait ends when both the midlet has left and a message has arrived, or after 3
        // seconds.
        while ((MIDletBridge.getCurrentMIDlet() == Emulator.midlet || opened.length() == 0) && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertNotSame(Emulator.midlet, MIDletBridge.getCurrentMIDlet());
        assertTrue(opened.toString(), opened.toString().endsWith("following URL: " + URL));
    }
}
