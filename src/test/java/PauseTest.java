import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Losing and regaining the screen: GameCanvas.hideNotify/showNotify, solitpop.pauseApp/startApp,
 * Glu-Ignore-Notify, and the pause after a long gap between frames (Glu-Idle-Threshold).
 */
public class PauseTest
{
    /**
     * Boots, answers the sound question and starts the first level, with no hint shown.
     */
    static Object board(int soundAnswer, String... properties) throws Exception
    {
        Emulator.boot(properties);
        Emulator.waitScreen(3);
        choose(soundAnswer, 5);
        Emulator.call("changeScreen", 15, 0);
        Emulator.waitScreen(15);
        choose(570360092, 28);
        // No hint is active and all are marked seen, so no hint appears while a test runs.
        Emulator.set("activeHint", 0);
        Emulator.set("seenHints", -1);
        return Emulator.get("screen");
    }

    /**
     * Picks a menu entry until the next screen shows: with an idle threshold, a slow loading frame
     * pauses the game, and the pause drops the keys not yet taken.
     */
    static void choose(int textId, int next) throws Exception
    {
        // Up to five tries of two seconds each. A key dropped by an idle pause is sent again, and
        // waitScreen fails if no try worked.
        for (int i = 0; i < 5 && Emulator.getInt("screenId") != next; i++)
        {
            Emulator.choose(textId);
            for (long end = System.currentTimeMillis() + 2000; Emulator.getInt("screenId") != next && System.currentTimeMillis() < end; )
                Thread.sleep(10);
        }
        Emulator.waitScreen(next);
    }

    /**
     * Keeps the loop from starting a frame for the given time.
     */
    static void stall(long ms) throws Exception
    {
        // The loop cannot start a frame while the lock is held, so this makes a gap of ms between
        // frames.
        synchronized (Emulator.midlet)
        {
            Thread.sleep(ms);
        }
        // The frames after the gap let the loop measure it.
        Emulator.frames(3);
    }

    static void assertStopped() throws Exception
    {
        assertNull("sound stopped", Emulator.get("player"));
        assertEquals(true, Emulator.get("stopped"));
        long end = System.currentTimeMillis() + 2000;
        while (Emulator.get("activeThread") != null && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertNull("the loop has ended", Emulator.get("activeThread"));
    }

    @Test
    public void hidingOrPausingStopsLoopAndSoundAndComingBackOpensTheGameMenu() throws Exception
    {
        Object canvas = board(570360067);
        // 700 ms is longer than the 500 ms threshold used below. Without the property there is no
        // pause.
        stall(700);
        assertEquals("no idle pause without a threshold", 28, Emulator.getInt("screenId"));
        // A sound must be playing, so assertStopped shows that hiding stops it.
        Emulator.call("playSound", 184549882, false);
        assertNotNull(Emulator.get("player"));
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        assertStopped();
        canvas.getClass().getMethod("showNotify").invoke(canvas);
        // Coming back opens the game menu (29), not the board.
        Emulator.waitScreen(29);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(28);
        Emulator.call("playSound", 184549882, false);
        // pauseApp and startApp must act as hideNotify and showNotify do.
        Emulator.midlet.getClass().getMethod("pauseApp").invoke(Emulator.midlet);
        assertStopped();
        Emulator.midlet.getClass().getMethod("startApp").invoke(Emulator.midlet);
        Emulator.waitScreen(29);
    }

    @Test
    public void ignoreNotifyKeepsPlayingAndTheIdleThresholdPausesAfterALongerGap() throws Exception
    {
        Object canvas = board(570360068, "Glu-Ignore-Notify: true", "Glu-Idle-Threshold: 500");
        Object loop = Emulator.get("runThread");
        // With Glu-Ignore-Notify, hiding neither stops the game nor replaces the loop: the same
        // thread stays after showNotify.
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        Emulator.frames(3);
        assertEquals(false, Emulator.get("stopped"));
        canvas.getClass().getMethod("showNotify").invoke(canvas);
        Emulator.frames(3);
        assertSame(loop, Emulator.get("runThread"));
        assertEquals(28, Emulator.getInt("screenId"));
        // The 700 ms gap is over the 500 ms threshold, so the game menu opens while the loop
        // thread stays the same.
        stall(700);
        Emulator.waitScreen(29);
        assertSame("the idle pause keeps the loop", loop, Emulator.get("runThread"));
    }
}
