/*
 * Runs a MIDP solitaire puzzle in which the player links neighbouring cards on a staggered grid of
 * 6 columns by 5 rows into runs of consecutive ranks. Each Game instance wraps one Image, with its
 * size packed into an int, and can crop strips out of a sheet; the static members hold the whole
 * game. runLoop takes a snapshot of the keys each frame, steps the current screen's logic and
 * repaints, and paint draws the same state while holding the same lock on the midlet. changeScreen
 * lets waitForFlags load or free resource groups one step per frame behind a loading screen;
 * openResource reads resources from pack files or single files, getText reads locale texts, and
 * settings and scores go to record stores. Board play moves through boardPhase: selectCell grows a
 * selection, findBestRun searches it for the best connected run, playRun scores and clears that
 * run, and phase 5 drops and refills the emptied cells.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Instances are only images. The game itself lives in static fields and methods, so every screen,
 * board and resource routine shares one copy of state, which runLoop and paint both touch while
 * holding the midlet lock.
 */
public final class Game
{
    private Image image;
    private int packedSize; //width in bits 0-11, height in bits 12-23, loaded flag in bit 24

    /**
     * Reads bits 0 to 11, so a width up to 4095 survives the packing; a wider image would spill
     * into the height bits. Example: packedSize 852144 (width 176, height 208) gives 852144 & 4095
     * = 176.
     */
    public final int getWidth()
    {
        return packedSize & (1 << 12) - 1;
    }

    /**
     * Masks bits 12 to 23 and shifts them down, so the loaded flag in bit 24 never leaks into the
     * result. With the same 852144 the masked value is 851968, and 851968 >>> 12 is 208.
     */
    public final int getHeight()
    {
        return (packedSize & ((1 << 12) - 1) << 12) >>> 12;
    }

    /**
     * Replaces the whole packed word, which also clears the loaded flag. Both constructors that
     * build an image therefore set the size first and the flag after it.
     */
    private void setSize(int width, int height)
    {
        packedSize = width | height << 12;
    }

    /**
     * Sets bit 24 without touching the size bits; a later setSize call would erase it again.
     */
    private void setLoadedFlag()
    {
        packedSize |= 1 << 24;
    }

    /**
     * Leaves image null and packedSize zero, so both getters return 0, and drawing would hand a
     * null image to Graphics, which throws.
     */
    protected Game()
    {
    }

    /**
     * Decodes an encoded image from the whole byte array and records its size. A new object always
     * starts with image null, so the decode always runs. A null res fails at res.length, and
     * undecodable bytes make Image.createImage throw IllegalArgumentException.
     */
    protected Game(final byte[] res)
    {
        if (image == null)
        {
            image = Image.createImage(res, 0, res.length);
            setSize(image.getWidth(), image.getHeight());
        }
        setLoadedFlag();
    }

    /**
     * Copies a width x height rectangle at (x, y) out of another image into a new image that
     * keeps alpha. The rectangle must lie inside the source, or getRGB throws.
     */
    private Game(final Game source, final int x, final int y, final int width, final int height)
    {
        int[] pixels;

        setSize(width, height);
        setLoadedFlag();

        // One int per pixel in the 0xAARRGGBB form that getRGB fills; a 20 by 10 strip needs 200
        // ints.
        pixels = new int[width * height];
        // The scan length equals the region width, so the pixel rows pack tightly into pixels with
        // no gaps.
        source.image.getRGB(pixels, 0, getWidth(), x, y, width, height);
        // The true argument keeps the alpha channel, so pixels that are transparent in the sheet
        // stay transparent in the crop.
        image = Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Draws with the image's top-left corner at (x, y); the overload with an anchor lets callers
     * centre or right-align instead.
     */
    private void draw(final Graphics g, final int x, final int y)
    {
        drawImage(g, x, y, Graphics.LEFT | Graphics.TOP);
    }

    private void draw(Graphics g, int x, int y, int anchor)
    {
        drawImage(g, x, y, anchor);
    }

    private void drawImage(final Graphics g, final int x, final int y, final int anchor)
    {
        g.drawImage(image, x, y, anchor);
    }

    /**
     * Copies the source rectangle with transform 0 (no rotation or mirroring) and anchor 0, which
     * MIDP treats as top-left, so (x_dst, y_dst) is where the region's top-left corner lands.
     */
    public final void drawRegion(final Graphics g, final int x_src, final int y_src,
                                 final int width_src, final int height_src, final int x_dst, final int y_dst)
    {
        g.drawRegion(image, x_src, y_src, width_src, height_src, 0, x_dst, y_dst, 0);
    }

    /**
     * The canvas created by initGame. Its size feeds setViewSize, its game actions feed
     * keyCodeToMask, and runLoop drives its repaints.
     */
    private static GameCanvas screen;
    /**
     * Must be set before initGame runs, since initGame reads every property through it and passes
     * it to Display.getDisplay; runLoop and paint also synchronise on it.
     */
    public static solitpop midlet;
    /**
     * Frame gap in milliseconds above which runLoop stops sound and raises a pause request; 0
     * turns the check off.
     */
    private static int idleThreshold = 0;
    /**
     * One slot per thread started by startThread, which stores the slot number and the parameters
     * in threadIndex and threadParams just before starting a thread on the midlet, so a later call
     * overwrites them.
     */
    public static Thread[] threads = new Thread[3];
    public static int threadIndex;
    public static Object[] threadParams;
    /**
     * Set by runLoop just before it requests a repaint and cleared at the end of a successful
     * paint, so paint calls that arrive between frames return without drawing.
     */
    private static boolean needsPaint = true;
    /**
     * Starts true, so runLoop only sleeps until resume clears it; pause(true) sets it again.
     */
    private static boolean stopped = true;
    public static Display display;
    /**
     * Size of the drawing area; the height already includes canvasVariance (see setViewSize).
     */
    private static int viewHeight, viewWidth;
    private static boolean useDoubleBuffer;
    /**
     * Allocated only when the double buffer property is set; paint then draws into it and copies
     * the finished frame to the screen in one drawImage.
     */
    private static Image backBuffer = null;
    /**
     * When set, reaching screen 36 opens this URL instead of destroying the midlet.
     */
    private static String exitUrl = null;
    /**
     * lastTick is the time of the previous frame, lastDelta the most recent frame length of at
     * most 1000 ms, and elapsed the sum of all frame lengths.
     */
    private static long lastTick, lastDelta, elapsed;
    /**
     * Zero makes runLoop yield only 1 ms per frame; any other value makes it sleep 100 ms per
     * frame.
     */
    public static int throttle = 0;
    /**
     * runThread is the thread meant to run the loop and activeThread the one currently inside it.
     * A new loop thread waits until activeThread clears, and a loop ends as soon as runThread no
     * longer points at it.
     */
    private static Thread runThread, activeThread;
    /**
     * Makes entering the board count against demoPlaysLeft only once per run of the program.
     */
    private static boolean trialUsed;
    private static String demoUrl;
    private static int demoPlayLimit;
    /**
     * Demo plays still allowed, kept in record store 2 as a single byte.
     */
    private static int demoPlaysLeft;
    /**
     * Y position of the flashing free-trial banner on the demo main menu.
     */
    private static int demoFreeTrialY;
    private static int demoTimeLimit;
    /**
     * Milliseconds of board time used in this demo run, compared with demoTimeLimit on every board
     * frame.
     */
    private static int demoTimeUsed;
    private static int demoGameLimit;
    private static boolean demoEnabled;
    /**
     * Demo buying, upsell links and several menu actions only work when this is "2"; initGame
     * turns the demo off for any other value.
     */
    private static String wapType = "0";
    private static String upsellUrl;
    private static boolean upsellEnabled = false;
    public static int platformMode = 0;
    /**
     * Enables test keys on the board: 3 ends the level, # unlocks all levels and fills every
     * bonus, and 1 steps through the hint texts.
     */
    public static boolean cheatsEnabled;
    /**
     * Hides the settings entries in the menus and skips the sound question at start, with music
     * off.
     */
    private static boolean noSettings = false;
    public static boolean ignoreNotify = true;
    /**
     * Pixel amount added to every height passed to setViewSize; it comes from a property and may
     * be negative.
     */
    private static int canvasVariance;
    private static String version;

    /**
     * Whether the run summary box appears next to the cursor after each selection change (see
     * findBestRun).
     */
    private static boolean runInfoOn;
    /**
     * musicOn gates every playSound call. The sound question and the settings menu turn soundOn
     * off whenever musicOn goes on, and turn musicOn off when soundOn goes on.
     */
    private static boolean musicOn = true;
    private static boolean soundOn = true;
    /**
     * The one player that may be playing; stopSound closes it before any new one is created.
     */
    private static Player player = null;
    /**
     * Volume level from 0 to 100, changed in steps of 10 by adjustVolume and applied to each new
     * player.
     */
    private static int volume = 25;

    private static Random random = new Random(System.currentTimeMillis());
    /**
     * Statistics block of 100 ints, saved after statsVersion in the settings record and cleared by
     * resetStats.
     */
    private static int[] stats = new int[100];
    private static int statsVersion = 0;

    /**
     * numberBuffer fits a sign, ten digits and a terminating zero. textBuffer is the growable
     * buffer that setText, appendText and fillPlaceholder edit, always ended by '\0' after
     * textLength characters.
     */
    private static char[] numberBuffer = new char[12], textBuffer;
    /**
     * Second buffer that swapTextBuffers exchanges with textBuffer, so paint can build the status
     * line without overwriting text that wrapText still points at.
     */
    private static char[] textBackBuffer;
    /**
     * Number of characters in textBuffer before its terminating '\0'.
     */
    private static int textLength;
    /**
     * pendingKeys collects key bits from key events between frames; runLoop moves them into
     * heldKeys once per frame and clears them, so isKeyHeld sees each press during exactly one
     * frame. pressMask gathers the bits of keys pressed since the last key release.
     */
    private static int heldKeys, pendingKeys, pressMask;

    /**
     * Flags passed to the last updateLabels call; -1 matches no real flag set, so the first call
     * always applies.
     */
    private static int labelState = -1;
    /**
     * Key codes of the two soft keys and the back key, read from properties with defaults -21, -22
     * and -8.
     */
    private static int leftKeyCode, rightKeyCode, backKeyCode;
    /**
     * When true, the soft key priorities, icons, the action button and one hint arrow are mirrored
     * left to right.
     */
    private static boolean softkeysReversed;
    /**
     * These commands carry only a priority: handleCommand turns the left priority and the right
     * priority into the two soft key bit sets.
     */
    private static Command plusCommand;
    private static Command minusCommand;
    /**
     * Horizontal shifts applied when drawing the soft key icons and the board's action button.
     */
    private static int leftKeyOffset = 0;
    private static int rightKeyOffset = 0;
    /**
     * Row of the softkeys strip shown at each side, or -1 for none; chosen by updateLabels.
     */
    private static int leftIcon = -1;
    private static int rightIcon = -1;
    /**
     * Four icons cut from one vertical strip in initGame.
     */
    private static Game[] softkeys;
    /**
     * Command priorities of the left and right soft keys, 1 and 2, swapped when the soft keys are
     * reversed.
     */
    private static int leftPriority, rightPriority;
    /**
     * Milliseconds since the soft key icons last changed; softkeyBarTop slides the icons out
     * between 3000 and 5000.
     */
    private static int softkeyTime;

    /**
     * Level flag from byte 2 of the level record; when it is false, the first deal takes kinds
     * from cellKinds instead of rolling them.
     */
    private static boolean fixedDeal;
    /**
     * Per-kind weight from the level data. A kind with weight w adds 100 / w percent to the chance
     * that a card dealt from the reserve gets a kind, and weightTotal is the sum of those shares.
     */
    private static int[] weights = new int[14];
    private static int weightTotal;
    /**
     * Kind placed on each of the 30 cells at the first deal of a level, -1 for none.
     */
    private static int[] cellKinds = new int[30];
    /**
     * For each of the 52 cards, the bonus that removing it earns (an index into bonusCounts), or
     * -1.
     */
    private static int[] cardTargets = new int[52];

    /**
     * Card limits and score targets from the level record; loadDealState uses the A pair for
     * variant 1 and the B pair otherwise.
     */
    private static int limitA, limitB, targetA, targetB;

    /**
     * layoutMode selects how a text or menu screen is laid out and drawn, 0 meaning none.
     * hintCorner is 0 to 3 for a box placed in a screen corner, or -1.
     */
    private static int layoutMode, hintCorner;
    /**
     * Box that computeLayout computes for the current text or menu; paint draws the frame around
     * it.
     */
    private static int viewX, viewY, viewW, viewH;
    /**
     * listTop is the y of the first wrapped text line, listStartY that of the first menu line,
     * lineGap the extra space between menu lines, textOffset the space between title, text and
     * list, and lineCount the number of menu lines in lines.
     */
    private static int listTop, listStartY, lineGap, textOffset, lineCount;
    /**
     * Centres wrapped text even when the screen has no menu.
     */
    private static boolean centered;
    /**
     * scrollStart is the first visible menu line and selection the chosen one; wrapStart is the
     * first visible line of wrapped text.
     */
    private static int scrollStart, wrapStart, selection;
    /**
     * pendingText is a title line at the top of the box; wrapText is the body that computeLayout
     * breaks into lines.
     */
    private static char[] pendingText, wrapText;
    /**
     * wrapCount lines of wrapped text exist, visibleLines menu lines fit in the box, and
     * wrapVisible lines of text fit.
     */
    private static int wrapCount, visibleLines, wrapVisible;
    /**
     * Start offset of each wrapped line in wrapText, with one extra entry for the end of the last
     * line, so line k spans wrapIndex[k] up to wrapIndex[k + 1].
     */
    private static int[] wrapIndex = new int[200];
    /**
     * Menu lines filled by addTextEntry or directly by enterScreen; 20 fit.
     */
    private static char[][] lines = new char[20][];
    /**
     * Blink state of the upsell menu entry, flipped every 400 ms in paint.
     */
    private static long blinkTime = System.currentTimeMillis();
    private static boolean blinkOn = false;

    /**
     * Set by pause so that the board opens its game menu on its next frame.
     */
    private static boolean pendingExit;
    /**
     * Current level as two digits: levelTens picks one of 5 groups, which also picks the
     * background and face art, and levelOnes one of 10 levels in it.
     */
    private static int levelTens, levelOnes;
    /**
     * phaseTimer counts milliseconds since setPhase. flyStart, flyDx and flyDy slide the hand
     * cursor in from its previous cell over 200 ms.
     */
    private static int phaseTimer, flyStart, flyDx, flyDy;
    /**
     * cursor is a cell index from 0 to 29 (row * 6 + column); boardPhase is the board state
     * handled in screen 28.
     */
    public static int cursor, boardPhase;
    /**
     * variant (0 or 1) is the game type. achievements holds trophy bits: 1 for a full alternating
     * 13-card run, 2 for finishing below 55 percent of the card limit, 4 as long as every run was
     * alternating.
     */
    private static int variant, score, cardsDone, limit, target, achievements;

    /**
     * The 30 board cells in row order, 6 columns by 5 rows. Odd columns are drawn a third of a
     * card higher, which gives each cell up to six neighbours.
     */
    public static Card[] cards;
    /**
     * Charges left of each of the four bonuses, capped at 99.
     */
    private static int[] bonusCounts = new int[4];
    /**
     * Pool of 55 seeds: 0 to 51 are the cards (suit value / 13, rank value % 13) and 52 to 54 are
     * specials of rank 13. Seeds below drawIndex can be dealt; seeds from drawIndex on are on the
     * board.
     */
    private static int[] deck = new int[55];
    /**
     * Seeds below reserveEnd have never been dealt, and dealing one of them allows a kind to be
     * attached. removeSeed puts cleared cards back between reserveEnd and drawIndex, so those come
     * back without a kind.
     */
    private static int reserveEnd, drawIndex;
    /**
     * Per card: bit 1 means still in play, bit 2 means it earns a bonus when removed, bit 4 means
     * it belongs to the run that scoreRun last marked.
     */
    private static int[] cardFlags = new int[52];
    /**
     * Cards still in play per suit; the level ends when all four counts reach zero.
     */
    private static int[] suitCounts = new int[4];
    /**
     * Selected cell indices in selection order; stackCopy is scratch space for deselectCell.
     * playRun also reuses stack as scratch for kind 6.
     */
    private static int[] stack = new int[13];
    private static int[] stackCopy = new int[13];
    private static int stackSize;
    /**
     * When true, drawPile dims every card that cannot be played instead of showing the selection
     * states.
     */
    private static boolean showPlayable;
    /**
     * Longest fall, in rows, of the last drop; phase 4 waits 100 ms per row.
     */
    private static int maxFall;
    /**
     * suitClear counts kind-13 cards per suit in the run just played; clearList holds the values
     * of kind-11 cards whose area is cleared after it.
     */
    private static int[] suitClear = new int[4];
    private static int[] clearList = new int[13];

    /**
     * roundNo counts runs played in this level and schedules tutorial hints; queuedHint waits to
     * be shown, activeHint is on screen, and hintTarget is the cell its arrow points at, or -1.
     */
    private static int roundNo, queuedHint, activeHint, hintTarget;
    /**
     * Number of real cards in runCards; specials move to overflowCards.
     */
    private static int runSize;
    /**
     * Has room for 13 sorted cells plus up to 4 rank-0 cells appended again at the end by
     * findBestRun.
     */
    private static int[] runCards = new int[17];
    /**
     * Specials available as wildcards while searchRun recurses; used like a stack and restored
     * after each branch.
     */
    private static int overflow;
    private static int[] overflowCards = new int[3];
    /**
     * Best run found so far: its score, its length and the rank sum that breaks ties.
     */
    private static int bestScore, bestCount, bestTie;
    private static boolean alternating;
    /**
     * Multiplier of the best run: 2 per kind-9 card plus 3 per kind-10 card, at least 1.
     */
    private static int bestMult;
    private static int[] bestRun = new int[13];
    /**
     * Length and cells of the run that searchRun is building.
     */
    private static int curLen;
    private static int[] curRun = new int[13];
    /**
     * Last sound queued in this frame; the board plays it once at the end of the frame.
     */
    private static int pendingSound;
    /**
     * Set before entering the board when a new deal is wanted; loadDealState acts only when it is
     * set and clears it.
     */
    private static boolean startPending;
    /**
     * Cheat counter stepping through the hint texts.
     */
    private static int hintCount = 0;
    /**
     * Horizontal scroll of the status text in pixels; scrollState holds the pause state described
     * in paint.
     */
    private static int scrollPos = 0;
    private static int scrollState = 0;
    private static long scrollTime = System.currentTimeMillis();

    /**
     * Indexed by level group (levelTens): background tiles here, and below the picture face and
     * rank glyph ids with their two state variants.
     */
    private static int[] backgroundIds = {33554922, 33554923, 33554924, 33554925, 33554926};
    private static int[] pictureFaceAltIds = {0, 67109349, 67109350, 67109351, 67109352};
    private static int[] rankGlyphIds = {33554824, 33554827, 33554830, 33554833, 33554836};
    private static int[] rankGlyphAltIds = {67109257, 67109260, 67109263, 67109266, 67109269};
    private static int[] rankGlyphAlt2Ids = {67109258, 67109261, 67109264, 67109267, 67109270};
    /**
     * One image per bonus, plain and selected, shown in the bonus menu.
     */
    private static int[] markIds = {33554909, 33554907, 33554911, 33554905};
    private static int[] markSelIds = {33554910, 33554908, 33554912, 33554906};
    /**
     * Score badge images for kinds 9 to 13 (index kind - 9), plain and dimmed.
     */
    private static int[] scoreBadgeIds = {33554848, 33554854, 33554846, 33554850, 33554852};
    private static int[] scoreBadgeAltIds = {67109281, 67109287, 67109279, 67109283, 67109285};
    /**
     * Frame count of each animated badge strip for kinds 4 to 8 (index kind - 4); splitRows cuts
     * each strip into that many frames.
     */
    private static int[] badgeFrameCounts = {2, 4, 4, 1, 3};
    private static int[] badgeIds = {33554893, 33554901, 33554895, 33554897, 33554899};
    private static int[] badgeAltIds = {67109326, 67109334, 67109328, 67109330, 67109332};
    /**
     * Description texts of the four bonuses, typed out in the bonus menu.
     */
    private static int[] bonusTextIds = {570360123, 570360124, 570360125, 570360126};

    /**
     * Menu font and the step between text lines; lineStep is raised by one when it would equal the
     * font's baseline.
     */
    private static TextFont font;
    private static int lineStep;
    /**
     * cardBack and the two narrower crops in smallIcons come from one image; menuIcons are the
     * splash images shown in screen 9.
     */
    private static Game cardBack;
    private static Game[] smallIcons = new Game[3];
    private static Game[] menuIcons;
    private static Game titleImage;
    private static Game rightArrow, leftArrow, upArrow, downArrow;
    /**
     * Eight tiles of the box frame: corners 0, 2, 5 and 7, top and bottom edges 1 and 6, left and
     * right edges 3 and 4.
     */
    private static Game[] frameTiles;
    private static Game moreBelow, moreAbove;

    /**
     * frameW and frameH are the size of one frame tile; markMaxW and markMaxH the largest bonus
     * image.
     */
    private static int frameW, frameH, markMaxW, markMaxH;
    private static TextFont titleFont, bigFont, smallFont;
    private static Game boardBg;
    /**
     * Board background per level group; only the current group's entry is loaded.
     */
    private static Game[] backgrounds;
    public static Game topBar;
    private static Game scorePad;
    public static Game scoreBox;
    private static Game menuButton;
    /**
     * Bounce amplitude of the action button in pixels: a third of its height, but at least 3.
     */
    private static int menuHeight;
    private static Game clockIcon, cursorIcon;
    /**
     * Overview rank images in dark and light colour, and the suit icons, which are the same images
     * as pipSuits[0].
     */
    private static Game[] suitsDark, suitsLight, suitIcons;
    /**
     * Overview frames for red suits, black suits and a marked card, and the larger highlight drawn
     * around bonus target cards.
     */
    private static Game frameRed, frameSel, frameBlack, frameHi;
    private static Game lockedFace, pickedFace;

    /**
     * Picture face for ranks 10 to 12 per level group, drawn instead of the plain card frame.
     */
    private static Game[] pictureFaces;
    /**
     * Indexed [state][level group][rank - 10], with state 0 plain, 1 dimmed and 2 selected.
     */
    private static Game[][][] rankGlyphs;
    private static Game[] faceFrames;
    /**
     * faceFrames, faceBacks, flyFrames and the pip tables all have three state variants: 0 plain,
     * 1 dimmed, 2 selected. faceBacks holds three face images per suit.
     */
    private static Game[][] faceBacks;
    private static Game[] flyFrames;
    private static Game[][] pipsRed, pipsBlack, pipSuits;
    private static Game handCursor;
    /**
     * Five frames of the flash drawn over cleared cells during phase 5.
     */
    private static Game[] flashFrames, fullRunFlashFrames;
    private static Game lockIcon;
    /**
     * Images of the digits 0 to 9 used for counters on timed and multi-hit cards.
     */
    private static Game[] digitIcons;
    private static Game unlockIcon;
    private static Game[] arrowIcons;
    private static Game[] scoreBadgeA, scoreBadgeB;
    /**
     * Animated badges for kinds 4 to 8, in plain (A) and dimmed (B) form.
     */
    private static Game[][] badgeRowsA, badgeRowsB;
    private static Game[] markNormal, markSel;
    /**
     * Level table: a 10-byte record per level at index tens * 10 + ones, followed by variable data
     * that each record points to.
     */
    private static byte[] levelData;

    /**
     * Size of one card frame. Cells overlap their neighbours by 2 pixels, so the grid step is
     * cardW - 2 by cardH - 2.
     */
    public static int cardW, cardH;
    /**
     * loadedMask has one bit per fully loaded resource group; loadStep is the next step of the
     * group being loaded; lastLen is the length of cached data served by openResource, or -1.
     */
    private static int loadedMask, loadStep, lastLen;
    /**
     * When noCache is true, every entry is dropped again right after loading. So only texts, which
     * getText re-inserts itself, stay cached between calls.
     */
    private static boolean testLocale, noCache = true;
    /**
     * Position in the list that preloadResources is working through.
     */
    private static int loadIndex;
    /**
     * Set by pause(true) and cleared by resume; preloadResources sleeps while it is set.
     */
    private static boolean resumeWait;
    /**
     * curResIndex is the open pack, and resPos the current byte position in resStream, which
     * decides whether to skip forward or reopen.
     */
    private static int curResIndex, resPos;
    /**
     * Id and start offset of every entry in the open pack; resOffsets has one more entry, so the
     * length of entry i is resOffsets[i + 1] - resOffsets[i].
     */
    private static int[] resIds, resOffsets;
    private static DataInputStream resStream; //Open resource pack
    private static byte[] lastBytes; //Data of the last resource read from a pack
    /**
     * Copy buffer for streams whose length is not known in advance.
     */
    private static byte[] copyBuf = new byte[128];
    /**
     * Maps Integer ids to byte arrays or to decoded char[] texts.
     */
    private static Hashtable cache = new Hashtable();
    /**
     * Locale key, display name and text pack id per locale, read from the resource table in screen
     * 1.
     */
    private static String[] localeKeys;
    private static String[] localeTexts;
    private static int[] localeIds;
    /**
     * Indirection table for ids with 0x06 in bits 24 to 28; the low 15 bits of such an id index
     * it.
     */
    private static int[] resTable;
    /**
     * Index into the locale arrays, or -1 when the locale property is "multi" and the player must
     * choose.
     */
    private static int localeIndex;
    /**
     * Set on the demo main menu so that the next board entry counts one play.
     */
    private static boolean demoPending = false;
    /**
     * screenId is the current screen; nextScreen and nextParam are the screen and selection the
     * loading screen enters once ready.
     */
    public static int screenId = 0;
    private static int nextScreen = 1;
    private static int nextParam = 0;
    /**
     * Loading-screen dot animation; animFrame advances every 250 ms.
     */
    private static int animFrame, animTimer;
    /**
     * Screen stack for pushScreen and popScreen: screen, selection and scroll position, 10 entries
     * deep.
     */
    private static int[] backScreens = new int[10];
    private static int[] backParams = new int[10];
    private static int[] backAux = new int[10];
    private static int depth = 0;
    /**
     * menuSel is the item shown in the splash or bonus screens; screenTime counts milliseconds
     * spent on the current screen.
     */
    private static int menuSel, screenTime;
    /**
     * Blink timer of the demo free-trial banner, flipped every 600 ms.
     */
    private static long flashTime = System.currentTimeMillis();
    private static boolean flashOn = false;

    /**
     * Saved progress: trophy bits per variant and level group (index variant * 5 + levelTens),
     * highest unlocked level per variant, best score per level (index variant * 50 + level), and
     * the mask of hints already shown.
     */
    private static byte[] trophies = new byte[10];
    private static byte[] maxLevels = new byte[2];
    private static int[] highScores = new int[100];
    private static int seenHints;

    /**
     * Creates the canvas and reads all application properties that shape the game, and it already
     * loads the soft key images, so resource reading must work at this point. It returns the
     * canvas; play only starts once resume runs.
     */
    public static GameCanvas initGame()
    {
        screen = new GameCanvas();
        display = Display.getDisplay(midlet);

        //Key translation table: pairs of numbers separated by spaces
        String keyTrans;
        // The key translation property holds space-separated numbers. Example: "-6 -21 -7 -22"
        // becomes {-6, -21, -7, -22}. An odd count is ignored, and a number that fails to parse
        // leaves GameCanvas.keyMap unchanged, because the assignment comes last.
        if ((keyTrans = midlet.getStringProperty("Glu-Key-Trans", null)) != null && !keyTrans.equals(""))
        {
            try
            {
                Vector v = new Vector();
                int start = 0;
                int end;
                while ((end = keyTrans.indexOf(' ', start)) != -1)
                {
                    v.addElement(keyTrans.substring(start, end));
                    start = end + 1;
                }
                v.addElement(keyTrans.substring(start));
                String[] keyMap = new String[v.size()];
                v.copyInto(keyMap);

                if ((keyMap.length & 1) == 0)
                {
                    int[] keyMappings = new int[keyMap.length];
                    for (int i = 0; i < keyMappings.length; i++)
                        keyMappings[i] = Integer.parseInt(keyMap[i]);
                    GameCanvas.keyMap = keyMappings;
                }
            } catch (Exception e)
            {
            }
        }

        version = midlet.getStringProperty("MIDlet-Version", "0.0.0");
        leftKeyCode = midlet.getIntProperty("Glu-Left-Key-Code", -21);
        rightKeyCode = midlet.getIntProperty("Glu-Right-Key-Code", -22);
        backKeyCode = midlet.getIntProperty("Glu-Back-Key-Code", -8);
        leftKeyOffset = midlet.getIntProperty("Glu-Left-Key-Offset", 0);
        rightKeyOffset = midlet.getIntProperty("Glu-Right-Key-Offset", 0);
        canvasVariance = midlet.getIntProperty("Glu-Canvas-Variance", 0);
        midlet.getIntProperty("Glu-Grid-Offset-Y", 0);

        // Reversed soft keys swap the command priorities, so handleCommand maps each physical key
        // to the other action.
        if (softkeysReversed = midlet.getBooleanProperty("Glu-Softkey-Reverse"))
        {
            leftPriority = 2;
            rightPriority = 1;
        } else
        {
            leftPriority = 1;
            rightPriority = 2;
        }
        // One image cut into four stacked icons; updateLabels picks rows 0 to 3.
        softkeys = splitRows(new Game(loadResource(33554939)), 1, 4);
        plusCommand = new Command("+", Command.SCREEN, leftPriority);
        minusCommand = new Command("-", Command.SCREEN, rightPriority);

        // The demo needs a URL; without one the demo turns off, though its limits are still read.
        if (demoEnabled = midlet.getBooleanProperty("Glu-Demo-Enabled"))
        {
            if ((demoUrl = midlet.getStringProperty("Glu-Demo-URL", null)) == null)
            {
                demoEnabled = false;
            }

            demoFreeTrialY = midlet.getIntProperty("Glu-Demo-FreeTrial-Y-Offset", screen.getHeight() - 20);
            demoPlayLimit = midlet.getIntProperty("Glu-Demo-Play-Limit", -1);
            demoTimeLimit = midlet.getIntProperty("Glu-Demo-Time-Limit", -1);
            demoGameLimit = midlet.getIntProperty("Glu-Demo-Game-Limit", -1);
            if (demoGameLimit == -1 && demoPlayLimit == -1 && demoTimeLimit == -1)   ///no limit set, use the default game limit
            {
                demoGameLimit = 5;
            } else
            {
                // A limit configured as 0 takes a default: 60000 ms, 5 games or 4 plays, while
                // limits left at -1 stay unlimited. Example: only the time limit property set to 0
                // gives a 60 s time limit and no other limit.
                demoTimeLimit = demoTimeLimit == 0 ? 60000 : demoTimeLimit;
                demoGameLimit = demoGameLimit == 0 ? 5 : demoGameLimit;
                demoPlayLimit = demoPlayLimit == 0 ? 4 : demoPlayLimit;
            }
        }

        ignoreNotify = midlet.getBooleanProperty("Glu-Ignore-Notify");

        wapType = midlet.getStringProperty("Glu-Wap-Type", wapType);
        midlet.getStringProperty("Glu-Upsell-Menu", "");
        // The demo only runs with WAP type "2", whatever the demo property says.
        if (!wapType.equals("2"))
        {
            demoEnabled = false;
        }
        upsellUrl = midlet.getStringProperty("Glu-Upsell-URL", null);

        String tmpStr;
        // Accepts "true" in any letter case or "1"; any other value, including the default
        // "false", turns the upsell entry off.
        upsellEnabled = (tmpStr = midlet.getStringProperty("Glu-Upsell-Enabled", "false")) != null &&
                ("true".equals(tmpStr.toLowerCase()) || "1".equals(tmpStr));

        platformMode = Integer.parseInt(midlet.getStringProperty("Glu-PlatReq-Mode", "0"));
        midlet.getBooleanProperty("Glu-No-Vibration");
        noSettings = midlet.getBooleanProperty("Glu-No-Settings");
        useDoubleBuffer = midlet.getBooleanProperty("Glu-Use-Double-Buffer");
        cheatsEnabled = midlet.getBooleanProperty("Glu-Cheats-Enable");
        testLocale = midlet.getBooleanProperty("Glu-Test-Localisation");
        idleThreshold = midlet.getIntProperty("Glu-Idle-Threshold", 0);

        // Applies canvasVariance and creates the back buffer when double buffering is on.
        setViewSize(screen.getWidth(), screen.getHeight());
        return screen;
    }

    /**
     * Writes a fixed 512-byte settings record. It starts with a format byte of 2, then sound and
     * run info flags. Prefs and stats follow only outside demo mode. The reader in screen 1 must
     * follow the same order.
     */
    private static void saveSettings()
    {
        try
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(512);
            DataOutputStream os = new DataOutputStream(buffer);
            os.writeByte(2);
            os.writeBoolean(soundOn);
            os.writeBoolean(runInfoOn);
            // In demo mode only the header and the two flags are written, so demo play never
            // changes stored progress; screen 1 likewise ignores stored progress in demo mode.
            if (!demoEnabled)
            {
                writePrefs(os);
                writeState(os);
            }
            // Pads with zeros to a constant 512 bytes. With 10 trophy bytes, 2 level bytes, 100
            // high scores, the seen hints mask and 101 stat ints, the real content is about 820
            // bytes, so the count goes negative and the loop adds nothing.
            int remaining = 512 - buffer.size();
            while (remaining-- > 0)
            {
                buffer.write(0);
            }
            buffer.close();

            // Record 1 of store 0; writeRecord creates the store on the first save.
            writeRecord(0, 1, buffer.toByteArray());
        } catch (IOException e)
        {
        }
    }

