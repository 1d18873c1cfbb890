/*
 * Base type for the entities the canvas keeps in its lists: each is driven through update and draw
 * every frame, and through refresh when its images come back after the menu. overlaps and
 * containsPoint both answer false here, so a subclass joins obstacle checks or grenade damage only
 * by overriding them, while Bullet.expire lowers health directly.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Anything kept in GameCanvas's entity lists. x is the horizontal centre and y the bottom edge,
 * in map pixels. frame picks an image of a FixedEnemy and pose the sprite action of a moving
 * actor.
 */
public abstract class Actor {
    public int x;
    public int y;
    public int width;
    public int height;
    public int health;
    public int frame;
    public int pose;

    public abstract void draw(Graphics g);

    public abstract void update();

    /**
     * Reloads the images the actor draws with, after the canvas dropped them for the menu.
     */
    public abstract void refresh();

    /**
     * Whether the box whose left edge is itemX and bottom edge itemY overlaps this actor; used
     * by collidesWithObstacle. Actors that block nothing keep this answer.
     */
    public boolean overlaps(int itemX, int itemY, int itemWidth, int itemHeight) {
        return false;
    }

    /**
     * Whether a grenade burst at the point reaches this actor. Actors it can't hurt keep this
     * answer.
     */
    public boolean containsPoint(int pointX, int pointY) {
        return false;
    }
}
