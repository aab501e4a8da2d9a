/*
 * Boots the game with one JAD property at a time and checks each handset setting from outside.
 * Depending on the test, it sends raw key codes straight to the canvas, presses the soft keys,
 * compares pixels with the back buffer, or reads the text shown when localisation testing is on.
 * Some tests boot twice within one method, so each run of the game starts only from the properties
 * passed to that boot.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * Handset settings from the JAD: Glu-Key-Trans, Glu-Softkey-Reverse, the back key code,
 * Glu-Use-Double-Buffer and Glu-Test-Localisation.
 */
public class HandsetTest
{
    /**
     * Sends a raw key code to the canvas as the host does, and waits for a frame to take it.
     */
    static void canvasKey(int code) throws Exception
    {
        // keyPressed and keyReleased are called by reflection on the object in the screen field,
        // which skips Emulator.press so the game's own key translation sees the raw code; the
        // three frames give the loop time to act on it.
        Object canvas = Emulator.get("screen");
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, code);
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, code);
        Emulator.frames(3);
    }

    static void mainMenu(String... properties) throws Exception
    {
        MenuTest.toMainMenu(570360068, properties);
    }

    @Test
    public void keyTransRemapsRawCodesInPairsAndIgnoresAnOddCount() throws Exception
    {
        // With the pair 49 53, code 49 is taken as 53 and moves screen 3 on to 5; with three
        // numbers, the odd count means 49 leaves screen 3 unchanged.
        Emulator.boot("Glu-Key-Trans: 49 53");
        Emulator.waitScreen(3);
        canvasKey(49);
        Emulator.waitScreen(5);
        Emulator.boot("Glu-Key-Trans: 49 53 50");
        Emulator.waitScreen(3);
        canvasKey(49);
        assertEquals(3, Emulator.getInt("screenId"));
    }

    @Test
    public void softkeyReverseSwapsTheSoftKeys() throws Exception
    {
        mainMenu("Glu-Softkey-Reverse: true");
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitScreen(4);
        assertEquals(0, Emulator.getInt("selection"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(15);
    }

    @Test
    public void theBackKeyCodeActsAsBack() throws Exception
    {
        mainMenu();
        // Without the property, code -8 acts as back: it opens screen 4 from the main menu and
        // returns to 15 from there; the property replaces it with -11.
        Emulator.press(-8);
        Emulator.waitScreen(4);
        Emulator.press(-8);
        Emulator.waitScreen(15);
        mainMenu("Glu-Back-Key-Code: -11");
        Emulator.press(-11);
        Emulator.waitScreen(4);
    }

    @Test
    public void doubleBufferDrawsThroughTheBackBuffer() throws Exception
    {
        mainMenu("Glu-Use-Double-Buffer: true");
        int[] shown, drawn = new int[176 * 220];
        // Holding the midlet's monitor keeps the loop from drawing a new frame between the render
        // and the back buffer read, so both show the same frame.
        synchronized (Emulator.midlet)
        {
            shown = Emulator.render();
            ((javax.microedition.lcdui.Image) Emulator.get("backBuffer")).getRGB(drawn, 0, 176, 0, 0, 176, 220);
        }
        // getRGB fills the top byte with alpha, so masking leaves only the colour bits to compare
        // with the rendered pixels.
        for (int i = 0; i < drawn.length; i++)
            drawn[i] &= 0xffffff;
        // More than two distinct colours rules out a blank buffer that would match an equally
        // blank render.
        assertTrue("the menu is drawn", Arrays.stream(drawn).distinct().count() > 2);
        assertArrayEquals(drawn, shown);
    }

    @Test
    public void testLocalisationShowsTextIds() throws Exception
    {
        Emulator.boot("Glu-Test-Localisation: true");
        Emulator.waitScreen(3);
        // With localisation testing on, entries and wrapped text show the text ids themselves in
        // place of their strings.
        assertEquals("570360068|570360067|", Emulator.entries());
        assertEquals("570360074", new String((char[]) Emulator.get("wrapText")));
    }
}