    /**
     * Adds canvasVariance to the height before using it. The back buffer is only replaced when the
     * view grows, so a smaller view keeps the larger buffer, and without double buffering none is
     * created.
     */
    public static void setViewSize(int width, int height)
    {
        height += canvasVariance;
        if (useDoubleBuffer && (height > viewHeight || width > viewWidth))
        {
            backBuffer = null;
            backBuffer = Image.createImage(width, height);
        }
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Runs the frame loop on the calling thread. It first waits until any earlier loop thread has
     * left, then runs frames while runThread points at it: wait for at least 10 ms, pause after
     * long gaps, update the current screen under the midlet lock, repaint, and yield.
     */
    public static void runLoop()
    {
        final Thread current = Thread.currentThread();

        // Waits in 50 ms steps for the previous loop to finish; if resume has replaced this thread
        // meanwhile it returns, so at most one thread runs frames.
        while (activeThread != null)
        {
            try
            {
                Thread.sleep(50);
            } catch (InterruptedException e)
            {
            }

            if (runThread != current)
                return;
        }
        activeThread = current;

        while (runThread == activeThread)
        {
            try
            {
                long delay, time;
                // Busy-waits until at least 10 ms have passed since the previous frame, which caps
                // the loop at 100 frames per second; delay becomes the real frame length.
                while ((delay = (time = System.currentTimeMillis()) - lastTick) < 10)
                    ;
                lastTick = time;

                // A gap longer than the idle threshold stops sound and raises the pause request
                // without stopping the loop, so the board then opens its game menu.
                if ((idleThreshold > 0) && (delay > idleThreshold))
                {
                    stopSound();
                    pause(false);
                }

                // A frame longer than one second is replaced by the previous frame's length, so
                // timers do not jump after a stall. Example: frames of 40 ms and then 3000 ms both
                // give dt 40.
                if (delay > 1000)
                {
                    delay = lastDelta;
                } else
                {
                    lastDelta = delay;
                }

                if (stopped)
                {
                    try
                    {
                        Thread.sleep(50);
                    } catch (InterruptedException e)
                    {
                    }
                } else
                {
                    synchronized (midlet)
                    {
                        // Takes this frame's key presses and empties the collector, so every
                        // isKeyHeld test below sees only presses made since the last frame.
                        heldKeys = pendingKeys;
                        pendingKeys = 0;
                        final int dt = (int) delay;
                        update:
                        {
                            // Screen 0 is the loading screen. Each frame it advances resource
                            // loading by one step through isScreenReady and animates the dots.
                            // Once loading finishes, it enters the requested screen in the same
                            // frame.
                            if (screenId == 0)
                            {
                                if (!isScreenReady(nextScreen))
                                {
                                    // The timer restarts at 0 instead of keeping the remainder.
                                    // Example: with 40 ms frames the dot moves every 7th frame,
                                    // after 280 ms.
                                    if ((animTimer += dt) >= 250)
                                    {
                                        animTimer = 0;
                                        animFrame++;
                                    }
                                    break update;
                                }
                                enterScreen(nextScreen, nextParam);
                            }
                            // Menu and text screens share this scrolling: in a menu the selection
                            // moves and wraps around, in plain text the view pages.
                            if (layoutMode != 0)
                            {
                                //Up / left
                                if ((heldKeys & 0x50140) != 0)
                                {
                                    // Moving up from the top wraps to the last line and scrolls so
                                    // it is visible. Example: 8 lines with 5 visible give
                                    // selection 7 and scrollStart 3.
                                    if (lineCount > 0)
                                    {
                                        if (selection > scrollStart)
                                        {
                                            selection--;
                                        } else if (scrollStart > 0)
                                        {
                                            scrollStart--;
                                            selection--;
                                        } else
                                        {
                                            selection = lineCount - 1;
                                            scrollStart = lineCount - visibleLines;
                                        }
                                    } else if (wrapStart > 0)
                                    {
                                        // Pages back by one page minus one line, so one line stays
                                        // visible from the previous page. Example: wrapVisible 5
                                        // moves 4 lines.
                                        wrapStart -= wrapVisible - 1;
                                    }
                                }
                                //Down / right
                                if ((heldKeys & 0x50a0) != 0)
                                {
                                    if (lineCount > 0)
                                    {
                                        // Moving down past the last line wraps back to the top.
                                        if (selection < scrollStart + visibleLines - 1)
                                        {
                                            selection++;
                                        } else if (scrollStart + visibleLines < lineCount)
                                        {
                                            scrollStart++;
                                            selection++;
                                        } else
                                        {
                                            scrollStart = 0;
                                            selection = 0;
                                        }
                                    } else if (wrapStart + wrapVisible < wrapCount)
                                    {
                                        wrapStart += wrapVisible - 1;
                                    }
                                }
                            }

                            // Input handling per screen. Each screen reacts to key bits in
                            // heldKeys and moves on through changeScreen, pushScreen or popScreen.
                            switch (screenId)
                            {
                                case 1:
                                {
                                    try
                                    {
                                        // The table resource holds an int count, that many ints
                                        // for resTable, an unsigned byte locale count, then per
                                        // locale its key, display name and text pack id.
                                        DataInputStream dis = openResource(537395729);
                                        resTable = new int[dis.readInt()];
                                        for (int i = 0; i < resTable.length; i++)
                                        {
                                            resTable[i] = dis.readInt();
                                        }
                                        int num = dis.readUnsignedByte();
                                        localeKeys = new String[num];
                                        localeTexts = new String[num];
                                        localeIds = new int[num];
                                        for (int i = 0; i < num; i++)
                                        {
                                            localeKeys[i] = dis.readUTF();
                                            localeTexts[i] = dis.readUTF();
                                            localeIds[i] = dis.readInt();
                                        }
                                    } catch (IOException e)
                                    {
                                    }

                                    // Without the locale property setLocale matches nothing and
                                    // picks locale 0; "multi" leads to the language screen below.
                                    setLocale(midlet.getStringProperty("Glu-Locale", null));
                                    setViewSize(screen.getWidth(), screen.getHeight());
                                    boolean loadFlag = false;
                                    // Store 0 holds the record written by saveSettings; a record
                                    // whose first byte is not 2 counts as no record.
                                    if (hasRecord(0))
                                    {
                                        try
                                        {
                                            byte[] data = readRecord(0, 1);
                                            DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
                                            if (is.readByte() == 2)
                                            {
                                                soundOn = is.readBoolean();
                                                runInfoOn = is.readBoolean();
                                                if (demoEnabled)
                                                {
                                                    resetSettings();
                                                    resetStats();
                                                } else
                                                {
                                                    readPrefs(is);
                                                    readState(is);
                                                }
                                                loadFlag = true;
                                            }
                                        } catch (IOException e)
                                        {
                                            // A record that cannot be read deletes the whole store
                                            // and throws; runLoop's outer catch then clears
                                            // runThread, which ends the loop.
                                            try
                                            {
                                                RecordStore.deleteRecordStore(recordStoreName(0));
                                            } catch (Exception ex)
                                            {
                                            }
                                            throw new RuntimeException("Control:  Could not load settings");
                                        }
                                    }
                                    // Defaults for a first start: sound off, run info on, progress
                                    // and statistics empty.
                                    if (!loadFlag)
                                    {
                                        soundOn = false;
                                        runInfoOn = true;

                                        resetSettings();
                                        resetStats();
                                    }
                                    // Plays left are stored as one byte in store 2; without that
                                    // record the full play limit applies.
                                    if (demoEnabled)
                                    {
                                        if (hasRecord(2))
                                            demoPlaysLeft = readRecord(2, 1)[0];
                                        else
                                            demoPlaysLeft = demoPlayLimit;
                                    }
                                    // Loads group 1 and group 2 to completion right here, one step
                                    // per call, before any menu screen appears.
                                    while (!waitForFlags(2))
                                        ;
                                    // With the "multi" locale the player chooses a language first.
                                    if (localeIndex == -1)
                                    {
                                        changeScreen(2, 0);
                                        break;
                                    }
                                    openMenu();
                                    break;
                                }
                                case 2:
                                {
                                    // 0x400010 matches the fire bit of the centre keys and the
                                    // action bit of the left soft key. The lines are the locale
                                    // display names in localeKeys order, so the selection index
                                    // picks the key.
                                    if (isKeyHeld(0x400010))
                                    {
                                        setLocale(localeKeys[selection]);
                                        openMenu();
                                    }
                                    break;
                                }
                                case 3:
                                {
                                    // Choosing the entry for text 570360067 turns music on and
                                    // sound off; the other entry turns music off.
                                    if (isKeyHeld(0x400010))
                                    {
                                        if (musicOn = isTextMatch(570360067))
                                        {
                                            soundOn = false;
                                        }
                                        changeScreen(5, 0);
                                    }
                                    break;
                                }
                                case 4:
                                {
                                    // Choosing the entry for text 570360067 pops this dialog and
                                    // the screen below it. From the main menu at depth 1 the
                                    // second pop finds depth 0 and sets screen 36, which exits.
                                    // Any other choice, or back, only closes the dialog.
                                    if (isKeyHeld(0x400010))
                                    {
                                        if (isTextMatch(570360067))
                                        {
                                            popScreen();
                                        }
                                        popScreen();
                                    } else if (isKeyHeld(0x800000))
                                    {
                                        popScreen();
                                    }
                                    break;
                                }
                                case 5:
                                {
                                    // Fire or 3 s end the splash. 0x10 is the fire bit alone, so
                                    // the soft keys do not skip it.
                                    if (isKeyHeld(0x10) || screenTime >= 3000)
                                    {
                                        changeScreen(menuIcons.length == 0 ? 15 : 9, 0);
                                    }
                                    break;
                                }
                                case 9:
                                {
                                    // Shows each image of menuIcons for 3 s or until fire, then
                                    // the main menu.
                                    if (screenTime >= 3000 || isKeyHeld(0x10))
                                    {
                                        menuSel++;
                                        screenTime = 0;
                                        if (menuSel == menuIcons.length)
                                        {
                                            changeScreen(15, 0);
                                        }
                                    }
                                    break;
                                }
                                case 15:
                                {
                                    // The entries change with the demo, upsell and settings
                                    // options, so actions go by the selected line's text rather
                                    // than its index; anything unmatched, such as the last entry,
                                    // asks whether to quit.
                                    if (isKeyHeld(0x400010))
                                    {
                                        if (isTextMatch(570360092) || isTextMatch(570360317))
                                        {
                                            variant = 0;

                                            // With the demo play limit used up the player gets
                                            // screen 33, otherwise the demo information screen 31.
                                            if (demoEnabled)
                                            {
                                                pushScreen(demoPlayLimit != 0 && demoPlaysLeft == 0 ? 33 : 31);
                                            } else
                                            {
                                                // A new game starts at level 0 of the highest group
                                                // reached. Example: maxLevels[0] 23 gives levelCap
                                                // 23, group 2, level 20.
                                                startLevel(levelCap(variant) / 10);
                                            }
                                        } else if (isTextMatch(570360093))
                                        {
                                            variant = 0;
                                            if (demoEnabled)
                                            {
                                                pushScreen(demoPlayLimit != 0 && demoPlaysLeft <= 0 ? 33 : 31);
                                            } else
                                            {
                                                pushScreen(43);
                                            }
                                        } else if (isTextMatch(570360094))
                                        {
                                            variant = 1;
                                            if (demoEnabled)
                                            {
                                                pushScreen(demoPlayLimit != 0 && demoPlaysLeft <= 0 ? 33 : 31);
                                            } else
                                            {
                                                // Variant 1 shows its introduction (42) until one of
                                                // its levels is done, and the continue screen after
                                                // that.
                                                pushScreen(maxLevels[1] == 0 ? 42 : 43);
                                            }
                                        } else if (isTextMatch(570360095))
                                        {
                                            pushScreen(18);
                                        } else if (isTextMatch(570360096))
                                        {
                                            pushScreen(19);
                                        } else if (isTextMatch(570360097))
                                        {
                                            pushScreen(27);
                                        } else if (isTextMatch(570360089))
                                        {
                                            pushScreen(35);
                                        } else if (demoEnabled && isTextMatch(570360318))
                                        {
                                            pushScreen(32);
                                        } else
                                        {
                                            pushScreen(4);
                                        }
                                    } else if (isKeyHeld(0x800000))
                                    {
                                        pushScreen(4);
                                    }
                                    break;
                                }
                                case 17:
                                case 20:
                                case 21:
                                case 22:
                                case 23:
                                case 24:
                                case 25:
                                case 26:
                                case 27:
                                {
                                    // Information screens react only to the back bit 0x800000,
                                    // which the back key and the right soft key command both set.
                                    if (isKeyHeld(0x800000))
                                    {
                                        popScreen();
                                    }
                                    break;
                                }
                                case 18:
                                case 38:
                                {
                                    if (isKeyHeld(0x400010))
                                    {
                                        // Toggling music or run info rebuilds the menu so the
                                        // entry text changes, then restores the cursor and scroll
                                        // that rebuilding may move.
                                        boolean changed = false;
                                        if (isTextMatch(570360078) || isTextMatch(570360079))
                                        {
                                            // Turning music on also turns sound effects off and
                                            // plays a sample right away.
                                            if (musicOn = !musicOn)
                                            {
                                                soundOn = false;
                                                playSound(184549882, false);
                                            } else
                                            {
                                                stopSound();
                                            }
                                            changed = true;
                                        } else if (isTextMatch(570360080) || isTextMatch(570360081))
                                        {
                                            soundOn = !soundOn;
                                            stopSound();
                                            if (soundOn)
                                            {
                                                musicOn = false;
                                            }
                                            changed = true;
                                        } else if (isTextMatch(570360082) || isTextMatch(570360083))
                                        {
                                            runInfoOn = !runInfoOn;
                                            changed = true;
                                        } else if (isTextMatch(570360102))
                                        {
                                            pushScreen(40);
                                        }
                                        if (changed)
                                        {
                                            final int oldSelection = selection;
                                            final int oldScrollStart = scrollStart;
                                            setupMenu(screenId);
                                            computeLayout();
                                            selection = oldSelection;
                                            scrollStart = oldScrollStart;
                                        }
                                    } else if (isKeyHeld(0x800000))
                                    {
                                        // Settings are saved only when leaving this menu with
                                        // back.
                                        saveSettings();
                                        popScreen();
                                    }
                                    break;
                                }
                                case 19:
                                case 39:
                                {
                                    // Help topics; each entry opens a text screen with its own
                                    // title and body.
                                    if (isKeyHeld(0x400010))
                                    {
                                        if (isTextMatch(570360105))
                                        {
                                            pushScreen(20);
                                        } else if (isTextMatch(570360106))
                                        {
                                            pushScreen(21);
                                        } else if (isTextMatch(570360107))
                                        {
                                            pushScreen(22);
                                        } else if (isTextMatch(570360108))
                                        {
                                            pushScreen(23);
                                        } else if (isTextMatch(570360109))
                                        {
                                            pushScreen(24);
                                        }
                                    } else if (isKeyHeld(0x800000))
                                    {
                                        popScreen();
                                    }
                                    break;
                                }
                                case 28:
                                {
                                    // Keeping the softkey timer equal to the screen time lets the
                                    // softkey bar slide away after 3 s, as computed in
                                    // softkeyBarTop.
                                    softkeyTime = screenTime;
                                    // Demo time runs only on the board; passing the limit opens
                                    // the demo end screen 34 on top of it.
                                    if (demoEnabled)
                                    {
                                        demoTimeUsed += dt;

                                        if (demoTimeLimit > 0 && demoTimeUsed > demoTimeLimit)
                                        {
                                            pushScreen(34);
                                        }
                                    }

                                    // showPlayable is set again every frame below, so it is true only
                                    // while the fire key is still held.
                                    showPlayable = false;

                                    // phaseTimer drives every board animation and phase change
                                    // below.
                                    phaseTimer += dt;
                                    // 0x200000 is part of the back bits, so back as well as a
                                    // pause request opens the game menu.
                                    if (pendingExit || isKeyHeld(0x200000))
                                    {
                                        pendingExit = false;
                                        pushScreen(29);
                                        break;
                                    }
                                    // A queued hint is shown only while the board waits in phase 0
                                    // or 1, never during a drop or clear.
                                    if (queuedHint != 0 && (boardPhase == 0 || boardPhase == 1))
                                    {
                                        activeHint = queuedHint;
                                        queuedHint = 0;
                                        // Marks the hint as seen. Each hint id has its own bit,
                                        // offset from the first hint id, so queueHint never
                                        // queues it again.
                                        seenHints |= 1 << activeHint - 570360155;

                                        hintTarget = -1;
                                        // Hint 570360158 points at cell 24 or 29, the bottom
                                        // corner on the side of the action button. Hints from
                                        // 570360172 on concern a card kind and point at the first
                                        // cell holding that kind.
                                        if (activeHint == 570360158)
                                        {
                                            hintTarget = softkeysReversed ? 29 : 24;
                                        } else if (activeHint >= 570360172)
                                        {
                                            for (int s = 0; s < 30; s++)
                                            {
                                                if (cards[s].kind == activeHint - 570360172)
                                                {
                                                    hintTarget = s;
                                                    break;
                                                }
                                            }
                                        }
                                        showHint();
                                    }

                                    if (activeHint != 0)
                                    {
                                        // Fire first pages through a long hint; the key that
                                        // closes the hint takes effect only on its last page.
                                        if (isKeyHeld(16) && wrapStart + wrapVisible < wrapCount)
                                        {
                                            wrapStart += wrapVisible - 1;
                                            break;
                                        }
                                        // Most hints close with fire; hint 570360158 waits for the
                                        // action bit 0x400000 and hint 570360161 for key 7, and
                                        // closing them plays the run or opens the overview.
                                        int keyMask = 16;
                                        switch (activeHint)
                                        {
                                            case 570360158:
                                                keyMask = 4194304;
                                                break;
                                            case 570360161:
                                                keyMask = 8192;
                                                break;
                                        }

                                        if (isKeyHeld(keyMask))
                                        {
                                            // Closing a hint may chain to the next tutorial hint
                                            // or perform its action; queueKindHints then queues
                                            // hints for kinds now on the board.
                                            resetLayout();
                                            switch (activeHint)
                                            {
                                                case 570360155:
                                                case 570360156:
                                                case 570360160:
                                                case 570360162:
                                                    queueHint(activeHint + 1);
                                                    break;
                                                case 570360158:
                                                    playRun(false);
                                                    break;
                                                case 570360161:
                                                    setPhase(1);
                                                    queueHint(activeHint + 1);
                                                    break;
                                                case 570360165:
                                                    finishGame();
                                                    break;
                                            }
                                            queueKindHints();
                                            activeHint = 0;
                                        }
                                        // While a hint is shown the rest of the board input is
                                        // ignored.
                                        break;
                                    }
                                    // Cursor movement works in play and in both bonus phases. Left
                                    // and right wrap within the row, up and down over all 5 rows.
                                    // Example: cursor 3 moving up gives (3 + 24) % 30 = 27, the
                                    // bottom of the same column.
                                    if (boardPhase == 0 || boardPhase == 7 || boardPhase == 8)
                                    {
                                        if (isKeyHeld(64))
                                        {
                                            cursor = (cursor - (cursor % 6)) + (cursor + 6 - 1) % 6; //Left

                                            // The hand starts one column step away and slides in;
                                            // flyDy covers the third of a card by which odd and
                                            // even columns differ in height.
                                            flyStart = phaseTimer;
                                            flyDx = cardW - 2;
                                            flyDy = (cursor % 6 % 2 == 0 ? -1 : 1) * cardH / 3;
                                            updateHintCorner();
                                        } else if (isKeyHeld(32))
                                        {
                                            cursor = (cursor - (cursor % 6)) + (cursor + 1) % 6; //Right

                                            flyStart = phaseTimer;
                                            flyDx = -(cardW - 2);
                                            flyDy = (cursor % 6 % 2 == 0 ? -1 : 1) * cardH / 3;
                                            updateHintCorner();
                                        } else if (isKeyHeld(256))
                                        {
                                            cursor = (cursor + 24) % 30; //Up

                                            flyStart = phaseTimer;
                                            flyDx = 0;
                                            flyDy = cardH - 2;
                                            updateHintCorner();
                                        } else if (isKeyHeld(128))
                                        {
                                            cursor = (cursor + 6) % 30; //Down

                                            flyStart = phaseTimer;
                                            flyDx = 0;
                                            flyDy = -(cardH - 2);
                                            updateHintCorner();
                                        }
                                    }

                                    switch (boardPhase)
                                    {
                                        case 0:
                                            // Timed kinds count down only in phases 0, 7 and 8.
                                            updateTimers(dt);

                                            // Test keys come first; then key 7 opens the overview,
                                            // key 0 clears the selection, * opens the bonus menu,
                                            // fire acts on the cursor cell, and the action key
                                            // plays the best run.
                                            if (cheatsEnabled && isKeyHeld(131072))
                                            {
                                                finishGame();
                                            } else if (cheatsEnabled && isKeyHeld(1024))
                                            {
                                                maxLevels[variant] = 50;
                                                for (int s = 0; s < 4; s++)
                                                    bonusCounts[s] = 99;
                                            } else if (cheatsEnabled && isKeyHeld(524288))
                                            {
                                                if (levelOnes > 0)
                                                {
                                                    activeHint = 570360166 + hintCount;

                                                    if (hintCount < 19)
                                                    {
                                                        hintCount++;
                                                    }
                                                    showHint();
                                                }
                                            } else if (isKeyHeld(8192))
                                            {
                                                resetLayout();
                                                setPhase(1);
                                            } else if (isKeyHeld(1048576))
                                            {
                                                clearSelection();
                                            } else if (isKeyHeld(512))
                                            {
                                                pushScreen(49);
                                            } else if (isKeyHeld(16))
                                            {
                                                switch (cards[cursor].state)
                                                {
                                                    case 0:
                                                        queueSound(0);
                                                        selectCell(cursor);
                                                        findBestRun();
                                                        break;
                                                    case 1:
                                                        queueSound(0);
                                                        clearSelection();
                                                        break;
                                                    case 2:
                                                    case 3:
                                                        queueSound(0);
                                                        deselectCell(cursor);
                                                        break;
                                                }
                                            } else if (isKeyHeld(4194304) && bestCount > 0)
                                            {
                                                playRun(false);
                                            } else
                                            {
                                                showPlayable = isFireHeld();
                                            }
                                            break;
                                        case 1:
                                            if (isKeyHeld(8192))
                                            {
                                                setPhase(0);
                                                findBestRun();
                                            }
                                            break;
                                        case 2:
                                            if (phaseTimer >= 500)
                                            {
                                                setPhase(1);
                                            }
                                            break;
                                        case 3:
                                            if (phaseTimer >= 500)
                                            {
                                                setPhase(0);
                                                findBestRun();
                                            }
                                            break;
                                        case 4: //Wait for the fall
                                            if (phaseTimer >= 100 * maxFall)
                                            {
                                                boolean kindSet = false;
                                                for (int i = 24; i < 30; i++)
                                                {
                                                    if (Card.hasBadge(cards[i].kind))
                                                    {
                                                        kindSet = true;
                                                        break;
                                                    }
                                                }
                                                if (kindSet)
                                                {
                                                    pushScreen(52);
                                                } else
                                                {
                                                    boolean allCleared = true;
                                                    for (int i = 0; i < 4; i++)
                                                    {
                                                        if (suitCounts[i] > 0)
                                                        {
                                                            allCleared = false;
                                                            break;
                                                        }
                                                    }
                                                    if (allCleared)
                                                    {
                                                        finishGame();
                                                    } else
                                                    {
                                                        setPhase(0);
                                                    }
                                                }
                                            }
                                            break;
                                        case 5:
                                            if (phaseTimer >= 500)
                                            {
                                                //Let the cards above cleared cells fall down
                                                bestCount = 0;
                                                maxFall = 0;
                                                for (int i = 0; i < 30; i++)
                                                {
                                                    cards[i].offsetX = 0;
                                                    cards[i].offsetY = 0;
                                                }

                                                for (int x = 6 - 1; x >= 0; x--)
                                                {
                                                    for (int y = 4; y >= 0; y--)
                                                    {
                                                        int ix = y * 6 + x;

                                                        if (cards[ix].state == 4)
                                                        {
                                                            int find = ix - 6;
                                                            int kind = cards[ix].kind;
                                                            // Keeps the kind and timer of the emptied cell. A
                                                            // kind that survived the clear (keepKind in
                                                            // playRun) is put back on whatever lands here.
                                                            int kindTime = cards[ix].counter;
                                                            while (find >= 0 && cards[find].state == 4)
                                                            {
                                                                find -= 6;
                                                            }
                                                            if (find >= 0)
                                                            {
                                                                // The fall distance in rows becomes a negative
                                                                // offset that drawPile animates back to zero. maxFall
                                                                // sets how long phase 4 waits.
                                                                int yOff = (ix - find) / 6;
                                                                maxFall = Math.max(maxFall, yOff);
                                                                cards[ix].copyFrom(cards[find]);
                                                                cards[ix].offsetY = -yOff;
                                                                cards[find].state = 4;
                                                                cards[find].kind = -1;
                                                            } else if (y == 4)
                                                            {
                                                                for (int row = 0; row < 5; row++)
                                                                {
                                                                    int last = row * 6 + 6 - 1;
                                                                    int fkind = cards[last].kind;
                                                                    int ftime = cards[last].counter;
                                                                    for (int col = x; col < 5; col++)
                                                                    {
                                                                        cards[row * 6 + col].copyFrom(cards[row * 6 + col + 1]);
                                                                        cards[row * 6 + col].offsetX++;
                                                                    }
                                                                    refillSlot(last, false);
                                                                    if (fkind != -1 && cards[last].kind == -1)
                                                                    {
                                                                        cards[last].kind = fkind;
                                                                        cards[last].counter = ftime;
                                                                    }
                                                                    maxFall = Math.max(maxFall, 5);
                                                                }
                                                            } else
                                                            {
                                                                refillSlot(ix, false);
                                                                maxFall = Math.max(maxFall, 5);
                                                            }
                                                            cards[ix].state = 0;
                                                            if (kind != -1 && cards[ix].kind == -1)
                                                            {
                                                                cards[ix].kind = kind;
                                                                cards[ix].counter = kindTime;
                                                            }
                                                        }
                                                    }
                                                }
                                                setPhase(4);
                                                queueKindHints();
                                            }
                                            break;
                                        case 6:
                                            if (phaseTimer >= 2000)
                                            {
                                                changeScreen(50, 0);
                                                saveSettings();
                                                queueSound(184549877);
                                            }
                                            break;
                                        case 7:
                                            updateTimers(dt);
                                            if (isKeyHeld(16))
                                            {
                                                switch (cards[cursor].state)
                                                {
                                                    case 0:
                                                        if (stackSize < 5)
                                                        {
                                                            stack[stackSize++] = cursor;
                                                            cards[cursor].state = 3;
                                                            queueSound(0);
                                                        }
                                                        break;
                                                    case 3:
                                                        cards[cursor].state = 0;
                                                        for (int i = 0; i < stackSize; i++)
                                                        {
                                                            if (stack[i] == cursor)
                                                            {
                                                                stack[i] = stack[--stackSize];
                                                                queueSound(0);
                                                                break;
                                                            }
                                                        }
                                                        break;
                                                }
                                            } else if (isKeyHeld(4194304) && stackSize > 0)
                                            {
                                                bestCount = stackSize;
                                                System.arraycopy(stack, 0, bestRun, 0, stackSize);
                                                bestScore = 0;
                                                bestTie = 0;
                                                alternating = true;
                                                bestMult = 0;
                                                sortByRank(bestRun, bestCount);
                                                playRun(true);
                                            } else
                                            {
                                                showPlayable = isFireHeld();
                                            }
                                            break;
                                        case 8:
                                            updateTimers(dt);
                                            if (isKeyHeld(16))
                                            {
                                                int oldValue = cards[cursor].value;
                                                if (cards[cursor].state == 0 && oldValue < 52)
                                                {
                                                    int value = (oldValue + 13) % 52; //Same rank, next suit

                                                    removeSeed(oldValue);
                                                    for (int i = 0; i < drawIndex; i++)
                                                    {
                                                        if (deck[i] == value)
                                                        {
                                                            drawIndex--;
                                                            swapSeeds(i, drawIndex);
                                                            if (i < reserveEnd)
                                                            {
                                                                reserveEnd--;
                                                                swapSeeds(i, reserveEnd);
                                                            }
                                                            break;
                                                        }
                                                    }
                                                    cards[cursor].value = value;
                                                    setPhase(0);
                                                    queueSound(184549882);
                                                }
                                            }
                                            break;
                                    }
                                    if (pendingSound != 0)
                                    {
                                        playSound(pendingSound, false);
                                        pendingSound = 0;
                                    }
                                    break;
                                }
                                case 29:
                                {
                                    if (isKeyHeld(0x400010))
                                    {
                                        if (isTextMatch(570360104))
                                        {
                                            pushScreen(47);
                                        } else if (isTextMatch(570360186))
                                        {
                                            pushScreen(48);
                                        } else if (isTextMatch(570360096))
                                        {
                                            pushScreen(39);
                                        } else if (isTextMatch(570360095))
                                        {
                                            pushScreen(38);
                                        } else if (isTextMatch(570360101))
                                        {
                                            pushScreen(30);
                                        } else
                                        {
                                            popScreen();
                                        }
                                    } else if (isKeyHeld(0x800000))
                                    {
                                        popScreen();
                                    }
                                    break;
                                }
                                case 30:
                                {
                                    if (isKeyHeld(0x400010))
                                    {
                                        if (isTextMatch(570360067))
                                        {
                                            popScreen();
                                            changeScreen(demoEnabled ? 34 : 15, 0);
                                            saveSettings();
                                        } else
                                        {
                                            popScreen();
                                        }
                                    } else if (isKeyHeld(0x800000))
                                    {
                                        popScreen();
                                    }
                                    break;
                                }
                                case 31:
                                {
                                    if (isKeyHeld(0x400010))
                                    {
                                        popScreen();
                                        changeScreen(45, 0);
                                    } else if (isKeyHeld(0x800000))
                                    {
                                        popScreen();
                                    }
                                    break;
                                }
                                case 32:
                                {
                                    if (isKeyHeld(0x400010))
                                    {
                                        if (wapType.equals("2"))
                                        {
                                            if (isTextMatch(570360067))
                                            {
                                                exitUrl = demoUrl;
                                                popScreen();
                                                popScreen();
                                            } else
                                            {
                                                popScreen();
                                            }
                                        }
                                    } else if (isKeyHeld(0x800000))
                                    {
                                        if (!wapType.equals("2"))
                                        {
                                            popScreen();
                                        }
                                    }
                                    break;
                                }
                                case 33:
                                {
                                    if (isKeyHeld(0x400010))
                                    {
                                        changeScreen(32, 0);
                                    } else if (isKeyHeld(0x800000))
                                    {
                                        changeScreen(15, 0);
                                    }
                                    break;
                                }
                                case 34:
                                {
                                    if (isKeyHeld(0x400010))
                                    {
                                        if (wapType.equals("2"))
                                        {
                                            exitUrl = demoUrl;
                                            screenId = 36;
                                        }
                                    } else if (isKeyHeld(0x800000))
                                    {
                                        changeScreen(15, 0);
                                    }
                                    break;
                                }
                                case 35:
                                {
                                    if (isKeyHeld(0x400010) && wapType.equals("2"))
                                    {
                                        if (isTextMatch(570360067))
                                        {
                                            exitUrl = upsellUrl;
                                            popScreen();
                                            popScreen();
                                        } else
                                        {
                                            popScreen();
                                        }
                                    } else if (isKeyHeld(0x800000))
                                    {
                                        popScreen();
                                    }
                                    break;
                                }
                                case 40:
                                {
                                    if (isKeyHeld(0x400010))
                                    {
                                        if (isTextMatch(570360067))
                                        {
                                            resetSettings();
                                            resetStats();
                                            saveSettings();
                                            changeScreen(41, 0);
                                        } else
                                        {
                                            popScreen();
                                        }
                                    } else if (isKeyHeld(0x800000))
                                    {
                                        popScreen();
                                    }
                                    break;
                                }
                                case 41:
                                {
                                    if (isKeyHeld(0x400010))
                                    {
                                        popScreen();
                                    }
                                    break;
                                }
                                case 42:
                                {
                                    if (isKeyHeld(0x400010))
                                    {
                                        popScreen();
                                        startLevel(levelCap(variant) / 10);
                                    } else if (isKeyHeld(0x800000))
                                    {
                                        popScreen();
                                    }
                                    break;
                                }
                                case 43:
                                {
                                    if (isKeyHeld(0x400010))
                                    {
                                        if (isTextMatch(570360099))
                                        {
                                            popScreen();
                                            restartGame();
                                        } else if (isTextMatch(570360100))
                                        {
                                            popScreen();
                                            changeScreen(45, 0);
                                        } else
                                        {
                                            popScreen();
                                        }
                                    } else if (isKeyHeld(0x800000))
                                    {
                                        popScreen();
                                    }
                                    break;
                                }
                                case 45:
                                {
                                    if (isKeyHeld(0x400010))
                                    {
                                        levelTens = selection;
                                        changeScreen(46, 0);
                                    } else if (isKeyHeld(0x800000))
                                    {
                                        changeScreen(15, 0);
                                    }
                                    break;
                                }
                                case 46:
                                {
                                    if (isKeyHeld(0x400010))
                                    {
                                        levelOnes = selection;
                                        restartGame();
                                    } else if (isKeyHeld(0x800000))
                                    {
                                        changeScreen(45, 0);
                                    }
                                    break;
                                }
                                case 47:
                                {
                                    if (isKeyHeld(0x400010))
                                    {
                                        if (isTextMatch(570360067))
                                        {
                                            startPending = true;
                                            popScreen();
                                            popScreen();
                                        } else
                                        {
                                            popScreen();
                                        }
                                    } else if (isKeyHeld(0x800000))
                                    {
                                        popScreen();
                                    }
                                    break;
                                }
                                case 48:
                                {
                                    if (isKeyHeld(0x400010))
                                    {
                                        if (isTextMatch(570360067))
                                        {
                                            popScreen();
                                            popScreen();
                                            changeScreen(45, 0);
                                        } else
                                        {
                                            popScreen();
                                        }
                                    } else if (isKeyHeld(0x800000))
                                    {
                                        popScreen();
                                    }
                                    break;
                                }
                                case 49:
                                {
                                    if (isKeyHeld(0x400010) && bonusCounts[menuSel] > 0)
                                    {
                                        bonusCounts[menuSel]--;
                                        clearSelection();
                                        switch (menuSel)
                                        {
                                            case 0:
                                                for (int i = 0; i < 30; i++)
                                                {
                                                    // Badge kinds are 4 to 8, and any other kind is left
                                                    // alone.
                                                    if (Card.hasBadge(cards[i].kind))
                                                        cards[i].kind = -1;
                                                    if (cards[i].state == 5)
                                                    {
                                                        cards[i].state = 0;
                                                    }
                                                }
                                                queueSound(184549876);
                                                break;
                                            case 1:
                                                setPhase(7);
                                                queueSound(184549875);
                                                break;
                                            case 2:
                                                for (int i = 0; i < 30; i++)
                                                {
                                                    cards[i].offsetX = 0;
                                                    cards[i].offsetY = 0;
                                                }
                                                for (int i = 0; i < 30; i++)
                                                {
                                                    int j = randomRange(0, Card.hasBadge(cards[i].kind) ? 24 : 30);

                                                    if (i == j || (i >= 24 && Card.hasBadge(cards[j].kind)))
                                                        continue;

                                                    final int dx = j % 6 - i % 6;
                                                    final int dy = j / 6 - i / 6;

                                                    Card temp = cards[i];
                                                    cards[i] = cards[j];
                                                    cards[j] = temp;

                                                    cards[i].offsetX += dx;
                                                    cards[i].offsetY += dy;

                                                    cards[j].offsetX -= dx;
                                                    cards[j].offsetY -= dy;
                                                }
                                                setPhase(4);
                                                queueSound(184549880);
                                                break;
                                            case 3:
                                                setPhase(8);
                                                queueSound(184549881);
                                                break;
                                        }
                                        popScreen();
                                    } else if (isKeyHeld(64))
                                    {
                                        menuSel = (menuSel + 4 - 1) % 4;
                                        screenTime = 0;
                                    } else if (isKeyHeld(32))
                                    {
                                        menuSel = (menuSel + 1) % 4;
                                        screenTime = 0;
                                    } else if (isKeyHeld(0x800200))
                                    {
                                        popScreen();
                                    }
                                    break;
                                }
                                case 50:
                                {
                                    if (wrapCount == 0 || isKeyHeld(0x400010))
                                    {
                                        changeScreen(51, 0);
                                    }
                                    break;
                                }
                                case 51:
                                {
                                    if (isKeyHeld(0x400010))
                                    {
                                        if (demoEnabled && demoGameLimit > -1 && levelTens * 10 + levelOnes >= demoGameLimit - 1)
                                        {
                                            changeScreen(34, 0);
                                            levelOnes = 0;
                                        } else if (++levelOnes == 10)
                                        {
                                            levelTens++;
                                            levelOnes = 0;
                                            if (levelTens == 5)
                                            {
                                                changeScreen(15, 0);
                                            } else
                                            {
                                                changeScreen(45, 0);
                                                screenTime = 0;
                                            }
                                        } else
                                        {
                                            changeScreen(46, 0);
                                        }
                                    }
                                    break;
                                }
                                case 52:
                                {
                                    if (isKeyHeld(0x400010))
                                    {
                                        if (isTextMatch(570360067))
                                        {
                                            startPending = true;
                                            popScreen();
                                        } else
                                        {
                                            popScreen();
                                            changeScreen(demoEnabled ? 34 : 15, 0);
                                            saveSettings();
                                        }
                                    } else if (isKeyHeld(0x800000))
                                    {
                                        popScreen();
                                        changeScreen(demoEnabled ? 34 : 15, 0);
                                        saveSettings();
                                    }
                                    break;
                                }
                            }

                            screenTime += dt;
                        }
                    }

                    if (screenId == 36)
                    {
                        runThread = null;

                        if (exitUrl != null)
                        {
                            GameCanvas.openUrl(midlet, exitUrl);
                        } else
                        {
                            midlet.notifyDestroyed();
                        }
                    }
                }

                if (!stopped)
                {
                    needsPaint = true;
                    screen.repaint();
                    screen.serviceRepaints();
                }

                long toYield = 100;
                if (throttle == 0)
                {
                    toYield = Math.max(0L - delay, 1L);
                }

                elapsed += delay;
                if (toYield > 0)
                {
                    try
                    {
                        Thread.sleep(toYield);
                    } catch (InterruptedException e)
                    {
                    }
                }
            } catch (Exception ignored)
            {
                runThread = null;
            }
        }
        activeThread = null;
    }

    public static void paint(Graphics rootGraphics)
    {
        if (!needsPaint)
        {
            return;
        }

        try
        {
            Graphics g;
            if (useDoubleBuffer && backBuffer != null)
            {
                g = backBuffer.getGraphics();
            } else
            {
                g = rootGraphics;
            }

            synchronized (midlet)
            {
                draw:
                {
                    switch (screenId)
                    {
                        case 0://Waiting for resources
                        case 1://Load settings
                        {
                            fillScreen(g, 0xcd995a);

                            if (font == null)
                            {
                                g.setColor(0x38260f);
                                g.drawString("...", viewWidth / 2, viewHeight / 2 - Font.getDefaultFont().getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
                                break draw;
                            }
                            font.drawText(g, getText(570360075), viewWidth / 2, (viewHeight - lineStep) / 2, Graphics.HCENTER | Graphics.TOP);

                            g.setColor(0x38260f);
                            for (int i = 0; i < 3; i++)
                            {
                                final int px = viewWidth / 2 + (i - 1) * lineStep;
                                final int py = viewHeight / 2 + lineStep;
                                final int size = animFrame % 3 == i ? 1 : 0;
                                g.fillRect(px - size, py - size, (size << 1) + 1, (size << 1) + 1);
                            }
                            break draw;
                        }
                        case 5:
                        {
                            fillScreen(g, 0x000000);
                            cardBack.draw(g, viewWidth / 2, viewHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        case 9:
                        {
                            fillScreen(g, 0x000000);
                            menuIcons[menuSel].draw(g, viewWidth / 2, viewHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        case 28:
                        {
                            int slide = 0;
                            switch (boardPhase)
                            {
                                case 1:
                                    slide = viewWidth;
                                    break;
                                case 2:
                                    slide = viewWidth * Math.min(500, phaseTimer) / 500;
                                    break;
                                case 3:
                                    slide = viewWidth * (500 - Math.min(500, phaseTimer)) / 500;
                                    break;
                            }

                            int dx;
                            if ((dx = slide - viewWidth) > -viewWidth && dx < viewWidth)
                            {
                                //Card overview panel
                                tileFill(g, boardBg, dx);
                                int y = scoreBox.getHeight();

                                int w = viewWidth - scorePad.getWidth();
                                scorePad.draw(g, 0, y);

                                if (screenId == 28 && boardPhase == 1 && activeHint == 0 && queuedHint == 0)
                                {
                                    clockIcon.draw(g, pulse(screenTime, 1000, clockIcon.getWidth() / 2), y + (scorePad.getHeight() - cursorIcon.getHeight()) / 2);
                                }
                                final int tileW = w / 4;
                                final int tileH = viewHeight / 13;
                                final int top = (viewHeight - tileH * 13) / 2;
                                final int dw = frameRed.getWidth();
                                final int dh = frameRed.getHeight();
                                final int ox = (tileW - dw) / 2 + dx;
                                final int oy = (tileH - dh) / 2;
                                if (frameHi.getHeight() > dh)
                                    drawFrame(g, top, ox, oy, tileW, tileH);
                                for (int s = 0; s < 4; s++)
                                {
                                    for (int v = 0; v < 13; v++)
                                    {
                                        int r = (v + 1) % 13;
                                        int cardFlag;
                                        if (((cardFlag = cardFlags[s * 13 + r]) & 1) != (variant == 1 ? 0 : 1))
                                            continue;

                                        int cx = s * tileW + ox + scorePad.getWidth();
                                        int cy = top + v * tileH + oy;

                                        Game frame = s % 2 == 1 ? frameRed : frameBlack;
                                        if ((cardFlag & 4) != 0)
                                        {
                                            frame = frameSel;
                                        }
                                        frame.draw(g, cx, cy);
                                        suitIcons[s].draw(g, cx + 3, cy + (dh - suitIcons[0].getHeight() + 1) / 2);
                                        Game[] rankIcons = s % 2 == 1 ? suitsLight : suitsDark;
                                        rankIcons[r].draw(g, cx + dw - 3 - suitsLight[0].getWidth(), cy + (dh - suitsLight[0].getHeight() + 1) / 2);
                                    }
                                }
                                if (frameHi.getHeight() <= dh)
                                    drawFrame(g, top, ox, oy, tileW, tileH);
                            }

                            if (slide > -viewWidth && slide < viewWidth)
                            {
                                //Game board
                                final int x = slide;
                                softkeyBarTop();
                                drawTiles(g, x);
                                scoreBox.draw(g, x, 0);

                                int textY = scoreBox.getHeight() - titleFont.baseline - 1;
                                titleFont.drawText(g, intToChars(score), scoreBox.getWidth() - 3 + x, textY, Graphics.RIGHT | Graphics.TOP);

                                swapTextBuffers();
                                setTextFromKey(570360154);
                                fillPlaceholder(intToChars(cardsDone));
                                fillPlaceholder(intToChars(limit));
                                int tx = scoreBox.getWidth() + 5 + x;
                                //Scroll the text when it is wider than the free space
                                if (titleFont.textWidth(textBuffer) > viewWidth - tx - 5)
                                {
                                    if (System.currentTimeMillis() - scrollTime > 100 + scrollState)
                                    {
                                        if (scrollState > 0)
                                        {
                                            if (scrollState == 999)
                                            {
                                                scrollState = 0;
                                            } else
                                            {
                                                scrollState = 999;
                                                scrollPos = 0;
                                            }
                                        }
                                        if (scrollPos <= titleFont.textWidth(textBuffer) - (viewWidth - tx - 5))
                                        {
                                            if (scrollState == 0)
                                            {
                                                scrollPos++;
                                            }
                                        } else
                                        {
                                            scrollState += 1000;
                                        }
                                        scrollTime = System.currentTimeMillis();
                                    }
                                } else
                                {
                                    scrollPos = 0;
                                }
                                g.setClip(tx, textY, viewWidth - tx, titleFont.lineHeight);
                                titleFont.drawText(g, textBuffer, tx - scrollPos, textY, Graphics.LEFT | Graphics.TOP);
                                g.setClip(0, 0, viewWidth, viewHeight);
                                swapTextBuffers();

                                int y = scoreBox.getHeight();
                                topBar.draw(g, x, y);

                                if (screenId == 28 && boardPhase == 0 && (activeHint == 0 || activeHint == 570360161) && queuedHint == 0)
                                {
                                    clockIcon.draw(g, pulse(screenTime, 1000, clockIcon.getWidth() / 2), y + (topBar.getHeight() - clockIcon.getHeight()) / 2);
                                }
                                int offset = topBar.getWidth() + 3;
                                for (int i = 0; i < 4; i++)
                                {
                                    int px = offset + (viewWidth - offset) * i / 4 + x;
                                    Game frame = (i % 2 == 0 ? frameBlack : frameRed);
                                    frame.draw(g, px, y);
                                    suitIcons[i].draw(g, px + 3, y + (frame.getHeight() - suitIcons[0].getHeight() + 1) / 2);
                                    smallFont.drawText(g, intToChars(suitCounts[i]), px + frameBlack.getWidth() - 3 + smallFont.offset, y + (frame.getHeight() - smallFont.lineHeight + 1) / 2, Graphics.RIGHT | Graphics.TOP);
                                }

                                int pileX = boardX() + x;
                                int pileY = boardY();
                                drawPile(g, pileX, pileY, false);

                                switch (boardPhase)
                                {
                                    case 0:
                                    {
                                        if (!showPlayable)
                                        {
                                            int cx = pileX + (cardW - 2) * (cursor % 6) + 2 + (cardW - 2 - 3 - handCursor.getWidth()) / 2;
                                            int cy = pileY + (cardH - 2) * (cursor / 6) + 2 + (cardH - 2 - 3 - handCursor.getHeight()) / 2 - (cursor % 6 % 2) * (cardH / 3);
                                            final int remain = Math.max(200 - phaseTimer + flyStart, 0);
                                            cx = cx + flyDx * remain / 200;
                                            cy = cy + flyDy * remain / 200;
                                            handCursor.draw(g, cx, cy);
                                        }
                                        break;
                                    }
                                    case 5:
                                    {
                                        if (phaseTimer < 500)
                                        {
                                            Game[] pulses = flashFrames;
                                            if (bestCount == 13)
                                                pulses = fullRunFlashFrames;

                                            // Five flash frames over 500 ms. Index 0 to 4 stays in
                                            // range because this branch only runs while
                                            // phaseTimer < 500.
                                            final int idx = 5 * phaseTimer / 500;
                                            for (int i = 0; i < bestCount; i++)
                                            {
                                                final int ix = bestRun[i];
                                                if (cards[ix].state != 4)
                                                    continue;

                                                int cx = pileX + columnOffset(ix);
                                                int cy = pileY + rowOffset(ix);
                                                pulses[idx].draw(g, cx + cardW / 2, cy + cardH / 2, Graphics.HCENTER | Graphics.VCENTER);
                                            }
                                        }
                                        break;
                                    }
                                    case 7:
                                    {
                                        lockIcon.draw(g, pileX + (cardW - 2) * (cursor % 6) + cardW / 3, pileY + (cardH - 2) * (cursor / 6) + cardH / 3 - (cursor % 6 % 2) * (cardH / 3));
                                        break;
                                    }
                                    case 8:
                                    {
                                        unlockIcon.draw(g, pileX + (cardW - 2) * (cursor % 6) + cardW / 3, pileY + (cardH - 2) * (cursor / 6) + cardH / 3 - (cursor % 6 % 2) * (cardH / 3));
                                        break;
                                    }
                                }

                                drawPile(g, pileX, pileY, true);

                                boolean showButton = (screenId == 28 && ((boardPhase == 0 && bestCount > 0) || (boardPhase == 7 && stackSize > 0)));
                                if (showButton)
                                {
                                    int oy = 0;
                                    if (activeHint == 0)
                                        oy = pulse(screenTime, 500, menuHeight);

                                    menuButton.draw(g,
                                            (softkeysReversed ? viewWidth - (menuButton.getWidth() * 3) / 2 - rightKeyOffset : menuButton.getWidth() / 2 + leftKeyOffset),
                                            viewHeight - menuButton.getHeight() - oy);
                                }

                                if (boardPhase == 6)
                                {
                                    bigFont.drawText(g, getText(570360147), viewWidth / 2, (viewHeight - bigFont.lineHeight) / 2, Graphics.HCENTER | Graphics.VCENTER);
                                    bigFont.drawText(g, getText(570360148), viewWidth / 2, (viewHeight + bigFont.lineHeight) / 2, Graphics.HCENTER | Graphics.VCENTER);
                                }

                                //Arrow pointing at the card the current hint is about
                                if (activeHint != 0 && hintTarget != -1)
                                {
                                    int cx = pileX + columnOffset(hintTarget);
                                    int cy = pileY + rowOffset(hintTarget);
                                    int index = 0;
                                    int toX = 0;
                                    int toY = 1;
                                    int arrowW = arrowIcons[0].getWidth();
                                    int off = pulse(screenTime, 500, arrowW / 2);
                                    if (activeHint == 570360158)
                                    {
                                        index = 1;
                                        toX = 1;
                                        toY = 0;
                                        cx += (cardW - arrowW) / 2;
                                    }
                                    arrowIcons[index].draw(g, cx + toX * off, cy + toY * off);
                                }
                            }
                            break;
                        }
                        case 44:
                        case 45:
                        {
                            levelCap(variant);
                            break;
                        }
                        case 46:
                        {
                            Math.max(font.textWidth(getText(570360131 + levelTens)),
                                    font.textWidth(getText(570360136 + levelOnes)));
                            break;
                        }
                        case 49:
                        {
                            fillScreen(g, 0xcd995a);
                            char[] message = getText(bonusTextIds[menuSel]);
                            int w = viewWidth * 11 / 12 - (frameW << 1);
                            int h = w * 6 / 10;
                            int x = (viewWidth - w) / 2;
                            int y = (viewHeight - h) / 2;
                            int tw = font.textWidth(message);
                            drawRegionBox(g, x, y, w, h);
                            int labelY = y + (h - lineStep) / 2 - (markNormal[1].getHeight() >> 1);
                            font.drawText(g, getText(570360127), viewWidth / 2, labelY - (font.lineHeight << 1), Graphics.HCENTER | Graphics.TOP);
                            font.drawText(g, getText(570360128), viewWidth / 2, labelY - font.lineHeight, Graphics.HCENTER | Graphics.TOP);

                            font.drawText(g, message, 0, Math.min(screenTime / 50, message.length), (viewWidth - tw) / 2, y + h - 4 - font.baseline, 0);
                            int offset = markMaxW + (w - 8 - (markMaxW << 2)) / 3;
                            for (int i = 0; i < 4; i++)
                            {
                                int cx = x + 4 + offset * i + markMaxW / 2;
                                int cy = y + (h - lineStep) / 2;
                                markNormal[i].draw(g, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
                                if (i == menuSel)
                                {
                                    markSel[menuSel].draw(g, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
                                }
                                font.drawText(g, intToChars(bonusCounts[i]), cx, cy + markMaxH / 2, Graphics.HCENTER | Graphics.TOP);
                            }
                            break;
                        }
                    }

                    if (layoutMode != 0)
                    {
                        switch (layoutMode)
                        {
                            case 1:
                                fillScreen(g, 0xcd995a);
                                break;
                            case 2:
                            case 3:
                                for (int y = 0; y < viewHeight; y += 16)
                                {
                                    g.setColor(lerpInt(90, 15, y, viewHeight) << 16 | lerpInt(169, 78, y, viewHeight) << 8 | lerpInt(228, 123, y, viewHeight));
                                    g.fillRect(0, y, viewWidth, 16);
                                }

                                titleImage.draw(g, viewWidth / 2, 2, Graphics.HCENTER | Graphics.TOP);
                                break;
                            case 4:
                                drawTiles(g, 0);
                                break;
                            case 5:
                                fillScreen(g, 0xcd995a);
                                break;
                        }

                        if (layoutMode != 1 && layoutMode != 2)
                        {
                            drawRegionBox(g, viewX, viewY, viewW, viewH);
                        }

                        if (pendingText != null)
                        {
                            font.drawText(g, pendingText, viewX + (viewW - font.textWidth(pendingText)) / 2, viewY, 0);
                        }
                        if (wrapCount > 0)
                        {
                            int textY = listTop;
                            for (int i = wrapStart, last = Math.min(wrapStart + wrapVisible, wrapCount); i < last; i++)
                            {
                                final int start = wrapIndex[i], end = wrapIndex[i + 1];

                                boolean hcenter = (lineCount > 0 || centered);
                                font.drawText(g, wrapText, start, end - start,
                                        viewX + (hcenter ? viewW / 2 : 0), textY,
                                        (hcenter ? Graphics.HCENTER : Graphics.LEFT)
                                                | Graphics.TOP);
                                textY += lineStep;
                            }
                            if (layoutMode == 7)
                            {
                                if (wrapCount > wrapVisible)
                                {
                                    Game img = (wrapStart + wrapVisible < wrapCount ? moreBelow : moreAbove);
                                    img.draw(g, viewX + viewW / 2, viewY + viewH, Graphics.HCENTER | Graphics.VCENTER);
                                }
                            } else if (wrapCount > wrapVisible)
                            {
                                //Scroll bar
                                final int pages = 1 + (wrapCount - 2) / (wrapVisible - 1);
                                final int page = wrapStart / (wrapVisible - 1);
                                final int h = viewY + viewH - listTop;
                                final int top = h * page / pages;
                                final int bottom = h * (page + 1) / pages;
                                g.setColor(0);
                                g.fillRect(viewX + viewW - 2, listTop, 2, h);
                                g.setColor(0xffff00);
                                g.fillRect(viewX + viewW - 2, listTop + top, 2, bottom - top);
                            }
                        }

                        if (lineCount > 0)
                        {
                            if (visibleLines < lineCount)
                            {
                                if (scrollStart > 0)
                                {
                                    upArrow.draw(g, viewX + viewW / 2, listStartY - 3 - upArrow.getHeight(), Graphics.HCENTER | Graphics.TOP);
                                }
                                if (scrollStart + visibleLines < lineCount)
                                {
                                    downArrow.draw(g, viewX + viewW / 2, listStartY + visibleLines * (lineStep + lineGap) - lineGap - lineStep + font.baseline + 3, Graphics.HCENTER | Graphics.TOP);
                                }
                            }

                            int textY = listStartY;
                            for (int i = 0; i < visibleLines; i++)
                            {
                                final int lineIndex = i + scrollStart;
                                final int tw = font.textWidth(lines[lineIndex]);
                                final int tx = (viewX + (viewW - tw) / 2);

                                if (wapType.equals("2") && upsellEnabled && upsellUrl != null)
                                {
                                    //The upsell entry blinks
                                    if (new String(lines[lineIndex]).equals(new String(getText(570360089))))
                                    {
                                        if (System.currentTimeMillis() - blinkTime > 400)
                                        {
                                            blinkOn = !blinkOn;
                                            blinkTime = System.currentTimeMillis();
                                        }

                                        if (blinkOn)
                                        {
                                            font.drawText(g, lines[lineIndex], tx, textY, 0);
                                        }
                                    } else
                                    {
                                        font.drawText(g, lines[lineIndex], tx, textY, 0);
                                    }
                                } else
                                {
                                    font.drawText(g, lines[lineIndex], tx, textY, 0);
                                }

                                if (selection == lineIndex)
                                {
                                    int ay = textY + (font.baseline - rightArrow.getHeight()) / 2;
                                    leftArrow.draw(g, tx - 3 - leftArrow.getWidth(), ay);
                                    rightArrow.draw(g, tx + tw + 3, ay);
                                }
                                textY += lineStep + lineGap;
                            }
                        }
                    }

                    if (demoEnabled && screenId == 15)
                    {
                        if (System.currentTimeMillis() - flashTime > 600)
                        {
                            flashOn = !flashOn;
                            flashTime = System.currentTimeMillis();
                        }

                        if (flashOn)
                        {
                            g.setColor(0xeae1aa);
                            g.fillRect((viewWidth >> 1) - (font.textWidth(getText(570360316)) >> 1) - 2, demoFreeTrialY, font.textWidth(getText(570360316)) + 2, font.lineHeight);
                            font.drawText(g, getText(570360316), viewWidth / 2, demoFreeTrialY, Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                }

                int softkeyY;
                // Softkey icons slide down out of view after 3 s, and softkeyBarTop then reaches
                // viewHeight.
                if (softkeys != null && (softkeyY = softkeyBarTop()) < viewHeight)
                {
                    int left;
                    if ((left = softkeysReversed ? rightIcon : leftIcon) != -1)
                    {
                        softkeys[left].draw(g, leftKeyOffset, softkeyY);
                    }
                    int right;
                    if ((right = softkeysReversed ? leftIcon : rightIcon) != -1)
                    {
                        softkeys[right].draw(g, viewWidth + rightKeyOffset, softkeyY, Graphics.RIGHT | Graphics.TOP);
                    }
                }
            }
            if (useDoubleBuffer && backBuffer != null)
            {
                rootGraphics.drawImage(backBuffer, 0, 0, 0);
            }
            needsPaint = false;
        } catch (Exception e)
        {
            runThread = null;
        }
    }

    /**
     * Called when the application loses focus or stays idle. pendingExit makes the board open its
     * pause menu. With toWait, the loop thread stops and resource loading blocks until resume.
     */
    protected static void pause(boolean toWait)
    {
        stopSound();
        if (!stopped)
        {
            if (toWait)
            {
                runThread = null;
                stopped = true;
                resumeWait = true;
            }

            pendingExit = true;
            clearKeys();
        }
    }

    protected static void resume()
    {
        if (stopped)
        {
            stopped = false;
            resumeWait = false;
            lastTick = System.currentTimeMillis();
            lastDelta = 1000;
            runThread = new Thread(screen);
            runThread.start();
        }
    }

    public static void startThread(int num, Object[] param)
    {
        threadIndex = num;
        threadParams = param;
        threads[num] = new Thread(midlet);
        threads[num].start();
    }

    private static Player createPlayer(int soundId)
    {
        final String type;
        Player result = null;
        switch (soundId & 0x1F000000)
        {
            case 0x0B000000:
                type = "audio/midi";
                break;
            case 0x0A000000:
                type = "audio/mpeg";
                break;
            default:
                type = "audio/x-wav";
                break;
        }
        try
        {
            DataInputStream is = openResource(soundId);
            result = Manager.createPlayer(is, type);
            result.realize();

            VolumeControl vc = (VolumeControl) result.getControl("VolumeControl");
            if (vc != null)
                vc.setLevel(volume);
        } catch (Exception e)
        {
        }
        return result;
    }

    private static void playSound(int soundId, boolean loop)
    {
        if (!musicOn || soundId == 0)
        {
            return;
        }

        if (musicOn && soundId != 0)
        {
            stopSound();
            player = createPlayer(soundId);
            try
            {
                player.start();
            } catch (Exception e)
            {
            }
        }
    }

    private static void adjustVolume(boolean up)
    {
        if (up)
        {
            if ((volume += 10) > 100)
                volume = 100;
        } else if ((volume -= 10) < 0)
        {
            volume = 0;
        }

        try
        {
            VolumeControl vc;
            if (player != null && (vc = (VolumeControl) player.getControl("VolumeControl")) != null)
            {
                vc.setLevel(volume);
            }
        } catch (Exception exception)
        {
        }
    }

    public static void stopSound()
    {
        if (player == null)
            return;
        try
        {
            player.stop();
            player.deallocate();
        } catch (Exception e)
        {
        }
        player.close();
        player = null;
    }

    private static byte[] readBytes(DataInputStream is, int count) throws IOException
    {
        byte[] result = new byte[count];
        is.readFully(result);
        return result;
    }

    public static byte[] loadResource(int id)
    {
        if ((id & 0x1f000000) == 0x06000000)
        {
            int id2 = id & 0x7FFF;
            if ((id & 0x00FF0000) == 0)
            {
                int id0 = resTable[id2];
                int id1 = resTable[id2 + 2];
                return loadCombinedResource(id0, id1);
            }
        }
        return loadBytes(id);
    }

    //Copies the second resource over the first one from byte 41 on
    private static byte[] loadCombinedResource(int id0, int id1)
    {
        byte[] res0 = loadResource(id0);
        byte[] res1 = loadBytes(id1);
        if (res1 == null)
            return res0;
        byte[] result = new byte[res0.length];
        System.arraycopy(res0, 0, result, 0, res0.length);
        System.arraycopy(res1, 0, result, 41, res1.length);
        return result;
    }

    public static int randomRange(int from, int to)
    {
        return from + Math.abs(random.nextInt()) % (to - from);
    }

    /**
     * Searches ascending data for value. A negative dataEnd means the whole array, in which case
     * dataEnd is the last element. stride is not used.
     */
    public static int binarySearch(int[] data, int value, int stride, int dataEnd)
    {
        if (dataEnd < 0)
            dataEnd = data.length - 1;
        int mid, dataStart = 0;
        while (dataStart <= dataEnd)
        {
            mid = (dataStart + dataEnd) >> 1;
            int datum;
            if ((datum = data[mid]) == value)
                return mid;
            else if (value < datum)
                dataEnd = mid - 1;
            else if (value > datum)
                dataStart = mid + 1;
        }
        return -1;
    }

    public static void sleep(long time)
    {
        try
        {
            Thread.sleep(time);
        } catch (InterruptedException e)
        {
        }
    }

    private static void sortRange(int[] data, int min, int max, int compareMask)
    {
        int minSave = min, maxSave = max;
        if (max - min >= 1)
        {
            int pivot = data[min] & compareMask;
            while (max > min)
            {
                while ((data[min] & compareMask) <= pivot && min <= maxSave && max > min)
                {
                    min++;
                }
                while ((data[max] & compareMask) > pivot && max >= minSave && max >= min)
                {
                    max--;
                }
                if (max > min)
                {
                    final int t = data[min];
                    data[min] = data[max];
                    data[max] = t;
                }
            }
            final int t = data[minSave];
            data[minSave] = data[max];
            data[max] = t;
            sortRange(data, minSave, max - 1, compareMask);
            sortRange(data, max + 1, maxSave, compareMask);
        }
    }

    private static String recordStoreName(int idx)
    {
        return "solitpop_" + idx;
    }

    private static boolean hasRecord(int idx)
    {
        RecordStore store = null;
        int numRecords = 0;
        try
        {
            store = RecordStore.openRecordStore(recordStoreName(idx), false);
            numRecords = store.getNumRecords();
        } catch (Exception e)
        {
        }
        closeStore(store);
        return numRecords != 0;
    }

    private static byte[] readRecord(int idx, int ignoredRecId)
    {
        RecordStore store = null;
        byte[] result = null;
        try
        {
            store = RecordStore.openRecordStore(recordStoreName(idx), false);
            result = store.getRecord(1);
        } catch (Exception e)
        {
        }
        closeStore(store);
        return result;
    }

    private static boolean writeRecord(int idx, int ignoredRecId, byte[] data)
    {
        boolean result = false;
        RecordStore store = null;
        String storeName = recordStoreName(idx);
        try
        {
            try
            {
                store = RecordStore.openRecordStore(storeName, false);
            } catch (Exception e)
            {
                closeStore(null);
                store = RecordStore.openRecordStore(storeName, true);
            }
            store.setRecord(1, data, 0, data.length);
            result = true;
        } catch (InvalidRecordIDException e2)
        {
            try
            {
                store.addRecord(data, 0, data.length);
                result = true;
            } catch (Exception ex)
            {
            }
        } catch (Exception e)
        {
        }
        closeStore(store);
        return result;
    }

    private static void closeStore(RecordStore store)
    {
        if (store != null)
        {
            try
            {
                store.closeRecordStore();
            } catch (Exception e)
            {
            }
        }
    }

    private static void readState(final DataInputStream dataInputStream) throws IOException
    {
        statsVersion = dataInputStream.readInt();
        for (int i = 0; i < 100; i++)
        {
            stats[i] = dataInputStream.readInt();
        }
    }

    private static void writeState(final DataOutputStream dataOutputStream) throws IOException
    {
        dataOutputStream.writeInt(statsVersion);
        for (int i = 0; i < 100; i++)
        {
            dataOutputStream.writeInt(stats[i]);
        }
    }

    private static void resetStats()
    {
        for (int i = 0; i < 100; i++)
        {
            stats[i] = 0;
        }
    }

    private static void swapTextBuffers()
    {
        final char[] t = textBuffer;
        textBuffer = textBackBuffer;
        textBackBuffer = t;
    }

    private static void ensureTextCapacity(int wantedSize)
    {
        char[] old = textBuffer;
        if (textBuffer == null || textBuffer.length < wantedSize + 1)
        {
            textBuffer = new char[wantedSize + 1];
            if (old != null)
                System.arraycopy(old, 0, textBuffer, 0, old.length);
        }
    }

    private static char[] intToChars(int value)
    {
        int negative = 0, count = 0;
        if (value < 0)
        {
            value = -value;
            negative++;
            numberBuffer[0] = '-';
        }
        int temp = value;
        do
        {
            temp /= 10;
            count++;
        } while (temp > 0);
        numberBuffer[negative + count] = '\0';

        while (count-- > 0)
        {
            numberBuffer[negative + count] = (char) ('0' + (value % 10));
            value /= 10;
        }
        return numberBuffer;
    }

    private static void setTextFromKey(int key)
    {
        textLength = 0;
        appendText(getText(key));
    }

    private static void setText(final char[] text)
    {
        textLength = 0;
        appendText(text);
    }

    private static void appendText(char[] additionalText)
    {
        int additionalLength = charLength(additionalText);
        ensureTextCapacity(textLength + additionalLength);
        System.arraycopy(additionalText, 0, textBuffer, textLength, additionalLength);
        textLength += additionalLength;
        textBuffer[textLength] = '\0';
    }

    //Replaces the first \001 placeholder in the text buffer
    private static void fillPlaceholder(char[] replacement)
    {
        int newLength = charLength(replacement);
        for (int i = 0; i < textLength; i++)
        {
            if (textBuffer[i] == '\001')
            {
                ensureTextCapacity(textLength + newLength - 1);
                System.arraycopy(textBuffer, i + 1, textBuffer, i + newLength, textLength - i);
                System.arraycopy(replacement, 0, textBuffer, i, newLength);
                textLength += newLength - 1;
                return;
            }
        }
    }

    private static void fillPlaceholder(final String replacement)
    {
        for (int i = 0; i < textLength; i++)
        {
            if (textBuffer[i] == '\001')
            {
                ensureTextCapacity(textLength + replacement.length() - 1);
                System.arraycopy(textBuffer, i + 1, textBuffer, i + replacement.length(), textLength - i);
                for (int j = 0; j < replacement.length(); j++)
                {
                    textBuffer[i + j] = replacement.charAt(j);
                }
                textLength += replacement.length() - 1;
                return;
            }
        }
    }

    //Length up to the first '\0'
    public static int charLength(char[] text)
    {
        for (int i = 0; i < text.length; i++)
        {
            if (text[i] == '\0')
                return i;
        }
        return text.length;
    }

    private static void fillScreen(Graphics g, int color)
    {
        g.setColor(color);
        g.fillRect(0, 0, viewWidth, viewHeight);
    }

    public static void handleKey(int key, boolean pressed)
    {
        final int keyMask = keyCodeToMask(key);
        if (pressed)
        {
            int direction = 1;
            int rightDirection = -1;
            if (softkeysReversed)
            {
                direction = -1;
                rightDirection = 1;
            }
            boolean handled;
            if (key == leftKeyCode || key == -leftKeyCode || key == rightKeyCode || key == -rightKeyCode)
            {
                if (key != leftKeyCode && key != -leftKeyCode)
                {
                    direction = rightDirection;
                }
                Command c = plusCommand;
                if (direction == -1)
                {
                    c = minusCommand;
                }

                handleCommand(c);
                handled = true;
            } else if (key == 0)
            {
                adjustVolume(true);
                handled = true;
            } else if (key == 0)
            {
                adjustVolume(false);
                handled = true;
            } else
            {
                handled = false;
            }

            if (handled)
            {
                return;
            } else if (key == backKeyCode)
            {
                addKeyBits(10485760);
                return;
            }
            if (keyMask != 4194304 && keyMask != 2097152)
            {
                pressMask |= keyMask;
            }
            addKeyBits(keyMask);
        } else
        {
            pressMask = 0;
        }
    }

    private static int keyCodeToMask(int key)
    {
        switch (key)
        {
            case Canvas.KEY_POUND:
                return 1024;
            case Canvas.KEY_STAR:
                return 512;
            case Canvas.KEY_NUM0:
                return 1048576;
            case Canvas.KEY_NUM1:
                return 524288;
            case Canvas.KEY_NUM2:
                return 262400;
            case Canvas.KEY_NUM3:
                return 131072;
            case Canvas.KEY_NUM4:
                return 65600;
            case Canvas.KEY_NUM5:
                return 16810000;
            case Canvas.KEY_NUM6:
                return 16416;
            case Canvas.KEY_NUM7:
                return 8192;
            case Canvas.KEY_NUM8:
                return 4224;
            case Canvas.KEY_NUM9:
                return 2048;
            default:
            {
                int action = 0;
                try
                {
                    action = screen.getGameAction(key);
                } catch (Exception ignored)
                {
                }
                switch (action)
                {
                    case Canvas.UP:
                        return 256;
                    case Canvas.LEFT:
                        return 64;
                    case Canvas.RIGHT:
                        return 32;
                    case Canvas.DOWN:
                        return 128;
                    case Canvas.FIRE:
                        return 16777232;
                    case Canvas.GAME_A:
                        return 8;
                    case Canvas.GAME_B:
                        return 4;
                    case Canvas.GAME_C:
                        return 2;
                    case Canvas.GAME_D:
                        return 1;
                    default:
                        return 0;
                }
            }
        }
    }

    private static boolean isFireHeld()
    {
        return (pressMask & 0x800) != 0;
    }

    private static boolean isKeyHeld(final int keyMask)
    {
        return (heldKeys & keyMask) != 0;
    }

    private static void addKeyBits(final int keyMask)
    {
        pendingKeys |= keyMask;
    }

    private static void clearKeys()
    {
        pendingKeys = 0;
        heldKeys = 0;
        pressMask = 0;
    }

    public static void handleCommand(Command command)
    {
        if (command != null)
        {
            final int cmdPriority;
            if ((cmdPriority = command.getPriority()) == leftPriority)
            {
                addKeyBits(20971520);
            } else if (cmdPriority == rightPriority)
            {
                addKeyBits(10485760);
            }
        }
    }

    private static void updateLabels(int flags)
    {
        if (flags == labelState)
        {
            return;
        }

        labelState = flags;
        switch (flags & 5)
        {
            case 1:
                String.valueOf(getText(570360070));
                leftIcon = 0;
                break;
            case 4:
                String.valueOf(getText(570360071));
                leftIcon = 2;
                break;
            default:
                leftIcon = -1;
                break;
        }
        switch (flags & 0x1a)
        {
            case 2:
                String.valueOf(getText(570360072));
                rightIcon = 1;
                break;
            case 8:
                String.valueOf(getText(570360069));
                rightIcon = 3;
                break;
            case 16:
                String.valueOf(getText(570360073));
                rightIcon = 1;
                break;
            default:
                rightIcon = -1;
                break;
        }

        softkeyTime = 0;
    }

    private static int softkeyBarTop()
    {
        return viewHeight - (softkeys[0].getHeight() + 1) * (2000 - Math.max(0, softkeyTime - 3000)) / 2000;
    }

    /**
     * Level data counts kinds from 0 to 13. In variant 1, kind 11 is played as 13.
     */
    private static int adjustKind(int kind)
    {
        if (variant == 1 && kind == 11)
        {
            kind = 13;
        }
        return kind;
    }

    private static boolean isTextMatch(int key)
    {
        char[] expected = getText(key),
                actual = lines[selection];
        if (expected.length != actual.length)
            return false;
        for (int i = 0; i < expected.length; i++)
            if (expected[i] != actual[i])
                return false;
        return true;
    }

    private static void addTextEntry(int key)
    {
        lines[lineCount++] = getText(key);
    }

    private static void resetLayout()
    {
        wrapText = null;
        pendingText = null;
        scrollStart = 0;
        wrapStart = 0;
        lineCount = 0;
        wrapCount = 0;
        selection = 0;
        layoutMode = 0;
        centered = false;
        hintCorner = -1;
    }

    private static void setLayoutMode(int mode)
    {
        layoutMode = mode;
        lineCount = 0;
    }

    private static void computeLayout()
    {
        viewX = 0;
        viewY = 0;
        viewW = viewWidth;
        viewH = viewHeight;

        switch (layoutMode)
        {
            case 2:
                viewY = 4 + titleImage.getHeight();
                viewH = viewHeight - viewY;
                break;
            case 3:
            case 4:
            case 5:
                viewX += 12;
                viewY += 16;
                viewW -= 24;
                viewH -= 32;
                boolean found = false;
                //Menus opened from the game screen use the plain background
                for (int i = 0; i < depth; i++)
                {
                    if (backScreens[i] == 28)
                    {
                        found = true;
                        break;
                    }
                }
                if (found)
                {
                    layoutMode = 5;
                }
                break;
            case 7:
                viewW = (viewW << 1) / 3;
                viewX = (viewWidth - viewW) / 2;
                // The hint box is three card rows tall minus the frame, raised to one less than a
                // multiple of lineStep. Example: height 70 and lineStep 12 give 70 + 11 - 10 = 71.
                viewH = cardH * 3 - (frameH << 1);
                viewH += (lineStep - 1) - viewH % lineStep;
                viewY = (viewHeight - viewH) / 2;
                break;
        }

        lineGap = Math.max(0, rightArrow.getHeight() - lineStep);
        textOffset = lineGap + font.baseline / 2;

        int top = viewY;
        int avail = viewH;
        int titleHeight = 0;
        int maxItemWidth = 0;
        wrapCount = 0;
        wrapIndex[0] = 0;
        if (pendingText != null)
        {
            titleHeight = lineStep + textOffset;
            top += titleHeight;
            avail -= titleHeight;
        }
        listTop = top;

        if (wrapText != null)
        {
            int maxWidth = viewW;
            if (lineCount == 0)
            {
                maxWidth -= 5;
            }

            int lineWidth = 0, wordStart = 0, lastSpace = 0, spc = 0;
            int spaceWidth = font.charWidth(' ');
            int end = wrapText.length;
            for (int i = 0; i < wrapText.length; i++)
            {
                char ch;
                switch (ch = wrapText[i])
                {
                    case '\0':
                        end = i;
                        i = wrapText.length - 1;
                        break;
                    case '\n':
                        lastSpace = i;
                        lineWidth = 0;
                        spc = 0;
                        wrapIndex[++wrapCount] = i + 1;
                        wordStart = i + 1;
                        break;
                    case ' ':
                        if (lineWidth == 0)
                        {
                            wordStart = i;
                        } else
                        {
                            lineWidth += spaceWidth;
                        }
                        lastSpace = i;
                        spc = lineWidth;
                        break;
                    default:
                        int charWidth = font.charWidth(ch);
                        maxItemWidth = Math.max(lineWidth += charWidth, maxItemWidth);
                        if (lineWidth > maxWidth)
                        {
                            if (lastSpace > wordStart)
                            {
                                lineWidth -= spc;
                                spc = 0;
                                wordStart = wrapIndex[++wrapCount] = lastSpace + 1;
                                break;
                            }
                            wrapIndex[++wrapCount] = i;
                            wordStart = i;
                            lineWidth = charWidth;
                        }
                        break;
                }
            }
            if (lineWidth > 0)
            {
                wrapIndex[++wrapCount] = end;
            }
            wrapVisible = avail / lineStep;
        }

        if (lineCount > 0)
        {
            int textHeight = 0;
            if (wrapCount > 0)
            {
                textHeight = wrapCount * lineStep + textOffset;
                avail -= textHeight;
            }
            if ((avail + lineGap) / (lineStep + lineGap) >= lineCount)
            {
                visibleLines = lineCount;
                int listHeight = visibleLines * (lineStep + lineGap) - lineGap;
                viewY += (avail - listHeight) / 2;
                viewH -= avail - listHeight;
                listTop = viewY + titleHeight;
                listStartY = listTop + textHeight;
                if (layoutMode == 2)
                {
                    listStartY = viewHeight / 2;
                }
            } else
            {
                visibleLines = (avail + lineGap - (upArrow.getHeight() + 3 << 1)) / (lineStep + lineGap);
                listStartY = listTop + textHeight + upArrow.getHeight() + 3;
                if (layoutMode != 3 && layoutMode != 5)
                {
                    listStartY = viewHeight / 2 + upArrow.getHeight() + 1;
                }
            }

            if (selection >= visibleLines)
            {
                scrollStart = Math.min(selection, lineCount - visibleLines);
            }
        } else if (wrapCount < wrapVisible)
        {
            final int freeHeight = avail - wrapCount * lineStep;
            viewH -= freeHeight;
            int half = freeHeight / 2;
            viewY += half;
            listTop += half;
        }

        if (layoutMode == 6)
        {
            viewW = maxItemWidth;
        }

        //Hint box placed in a corner away from the cursor
        if (hintCorner != -1)
        {
            if (hintCorner != 0 && hintCorner != 2)
            {
                viewX = viewWidth - frameW - maxItemWidth;
            } else
            {
                viewX = frameW + 10;
            }
            if (hintCorner == 0 || hintCorner == 1)
            {
                viewY = scoreBox.getHeight() + frameH;
                listTop = viewY;
                return;
            }
            int off = menuButton.getHeight() + menuHeight;
            if (activeHint != 0)
            {
                off = 0;
            }
            viewY = viewHeight - off - viewH - frameH;
            listTop = viewY;
        }
    }

    private static void dealInitialDeck()
    {
        for (int i = 0; i < 52; i++)
        {
            cardFlags[i] |= 1;
        }
        for (int i = 0; i < 4; i++)
        {
            suitCounts[i] = 13;
            if (variant == 1)
            {
                suitCounts[i]--;
                cardFlags[i * 13] = 0;
            }
        }
    }

    private static void loadDealState()
    {
        if (startPending)
        {
            startPending = false;

            int offset = (levelTens * 10 + levelOnes) * 10;

            targetA = levelData[offset] * 100;
            targetB = levelData[offset + 1] * 100;
            fixedDeal = levelData[offset + 2] != 0;
            limitA = levelData[offset + 3] & 0xff;
            limitB = levelData[offset + 4] & 0xff;

            int countA = levelData[offset + 5];
            int countB = levelData[offset + 6];
            int countC = levelData[offset + 7];

            offset = (levelData[offset + 8] << 8) + (levelData[offset + 9] & 0xff);

            weightTotal = 0;
            for (int i = 0; i < 14; i++)
                weights[i] = 0;
            while (countA-- > 0)
            {
                int kind = adjustKind(levelData[offset++]);
                byte weight = levelData[offset++];
                weights[kind] = weight;
                weightTotal += (100 / weight);
            }

            for (int i = 0; i < 30; i++)
                cellKinds[i] = -1;
            while (countB-- > 0)
            {
                int kind = adjustKind(levelData[offset++]);
                byte cell = levelData[offset++];
                cellKinds[cell] = kind;
            }

            for (int i = 0; i < 52; i++)
                cardTargets[i] = -1;
            while (countC-- > 0)
            {
                byte type = levelData[offset++];
                byte card = levelData[offset++];
                cardTargets[card] = type;
            }

            setPhase(4);

            queuedHint = 0;
            activeHint = 0;
            if (isFreshGame())
            {
                seenHints &= ~0x7ff;
            } else
            {
                seenHints |= 0x7ff;
            }
            queueHint(570360155);

            roundNo = 0;
            score = 0;
            cardsDone = 0;
            stackSize = 0;
            bestCount = 0;
            achievements = 4;
            showPlayable = false;

            if (variant == 1)
            {
                limit = limitA;
                target = targetA;
            } else
            {
                limit = limitB;
                target = targetB;
            }

            cursor = (isFreshGame() ? 0 : 15);

            for (int i = 0; i < 52; i++)
            {
                cardFlags[i] = cardTargets[i] != -1 ? 2 : 0;
            }
            dealInitialDeck();

            drawIndex = 55;
            reserveEnd = 55;
            for (int i = 0; i < 55; i++)
            {
                deck[i] = i;
            }
            for (int i = 0; i < 55; i++)
            {
                swapSeeds(i, randomRange(0, 55));
            }

            maxFall = 11;
            for (int x = 0; x < 6; x++)
            {
                for (int y = 0; y < 5; y++)
                {
                    refillSlot(y * 6 + x, true);
                }
            }

            for (int i = 0; i < 4; i++)
            {
                bonusCounts[i] = 0;
            }
            queueKindHints();
            queueSound(184549873);
        }
    }

    private static void swapSeeds(int i1, int i2)
    {
        if (i1 != i2)
        {
            int t = deck[i1];
            deck[i1] = deck[i2];
            deck[i2] = t;
        }
    }

    /**
     * Variant 1 check: returns true if any of the length cards below value in the same suit has a
     * removed card below it while it is still in play itself. ignoreMarked ignores the marked
     * bit. Rank 0 and special cards never qualify.
     */
    private static boolean isRunCompatible(int value, int length, boolean ignoreMarked)
    {
        int mask = ignoreMarked ? 1 : 5;
        int rank;
        if ((rank = rankOf(value)) == 13)
            return false;

        boolean result = false;
        while (length > 0 && rank > 0)
        {
            result |= (cardFlags[value - 1] & mask) != 1 && (cardFlags[value] & 1) != 0;
            length--;
            rank--;
            value--;
        }
        return result;
    }

    private static void removeSeed(int seed)
    {
        for (int i = drawIndex; i < 55; i++)
        {
            if (deck[i] == seed)
            {
                swapSeeds(i, drawIndex);
                drawIndex++;
                return;
            }
        }
    }

    static void setPhase(int phase)
    {
        boardPhase = phase;
        phaseTimer = 0;
        flyStart = -200;
    }

    private static void updateTimers(int dt)
    {
        if ((loadedMask & 0x10) == 16 && (loadedMask & 0x20) == 32)
        {
            for (int i = 0; i < 30; i++)
            {
                switch (cards[i].kind)
                {
                    case 4:
                    case 7:
                    {
                        int counter;
                        if ((counter = cards[i].counter) > 0 && cards[i].state != 5)
                        {
                            int left;
                            if ((left = Math.max(0, counter - dt)) == 0)
                            {
                                clearSelection();
                                switch (cards[i].kind)
                                {
                                    case 4:
                                        dealInitialDeck();
                                        score = 0;
                                        break;
                                    case 7:
                                    {
                                        int rank = rankOf(cards[i].value);
                                        for (int j = 0; j < 30; j++)
                                        {
                                            if (rankOf(cards[j].value) == rank && cards[j].state == 0)
                                            {
                                                cards[j].state = 5;
                                            }
                                        }
                                        queueSound(0);
                                        break;
                                    }
                                }
                                cards[i].refresh();
                                break;
                            }
                            cards[i].counter = left;
                        }
                        break;
                    }
                }
            }
        }
    }

    private static void drawFrame(Graphics g, int top, int x, int y, int tileW, int tileH)
    {
        for (int s = 0; s < 4; s++)
        {
            for (int v = 0; v < 13; v++)
            {
                int r = (v + 1) % 13;
                if ((cardFlags[s * 13 + r] & 2) != 0)
                {
                    int cx = s * tileW + x + scorePad.getWidth();
                    frameHi.draw(g, cx - (frameHi.getWidth() - frameRed.getWidth()) / 2,
                            top + v * tileH + y - (frameHi.getHeight() - frameRed.getHeight()) / 2);
                }
            }
        }
    }

    public static int columnOffset(int at)
    {
        return (cardW - 2) * (at % 6);
    }

    public static int rowOffset(int at)
    {
        return (cardH - 2) * (at / 6) - (at % 6 % 2) * (cardH / 3);
    }

    private static void tileFill(Graphics g, Game tile, int offset)
    {
        int tw = tile.getWidth(), th = tile.getHeight();
        for (int y = 0; y < viewHeight; y += th)
        {
            for (int x = 0; x < viewWidth; x += tw)
            {
                tile.draw(g, x + offset, y);
            }
        }
    }

    private static void drawTiles(Graphics g, int offset)
    {
        tileFill(g, backgrounds[levelTens], offset);
    }

    public static int boardX()
    {
        return (viewWidth - ((cardW - 2) * 6 - 2)) / 2;
    }

    public static int boardY()
    {
        return (scoreBox.getHeight() + topBar.getHeight() + viewHeight - (cardH - 2) * 5 - 2) / 2 - 4;
    }

    private static int cellUp(int ix)
    {
        if (ix >= 6)
            return ix - 6;
        return -1;
    }

    private static int cellDown(int ix)
    {
        if (ix < 24)
            return ix + 6;
        return -1;
    }

    private static int cellLeft(int ix)
    {
        int x = ix % 6, y = ix / 6;
        if (x > 0)
        {
            x--;
            if (x % 2 == 0)
                y--;
            if (y >= 0)
                return y * 6 + x;
        }
        return -1;
    }

    private static int cellRight(int ix)
    {
        int x = ix % 6, y = ix / 6;
        if (x < 5)
        {
            x++;
            if (x % 2 == 0)
                y--;
            if (y >= 0)
                return y * 6 + x;
        }
        return -1;
    }

    private static int cellDiagA(int ix)
    {
        int x = ix % 6, y = ix / 6;
        if (x > 0)
        {
            x--;
            if (x % 2 != 0)
                y++;
            if (y < 5)
                return y * 6 + x;
        }
        return -1;
    }

    private static int cellDiagB(int ix)
    {
        int x = ix % 6, y = ix / 6;
        if (x < 5)
        {
            x++;
            if (x % 2 != 0)
                y++;
            if (y < 5)
                return y * 6 + x;
        }
        return -1;
    }

    private static int rankOf(int value)
    {
        if (value < 52)
            return value % 13;
        return 13;
    }

    private static int rankOfSlot(int ix)
    {
        return rankOf(cards[ix].value);
    }

    private static void sortByRank(int[] order, int count)
    {
        for (int i = 0; i < count - 1; i++)
        {
            for (int j = i + 1; j < count; j++)
            {
                if (rankOfSlot(order[i]) > rankOfSlot(order[j]))
                {
                    final int t = order[i];
                    order[i] = order[j];
                    order[j] = t;
                }
            }
        }
    }

    private static void unblockCell(int ix)
    {
        if (ix != -1 && cards[ix].state == 1)
            cards[ix].state = 0;
    }

    public static void selectCell(int ix)
    {
        if (stackSize == 0)
        {
            for (int i = 0; i < 30; i++)
            {
                if (cards[i].state == 0 && i != ix)
                {
                    cards[i].state = 1;
                }
            }
        }
        stack[stackSize++] = ix;

        unblockCell(cellUp(ix));
        unblockCell(cellDown(ix));
        unblockCell(cellLeft(ix));
        unblockCell(cellRight(ix));
        unblockCell(cellDiagA(ix));
        unblockCell(cellDiagB(ix));

        cards[ix].state = 2;

        if (stackSize == 13)
        {
            for (int i = 0; i < 30; i++)
            {
                if (cards[i].state == 0)
                {
                    cards[i].state = 1;
                }
            }
        }
    }

    public static void findBestRun()
    {
        resetLayout();

        for (int i = 0; i < stackSize; i++)
        {
            Card card;
            if ((card = cards[stack[i]]).state == 3)
            {
                card.state = 2;
            }
        }
        bestCount = 0;
        scoreRun(null, 0);
        if (stackSize < 2)
        {
            return;
        }

        System.arraycopy(stack, 0, runCards, 0, stackSize);
        runSize = stackSize;
        bestScore = -1;
        bestTie = -1;
        curLen = 0;
        overflow = 0;

        sortByRank(runCards, runSize);
        while (runSize > 0 && rankOfSlot(runCards[runSize - 1]) == 13)
        {
            runSize--;
            overflowCards[overflow++] = runCards[runSize];
        }

        int front;
        for (front = 0; front < runSize && rankOfSlot(runCards[front]) == 0; front++)
            ;

        while (front > 0)
        {
            runCards[runSize++] = runCards[--front];
        }

        searchRun(0, -1);

        for (int i = 0; i < bestCount; i++)
            cards[bestRun[i]].state = 3;
        scoreRun(bestRun, bestCount);

        if (bestCount > 0)
        {
            queueHint(570360158);
        }

        // Shows the run summary as a hint box next to the cursor. The run info setting gates it.
        if (queuedHint == 0 && bestCount > 0 && runInfoOn && boardPhase == 0)
        {
            final int foundCount;
            setTextFromKey((foundCount = countMarked()) == 1 ? 570360150 : 570360149);
            fillPlaceholder(intToChars(foundCount));
            if (alternating)
            {
                appendText(getText(570360151));
            }
            if (bestMult > 1)
            {
                appendText(getText(570360152));
                fillPlaceholder(intToChars(bestMult));
            }
            appendText(getText(570360153));
            fillPlaceholder(intToChars(bestScore));
            setLayoutMode(6);
            wrapText = textBuffer;
            hintCorner = cornerAwayFrom(cursor);
            computeLayout();
        }
    }

    private static int cornerAwayFrom(int ix)
    {
        final boolean left = ix % 6 < 3;

        final int row = ix / 6;
        final boolean upper = !(row >= 2 && (row != 2 || ix % 6 % 2 != 1));

        if (left)
        {
            if (upper)
            {
                return 3;
            }
            return 1;
        }
        if (upper)
        {
            return 2;
        }
        return 0;
    }

    /**
     * Applies the chosen run: adds score, removes its cards, runs special-card effects, clears the
     * cells and starts the clear phase. freeRun marks a run from the free-run bonus, with a
     * different sound and no bonus scoring.
     */
    private static void playRun(boolean freeRun)
    {
        queueSound(freeRun ? 184549872 : 184549874);

        score = Math.min(score + bestScore, 99999);
        cardsDone += bestCount;

        if (bestCount == 13 && alternating)
        {
            achievements |= 1;
        }
        if (!alternating)
        {
            achievements &= ~4;
        }

        int clearIndex = 0;
        for (int i = 0; i < 4; i++)
            suitClear[i] = 0;
        for (int i = 0; i < bestCount; i++)
        {
            Card card = cards[bestRun[i]];

            boolean markEmpty = true, keepKind = false;
            switch (card.kind)
            {
                case 4:
                case 5:
                case 6:
                case 7:
                    if (!alternating)
                    {
                        keepKind = true;
                    }
                    break;
                case 8:
                    if (card.counter > 1 && !freeRun)
                    {
                        card.counter--;
                        markEmpty = false;
                    }
                    break;
                case 11:
                    clearList[clearIndex++] = card.value; //Cleared after the run
                    break;
                case 13:
                    if (!freeRun)
                    {
                        suitClear[card.value / 13]++;
                    }
                    break;
            }
            if (markEmpty)
            {
                card.state = 4;
                if (!keepKind)
                {
                    card.kind = -1;
                }
                if (removeCard(card.value) > 0 && cardTargets[card.value] != -1)
                {
                    queueSound(184549879);
                }
                removeSeed(card.value);
            }

            if (card.value < 52)
            {
                cardFlags[card.value] &= ~4;
            }
        }

        stackSize = 0;

        while (clearIndex > 0)
        {
            clearIndex--;
            final int value = clearList[clearIndex];

            final int rank = (value + 13 - 1) % 13;
            final int suit = value / 13;
            int removedScore = 0;

            //Five ranks in the same suit
            for (int v = Math.max(0, rank - 2), vl = Math.min(12, rank + 2); v <= vl; v++)
            {
                removedScore += removeSlot(suit, (v + 1) % 13);
            }
            //Three ranks in the neighbouring suits
            for (int v = Math.max(0, rank - 1), vl = Math.min(12, rank + 1); v <= vl; v++)
            {
                removedScore = removedScore + removeSlot(suit - 1, (v + 1) % 13) + removeSlot(suit + 1, (v + 1) % 13);
            }

            if (!freeRun)
            {
                if (alternating)
                {
                    removedScore <<= 1;
                }
                score += removedScore * bestMult;
            }
            queueSound(184549872);
        }

        for (int i = 0; i < 4; i++)
        {
            while (suitClear[i] > 0)
            {
                int st;
                for (st = 1; st < 13 && (cardFlags[i * 13 + st] & 1) == 0; st++)
                    ;

                for (int v = st, l = Math.min(13, st + 3); v < l; v++)
                {
                    removeCard(i * 13 + v);
                }
                suitClear[i]--;
            }
        }

        for (int i = 0; i < 30; i++)
        {
            if (cards[i].state != 4)
                cards[i].state = 0;
            switch (cards[i].kind)
            {
                case 4:
                case 7:
                    cards[i].refresh();
                    break;
                case 6:
                    if (randomRange(0, 100) < 20)
                    {
                        queueCard(cellUp(i));
                        queueCard(cellDown(i));
                        queueCard(cellLeft(i));
                        queueCard(cellRight(i));
                        queueCard(cellDiagA(i));
                        queueCard(cellDiagB(i));

                        if (stackSize > 0)
                        {
                            int j = stack[randomRange(0, stackSize)];
                            cards[j].kind = 5;
                            stackSize = 0;

                            queueSound(0);
                        }
                    }
                    break;
            }
        }

        resetLayout();
        setPhase(5);

        switch (++roundNo)
        {
            case 1:
                queueHint(570360159);
                break;
            case 2:
                queueHint(levelOnes >= 2 ? 570360169 : 570360160);
                break;
            case 3:
                queueHint(levelOnes >= 1 ? 570360166 : 570360164);
                break;
            case 5:
                queueHint(570360165);
                break;
            case 7:
                queueHint(570360167);
                break;
            case 11:
                queueHint(570360168);
                break;
        }
        queueKindHints();
    }

    private static int removeCard(int value)
    {
        if ((variant == 1 && !isRunCompatible(value, 1, false)) ||
                value >= 52 || cardFlags[value] == 0)
            return 0;

        if (cardTargets[value] != -1)
        {
            int suit = cardTargets[value];
            bonusCounts[suit] = Math.min(bonusCounts[suit] + 1, 99);
        }
        cardFlags[value] = 0;
        suitCounts[value / 13]--;

        return 50;
    }

    private static int countMarked()
    {
        int result = 0;

        for (int i = 0; i < 52; i++)
        {
            if ((cardFlags[i] & 4) != 0)
            {
                result++;
            }
        }
        return result;
    }

    private static boolean isAlternating(int[] order, int count)
    {
        if (count < 2)
        {
            return false;
        }

        int expectedColour = -1;
        for (int i = 0; i < count; i++)
        {
            final Card card = cards[order[i]];

            final int value = card.value;
            int colour = -1;
            if (value < 52 && card.kind != 12)
            {
                colour = (value / 13) % 2;
            }

            if (expectedColour == -1)
            {
                expectedColour = colour;
            } else
            {
                expectedColour = 1 - expectedColour;
                if (colour != -1 && colour != expectedColour)
                {
                    return false;
                }
            }
        }

        return true;
    }

    private static void searchRun(int first, int previousRank)
    {
        for (int i = first; i < runSize + overflow; i++)
        {
            final int rank = i < runSize ? rankOfSlot(runCards[i]) : -1;

            if ((previousRank != -1 || rank < 0 || rank >= curLen) && (i < runSize || previousRank != 0 || curLen <= 1))
            {
                final int expectedRank = previousRank == -1 ? rank : (previousRank + 1) % 13;
                if (curLen == 0 || rank == -1 || expectedRank == rank)
                {
                    curRun[curLen++] = i < runSize ? runCards[i] : overflowCards[--overflow];

                    if (curLen >= 2 && markConnected(1, curRun[0], curRun, curLen) == (1 << curLen) - 1 && curLen >= bestCount)
                    {
                        int tie = scoreRun(curRun, curLen), mul = 0;
                        for (int j = 0; j < curLen; j++)
                        {
                            switch (cards[curRun[j]].kind)
                            {
                                case 9:
                                    mul += 2;
                                    break;
                                case 10:
                                    mul += 3;
                                    break;
                            }
                        }
                        mul = Math.max(1, mul);

                        int runScore = countMarked() * 50;
                        if (isAlternating(curRun, curLen))
                            runScore <<= 1;
                        runScore = runScore * mul;

                        if (curLen > bestCount || runScore > bestScore || (runScore == bestScore && tie > bestTie))
                        {
                            bestCount = curLen;
                            bestScore = runScore;
                            bestTie = tie;

                            System.arraycopy(curRun, 0, bestRun, 0, bestCount);
                            alternating = isAlternating(bestRun, bestCount);
                            bestMult = mul;
                        }
                    }

                    if (curLen < 13)
                    {
                        searchRun(i < runSize ? i + 1 : first, expectedRank);
                    }
                    if (i >= runSize)
                        overflow++;
                    curLen--;
                }
            }
        }
    }

    private static int markConnected(int mask, int ix, int[] order, int count)
    {
        for (int i = 0; i < count; i++)
        {
            if ((mask & (1 << i)) != 0)
                continue;
            if (order[i] == cellUp(ix) || order[i] == cellDown(ix) ||
                    order[i] == cellLeft(ix) || order[i] == cellRight(ix) ||
                    order[i] == cellDiagA(ix) || order[i] == cellDiagB(ix))
            {
                mask = markConnected(mask | (1 << i), order[i], order, count);
            }
        }
        return mask;
    }

    public static void deselectCell(int ix)
    {
        int expand = ix, count = stackSize;
        System.arraycopy(stack, 0, stackCopy, 0, count);
        stackSize = 0;

        for (int i = 0; i < 30; i++)
        {
            switch (cards[i].state)
            {
                case 1:
                case 2:
                case 3:
                    cards[i].state = 0;
                    break;
            }
        }

        //Reselect the previous cards except the given one, as long as they stay selectable
        boolean expanded = true;
        while (expanded)
        {
            expanded = false;
            for (int i = 0; i < count; i++)
            {
                int anIx = stackCopy[i];
                if (anIx != expand && cards[anIx].state == 0)
                {
                    selectCell(anIx);
                    expanded = true;
                }
            }
        }

        findBestRun();
    }

    public static void clearSelection()
    {
        stackSize = 0;
        deselectCell(-1);
    }

    private static int computeScore()
    {
        return Math.max(0, limit - cardsDone) * 100;
    }

    private static void finishGame()
    {
        if (cardsDone < limit * 55 / 100)
        {
            achievements |= 2;
        }
        score += computeScore();
        int trophy = isFreshGame() ? 0 : achievements;

        int offset = variant * 5 + levelTens;
        int index = offset * 10 + levelOnes;
        highScores[index] = Math.max(highScores[index], score);
        if (demoEnabled && (demoGameLimit > -1 && levelTens * 10 + levelOnes >= (demoGameLimit - 1)))
        {
            maxLevels[variant] = (byte) Math.max(maxLevels[variant], levelTens * 10 + levelOnes);
        } else
        {
            maxLevels[variant] = (byte) Math.max(maxLevels[variant], levelTens * 10 + levelOnes + 1);
        }
        trophies[offset] |= trophy;
        setPhase(6);
    }

    public static void updateHintCorner()
    {
        final int corner = cornerAwayFrom(cursor);
        if (corner != hintCorner)
        {
            hintCorner = corner;
            computeLayout();
        }
    }

    private static void drawPile(Graphics g, int left, int top, boolean behind)
    {
        for (int x = 0; x < 6; x++)
        {
            for (int y = 0; y < 5; y++)
            {
                final int ix = (behind ? 4 - y : y) * 6 + x;
                Card card;
                final int value = (card = cards[ix]).value;
                int state = 0;

                int px = left + columnOffset(ix),
                        py = top + rowOffset(ix);
                switch (boardPhase)
                {
                    case 4:
                    {
                        int xRange = Math.abs(card.offsetX) * 100;
                        int yRange = Math.abs(card.offsetY) * 100;
                        if (xRange > 0)
                        {
                            px += card.offsetX * cardW * Math.max(0, xRange - phaseTimer) / xRange;
                        }
                        if (yRange > 0)
                        {
                            py += card.offsetY * cardH * Math.max(0, yRange - phaseTimer) / yRange;
                        }
                        break;
                    }
                    case 6:
                        py += phaseTimer * cardH / 100;
                        break;
                }

                if (showPlayable)
                {
                    if (value >= 52 || (cardFlags[value] & 1) == 0 ||
                            (variant == 1 && !isRunCompatible(value, 1, true)))
                    {
                        state = 1;
                    }
                } else
                {
                    switch (card.state)
                    {
                        case 1:
                            state = 1;
                            break;
                        case 2:
                            state = 2;
                            break;
                    }
                }

                Game img = faceFrames[state];
                switch (card.state)
                {
                    case 3:
                        if (!showPlayable) img = pickedFace;
                        break;
                    case 4:
                        img = null;
                        break;
                    case 5:
                        img = lockedFace;
                        break;
                }

                if (img == null || py >= viewHeight)
                    continue;
                if (!behind)
                {
                    if (value < 52 && value % 13 >= 10 && img == faceFrames[0])
                    {
                        img = pictureFaces[levelTens];
                    }

                    img.draw(g, px, py);
                    if (Card.hasBadge(card.kind))
                    {
                        Game[] badge = badgeRowsA[card.kind - 4];
                        if (state == 1)
                        {
                            badge = badgeRowsB[card.kind - 4];
                        }
                        final int index = phaseTimer / 200 % badge.length;
                        final int yOff = -badge[0].getHeight() / 2;
                        badge[index].draw(g, px + cardW - 2 - badge[0].getWidth(), py + yOff);
                    }
                    if (value >= 52)
                    {
                        flyFrames[state].draw(g, px + 2 + (cardW - 2 - 3 - flyFrames[0].getWidth()) / 2, py + 2 + (cardH - 2 - 3 - flyFrames[0].getHeight()) / 2);
                    } else
                    {
                        int suit = value / 13;
                        final int rank;

                        if ((rank = value % 13) < 10)
                        {
                            Game[] faces = (suit % 2 == 1 ? pipsRed[state] : pipsBlack[state]);
                            pipSuits[state][suit].draw(g, px + 2, py + 2);
                            faces[rank].draw(g, px + 2 + (cardW - 2 - 3 - faces[0].getWidth() + 1) / 2, py + 2 + 5);
                        } else
                        {
                            faceBacks[state][suit * 3 + (rank - 10)].draw(g, px + 2, py + 2);
                            rankGlyphs[state][levelTens][rank - 10].draw(g, px + cardW - 3 - rankGlyphs[0][levelTens][0].getWidth(),
                                    py + cardH - 3 - rankGlyphs[0][levelTens][0].getHeight());
                        }
                    }
                } else
                {
                    switch (card.kind)
                    {
                        case 4:
                        case 7:
                        case 8:
                        {
                            Game[] emblems = badgeRowsA[card.kind - 4];
                            if (state == 1)
                            {
                                emblems = badgeRowsB[card.kind - 4];
                            }
                            int index = 0;
                            int disp = card.counter;
                            switch (card.kind)
                            {
                                case 4:
                                case 7:
                                    if ((disp = (card.counter + 999) / 1000) < 10)
                                    {
                                        index = phaseTimer / 200 % emblems.length;
                                    }
                                    break;
                                case 8:
                                    index = Math.max(0, emblems.length - card.counter);
                                    break;
                            }
                            emblems[index].draw(g, px + cardW - 2 - emblems[0].getWidth(), py - emblems[0].getHeight() / 4 + 2);

                            //Counter in the lower right corner
                            int bw = digitIcons[0].getWidth() + 2;
                            if (disp >= 10)
                            {
                                bw += digitIcons[0].getWidth() + 1;
                            }
                            final int bh = digitIcons[0].getHeight() + 2;
                            int dx = px + cardW - bw;
                            int dy = py + cardH - bh;
                            g.setColor(0);
                            g.fillRect(dx, dy, bw, bh);
                            dx++;
                            dy++;

                            if (disp > 0)
                            {
                                if (disp >= 10)
                                {
                                    digitIcons[disp / 10].draw(g, dx, dy);
                                    dx += digitIcons[0].getWidth() + 1;
                                }
                                digitIcons[disp % 10].draw(g, dx, dy);
                            }
                            break;
                        }
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        {
                            Game emblem = scoreBadgeA[card.kind - 9];
                            if (state == 1)
                            {
                                emblem = scoreBadgeB[card.kind - 9];
                            }
                            emblem.draw(g, px + cardW - emblem.getWidth(), py - emblem.getHeight() / 4 + 2);
                            break;
                        }
                    }
                }
            }
        }
    }

    private static void queueCard(int find)
    {
        if (find != -1 && cards[find].state != 4 && cards[find].kind == -1 && find < 24)
        {
            int next;
            for (next = find + 6; next < 30 && cards[next].state == 4; next += 6)
                ;
            if (next < 30)
                stack[stackSize++] = find;
        }
    }

    private static int removeSlot(int suit, int rank)
    {
        if (suit >= 0 && suit < 4 && rank >= 0 && rank < 13)
        {
            return removeCard(suit * 13 + rank);
        }
        return 0;
    }

    private static void refillSlot(int slot, boolean initial)
    {
        int specialCount = 0;
        for (int i = 0; i < 30; i++)
        {
            if (cards[i].value >= 52)
            {
                specialCount++;
            }
        }

        int tmp, newSeed;
        do
        {
            tmp = randomRange(0, drawIndex);
        } while (((newSeed = deck[tmp]) >= 52 && (specialCount >= 2 || initial)) ||
                (randomRange(0, 100) >= (variant == 1 ? 5 : 15) &&
                        (variant == 1 ? !isRunCompatible(newSeed, 4, false) :
                                (newSeed < 52 && (cardFlags[newSeed] & 1) == 0))));

        boolean reserve;
        if (reserve = tmp < reserveEnd)
        {
            reserveEnd--;
            swapSeeds(tmp, reserveEnd);
            tmp = reserveEnd;
        }
        drawIndex--;
        swapSeeds(tmp, drawIndex);

        int kind = -1;
        if (reserve)
        {
            if (!fixedDeal && initial)
            {
                kind = cellKinds[slot];
            } else
            {
                //Random kind from the level weights
                int r = randomRange(0, 100);
                if (weightTotal > r)
                {
                    int sum = 0;
                    for (int k = 0; k < 14; k++)
                    {
                        if (weights[k] != 0 && (sum += 100 / weights[k]) > r)
                        {
                            if (newSeed >= 52 && (k == 12 || k == 11))
                            {
                                kind = -1;
                            } else if (slot >= 24 && (k == 5 || k == 6))
                            {
                                kind = -1;
                            } else
                            {
                                kind = k;
                            }
                            break;
                        }
                    }
                }
            }
        }

        if (newSeed >= 52 && (kind == 13 || kind == 11 || kind == 12))
        {
            kind = -1;
        }

        if (Card.hasBadge(kind) && slot >= 24)
        {
            kind = -1;
        }

        Card card = cards[slot];

        int dy = -5 - (initial ? 1 + slot % 6 : 0);

        card.value = newSeed;
        card.state = 0;
        card.kind = kind;
        card.refresh();
        card.offsetX = 0;
        card.offsetY = dy;
    }

    private static void queueHint(int hintId)
    {
        if (queuedHint == 0 && (seenHints & 1 << hintId - 570360155) == 0)
        {
            queuedHint = hintId;
        }
    }

    private static void queueKindHints()
    {
        boolean bonusAvailable = false;

        if (levelTens > 0 || levelOnes > 0)
        {
            for (int i = 0; i < 4; i++)
            {
                if (bonusCounts[i] > 0)
                {
                    queueHint(i + 570360172);
                    bonusAvailable = true;
                }
            }
        }

        for (int i = 0; i < 30; i++)
        {
            final int kind;
            if ((kind = cards[i].kind) != -1)
            {
                queueHint(kind + 570360172);
            }
        }
        if (bonusAvailable) queueHint(570360171);
    }

    private static void showHint()
    {
        resetLayout();
        setLayoutMode(7);

        wrapText = getText(activeHint);

        if (hintTarget != -1 && activeHint >= 570360172)
        {
            hintCorner = cornerAwayFrom(hintTarget);
        }
        computeLayout();
    }

    private static boolean isFreshGame()
    {
        if (variant == 0 && levelTens == 0 && levelOnes == 0 && maxLevels[0] == 0)
        {
            return true;
        }
        return false;
    }

    //Marks the cards of the run in the overview and returns the sum of their ranks
    private static int scoreRun(int[] list, int count)
    {
        int cellIndex = 0;
        int v = 1;
        int colour = 0;
        int total = 0;

        for (int i = 0; i < 52; i++)
            cardFlags[i] &= ~4;
        for (; cellIndex < count && cards[list[cellIndex]].value >= 52; cellIndex++)
            ;
        if (cellIndex < count)
        {
            final int firstValue = cards[list[cellIndex]].value;
            final int firstColour = (firstValue / 13) % 2;
            v = (rankOf(firstValue) + 13 - cellIndex) % 13;
            if ((cellIndex % 2) == 0)
            {
                colour = firstColour;
            } else
            {
                colour = 1 - firstColour;
            }
        }

        for (int i = 0; i < count; i++)
        {
            int value;
            if ((value = cards[list[i]].value) >= 52)
            {
                value = (v + i) % 13 + (colour + i) % 2 * 13;
            }

            if ((cardFlags[value] & 1) != 0 && (variant != 1 || isRunCompatible(value, 1, false)))
            {
                cardFlags[value] |= 4;
            }

            total += rankOf(value);
        }
        return total;
    }

    public static void queueSound(int id)
    {
        if (id != 0)
        {
            pendingSound = id;
        } else
        {
            stopSound();
        }
    }

    //Frees the resource groups not in the mask and loads one step of a missing one
    private static boolean waitForFlags(int requiredFlags)
    {
        requiredFlags |= 1;
        for (int i = 0; i < 6; i++)
        {
            int bit = 1 << i;
            if ((requiredFlags & bit) == 0 && (loadedMask & bit) != 0)
            {
                loadedMask &= ~bit;
                switch (bit)
                {
                    case 2:
                        cardBack = null;
                        smallIcons = null;
                        menuIcons = null;
                        break;
                    case 4:
                        titleImage = null;
                        break;
                    case 16:
                        titleFont = null;
                        bigFont = null;
                        smallFont = null;
                        topBar = null;
                        scorePad = null;
                        scoreBox = null;
                        menuButton = null;
                        clockIcon = null;
                        cursorIcon = null;
                        lockedFace = null;
                        pickedFace = null;
                        faceFrames = null;
                        faceBacks = null;
                        flyFrames = null;
                        pipsRed = null;
                        pipsBlack = null;
                        pipSuits = null;
                        suitsDark = null;
                        suitsLight = null;
                        suitIcons = null;
                        frameRed = null;
                        frameSel = null;
                        frameBlack = null;
                        frameHi = null;
                        handCursor = null;
                        flashFrames = null;
                        fullRunFlashFrames = null;
                        lockIcon = null;
                        digitIcons = null;
                        unlockIcon = null;
                        arrowIcons = null;
                        scoreBadgeA = null;
                        scoreBadgeB = null;
                        badgeRowsA = null;
                        badgeRowsB = null;
                        markNormal = null;
                        markSel = null;
                        break;
                    case 32:
                        boardBg = null;
                        backgrounds = null;
                        pictureFaces = null;
                        rankGlyphs = null;
                        levelData = null;
                        cards = null;
                        break;
                }
            }
        }
        for (int i = 0; i < 6; i++)
        {
            int bit = 1 << i;
            if ((requiredFlags & bit) != 0 && (loadedMask & bit) == 0)
            {
                switch (bit)
                {
                    case 1:
                        switch (loadStep)
                        {
                            case 0:
                                preloadResources(new int[]{621281812, 621281806, 621281815});
                                pushPreload(621281801);
                                break;
                            case 1:
                                loadTextIds(621281815);
                                break;
                            case 2:
                                font = new TextFont(33554915, 50332130);
                                lineStep = font.lineHeight;
                                if (font.baseline == lineStep)
                                    lineStep++;
                                break;
                            case 3:
                                rightArrow = new Game(loadResource(33554839));
                                leftArrow = new Game(loadResource(33554840));
                                upArrow = new Game(loadResource(33554841));
                                downArrow = new Game(loadResource(33554842));
                                frameTiles = splitRows(new Game(loadResource(33554843)), 1, 8);
                                moreBelow = new Game(loadResource(33554844));
                                moreAbove = new Game(loadResource(33554845));
                                frameW = frameTiles[0].getWidth();
                                frameH = frameTiles[0].getHeight();
                                break;
                            default:
                                loadStep = -1;
                                break;
                        }
                        break;
                    case 2:
                        switch (loadStep)
                        {
                            case 0:
                                preloadResources(new int[]{621281800});
                                break;
                            case 1:
                                cardBack = smallIcons[2] = new Game(loadResource(33554688));
                                smallIcons[1] = new Game(cardBack, 0, 0, 48, cardBack.getHeight());
                                smallIcons[0] = new Game(cardBack, 0, 0, 36, cardBack.getHeight());
                                break;
                            case 2:
                                menuIcons = new Game[2];
                                menuIcons[0] = new Game(loadResource(33554689));
                                menuIcons[1] = new Game(loadResource(33554690));
                                break;
                            default:
                                loadStep = -1;
                                break;
                        }
                        break;
                    case 4:
                        switch (loadStep)
                        {
                            case 0:
                                preloadResources(new int[]{621281811});
                                break;
                            case 1:
                                titleImage = new Game(loadResource(33554913));
                                break;
                            default:
                                loadStep = -1;
                                break;
                        }
                        break;
                    case 8:
                        switch (loadStep)
                        {
                            case 0:
                                preloadResources(new int[]{621281806, 0, 0, 0, 0, 0, 0});
                                pushPreload(621281802);
                                pushPreload(621281803);
                                break;
                            case 1:
                            case 2:
                                break;
                            default:
                                loadStep = -1;
                                break;
                        }
                        break;
                    case 16:
                        switch (loadStep)
                        {
                            case 0:
                                preloadResources(new int[]{621281807, 621281810, 0});
                                break;
                            case 1:
                                topBar = new Game(loadResource(33554886));
                                scorePad = new Game(loadResource(33554882));
                                scoreBox = new Game(loadResource(33554881));
                                menuButton = new Game(loadResource(33554883));
                                menuHeight = Math.max(3, menuButton.getHeight() / 3);
                                clockIcon = new Game(loadResource(33554884));
                                cursorIcon = new Game(loadResource(33554885));
                                break;
                            case 2:
                                lockedFace = new Game(loadResource(33554857));
                                pickedFace = new Game(loadCombinedResource(33554856, 67109291));
                                break;
                            case 3:
                                faceFrames = new Game[3];
                                faceFrames[0] = new Game(loadResource(33554856));
                                faceFrames[1] = new Game(loadCombinedResource(33554856, 67109290));
                                faceFrames[2] = new Game(loadCombinedResource(33554856, 67109292));
                                cardW = faceFrames[0].getWidth();
                                cardH = faceFrames[0].getHeight();
                                break;
                            case 4:
                                faceBacks = new Game[3][];
                                faceBacks[0] = splitRows(new Game(loadResource(33554862)), 1, 12);
                                faceBacks[1] = splitRows(new Game(loadCombinedResource(33554862, 67109295)), 1, 12);
                                faceBacks[2] = splitRows(new Game(loadCombinedResource(33554862, 67109296)), 1, 12);
                                break;
                            case 5:
                                flyFrames = new Game[3];
                                flyFrames[0] = new Game(loadResource(33554865));
                                flyFrames[1] = new Game(loadCombinedResource(33554865, 67109298));
                                flyFrames[2] = new Game(loadCombinedResource(33554865, 67109299));
                                break;
                            case 6:
                                pipsRed = new Game[3][];
                                pipsBlack = new Game[3][];
                                pipsRed[0] = splitRows(new Game(loadCombinedResource(33554868, 67109303)), 1, 10);
                                pipsRed[1] = splitRows(new Game(loadCombinedResource(33554868, 67109304)), 1, 10);
                                pipsRed[2] = splitRows(new Game(loadCombinedResource(33554868, 67109305)), 1, 10);
                                pipsBlack[0] = splitRows(new Game(loadResource(33554868)), 1, 10);
                                pipsBlack[1] = splitRows(new Game(loadCombinedResource(33554868, 67109301)), 1, 10);
                                pipsBlack[2] = splitRows(new Game(loadCombinedResource(33554868, 67109302)), 1, 10);
                                break;
                            case 7:
                                pipSuits = new Game[3][];
                                pipSuits[0] = splitRows(new Game(loadResource(33554876)), 1, 4);
                                pipSuits[1] = splitRows(new Game(loadCombinedResource(33554876, 67109309)), 1, 4);
                                pipSuits[2] = splitRows(new Game(loadCombinedResource(33554876, 67109310)), 1, 4);
                                break;
                            case 8:
                                suitsLight = splitRows(new Game(loadResource(33554890)), 1, 13);
                                suitsDark = splitRows(new Game(loadCombinedResource(33554890, 67109323)), 1, 13);
                                suitIcons = pipSuits[0];
                                frameRed = new Game(loadResource(33554887));
                                frameSel = new Game(loadResource(33554888));
                                frameBlack = new Game(loadResource(33554892));
                                frameHi = new Game(loadResource(33554889));
                                break;
                            case 9:
                                handCursor = new Game(loadResource(33554874));
                                fullRunFlashFrames = flashFrames = splitRows(new Game(loadResource(33554861)), 1, 5);
                                break;
                            case 10:
                                lockIcon = new Game(loadResource(33554875));
                                digitIcons = splitRows(new Game(loadResource(33554879)), 1, 10);
                                unlockIcon = new Game(loadResource(33554880));
                                arrowIcons = splitRows(new Game(loadResource(33554903)), 1, 2);
                                break;
                            case 11:
                                scoreBadgeA = new Game[5];
                                scoreBadgeB = new Game[5];
                                for (int j = 0; j < 5; j++)
                                {
                                    int id = scoreBadgeIds[j];
                                    scoreBadgeA[j] = new Game(loadResource(id));
                                    scoreBadgeB[j] = new Game(loadCombinedResource(id, scoreBadgeAltIds[j]));
                                }
                                break;
                            case 12:
                                badgeRowsA = new Game[5][];
                                badgeRowsB = new Game[5][];
                                for (int j = 0; j < 5; j++)
                                {
                                    int id = badgeIds[j];
                                    int count = badgeFrameCounts[j];
                                    badgeRowsA[j] = splitRows(new Game(loadResource(id)), 1, count);
                                    badgeRowsB[j] = splitRows(new Game(loadCombinedResource(id, badgeAltIds[j])), 1, count);
                                }
                                break;
                            case 13:
                                markNormal = new Game[4];
                                markSel = new Game[4];
                                for (int j = 0; j < 4; j++)
                                {
                                    markNormal[j] = new Game(loadResource(markIds[j]));
                                    markSel[j] = new Game(loadResource(markSelIds[j]));
                                    markMaxW = Math.max(markMaxW, markSel[j].getWidth());
                                    markMaxH = Math.max(markMaxH, markSel[j].getHeight());
                                }
                                break;
                            default:
                                loadStep = -1;
                                break;
                        }
                        break;
                    case 32:
                        switch (loadStep)
                        {
                            case 0:
                                preloadResources(new int[]{621281804, 621281813, 621281805, 621281814});
                                break;
                            case 1:
                                titleFont = new TextFont(33554823, 50332038);
                                bigFont = new TextFont(33554819, 50332034);
                                smallFont = new TextFont(33554821, 50332036);
                                break;
                            case 2:
                                boardBg = new Game(loadResource(33554921));
                                break;
                            case 3:
                                backgrounds = new Game[5];
                                for (int j = 0; j < 5; j++)
                                {
                                    if (j == levelTens)
                                        backgrounds[j] = new Game(loadResource(backgroundIds[j]));
                                }
                                break;
                            case 4:
                                pictureFaces = new Game[5];
                                rankGlyphs = new Game[3][5][];
                                for (int j = 0; j < 5; j++)
                                {
                                    if (j != levelTens)
                                        continue;
                                    int id = rankGlyphIds[j];
                                    pictureFaces[j] = new Game(loadCombinedResource(33554916, pictureFaceAltIds[j]));
                                    rankGlyphs[0][j] = splitRows(new Game(loadResource(id)), 1, 3);
                                    rankGlyphs[1][j] = splitRows(new Game(loadCombinedResource(id, rankGlyphAltIds[j])), 1, 3);
                                    rankGlyphs[2][j] = splitRows(new Game(loadCombinedResource(id, rankGlyphAlt2Ids[j])), 1, 3);
                                }
                                break;
                            case 5:
                                levelData = loadBytes(50332120);
                                if (cards == null)
                                {
                                    cards = new Card[30];
                                    for (int s = 0; s < 30; s++)
                                        cards[s] = new Card();
                                }
                                break;
                            default:
                                loadStep = -1;
                                break;
                        }
                        break;
                }
                loadStep++;
                if (loadStep == 0)
                {
                    loadedMask |= bit;
                }
                return false;
            }
        }
        return true;
    }

    private static Game[] splitRows(Game image, int columns, int rows)
    {
        int w, h;
        w = image.getWidth();
        h = image.getHeight() / rows;
        Game[] result = new Game[rows];
        for (int y = 0; y < rows; y++)
        {
            for (int x = 0; x < 1; x++)
            {
                result[y + x] = new Game(image, x * w, y * h, w, h);
            }
        }
        return result;
    }

    private static int pulse(int t, int period, int magnitude)
    {
        return Math.abs(t % period - period / 2) * magnitude / (period / 2);
    }

    private static int lerpInt(int start, int end, int t, int totalT)
    {
        if (t <= 0)
        {
            return start;
        }
        if (t >= totalT)
        {
            return end;
        }
        return start + (end - start) * t / totalT;
    }

    private static void drawRegionBox(Graphics g, int x, int y, int width, int height)
    {
        final int right = x + width;
        final int bottom = y + height;

        frameTiles[0].draw(g, x - frameW, y - frameH); //Top left corner
        frameTiles[2].draw(g, right, y - frameH); //Top right corner
        frameTiles[5].draw(g, x - frameW, bottom); //Bottom left corner
        frameTiles[7].draw(g, right, bottom); //Bottom right corner

        for (int px = x, lx = px; px < right; px = lx + frameW)
        {
            lx = Math.min(px, right - frameW);
            frameTiles[1].draw(g, lx, y - frameH);
            frameTiles[6].draw(g, lx, bottom);
        }
        for (int py = y, ly = py; py < bottom; py = ly + frameH)
        {
            ly = Math.min(py, bottom - frameH);
            frameTiles[3].draw(g, x - frameW, ly);
            frameTiles[4].draw(g, right, ly);
        }
        g.setColor(0xcd995a);
        g.fillRect(x, y, width, height);
    }

    private static void pushPreload(int id)
    {
        int[] ids = loadTextIds(id);
        for (int i = 0; i < ids.length; i++)
        {
            getText(ids[i]);
        }
    }

    private static void setLocale(String locale)
    {
        localeIndex = 0;
        if (!"multi".equals(locale))
        {
            for (int i = 0; i < localeKeys.length; i++)
            {
                if (localeKeys[i].equals(locale))
                {
                    localeIndex = i;
                    break;
                }
            }
        } else
        {
            localeIndex = -1;
        }
        cache.clear();
    }

    private static byte[] loadBytes(int id)
    {
        if ((id & 0x1f000000) == 0x06000000)
        {
            id = resTable[id & 0x7fff];
        }
        byte[] data = null;
        Integer key = new Integer(id);
        if ((id & 0x1f000000) != 0x01000000)
        {
            data = (byte[]) cache.get(key);
        }
        DataInputStream is;
        if (data == null && (is = openResource(id)) != null)
        {
            try
            {
                if (lastBytes != null)
                {
                    data = lastBytes;
                } else if (lastLen >= 0)
                {
                    data = readBytes(is, lastLen);
                } else
                {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    int read;
                    while ((read = is.read(copyBuf)) != -1)
                    {
                        bos.write(copyBuf, 0, read);
                    }
                    is.close();
                    data = bos.toByteArray();
                }
                if (data != null)
                {
                    cache.put(key, data);
                }
            } catch (IOException e)
            {
            }
        }
        if (noCache)
        {
            cache.remove(key);
        }
        return data;
    }

    public static DataInputStream openResource(int id)
    {
        if ((id & 0x1f000000) == 0x06000000)
        {
            id = resTable[id & 0x7fff];
        }
        lastLen = -1;
        lastBytes = null;
        try
        {
            Integer key = new Integer(id);
            byte[] data = null;
            if ((id & 0x1f000000) != 0x01000000)
            {
                data = (byte[]) cache.get(key);
            }
            if (noCache)
            {
                cache.remove(key);
            }
            if (data != null)
            {
                lastLen = data.length;
                return new DataInputStream(new ByteArrayInputStream(data));
            }
            //Resource inside a pack file
            if ((id & 0x20000000) != 0)
            {
                int pack = id >>> 16 & 0xff;
                int index = id & 0x7fff;
                if (pack == 255)
                {
                    pack = localeIds[localeIndex] & 0x7fff;
                }
                if (pack != curResIndex)
                {
                    openPack(pack);
                }
                int i;
                for (i = 0; i < resIds.length && (resIds[i] & 0x7fff) != index; i++)
                    ;
                int start = resOffsets[i];
                int length = resOffsets[i + 1] - start;
                if (start < resPos)
                {
                    openPack(pack);
                }
                int skip;
                if ((skip = start - resPos) > 0)
                {
                    resStream.skip(skip);
                }
                lastBytes = readBytes(resStream, length);
                DataInputStream result = new DataInputStream(new ByteArrayInputStream(lastBytes));
                resPos += skip + length;
                return result;
            }
            String name = "/" + Integer.toHexString(id & 0x7fff);
            InputStream in;
            if ((in = name.getClass().getResourceAsStream(name)) == null)
            {
                return null;
            }
            return new DataInputStream(in);
        } catch (IOException e)
        {
            return null;
        }
    }

    private static void openPack(int id)
    {
        try
        {
            if (resStream != null)
            {
                resStream.close();
            }
            int header = (resStream = openResource(curResIndex = id & 0x7fff)).readUnsignedShort();
            boolean sequential = (header & 0x8000) != 0;
            boolean wideOffsets = (header & 0x4000) != 0;
            int count;
            resIds = new int[count = resStream.readUnsignedShort()];
            resOffsets = new int[count + 1];
            resPos = 4 + (count << 1) + 4;
            if (wideOffsets)
            {
                resPos += count << 1;
            }
            int firstId = 0;
            if (sequential)
            {
                firstId = resStream.readUnsignedShort();
                resPos += 2;
            }
            for (int i = 0; i < count; i++)
            {
                if (sequential)
                {
                    resIds[i] = firstId + i;
                } else
                {
                    resIds[i] = resStream.readUnsignedShort();
                    resPos += 2;
                }
                resIds[i] |= curResIndex << 16 | 0x20000000;
                resOffsets[i] = wideOffsets ? resStream.readInt() : resStream.readUnsignedShort();
            }
            resOffsets[count] = resStream.readInt();
        } catch (IOException e)
        {
        }
    }

    private static char[] getText(int id)
    {
        if (testLocale && (id & 0x20000000) != 0 && (id >> 16 & 0xff) == 255)
        {
            return String.valueOf(id).toCharArray();
        }
        if (id != 0 && id != 32767)
        {
            try
            {
                Integer key = new Integer(id);
                Object cached;
                if ((cached = cache.get(key)) instanceof char[])
                {
                    return (char[]) cached;
                }
                char[] text = new String(loadBytes(id), "UTF-8").toCharArray();
                cache.put(key, text);
                return text;
            } catch (Exception e)
            {
                return null;
            }
        }
        return null;
    }

    private static int[] loadTextIds(int id)
    {
        if ((id & 0x1f000000) == 0x05000000)
        {
            try
            {
                DataInputStream is;
                int[] ids = new int[(is = openResource(id)).readUnsignedShort()];
                for (int i = 0; i < ids.length; i++)
                {
                    ids[i] = is.readInt();
                }
                return ids;
            } catch (IOException e)
            {
            }
        }
        if ((id & 0x1f000000) == 0x08000000)
        {
            openPack(id);
            return resIds;
        }
        return new int[]{id};
    }

    private static void preloadResources(final int[] ids)
    {
        sortRange(ids, 0, ids.length - 1, 0xFF7FFF);
        loadIndex = 0;
        while (loadIndex < ids.length)
        {
            while (resumeWait)
            {
                sleep(100);
            }
            loadBytes(ids[loadIndex]);
            loadIndex++;
        }
    }

    /**
     * Switches screens at once when resources are ready. Otherwise it shows the loading screen
     * (0), which keeps calling isScreenReady and enters the screen when done.
     */
    private static void changeScreen(int next, int param)
    {
        if (isScreenReady(next))
        {
            enterScreen(next, param);
        } else
        {
            updateLabels(0);
            animFrame = 0;
            animTimer = 0;
            screenId = 0;
            nextScreen = next;
            nextParam = param;
        }
    }

    private static void enterScreen(final int id, int param)
    {
        menuSel = 0;
        screenTime = 0;

        resetLayout();
        selection = param;
        int layoutFlags = 0;
        switch (id)
        {
            case 2: ///Language select
                setLocale("en");
                setLayoutMode(1);
                for (int i = 0; i < localeTexts.length; i++)
                {
                    lines[lineCount++] = localeTexts[i].toCharArray();
                }
                layoutFlags = 1;
                break;
            case 3: ///Sound question
            {
                setLayoutMode(1);
                wrapText = getText(570360074);

                addTextEntry(570360068);
                addTextEntry(570360067);
                layoutFlags = 1;
                break;
            }
            case 4: ///Confirm quit
            {
                setLayoutMode(3);
                wrapText = getText(570360110);
                addTextEntry(570360068);
                addTextEntry(570360067);
                layoutFlags = 3;
                break;
            }
            case 5:
            {
                playSound(184549871, false);
                break;
            }
            case 15: ///Main menu
            {
                System.out.println(upsellUrl);

                stopSound();
                playSound(184549878, false);

                setLayoutMode(2);
                if (demoEnabled)
                {
                    demoPending = true;
                    addTextEntry(570360318);
                }

                if (maxLevels[0] > 0 && !demoEnabled)
                {
                    addTextEntry(570360093);
                    addTextEntry(570360094);
                } else if (demoEnabled)
                {
                    addTextEntry(570360317);
                } else
                {
                    addTextEntry(570360092);
                }

                if (wapType.equals("2") && upsellEnabled && upsellUrl != null)
                {
                    addTextEntry(570360089);
                }

                if (!noSettings)
                {
                    if (screenId == 18)
                    {
                        selection = lineCount;
                    }

                    addTextEntry(570360095);
                }
                addTextEntry(570360096);
                addTextEntry(570360097);
                addTextEntry(570360098);
                layoutFlags = 17;
                depth = 0;
                break;
            }
            case 18:
            case 38:
                setupMenu(id);
                layoutFlags = 3;
                break;
            case 19:
            case 39:
                setLayoutMode(3);
                pendingText = getText(570360096);
                addTextEntry(570360105);
                addTextEntry(570360106);
                addTextEntry(570360107);
                addTextEntry(570360108);
                addTextEntry(570360109);
                layoutFlags = 3;
                break;
            case 20:
                setLayoutMode(3);
                pendingText = getText(570360105);
                setTextFromKey(570360113);
                fillPlaceholder(getText(softkeysReversed ? 570360114 : 570360115));
                fillPlaceholder(getText(softkeysReversed ? 570360115 : 570360114));
                wrapText = textBuffer;
                layoutFlags = 2;
                break;
            case 21:
                setLayoutMode(3);
                pendingText = getText(570360106);
                wrapText = getText(570360116);
                layoutFlags = 2;
                break;
            case 22:
                setLayoutMode(3);
                pendingText = getText(570360107);
                wrapText = getText(570360117);
                layoutFlags = 2;
                break;
            case 23:
                setLayoutMode(3);
                pendingText = getText(570360108);
                wrapText = getText(570360118);
                layoutFlags = 2;
                break;
            case 24:
                setLayoutMode(3);
                pendingText = getText(570360109);
                wrapText = getText(570360119);
                layoutFlags = 2;
                break;
            case 27: ///Version
            {
                setLayoutMode(3);
                pendingText = getText(570360097);
                String text = new String(getText(570360076));
                if (cheatsEnabled)
                    text += "\n\n" + "$Name: SOLITPOP_20100706-0951_J $" + "\n\n" + new String(getText(570360077));
                setText(text.toCharArray());
                fillPlaceholder("Solitaire Pop");
                fillPlaceholder(version);
                wrapText = textBuffer;
                layoutFlags = 2;
                break;
            }
            case 28:
                if (demoEnabled && demoPending)
                {
                    demoPending = false;
                    if (demoPlayLimit > 0 && !trialUsed)
                    {
                        demoPlaysLeft--;
                        writeRecord(2, 1, new byte[]{(byte) demoPlaysLeft});
                        trialUsed = true;
                    }
                }
                loadDealState();
                layoutFlags = 8;
                break;
            case 29: ///Game menu
                setLayoutMode(3);
                addTextEntry(570360103);
                addTextEntry(570360104);
                addTextEntry(570360186);
                if (!noSettings)
                {
                    addTextEntry(570360095);
                }
                addTextEntry(570360096);
                addTextEntry(570360101);
                layoutFlags = 3;
                break;
            case 30:
                setLayoutMode(3);
                wrapText = getText(570360084);
                addTextEntry(570360068);
                addTextEntry(570360067);
                layoutFlags = 3;
                break;
            case 31:
            {
                setLayoutMode(3);
                String text = new String(getText(570360319));
                if (demoPlayLimit > 0)
                {
                    text += "\n" + new String(getText(570360323)) + " " + demoPlaysLeft;
                }
                if (demoTimeLimit > 0)
                {
                    text += "\n" + new String(getText(570360325)) + " " + (demoTimeLimit - demoTimeUsed) / 1000 + " " + new String(getText(570360326));
                }
                if (demoGameLimit > 0)
                {
                    text += "\n" + new String(getText(570360324)) + " " + demoGameLimit;
                }
                setText(text.toCharArray());
                wrapText = textBuffer;
                layoutFlags = 3;
                break;
            }
            case 32:
                setLayoutMode(3);
                if (wapType.equals("2"))
                {
                    String text = new String(getText(570360321));
                    setText(text.toCharArray());
                    wrapText = textBuffer;
                    addTextEntry(570360068);
                    addTextEntry(570360067);
                    layoutFlags = 1;
                }
                break;
            case 33:
            {
                setLayoutMode(3);
                String text = new String(getText(570360320));
                setText(text.toCharArray());
                wrapText = textBuffer;
                layoutFlags = 3;
                break;
            }
            case 34:
            {
                int hasText = 0;
                setLayoutMode(3);

                if (wapType.equals("2"))
                {
                    String text = new String(getText(570360320));
                    setText(text.toCharArray());
                    hasText = 1;
                }
                wrapText = textBuffer;
                depth = 0;
                layoutFlags = hasText | 2;
                break;
            }
            case 35:
                setLayoutMode(3);
                if (wapType.equals("2"))
                {
                    wrapText = getText(570360091);
                    addTextEntry(570360068);
                    addTextEntry(570360067);
                    layoutFlags = 3;
                    break;
                }
                wrapText = getText(570360090);
                layoutFlags = 2;
                break;
            case 40: ///Delete records
            {
                setLayoutMode(3);
                wrapText = getText(570360121);
                addTextEntry(570360068);
                addTextEntry(570360067);
                layoutFlags = 3;
                break;
            }
            case 41: ///Records deleted
            {
                setLayoutMode(3);
                wrapText = getText(570360122);
                layoutFlags = 1;
                break;
            }
            case 42:
            {
                setLayoutMode(3);
                pendingText = getText(570360094);
                wrapText = getText(570360120);
                layoutFlags = 3;
                break;
            }
            case 43: ///Continue or select level
            {
                levelTens = levelCap(variant) / 10;
                levelOnes = levelCap(variant) % 10;
                setLayoutMode(3);
                setTextFromKey(570360129);
                fillPlaceholder(getText(570360136 + levelOnes));
                fillPlaceholder(getText(570360131 + levelTens));
                fillPlaceholder(intToChars(sumScores(variant)));
                wrapText = textBuffer;

                addTextEntry(570360099);
                addTextEntry(570360100);
                addTextEntry(570360101);
                layoutFlags = 3;
                break;
            }
            case 45: ///Level group select
            {
                final int restart = levelCap(variant) / 10;
                setLayoutMode(3);
                pendingText = getText(570360146);
                for (int i = 0; i <= restart; i++)
                {
                    addTextEntry(i + 570360131);
                }
                selection = screenId == 46 ? levelTens : restart;
                layoutFlags = 3;
                break;
            }
            case 46: ///Level select
            {
                final int cap = levelCap(variant);
                final int fullPage = levelTens == cap / 10 ? cap % 10 : 9;
                setLayoutMode(3);
                pendingText = getText(570360131 + levelTens);
                for (int i = 0; i <= fullPage; i++)
                {
                    addTextEntry(i + 570360136);
                }
                selection = fullPage;
                layoutFlags = 3;
                break;
            }
            case 47:
            {
                setLayoutMode(3);
                wrapText = getText(570360111);
                addTextEntry(570360068);
                addTextEntry(570360067);
                layoutFlags = 3;
                break;
            }
            case 48:
            {
                setLayoutMode(3);
                wrapText = getText(570360187);
                addTextEntry(570360068);
                addTextEntry(570360067);
                layoutFlags = 3;
                break;
            }
            case 49: ///Bonus select
            {
                layoutFlags = 3;
                break;
            }
            case 50: ///Outro
            {
                int level = levelTens * 10 + levelOnes,
                        outroId = 0;
                if (variant == 1 || demoEnabled)
                {
                    if (level == 0)
                    {
                        level--;
                    } else if (level == 49)
                    {
                        level++;
                    }
                }

                if (level == 0)
                    outroId = 570360191;
                else if (level == 49)
                    outroId = 570360192;
                else if (level == 50)
                    outroId = 570360193;
                if (outroId != 0)
                {
                    setLayoutMode(4);
                    wrapText = getText(outroId);
                    layoutFlags = 1;
                }
                break;
            }
            case 51: ///Score
            {
                setTextFromKey(570360190);
                fillPlaceholder(intToChars(computeScore()));
                fillPlaceholder(intToChars(cardsDone));
                fillPlaceholder(intToChars(limit));
                fillPlaceholder(intToChars(score));
                fillPlaceholder(intToChars(target));
                fillPlaceholder(intToChars(sumScores(variant)));

                setLayoutMode(4);
                pendingText = getText(570360130);
                wrapText = textBuffer;
                centered = true;
                layoutFlags = 1;
                break;
            }
            case 52:
            {
                setLayoutMode(3);
                wrapText = getText(570360112);
                addTextEntry(570360067);
                addTextEntry(570360068);
                layoutFlags = 3;
                break;
            }
        }
        if (layoutMode != 0)
        {
            computeLayout();
        }

        updateLabels(layoutFlags);
        clearKeys();
        screenId = id;
        if (id == 28)
        {
            if (activeHint == 0)
            {
                if (boardPhase == 0)
                {
                    findBestRun();
                }
            } else
            {
                showHint();
            }
            pendingExit = false;
        }
    }

    private static void pushScreen(int id)
    {
        backScreens[depth] = screenId;
        backParams[depth] = selection;
        //Store scroll start or wrap start
        backAux[depth] = (lineCount > 0 ? scrollStart : wrapStart);
        depth++;
        changeScreen(id, 0);
    }

    private static void popScreen()
    {
        if (depth > 0)
        {
            depth--;
            changeScreen(backScreens[depth], backParams[depth]);
            if (lineCount > 0)
            {
                scrollStart = Math.min(backAux[depth], lineCount - visibleLines);
            } else
            {
                wrapStart = backAux[depth];
            }
        } else
        {
            //Nothing left, exit
            screenId = 36;
        }
    }

    private static void setupMenu(int id)
    {
        setLayoutMode(3);
        pendingText = getText(570360095);

        addTextEntry(musicOn ? 570360078 : 570360079);
        addTextEntry(runInfoOn ? 570360082 : 570360083);
        if (id != 38)
        {
            addTextEntry(570360102);
        }
    }

    private static void startLevel(int level)
    {
        levelTens = level;
        levelOnes = 0;

        restartGame();
    }

    private static void restartGame()
    {
        startPending = true;
        changeScreen(28, 0);
    }

    private static void openMenu()
    {
        if (noSettings)
        {
            musicOn = false;
            changeScreen(5, 0);
        } else
        {
            changeScreen(3, 0);
        }
    }

    private static boolean isScreenReady(final int toScreen)
    {
        switch (toScreen)
        {
            case 15:
            case 34:
            case 45:
            case 46:
                return waitForFlags((1 << 2) | (1 << 3));
            case 28:
                return waitForFlags((1 << 3) | (1 << 4) | (1 << 5));
        }
        return true;
    }

    private static void resetSettings()
    {
        for (int i = 0; i < trophies.length; i++)
        {
            trophies[i] = 0;
        }
        for (int i = 0; i < maxLevels.length; i++)
        {
            maxLevels[i] = 0;
        }
        for (int i = 0; i < highScores.length; i++)
        {
            highScores[i] = 0;
        }
        seenHints = 0;
    }

    /**
     * Reads trophies, maxLevels, 100 high scores and the seen hints mask, in the same order
     * writePrefs writes them.
     */
    private static void readPrefs(DataInputStream dataInput) throws IOException
    {
        dataInput.read(trophies);
        dataInput.read(maxLevels);
        for (int i = 0; i < highScores.length; i++)
        {
            highScores[i] = dataInput.readInt();
        }
        seenHints = dataInput.readInt();
    }

    private static void writePrefs(DataOutputStream os) throws IOException
    {
        os.write(trophies);
        os.write(maxLevels);
        for (int i = 0; i < highScores.length; i++)
        {
            os.writeInt(highScores[i]);
        }
        os.writeInt(seenHints);
    }

    private static int sumScores(final int variant)
    {
        int total = 0;
        for (int j = variant * 50, jl = j + 50; j < jl; j++)
        {
            total += highScores[j];
        }
        return total;
    }

    private static int levelCap(int variant)
    {
        return Math.min(maxLevels[variant], 49);
    }
}
