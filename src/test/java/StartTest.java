/*
 * Follows a plain boot to the main menu using only FIRE, checking the sound question text and its
 * two entries on the way, then the main menu entries at the end.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The start: loading, the sound question, the splash, the two logos and the main menu.
 */
public class StartTest
{
    @Test
    public void startsThroughSoundQuestionSplashAndLogosToMainMenu() throws Exception
    {
        Emulator.boot();
        Emulator.waitScreen(3);
        assertEquals(Emulator.text(570360074), new String((char[]) Emulator.get("wrapText")));
        assertEquals("No|Yes|", Emulator.entries());
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(5);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(9);
        Emulator.press(Emulator.FIRE);
        // After one FIRE on screen 9, menuSel reads 1; a second FIRE is needed to reach main menu
        // 15.
        assertEquals(1, Emulator.getInt("menuSel"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(15);
        assertEquals("New game|Options|Help|About|Exit|", Emulator.entries());
    }
}
