import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the MIDlet in MicroEmulator's headless host in this JVM, presses keys through Game.handleKey
 * and reads or writes Game's statics by reflection, all on the class that the host loaded.
 */
public final class Emulator
{
    /**
     * The digit keys use their character codes ('5' is 53); the soft keys use the codes written
     * into the JAD below.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54;

    static Class<?> game;
    static Object midlet;
    /**
     * "memory" gives every boot an empty record store; "file" keeps the records across boots, in
     * a home folder of this JVM's own.
     */
    static String rms = "memory";

    static
    {
        try
        {
            // A fresh empty folder of a unique name: the temp file is made only to get the name,
            // then replaced by a folder.
            File home = File.createTempFile("solitpop", "home");
            home.delete();
            home.mkdir();
            System.setProperty("user.home", home.getPath());
        } catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Starts solitpop with the given app properties ("Key: value" lines) and waits for the main
     * menu, or for the given screen when it is not 0.
     */
    static void boot(String... properties) throws Exception
    {
        File jad = File.createTempFile("solitpop", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad))
        {
            w.write("MIDlet-1: solitpop,,solitpop\nMIDlet-Name: solitpop\nMIDlet-Vendor: solitpop\nMIDlet-Version: 1.0.0\n");
            // The soft key codes must match LEFT_SOFT and RIGHT_SOFT, or those presses reach the
            // game as other keys.
            w.write("Glu-Left-Key-Code: " + LEFT_SOFT + "\nGlu-Right-Key-Code: " + RIGHT_SOFT + "\n");
            for (String p : properties)
                w.write(p + "\n");
        }
        // Relative to the working folder, so the classes must be compiled there first.
        String classes = new File("target/classes").toURI().toString();
        Headless.main(new String[]{"--rms", rms, "--classpath", classes, "solitpop", "--propertiesjad", jad.getPath()});
        midlet = MIDletBridge.getCurrentMIDlet();
        // Game is loaded through the MIDlet's class loader, so the statics read here are the
        // running game's, not another copy on the test classpath.
        game = midlet.getClass().getClassLoader().loadClass("Game");
    }

    static Field field(Class<?> c, String name) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception
    {
        // Holds the MIDlet's lock, as a frame does, so a value is never read halfway through a
        // frame.
        synchronized (midlet)
        {
            return field(game, name).get(null);
        }
    }

    static int getInt(String name) throws Exception
    {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception
    {
        synchronized (midlet)
        {
            field(game, name).set(null, value);
        }
    }

    static Object call(String name, Object... args) throws Exception
    {
        for (Method m : game.getDeclaredMethods())
        {
            // The first method with this name and argument count wins; getDeclaredMethods gives no
            // fixed order among such overloads.
            if (m.getName().equals(name) && m.getParameterCount() == args.length)
            {
                m.setAccessible(true);
                synchronized (midlet)
                {
                    // A null receiver, so only static methods can be called.
                    return m.invoke(null, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * A card field of the board cell, or sets it when a value is given.
     */
    static int card(int cell, String name, int... value) throws Exception
    {
        // Lookup, write and read-back under one lock, so a frame cannot change the card in
        // between.
        synchronized (midlet)
        {
            Object c = ((Object[]) get("cards"))[cell];
            Field f = field(c.getClass(), name);
            if (value.length > 0)
                f.setInt(c, value[0]);
            return f.getInt(c);
        }
    }

    /**
     * Presses and releases a key, then waits until a frame has taken it.
     */
    static void press(int key) throws Exception
    {
        // Down and up both go in before any wait, so the game sees one whole press.
        call("handleKey", key, true);
        call("handleKey", key, false);
        long end = System.currentTimeMillis() + 5000;
        // A press still pending after 5 s gives no failure here; the two frames follow anyway.
        while (getInt("pendingKeys") != 0 && System.currentTimeMillis() < end)
            Thread.sleep(5);
        frames(2);
    }

    static void frames(int count) throws Exception
    {
        // Counts on about 30 ms a frame.
        Thread.sleep(30L * count);
    }

    static void waitScreen(int id) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (getInt("screenId") != id)
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("screen " + id + " not reached, at " + getInt("screenId"));
            Thread.sleep(10);
        }
        frames(2);
    }

    /**
     * The text of a locale id as the game shows it.
     */
    static String text(int id) throws Exception
    {
        return new String((char[]) call("getText", id));
    }

    /**
     * The menu entries of the current screen.
     */
    static String entries() throws Exception
    {
        StringBuilder sb = new StringBuilder();
        synchronized (midlet)
        {
            char[][] lines = (char[][]) get("lines");
            for (int i = 0; i < getInt("lineCount"); i++)
                sb.append(new String(lines[i])).append('|');
        }
        return sb.toString();
    }

    /**
     * Selects the entry that shows the given text and confirms it.
     */
    static void choose(int textId) throws Exception
    {
        String want = text(textId);
        char[][] lines = (char[][]) get("lines");
        for (int i = 0; i < getInt("lineCount"); i++)
        {
            if (new String(lines[i]).equals(want))
            {
                set("selection", i);
                press(FIRE);
                return;
            }
        }
        throw new AssertionError("no entry " + want + " in " + entries());
    }

    /**
     * Taps the canvas at x, y through GameCanvas.pointerPressed (under the midlet lock, like a
     * frame), then waits until a frame has taken the keys the tap sent.
     */
    static void tap(int x, int y) throws Exception
    {
        Object canvas = get("screen");
        Method m = canvas.getClass().getDeclaredMethod("pointerPressed", int.class, int.class);
        m.setAccessible(true);
        synchronized (midlet)
        {
            m.invoke(canvas, x, y);
        }
        long end = System.currentTimeMillis() + 5000;
        while (getInt("pendingKeys") != 0 && System.currentTimeMillis() < end)
            Thread.sleep(5);
        frames(2);
    }

    /**
     * Draws one frame through Game.paint into an image of the view's size and returns its pixels
     * (0xRRGGBB).
     */
    static int[] render() throws Exception
    {
        int w = getInt("viewWidth"), h = getInt("viewHeight");
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(w, h);
        synchronized (midlet)
        {
            set("needsPaint", true);
            call("paint", image.getGraphics());
        }
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++)
            rgb[i] &= 0xffffff;
        return rgb;
    }
}
