/*
 * Drives one running game with the keys a player would press, from the menu through chapter ends,
 * and checks screens, the saved chapter and the purchase state along the way. Helpers poll the
 * canvas's public fields and, by reflection, a few private ones, since the game runs on its own
 * thread: tap waits for a visible change, and until fails after 20 seconds naming the current
 * screen. Saves are read and written directly in the "Gun" record store to set up loads.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Chapter flow, trial end, autosave and revives, played through the running game. */
public class ChapterTest {
    /**
     * One canvas serves every test, so each test first walks back to a known screen through toMenu
     * or startChapter.
     */
    static GameCanvas g;

    @BeforeClass
    public static void boot() throws Exception {
        g = (GameCanvas) GameHarness.start(20000);
    }

    @After
    public void unpaid() {
        ResourceLoader.setPaid(false);
    }

    static void until(GameHarness.Condition c) throws Exception {
        try {
            GameHarness.waitFor(20000, c);
        } catch (AssertionError e) {
            // The message adds the screen signature, player position, phase and chapter to show
            // where the game stood.
            throw new AssertionError(e.getMessage() + " at " + sig() + " player " + g.player.x + "," + g.player.y + " phase "
                    + g.player.phase + " chapter " + GameCanvas.getChapter(g), e);
        }
    }

    static int priv(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        // Reads private int fields such as menuMode, menuPage and dialogIndex.
        return f.getInt(g);
    }

    static String sig() throws Exception {
        // Joins every field a key press can change, so tap can see that its key took effect.
        return g.screenState + " " + g.showDialog + g.showFlightNotice + g.showDialog3 + g.dialogSelection + " "
                + priv("menuMode") + " " + g.menuSelection + " " + priv("menuPage");
    }

    /** Taps a key and waits (at most 3 s, no failure) until something visible changes. */
    static void tap(int key) throws Exception {
        String before = sig();
        GameHarness.press(key);
        GameHarness.release(key);
        long end = System.currentTimeMillis() + 3000;
        while (sig().equals(before) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    static int stored() throws Exception {
        // The saved chapter is the first int of record 1.
        RecordStore rs = RecordStore.openRecordStore("Gun", false);
        try {
            return new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readInt();
        } finally {
            rs.closeRecordStore();
        }
    }

    static void store(int chapter) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new DataOutputStream(b).writeInt(chapter);
        RecordStore rs = RecordStore.openRecordStore("Gun", true);
        // Record ids start at 1, so an empty store takes the first record and a used one has
        // record 1 overwritten.
        if (rs.getNumRecords() == 0) {
            rs.addRecord(b.toByteArray(), 0, 4);
        } else {
            rs.setRecord(1, b.toByteArray(), 0, 4);
        }
        rs.closeRecordStore();
    }

    /** From any screen to the main menu list, the way a player would get there. */
    static void toMenu() throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (g.screenState != 60 || priv("menuMode") != 0) {
            assertTrue("menu not reached: " + sig(), System.currentTimeMillis() < end);
            final int s = g.screenState;
            if (s == 60) {
                // menuMode 1 is left with -5, any other sub-menu with -7, until the list (mode 0)
                // shows.
                tap(priv("menuMode") == 1 ? -5 : -7);
            } else if (s == 30) {
                // In play (30) the purchase dialog gives up by confirming selection 1, after -7
                // has moved to it; a dialog or the flight notice is closed with -5, and otherwise
                // -6 leaves play.
                tap(g.showDialog3 ? (g.dialogSelection == 1 ? -5 : -7) : g.showDialog || g.showFlightNotice ? -5 : -6);
            } else if (s == 10) {
                // Screen 10 is waited out rather than tapped.
                until(() -> g.screenState != s);
            } else {
                // -7 leaves the pause (70) and the SMS notice (90); other screens are confirmed
                // with -5.
                tap(s == 70 || s == 90 ? -7 : -5);
            }
        }
    }

    /** From the menu, moves the cursor to Start and confirms. */
    static void start() throws Exception {
        while (g.menuSelection != 1) {
            // -2 steps the selection until Start (1) is under the cursor.
            tap(-2);
        }
        tap(-5);
    }

