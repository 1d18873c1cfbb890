/*
 * Plays an explosion once at a fixed map point: the constructor picks the canvas's shared
 * animation for the type, update advances it each frame and removes the effect from
 * stage.explosions once the animation reports done, and draw places it relative to the view.
 */
import javax.microedition.lcdui.Graphics;

import game.action.ActionSprite;

/**
 * An explosion in stage.explosions: it plays its animation once, bottom-centred at (x, y), and
 * leaves the list. Type 0 is the small blast, 4 the fire of trucks and oil tanks, and 1 and 2
 * the large blast of vehicles, buildings and grenades.
 */
public final class Effect {
    private GameCanvas stage;
    private ActionSprite sprite;
    private int x;
    private int y;

    /**
     * n is passed as 0 by every caller and not used.
     */
    public Effect(GameCanvas stage, int type, int x, int y, int n) {
        this.stage = stage;
        this.x = x;
        this.y = y;
        switch (type) {
            case 0:
                this.sprite = stage.normalBoom;
                break;
            case 4:
                this.sprite = stage.oilBoom;
                break;
            default:
                this.sprite = stage.paoBoom;
                break;
        }
        stage.resumeSound();
    }

    public final void update() {
        // With three frames the animation shows 1, 2, then stays on 2 with done set, so the effect
        // leaves on that update; a later effect sharing the sprite restarts it at frame 0.
        this.sprite.setFrame(0, 1);
        if (this.sprite.isDone(0)) {
            this.stage.explosions.removeElement(this);
        }
    }

    public final void draw(Graphics g) {
        this.sprite.draw(0, g, this.x - this.stage.level.viewX, this.y - this.stage.level.viewY);
    }
}
