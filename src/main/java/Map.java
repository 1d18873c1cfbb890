/*
 * A scene actor with no image of its own: construction swaps the canvas's TileMap to the chapter's
 * second map, and each update polls the player's position and the active list until the scene may
 * end.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The second scene of chapters 1, 3, 6, 7 and 8. It loads the chapter's second map, number
 * chapter + 11, into the canvas's TileMap, and stays in active, where spawnLevelEntities never
 * moves it, to end the scene once: with the player near the top and no MobileEnemy in play, it
 * calls finishStage.
 */
public final class Map extends Actor {
    private GameCanvas stage;
    private boolean finished;

    public Map(GameCanvas stage, int chapter) {
        this.stage = stage;
        // Chapter 1 loads map 12 and chapter 8 map 19.
        stage.level.loadMap(chapter + 11);
    }

    public final void update() {
        // y is the player's bottom edge in map pixels, so the feet must be above row 128; finished
        // keeps finishStage from running twice while this scene stays in active.
        if (this.finished || this.stage.player.y >= 128) {
            return;
        }
        for (int i = 0; i < this.stage.active.size(); i++) {
            // Only active is searched, so enemies kept in other lists don't hold the scene open.
            if (this.stage.active.elementAt(i) instanceof MobileEnemy) {
                return;
            }
        }
        this.finished = true;
        this.stage.finishStage();
    }

    /**
     * The TileMap paints the ground; the scene itself has nothing to draw.
     */
    public final void draw(Graphics g) {
    }

    /**
     * The TileMap keeps its tiles across the menu, so nothing is reloaded.
     */
    public final void refresh() {
    }
}
