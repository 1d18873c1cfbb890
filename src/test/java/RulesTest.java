/*
 * Checks the game's rules on single objects instead of through the menu: sprite frame stepping,
 * text wrapping, the player's hit count, the spawn window, the end of chapter 3's second scene,
 * enemy steps against obstacles and solid tiles, and tile drawing after a scroll. These objects
 * still need the running emulator for fonts, images and resources, so start boots it first, and
 * the shared canvas lends its font. stage builds a second GameCanvas that is never shown, holding
 * a level and chapter 3's scene, so tests can set positions and call methods on it directly.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.action.ActionSprite;
import game.util.ResourceUtil;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the play rests on, checked on objects of their own inside the running emulator. */
public class RulesTest {
    static GameCanvas c;

    @BeforeClass
    public static void start() throws Exception {
        c = (GameCanvas) GameHarness.start(20000);
    }

    /**
     * Only fields declared by the object's own class are found, not inherited ones.
     */
    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void actionSpriteLoopsOrPlaysOncePerAction() throws Exception {
        ActionSprite s = new ActionSprite("/enemy/nomalE.bin"); // action 1: 2 frames, action 3: 4
        // The per-action frame array is held once and read after each call, so every assertion
        // sees the frame left by the last setFrame.
        int[] at = (int[]) get(s, "current");
        for (int i = 1; i <= 5; i++) {
            // Mode -1 loops: the 2-frame action goes 1, 0, 1, 0, 1 and is never done.
            s.setFrame(1, -1);
            assertEquals(i % 2, at[1]);
            assertFalse(s.isDone(1));
        }
        for (int i = 1; i <= 3; i++) {
            // Mode 1 plays once: the 4-frame action steps 1, 2, 3; the fourth call holds 3 and
            // reports done, and the fifth starts over at 0.
            s.setFrame(3, 1);
            assertEquals(i, at[3]);
            assertFalse(s.isDone(3));
        }
        s.setFrame(3, 1);
        assertEquals("holds the last frame", 3, at[3]);
        assertTrue(s.isDone(3));
        assertEquals("other actions keep their frame", 1, at[1]);
        assertFalse(s.isDone(1));
        s.setFrame(3, 1);
        assertEquals("starts over", 0, at[3]);
        assertFalse(s.isDone(3));
    }

    @Test
    public void wrapTextBreaksAtBarsAndByCharacterWidth() {
        Font f = c.font;
        assertEquals(Arrays.asList("ab", "cd"), Arrays.asList(ResourceUtil.wrapText(f, "ab|cd", 100)));
        // Ten copies of one character have equal widths, so breaks can be counted: a width of 3w
        // fits three per line (3 3 3 1), and 3w - 1 fits only two.
        int w = f.charWidth('\u4e2d');
        assertTrue(w > 0);
        String ten = "\u4e2d\u4e2d\u4e2d\u4e2d\u4e2d\u4e2d\u4e2d\u4e2d\u4e2d\u4e2d";
        assertEquals(4, ResourceUtil.wrapText(f, ten, 3 * w).length); // 3 3 3 1
        assertEquals(5, ResourceUtil.wrapText(f, ten, 3 * w - 1).length); // 2 a line
        // Every dialog text is wrapped at 100 px and every chapter text at 128; each line must
        // fit, and joining the lines must give the text back without its bars.
        String[] texts = new String[GameData.dialogText.length + GameData.chapterText.length];
        System.arraycopy(GameData.dialogText, 0, texts, 0, GameData.dialogText.length);
        System.arraycopy(GameData.chapterText, 0, texts, GameData.dialogText.length, GameData.chapterText.length);
        for (int t = 0; t < texts.length; t++) {
            int width = t < GameData.dialogText.length ? 100 : 128;
            String[] lines = ResourceUtil.wrapText(f, texts[t], width);
            StringBuffer joined = new StringBuffer();
            for (int i = 0; i < lines.length; i++) {
                assertTrue(lines[i], f.stringWidth(lines[i]) <= width);
                joined.append(lines[i]);
            }
            assertEquals(texts[t].replace("|", ""), joined.toString());
        }
    }

    @Test
    public void fourHitsKillAndProtectionBlocksHits() {
        Player2 p = new Player2(c);
        // A shield, and after it a running blink timer, each make a hit count for nothing.
        p.shield = 5;
        p.hit();
        p.shield = 0;
        p.blinkTimer = 3;
        p.hit();
        assertEquals(0, p.hits);
        for (int i = 1; i <= 4; i++) {
            // Blink is cleared so that each hit counts; an immediate second hit is absorbed by the
            // blink the first one started, and the fourth hit leaves state 0.
            p.blinkTimer = 0;
            p.hit();
            assertEquals(i, p.hits);
            assertEquals(i < 4 ? 1 : 0, p.state);
            if (i < 4) {
                assertTrue("a hit blinks", p.blinkTimer > 0);
                p.hit();
                assertEquals(i, p.hits);
            }
        }
    }

    static Actor at(int x, int y) {
        // An actor that draws and does nothing, used only for its position in the spawn window.
        Actor a = new Actor() {
            public void draw(Graphics g) {
            }

            public void update() {
            }

            public void refresh() {
            }
        };
        a.x = x;
        a.y = y;
        return a;
    }

    /** A canvas of its own, not started, with chapter 3's second scene in play. */
    static GameCanvas stage(Map[] scene) throws Exception {
        // Built with a null MIDlet and never shown, so tests drive this canvas only through direct
        // calls.
        GameCanvas g = new GameCanvas(null);
        g.level = new TileMap(g);
        Field chapter = GameCanvas.class.getDeclaredField("chapter");
        chapter.setAccessible(true);
        chapter.setInt(g, 3);
        scene[0] = new Map(g, 3);
        g.offscreen.removeAllElements(); // the map's own objects
        g.active.removeAllElements();
        // Only the scene stays active, so each test decides which actors exist.
        g.active.addElement(scene[0]);
        return g;
    }

