/*
 * Walks through the cover and the main menu of the running game with key taps, and checks each
 * screen by reading GameCanvas's private fields through reflection. All tests share one canvas
 * started in start, and each inherits the state the previous one left. The cover test must run
 * before any key reaches the game, and the exit test must run last, because it ends the game loop
 * and the MIDlet. select brings the menu back to a known row from wherever it stands, so the
 * middle tests do not depend on one another.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The cover and the main menu; the names keep the cover first and Exit last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static GameCanvas c;

    @BeforeClass
    public static void start() throws Exception {
        c = (GameCanvas) GameHarness.start(20000);
    }

    /**
     * A renamed field shows up as NoSuchFieldException rather than as a failed assertion.
     */
    static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(c);
    }

    /**
     * 0 is the main list; the tests below also see 1 on the options page and 2 on the help pages.
     */
    static int mode() throws Exception {
        return ((Integer) get("menuMode")).intValue();
    }

    /**
     * The release follows at once, so a tap reaches the game only as queued events; callers still
     * have to wait for the effect.
     */
    static void tap(int key) {
        GameHarness.press(key);
        GameHarness.release(key);
    }

    static void until(GameHarness.Condition cond) throws Exception {
        GameHarness.waitFor(5000, cond);
    }

    /** From the cover or any menu page to the main list, then down to the row. */
    static void select(int row) throws Exception {
        // Fire leaves the cover (5) for the menu (60).
        if (c.screenState == 5) {
            tap(-5);
        }
        until(() -> c.screenState == 60);
        if (mode() != 0) {
            // Options (mode 1) close with fire, as a4 shows; other pages go back with the right
            // soft key -7.
            tap(mode() == 1 ? -5 : -7);
        }
        until(() -> mode() == 0);
        // Moves down one row per tap and waits for each move, since taps are queued and the list
        // wraps; for example, from row 3 to row 2 it goes 4, 1, 2.
        while (c.menuSelection != row) {
            final int s = c.menuSelection;
            tap(-2);
            until(() -> c.menuSelection != s);
        }
    }

    @Test
    public void a1_opensOnTheCover() throws Exception {
        // This holds only before any key has been sent, which is why the name sorts it first.
        assertEquals(5, c.screenState);
        assertSame(c, GameHarness.current());
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof GunMidlet);
    }

    @Test
    public void a2_anyKeyLoadsTheMenu() throws Exception {
        assertEquals(5, c.screenState);
        tap(35); // '#', a key the game has no use for
        until(() -> c.screenState == 60);
        // the loading screen left the cover (5) for the menu (60)
        assertEquals(5, ((Integer) get("previousState")).intValue());
        assertEquals(60, ((Integer) get("transitionCode")).intValue());
        assertNull(get("coverImage"));
        assertNotNull(get("menuImages"));
        assertEquals(0, mode());
        assertEquals(1, c.menuSelection);
    }

    @Test
    public void a3_upAndDownWrapOverFourRowsWithNoGame() throws Exception {
        select(1);
        assertFalse(((Boolean) get("gameInProgress")).booleanValue());
        // With no game in progress the list has rows 1 to 4: down from 4 wraps to 1, and up from 1
        // wraps to 4.
        int[] keys = {-2, -2, -2, -2, -1, -1, -1};
        int[] rows = {2, 3, 4, 1, 4, 3, 2};
        for (int i = 0; i < keys.length; i++) {
            final int row = rows[i];
            tap(keys[i]);
            until(() -> c.menuSelection == row);
        }
    }

    @Test
    public void a4_optionsToggleSound() throws Exception {
        select(2);
        final boolean on = ((Boolean) get("soundOn")).booleanValue();
        tap(-5);
        until(() -> mode() == 1);
        // On the options page right, up and left each flip the sound once, so after these three
        // taps it is the opposite of where it started.
        tap(-4);
        until(() -> get("soundOn").equals(Boolean.valueOf(!on)));
        tap(-1);
        until(() -> get("soundOn").equals(Boolean.valueOf(on)));
        tap(-3);
        until(() -> get("soundOn").equals(Boolean.valueOf(!on)));
        tap(-5);
        until(() -> mode() == 0);
        assertEquals(2, c.menuSelection);
        assertEquals(Boolean.valueOf(!on), get("soundOn"));
    }

    @Test
    public void a5_helpPagesWrapAndSoftKeyReturns() throws Exception {
        select(3);
        tap(-5);
        until(() -> mode() == 2);
        final int last = ((Integer) get("maxMenuIndex")).intValue();
        String[] lines = (String[]) get("textLines");
        assertTrue("help has more than one page", last >= 1);
        // Each help page holds six lines, so pages 0 to last need more than last * 6 lines, or the
        // final page is blank; for example, last = 2 needs at least 13 lines.
        assertTrue("page " + (last + 1) + "/" + (last + 1) + " of " + lines.length + " lines is empty",
                lines.length > last * 6);
        int[] keys = {-4, -3, -3, -4, -4};
        // Left from page 0 wraps to the last page, and right from the last page wraps back to 0.
        int[] pages = {1, 0, last, 0, 1};
        for (int i = 0; i < keys.length; i++) {
            final int page = pages[i];
            tap(keys[i]);
            until(() -> get("menuPage").equals(Integer.valueOf(page)));
        }
        tap(-7);
        until(() -> mode() == 0);
        assertEquals(0, ((Integer) get("menuPage")).intValue());
        assertEquals(3, c.menuSelection);
    }

    @Test
    public void z_exitEndsTheLoopAndDestroysTheMidlet() throws Exception {
        // Row 4 is Exit; fire there stops the game thread and removes GunMidlet as the current
        // MIDlet, so no test can follow this one in the same JVM.
        select(4);
        Thread loop = (Thread) get("gameThread");
        assertTrue(loop.isAlive());
        tap(-5);
        loop.join(5000);
        assertFalse(loop.isAlive());
        until(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GunMidlet));
    }
}