    /** Saves chapter c in "Gun", then loads it through Start and the new-or-load choice; ends in play. */
    static void load(int c) throws Exception {
        store(c);
        start();
        // With a save present, Start opens the new-or-load choice (mode 3) on 5, new game; -2
        // moves to 6, load.
        assertEquals(3, priv("menuMode"));
        tap(-2);
        assertEquals(6, g.menuSelection);
        tap(-5);
        toTitle(c);
        // Confirming the chapter title (20) enters play (30).
        tap(-5);
        until(() -> g.screenState == 30);
    }

    /** Starts chapter c from the menu, with the trial ended (purchase dialog) or not. */
    static void startChapter(int c, boolean trial) throws Exception {
        toMenu();
        // saveCode 1 marks the trial as ended and 0 not; it is saved before loading so the loaded
        // game starts with it.
        g.saveCode = (byte) (trial ? 1 : 0);
        g.saveProgress = 0;
        g.saveData();
        load(c);
        if (!trial) {
            // Closes the chapter's opening dialog so the test begins in play.
            closeDialogs();
        }
    }

    static void toTitle(int c) throws Exception {
        until(() -> g.screenState == 20);
        assertEquals(c, GameCanvas.getChapter(g));
    }

    static void closeDialogs() throws Exception {
        while (g.screenState == 30 && g.showDialog) {
            tap(-5);
        }
    }

    /** Pauses, puts the player near the top, removes every MobileEnemy, resumes. */
    static void toTop() throws Exception {
        tap(-7);
        assertEquals(70, g.screenState);
        Thread.sleep(150); // lets the frame in progress end before the lists change
        // y 100 is above row 128, which Map.update requires, and the shield keeps hits from
        // killing the player while the test waits.
        g.player.x = g.level.pixelWidth / 2;
        g.player.y = 100;
        g.player.shield = 100;
        // Enemies are taken from both lists so no MobileEnemy is in active when the scene checks.
        for (Vector v : new Vector[] {g.active, g.offscreen}) {
            for (int i = v.size() - 1; i >= 0; i--) {
                if (v.elementAt(i) instanceof MobileEnemy) {
                    v.removeElementAt(i);
                }
            }
        }
        tap(-7);
    }

    /** Ends the first scene and checks the second one starts with the player at its bottom. */
    static void secondScene() throws Exception {
        final Map before = g.scene;
        toTop();
        // A new Map object and a return to play mean the second scene began.
        until(() -> g.scene != null && g.scene != before && g.screenState == 30);
        // enter starts at the map's bottom edge and walks up 20 pixels, inside the 24 allowed.
        assertTrue("player at the bottom", g.level.pixelHeight - g.player.y <= 24);
    }

    @Test
    public void chapter1SecondSceneThenSavesChapter2() throws Exception {
        startChapter(1, false);
        secondScene();
        toTop();
        toTitle(2);
        // Reaching chapter 2's title has already saved chapter 2.
        assertEquals(2, stored());
        // Finishing chapter 1 unpaid ends the trial.
        assertEquals(1, g.saveCode);
    }