    @Test
    public void spawnWindowFollowsTheView() throws Exception {
        Map[] scene = new Map[1];
        GameCanvas g = stage(scene);
        g.level.viewX = 40;
        g.level.viewY = 500;
        // x - viewX from -32 to 208 and y - viewY from -32 to 288, edges included
        Actor[] in = {at(8, 468), at(248, 788), at(100, 600)};
        Actor[] out = {at(7, 600), at(249, 600), at(100, 467), at(100, 789)};
        for (int i = 0; i < in.length; i++) {
            g.offscreen.addElement(in[i]);
        }
        for (int i = 0; i < out.length; i++) {
            g.offscreen.addElement(out[i]);
        }
        g.spawnLevelEntities();
        assertActive(g, new Object[] {scene[0], in[0], in[1], in[2]});
        g.level.viewY = 320; // 788 leaves below, 467 enters above
        g.spawnLevelEntities();
        assertActive(g, new Object[] {scene[0], in[0], in[2], out[2]});
        g.level.viewX = 0; // x 7 enters on the left
        g.spawnLevelEntities();
        assertActive(g, new Object[] {scene[0], in[0], in[2], out[2], out[0]});
        g.level.viewY = 2000; // all leave but the scene
        g.spawnLevelEntities();
        assertActive(g, new Object[] {scene[0]});
        // All seven test actors are back in the offscreen list, so leaving the window moves an
        // actor rather than deleting it.
        assertEquals(7, g.offscreen.size());
    }

    static void assertActive(GameCanvas g, Object[] expected) {
        assertEquals(new HashSet(Arrays.asList(expected)), new HashSet(g.active));
    }

    @Test
    public void secondSceneEndsOnceAtTheTopWithNoEnemy() throws Exception {
        Map[] scene = new Map[1];
        GameCanvas g = stage(scene);
        MobileEnemy e = new MobileEnemy(g, 61, 50, 60);
        g.player.y = 128;
        scene[0].update();
        assertFalse(g.showFlightNotice);
        // A live enemy in the active list keeps the scene from ending, even at this height.
        g.player.y = 100;
        g.active.addElement(e);
        scene[0].update();
        assertFalse(g.showFlightNotice);
        g.active.removeElement(e);
        scene[0].update();
        assertTrue("chapter 3 finished: the aircraft notice", g.showFlightNotice);
        // Cleared by hand to show that later updates do not raise the notice again.
        g.showFlightNotice = false;
        scene[0].update();
        assertFalse("ends only once", g.showFlightNotice);
    }

    static Actor place(Actor a, int x, int y) {
        a.x = x;
        a.y = y;
        return a;
    }

    @Test
    public void groundEnemyStepsStopAtObstaclesAndSolidTiles() throws Exception {
        GameCanvas g = stage(new Map[1]); // map 14: no solid tile
        MobileEnemy e = (MobileEnemy) place(new MobileEnemy(g, 61, 0, 0), 100, 200); // 18 x 25, speed 4
        Method move = MobileEnemy.class.getDeclaredMethod("move", new Class[0]);
        move.setAccessible(true);
        Field direction = MobileEnemy.class.getDeclaredField("direction");
        direction.setAccessible(true);
        // 60 x 29 obstacles 2 pixels below, left and right of the enemy
        g.active.addElement(place(new FixedEnemy(g, 1, 0, 0), 100, 231));
        g.active.addElement(place(new FixedEnemy(g, 1, 0, 0), 59, 200));
        g.active.addElement(place(new FixedEnemy(g, 1, 0, 0), 141, 200));
        // Each obstacle lies 2 px from the enemy, less than its 4 px step, and the step is refused
        // whole instead of being shortened.
        for (int d = 1; d <= 3; d++) {
            direction.setInt(e, d);
            move.invoke(e, new Object[0]);
            assertEquals("direction " + d, 100, e.x);
            assertEquals("direction " + d, 200, e.y);
        }
        g.active.removeAllElements();
        int[][] tiles = (int[][]) get(g.level, "tiles");
        tiles[13][6] |= 0x80000000; // the row below the one the enemy stands on, y 208 down
        direction.setInt(e, 1);
        // Direction 1 moves down 4 px, from 200 to 204, while the row below is free; the next step
        // would enter the marked row and is refused.
        move.invoke(e, new Object[0]);
        assertEquals("free", 204, e.y);
        move.invoke(e, new Object[0]);
        assertEquals("solid", 204, e.y);
    }

    @Test
    public void scrollingOntoAnEmptyTileLeavesNoOldTile() throws Exception {
        GameCanvas g = stage(new Map[1]); // map 14: 30 rows, the view on rows 17 to 29
        int[][] tiles = (int[][]) get(g.level, "tiles");
        for (int col = 0; col < tiles[15].length; col++) {
            tiles[15][col] = 0; // drawn where the 14-row buffer held row 29
        }
        // Rows are 16 px high (13 rows fill 208 px), so viewY 240 puts row 15 at the top; sampled
        // pixel y 8 is map y 248 in row 15, and y 40 is map y 280 in row 17.
        g.level.viewY = 240;
        Image screen = Image.createImage(176, 208);
        g.level.paint(screen.getGraphics());
        int[] rgb = new int[2];
        screen.getRGB(rgb, 0, 1, 8, 8, 1, 1);
        screen.getRGB(rgb, 1, 1, 8, 40, 1, 1);
        assertEquals("row 15 empty", 0xffffff, rgb[0] & 0xffffff);
        assertTrue("row 17 drawn", (rgb[1] & 0xffffff) != 0xffffff);
    }
}
