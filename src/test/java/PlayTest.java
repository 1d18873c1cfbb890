/*
 * Plays chapter 0 through key events on the shared running canvas, checking movement, firing,
 * enemies, dialogs, death, the story screen and pausing. Each test first reaches a known state
 * through the helpers. toMenu backs out of any screen, newGame starts chapter 0 from the main
 * list, and playing also closes dialog 0, waits out the walk-in and gives a shield large enough
 * that stray shots cost nothing. frozen pauses the world through hideNotify, so tests can change
 * the actor lists without racing the game thread, then resumes with the right soft key.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Chapter 0 played through the keys; every test starts a new game from wherever the last one left. */
public class PlayTest {
    static GameCanvas c;

    @BeforeClass
    public static void start() throws Exception {
        c = (GameCanvas) GameHarness.start(20000);
    }

    /**
     * Reads a private numeric field of any Number type as an int.
     */
    static int geti(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(c)).intValue();
    }

    static void tap(int key) {
        GameHarness.press(key);
        GameHarness.release(key);
    }

    static void until(GameHarness.Condition cond) throws Exception {
        GameHarness.waitFor(8000, cond);
    }

    /** Any screen to the main list: closes dialogs, gives up, leaves play, skips screens. */
    static void toMenu() throws Exception {
        // Capped at 80 taps sent 150 ms apart, about 12 s in all, so a screen that never leads
        // back fails the assertion below instead of hanging.
        for (int i = 0; i < 80 && !(c.screenState == 60 && geti("menuMode") == 0); i++) {
            switch (c.screenState) {
                // No key is sent in state 10; the loop only sleeps until the state changes.
                case 10:
                    break;
                case 30:
                    // In play (30), the three-choice dialog gets fire only when row 1 is selected
                    // and the right soft key otherwise; a plain dialog or the flight notice closes
                    // with fire; with neither open, the left soft key leaves play for the menu.
                    tap(c.showDialog3 ? (c.dialogSelection == 1 ? -5 : -7) : c.showDialog || c.showFlightNotice ? -5 : -6);
                    break;
                case 60:
                    tap(geti("menuMode") == 1 ? -5 : -7);
                    break;
                // The right soft key leaves pause (70), and is also the key used for 90.
                case 70:
                case 90:
                    tap(-7);
                    break;
                default:
                    // Any other screen, such as game over (40) or the story (45), is moved on with
                    // fire.
                    tap(-5);
            }
            Thread.sleep(150);
        }
        assertEquals(60, c.screenState);
    }

    /** A new chapter 0 game, on the first frame of play, dialog 0 open. */
    static void newGame() throws Exception {
        toMenu();
        // Stepping up reaches row 1 before row 0 from any row; for example, from 0 it goes 4, 3,
        // 2, 1.
        while (c.menuSelection != 1) {
            final int s = c.menuSelection;
            tap(-1);
            until(() -> c.menuSelection != s);
        }
        tap(-5);
        // Either the title (20) comes up at once, or the new-or-load choice (menu mode 3) opens
        // first.
        until(() -> c.screenState == 20 || geti("menuMode") == 3);
        if (c.screenState != 20) {
            tap(-5); // the new-game row of the new-or-load choice
            until(() -> c.screenState == 20);
        }
        // Fire skips the title so that play (30) starts straight away.
        tap(-5);
        until(() -> c.screenState == 30);
    }

    static void closeDialog() throws Exception {
        // Each fire either turns the page or closes the dialog; waiting for either change stops
        // queued taps from running past the end and into whatever follows.
        while (c.showDialog) {
            final int page = geti("menuPage");
            tap(-5);
            until(() -> !c.showDialog || geti("menuPage") != page);
        }
    }

    /** A new game with dialog 0 closed, the player walked in and shielded. */
    static void playing() throws Exception {
        newGame();
        closeDialog();
        // Phase 1 comes once the walk-in from the bottom edge is over; the large shield then makes
        // enemy hits count for nothing.
        until(() -> c.player.phase == 1);
        c.player.shield = 100000;
    }

    /** Runs r with the world stopped: pauses the way a hidden canvas does, then resumes. */
    static void frozen(Runnable r) throws Exception {
        // hideNotify puts the canvas into pause (70), the same state the right soft key gives, so
        // the sleep below is enough for r to run with no frame in progress.
        c.hideNotify();
        Thread.sleep(60); // the frame under way ends
        r.run();
        // The right soft key resumes from pause; the wait makes sure play is running again before
        // the caller continues.
        tap(-7);
        until(() -> c.screenState == 30);
    }

    static void noEnemies() throws Exception {
        frozen(() -> {
            Vector[] lists = {c.active, c.offscreen};
            for (int l = 0; l < 2; l++) {
                // Walks backwards so that each removal shifts only elements already visited.
                for (int i = lists[l].size() - 1; i >= 0; i--) {
                    if (lists[l].elementAt(i) instanceof MobileEnemy) {
                        lists[l].removeElementAt(i);
                    }
                }
            }
        });
    }

    /** A turret (code 64: stands still, fires down) put into the map. */
    static MobileEnemy turret(final int x, final int y) throws Exception {
        final MobileEnemy[] e = new MobileEnemy[1];
        // A one-element array carries the new enemy out of the lambda; it goes into the offscreen
        // list and becomes active once it lies inside the spawn window, which callers wait for.
        frozen(() -> c.offscreen.addElement(e[0] = new MobileEnemy(c, 64, x, y)));
        return e[0];
    }

    static void hold(int key, GameHarness.Condition cond) throws Exception {
        GameHarness.press(key);
        try {
            until(cond);
        } finally {
            GameHarness.release(key);
        }
    }

    @Test
    public void newGameStartsAtTheBottomWithDialog0() throws Exception {
        toMenu();
        long t = System.currentTimeMillis();
        newGame(); // the title (20) is skipped by a key: it would stay 3 s
        assertTrue(System.currentTimeMillis() - t < 2500);
        assertEquals(0, GameCanvas.getChapter(c));
        // Starts at the bottom middle of the map; the walk-in later lifts the feet 20 px.
        assertEquals(c.level.pixelWidth / 2, c.player.x);
        assertEquals(c.level.pixelHeight, c.player.y);
        assertTrue(c.active.contains(c.player));
        assertTrue(c.showDialog);
        assertEquals(0, geti("dialogIndex"));
        int last = geti("lastDialogPage");
        assertTrue(last >= 1);
        // Pages 1 to last each take one fire, and the fire after the last page closes the dialog.
        for (int p = 1; p <= last; p++) {
            final int page = p;
            tap(-5);
            until(() -> geti("menuPage") == page);
            assertTrue(c.showDialog);
        }
        tap(-5);
        until(() -> !c.showDialog);
        until(() -> c.player.phase == 1); // walks in from the edge
        assertEquals(c.level.pixelHeight - 20, c.player.y);
    }

    @Test
    public void movingFollowsTheViewAndStopsAtRock() throws Exception {
        playing();
        noEnemies();
        // The view settles 150 px above the feet, so y 850 gives viewY 850 - 150 = 700.
        c.player.x = 120;
        c.player.y = 850;
        until(() -> c.level.viewY == 700);
        final Actor tree = find(24, 656); // enters the view's margin once viewY <= 688
        assertTrue(c.offscreen.contains(tree));
        final int x0 = c.player.x, y0 = c.player.y;
        // Held until both coordinates have grown by more than 5 px, which shows a diagonal key
        // moves on both axes at once.
        hold(57, () -> c.player.x > x0 + 5 && c.player.y > y0 + 5); // '9': down-right
        until(() -> c.level.viewY == c.player.y - 150);
        hold(-1, () -> c.player.y < y0 - 30 && c.active.contains(tree));
        assertTrue(c.level.viewY < 700);
        hold(-1, () -> c.player.y <= 810);
        // Up is held for another 400 ms, so a player the rock did not stop would end up well above
        // 808.
        GameHarness.press(-1);
        Thread.sleep(400);
        GameHarness.release(-1);
        // the rock fills y 672-800 for x 0-176: the feet stop just below it
        assertTrue("stopped at " + c.player.y, c.player.y >= 808 && c.player.y <= 810);
        assertEquals(c.player.y - 150, c.level.viewY);
    }

    /**
     * Returns the first actor, offscreen list first, whose position matches exactly; callers pick
     * positions where only one map object starts.
     */
    static Actor find(int x, int y) {
        Vector[] lists = {c.offscreen, c.active};
        for (int l = 0; l < 2; l++) {
            for (int i = 0; i < lists[l].size(); i++) {
                Actor a = (Actor) lists[l].elementAt(i);
                if (a.x == x && a.y == y) {
                    return a;
                }
            }
        }
        throw new AssertionError("no actor at " + x + "," + y);
    }

    /**
     * Side 0 is used here for the player's bullets and 1 for enemy bullets.
     */
    static boolean shot(int side) {
        for (int i = 0; i < c.bullets.size(); i++) {
            if (((Bullet) c.bullets.elementAt(i)).side == side) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void fireTogglesAutoFireAndGrenadeBurstsOnAnEnemy() throws Exception {
        playing();
        noEnemies();
        // Fire switches auto-fire on instead of firing once; '5' (53) switches it off, and the
        // bullets already in flight then leave.
        tap(-5);
        until(() -> c.player.autoFire && shot(0));
        tap(53);
        until(() -> !c.player.autoFire);
        until(() -> !shot(0));
        final MobileEnemy e = turret(c.player.x, c.player.y - 60);
        until(() -> c.active.contains(e));
        final int bombs = c.player.bombs;
        // '*' (42) throws a grenade that costs one bomb and kills the turret 60 px above.
        tap(42);
        until(() -> e.health <= 0);
        assertEquals(bombs - 1, c.player.bombs);
        until(() -> !c.active.contains(e)); // the burst and the enemy's own blast
    }

    @Test
    public void aNearbyEnemyShootsThePlayer() throws Exception {
        playing();
        noEnemies();
        MobileEnemy e = turret(c.player.x, c.player.y - 70);
        // With shield and blink both cleared, the first enemy bullet that lands counts as a hit.
        c.player.shield = 0;
        c.player.blinkTimer = 0;
        until(() -> shot(1));
        until(() -> c.player.hits > 0);
        assertTrue(e.health > 0); // by its shots, not by touch
    }

    @Test
    public void shotObjectsBreakAndTheBagBlowsThePlayerUp() throws Exception {
        playing();
        noEnemies();
        // Placed below the oil tank, with no enemies left, so the auto-fire shots reach the tank.
        c.player.x = 104;
        c.player.y = 660;
        final Actor oil = find(104, 576); // an oil tank (type 5, health 2)
        tap(-5);
        // Frame 1 shows the tank after its first hit; the second hit removes it and leaves an
        // explosion.
        until(() -> oil.frame == 1);
        until(() -> !c.active.contains(oil) && !c.offscreen.contains(oil));
        assertFalse(c.explosions.isEmpty());
        final Actor bag = find(224, 40);
        // The bag is moved 50 px above the player; it is removed, and the player still reaches
        // phase 2 despite the shield.
        bag.x = c.player.x;
        bag.y = c.player.y - 50;
        until(() -> c.player.state == 0 || c.player.phase == 2);
        assertFalse(c.active.contains(bag));
        until(() -> c.player.phase == 2);
        assertFalse(c.explosions.isEmpty());
    }

    /** The player with no continue left dies and the revive purchase dialog opens. */
    static void dieWithNoCoins() throws Exception {
        playing();
        // With no coins, death opens the three-choice dialog on row 2, with the player in phase 2.
        c.player.coins = 0;
        c.player.explode();
        until(() -> c.showDialog3);
        assertEquals(2, c.dialogSelection);
        assertEquals(2, c.player.phase);
    }

    @Test
    public void deathWithNoCoinOffersAReviveThenGameOver() throws Exception {
        dieWithNoCoins();
        tap(-2);
        until(() -> c.dialogSelection == 3);
        tap(-1);
        until(() -> c.dialogSelection == 2);
        // loader is cleared so that the wait below can see fire on row 2 create a new one.
        c.loader = null;
        tap(-5);
        until(() -> c.loader != null);
        Thread.sleep(300); // the billing stand-in answers unpaid
        assertTrue(c.showDialog3);
        assertEquals(2, c.dialogSelection);
        // An unpaid answer leaves the dialog open and the player dead (state 0).
        assertEquals(30, c.screenState);
        assertEquals(0, c.player.state);
        // The right soft key declines the revive: game over (40) comes first, then fire returns to
        // the menu on the new-game row.
        tap(-7);
        until(() -> c.screenState == 40);
        tap(-5);
        until(() -> c.screenState == 60);
        assertEquals(1, c.menuSelection);
    }

    /** Dialogs 1 to 4 by position, then dialog 4 closed: the story text. */
    static void climbToTheStory() throws Exception {
        playing();
        // The player is placed directly on each spot instead of walking there; each spot after the
        // first opens the dialog with its own index.
        int[][] spots = {{100, 660}, {200, 710}, {200, 600}, {100, 390}, {100, 150}};
        for (int i = 0; i < spots.length; i++) {
            c.player.x = spots[i][0];
            c.player.y = spots[i][1];
            final int d = i; // the dialog the spot opens
            if (d == 0) {
                Thread.sleep(300); // x 100 is left of dialog 1's spot, y 660 below dialog 2's
                assertFalse(c.showDialog);
                continue;
            }
            until(() -> c.showDialog && geti("dialogIndex") == d);
            closeDialog();
        }
        // Closing dialog 4 leads to the story screen (45).
        until(() -> c.screenState == 45);
    }

    @Test
    public void dialogsOpenByPositionThenStoryThenChapter1() throws Exception {
        climbToTheStory();
        final int last = geti("maxMenuIndex");
        Field f = GameCanvas.class.getDeclaredField("textLines");
        f.setAccessible(true);
        // Story pages hold six lines each, so more than last * 6 lines means the last page has
        // text.
        assertTrue("no blank last page", ((String[]) f.get(c)).length > last * 6);
        for (int p = 1; p <= last; p++) {
            final int page = p;
            tap(-5);
            until(() -> geti("menuPage") == page);
            assertEquals(45, c.screenState);
        }
        // Fire after the last story page shows the title (20) of chapter 1.
        tap(-5);
        until(() -> c.screenState == 20);
        assertEquals(1, GameCanvas.getChapter(c));
    }

    @Test
    public void rightSoftOrHidingPausesTheWorld() throws Exception {
        playing();
        tap(-7);
        until(() -> c.screenState == 70);
        final int shield = c.player.shield;
        // The shield does not change while paused but does drop after resuming, which shows play
        // counts it down frame by frame and pause stops that.
        Thread.sleep(300);
        assertEquals(shield, c.player.shield); // no frame updated the player
        tap(-7);
        until(() -> c.screenState == 30 && c.player.shield < shield);
        Display d = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Showing another Displayable hides the canvas, which pauses play just as frozen's direct
        // hideNotify call does.
        d.setCurrent(new Form("call"));
        until(() -> c.screenState == 70);
        d.setCurrent(c);
        until(() -> GameHarness.current() == c);
        Thread.sleep(200);
        assertEquals(70, c.screenState); // showing it again does not resume
        tap(-7);
        until(() -> c.screenState == 30);
    }

    @Test
    public void leftSoftKeepsTheWorldForContinue() throws Exception {
        playing();
        c.player.x = 100;
        // Waits for the view to settle at x 100 before the snapshot, so that nothing scrolls while
        // the menu is open.
        until(() -> c.level.viewX == 12);
        // The left soft key leaves play for the menu with Continue, row 0, selected.
        tap(-6);
        until(() -> c.screenState == 60);
        assertEquals(0, c.menuSelection);
        assertNull(c.trees); // sprites were dropped for the menu
        assertNull(c.normalBullet);
        int x = c.player.x, y = c.player.y;
        TileMap level = c.level;
        // Compared as sets, so a change in list order alone does not fail the test.
        HashSet active = new HashSet(c.active), offscreen = new HashSet(c.offscreen);
        // Up from 0 wraps to 4 and down from 4 wraps back to 0, so with a game kept the list has
        // five rows.
        tap(-1);
        until(() -> c.menuSelection == 4);
        tap(-2);
        until(() -> c.menuSelection == 0);
        tap(-5);
        until(() -> c.screenState == 30);
        assertSame(level, c.level);
        assertEquals(x, c.player.x);
        assertEquals(y, c.player.y);
        assertEquals(active, new HashSet(c.active));
        assertEquals(offscreen, new HashSet(c.offscreen));
        assertNotNull(c.trees);
        assertNotNull(c.normalBullet);
    }
}