    /**
     * Confirms the purchase dialog. Holding the canvas keeps the event thread in the worker's
     * loadSaveData just after it made the loader; the loader is then wrapped so that its answer
     * (the stand-in's) waits until the SMS notice (90) shows, as a real SMS takes time.
     */
    static void buy() throws Exception {
        final CountDownLatch shown = new CountDownLatch(1);
        final Object made = g.loader;
        // Holding the canvas's lock while confirming lets the loader be replaced before the worker
        // uses it.
        synchronized (g) {
            GameHarness.press(-5);
            GameHarness.release(-5);
            until(() -> g.loader != made);
            g.loader = new ResourceLoader(null, "/game.png") {
                public boolean load(int step, boolean confirm) {
                    try {
                        shown.await(20, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                    }
                    return super.load(step, confirm);
                }
            };
        }
        // The SMS notice must appear while the answer is held back; releasing the latch then lets
        // play resume.
        until(() -> g.screenState == 90);
        shown.countDown();
        until(() -> g.screenState == 30);
    }

    @Test
    public void trialEndAsksForPurchase() throws Exception {
        startChapter(2, true);
        // Loading chapter 2 after the trial ended opens the purchase dialog on selection 0.
        assertTrue(g.showDialog3);
        assertEquals(0, g.dialogSelection);
        // An unpaid purchase leaves the dialog open and the trial ended.
        buy();
        assertTrue(g.showDialog3);
        assertEquals(0, g.dialogSelection);
        assertEquals(1, g.saveCode);
        // -7 switches the selection between 0 and 1.
        tap(-7);
        assertEquals(1, g.dialogSelection);
        tap(-7);
        assertEquals(0, g.dialogSelection);
        // On selection 1, confirming gives up and returns to the menu.
        tap(-7);
        tap(-5);
        until(() -> g.screenState == 60);
        startChapter(7, true);
        assertTrue(g.showDialog3);
        assertEquals(0, g.dialogSelection);
        ResourceLoader.setPaid(true);
        buy();
        assertFalse(g.showDialog3);
        // A paid purchase closes the dialog and clears the trial mark; reloading the save shows
        // the cleared mark was stored.
        assertEquals(0, g.saveCode);
        g.loadSaveData();
        assertEquals(0, g.saveCode);
        toMenu();
        load(3);
        // After buying, a chapter past the trial opens without the dialog.
        assertFalse(g.showDialog3);
    }

    @Test
    public void autosaveOffersNewOrLoad() throws Exception {
        toMenu();
        try {
            // With no save, Start goes straight to chapter 0's title.
            RecordStore.deleteRecordStore("Gun");
        } catch (Exception none) {
        }
        start();
        toTitle(0);
        toMenu();
        store(3);
        start();
        assertEquals(3, priv("menuMode"));
        // A saved chapter makes Start offer new or load, with new game selected; confirming it
        // starts chapter 0.
        assertEquals(5, g.menuSelection);
        tap(-5);
        toTitle(0);
        toMenu();
        load(3);
    }

    @Test
    public void countdownAndStoryEnds() throws Exception {
        startChapter(2, false);
        toTop();
        // Chapter 2 ends by holding the player in the end pose (action 6) before chapter 3's
        // title.
        until(() -> g.player.action == 6);
        toTitle(3);
        assertEquals(3, stored());
        startChapter(4, false);
        toTop();
        until(() -> g.screenState == 45);
        // Chapter 4's story pages (45) are paged through with -5 until chapter 5's title shows.
        while (g.screenState == 45) {
            tap(-5);
        }
        toTitle(5);
        assertEquals(5, stored());
        tap(-5);
        until(() -> g.screenState == 30);
        closeDialogs();
        assertTrue(g.player.flying);
        toTop();
        until(() -> g.player.action == 6);
        // Chapter 5 is flown, and its end lands the player on foot before chapter 6.
        assertFalse(g.player.flying);
        toTitle(6);
    }

    static void chapter3ToAircraft() throws Exception {
        startChapter(3, false);
        secondScene();
        toTop();
        // Ending chapter 3's second scene shows the flight notice; confirming it arms the
        // aircraft's gun and opens dialog 8.
        until(() -> g.showFlightNotice);
        tap(-5);
        assertEquals(2, g.player.weapon);
        assertTrue(g.showDialog);
        assertEquals(8, priv("dialogIndex"));
        closeDialogs();
        // Holding each direction key for 150 ms flies the four directions dialog 8 asks for, which
        // opens dialog 9.
        for (int k = -1; k >= -4; k--) {
            GameHarness.key(k, 150);
        }
        until(() -> g.showDialog);
        assertEquals(9, priv("dialogIndex"));
        closeDialogs();
        toTitle(4);
    }

    @Test
    public void chapter3FindsTheAircraft() throws Exception {
        chapter3ToAircraft();
        tap(-5);
        until(() -> g.screenState == 30);
        assertTrue(g.player.flying);
        assertEquals(2, g.player.weapon);
    }

    @Test
    public void chapters6And7EndWithDialogs() throws Exception {
        startChapter(6, false);
        for (int c = 6; c <= 7; c++) {
            secondScene();
            toTop();
            until(() -> g.showDialog);
            // The second scenes of chapters 6 and 7 end with dialogs 12 and 13.
            assertEquals(c + 6, priv("dialogIndex"));
            closeDialogs();
            toTitle(c + 1);
            tap(-5);
            until(() -> g.screenState == 30);
        }
    }

    @Test
    public void chapter8HazardAndWin() throws Exception {
        startChapter(8, false);
        until(() -> g.player.phase == 1);
        // The aircraft's gun lets the test see the hazard take the weapon away.
        g.player.setWeapon(2);
        // The missile of chapter 8's hazard is aimed at the player's x, so placing the player at
        // 120 lets the test spot it.
        g.player.x = 120;
        g.player.y = 1190;
        until(() -> {
            for (Object o : g.bullets.toArray()) {
                if (((Bullet) o).type == 9 && ((Bullet) o).x == 120) {
                    return true;
                }
            }
            return false;
        });
        long t = System.currentTimeMillis();
        assertEquals(2, g.player.weapon);
        until(() -> g.player.weapon == 0 && g.player.blinkTimer > 0 && !g.explosions.isEmpty());
        // Losing the gun, blinking and an explosion come more than 600 ms after the missile
        // appears.
        assertTrue(System.currentTimeMillis() - t > 600);
        secondScene();
        toTop();
        until(() -> g.showDialog);
        // Chapter 8 ends with dialog 14, then the story pages, screen 50, and the menu.
        assertEquals(14, priv("dialogIndex"));
        closeDialogs();
        until(() -> g.screenState == 45);
        while (g.screenState == 45) {
            tap(-5);
        }
        until(() -> g.screenState == 50);
        until(() -> g.screenState == 60);
    }

    static void dieWithoutCoins() throws Exception {
        g.player.coins = 0;
        g.player.setWeapon(0);
        g.player.state = 0;
        // With no continues left, dying opens the purchase dialog on the revive option (2) while
        // the player stays in phase 2.
        until(() -> g.showDialog3 && g.dialogSelection == 2);
        assertEquals(2, g.player.phase);
    }

    @Test
    public void paidRevive() throws Exception {
        startChapter(4, false);
        until(() -> g.player.phase == 1);
        dieWithoutCoins();
        // Paid, confirming the revive brings the player back alive with three continues.
        ResourceLoader.setPaid(true);
        tap(-5);
        until(() -> !g.showDialog3);
        assertEquals(1, g.player.phase);
        assertEquals(1, g.player.state);
        assertEquals(3, g.player.coins);
        assertEquals(2, g.player.weapon); // the flown chapter's mode, through restoreChapter
        dieWithoutCoins();
        // Selection 3 is another revive, which leaves the player protected for more than 100
        // frames.
        tap(-2);
        assertEquals(3, g.dialogSelection);
        tap(-5);
        until(() -> !g.showDialog3);
        assertEquals(1, g.player.phase);
        assertEquals(3, g.player.coins);
        assertTrue(g.player.blinkTimer > 100);
    }

    @Test
    public void secondSceneAfterMenuAndLoad() throws Exception {
        startChapter(1, false);
        secondScene();
        toMenu(); // left soft from the second scene
        load(1);
        closeDialogs();
        // Loading must not keep the second scene from the earlier game.
        assertNull("scene left from the earlier game", g.scene);
        secondScene();
    }

    @Test
    public void chapter3PlayedAgainStartsOnFoot() throws Exception {
        chapter3ToAircraft();
        startChapter(3, false);
        until(() -> g.player.phase == 1 || g.showDialog);
        assertEquals(3, GameCanvas.getChapter(g));
        // Playing chapter 3 again opens its own start dialog (7), not the aircraft's.
        assertEquals("dialog 9 reopened", 7, priv("dialogIndex"));
    }

    @Test
    public void unpaidReviveKeepsTheTrial() throws Exception {
        startChapter(1, false); // still in the trial
        until(() -> g.player.phase == 1);
        dieWithoutCoins();
        tap(-5); // revive option 2, unpaid
        tap(-7); // give up: game over, menu
        toMenu();
        load(1);
        closeDialogs();
        secondScene();
        toTop();
        toTitle(2);
        // An unpaid revive attempt leaves the trial running, so finishing chapter 1 still ends it.
        assertEquals("trial ended", 1, g.saveCode);
    }

    @Test
    public void noStaleDialogAfterGivingUp() throws Exception {
        startChapter(2, true);
        tap(-7);
        tap(-5); // give up
        until(() -> g.screenState == 60);
        startChapter(7, true);
        // After giving up, starting another trial-ended chapter shows only the purchase dialog.
        assertFalse(g.showDialog);
    }

    @Test
    public void buyAlwaysReturnsToPlay() throws Exception {
        startChapter(2, true);
        // Each of 500 quick confirms must get a fresh loader and return to play within a second.
        for (int i = 0; i < 500; i++) {
            final Object made = g.loader;
            GameHarness.press(-5);
            GameHarness.release(-5);
            until(() -> g.loader != made);
            Thread.sleep(20); // the key handler ends
            GameHarness.waitFor(1000, () -> g.screenState == 30);
        }
    }
}
