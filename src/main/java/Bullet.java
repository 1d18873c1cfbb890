/*
 * Moves one shot a fixed step per frame in one of eight directions and draws it with the
 * ActionSprite the canvas holds for its type. The constructor fixes size, damage and speed by type
 * and turns the direction into a per-frame step; update moves the shot, bursts a grenade when its
 * fuse runs out and drops any shot that leaves the view. Whatever the shot hits calls expire,
 * which for a grenade damages nearby actors before the shot leaves stage.bullets.
 */
import javax.microedition.lcdui.Graphics;

import game.action.ActionSprite;

/**
 * A shot in stage.bullets. x and y are its centre. side 0 is the player's, 1 the enemies'.
 * Enemies fire types 0 to 3, 5 to 7 and 9 (a missile that map objects and enemies let pass);
 * the player's rifle is type 4, the aircraft's gun type 8 and a grenade type 10. direction is 0
 * up, 1 down, 2 left, 3 right, 4 up-left, 5 down-left, 6 up-right, 7 down-right.
 */
public final class Bullet {
    public int type;
    public int side;
    public int damage;
    public int x;
    public int y;
    public int width;
    public int height;
    private GameCanvas stage;
    private ActionSprite sprite;
    private int stepX;
    private int stepY;
    /**
     * Frames a grenade flies before it bursts.
     */
    private int fuse;

    public Bullet(GameCanvas stage, int type, int side, int x, int y, int direction) {
        this.stage = stage;
        this.type = type;
        this.side = side;
        this.x = x;
        this.y = y;
        // Every type hurts by 1 unless its case below says otherwise, and speed stays 6 for the
        // types that don't set it.
        this.damage = 1;
        int speed = 6;
        switch (type) {
            case 0:
                this.sprite = stage.normalBullet;
                this.width = 4;
                this.height = 4;
                break;
            case 1:
                this.sprite = stage.migBullet;
                this.width = 6;
                this.height = 6;
                break;
            case 2:
                this.sprite = stage.bigBullet;
                this.width = 6;
                this.height = 6;
                break;
            case 3:
                this.sprite = stage.missleBullet;
                this.width = 4;
                this.height = 10;
                speed = 8;
                break;
            case 4:
                this.sprite = stage.rayBullet;
                this.width = 3;
                this.height = 8;
                speed = 12;
                break;
            case 5:
                this.sprite = stage.paoBullet;
                this.width = 8;
                this.height = 8;
                break;
            case 6:
                this.sprite = stage.paoBullet1;
                this.width = 6;
                this.height = 6;
                break;
            case 7:
                this.sprite = stage.fireBullet;
                this.width = 8;
                this.height = 8;
                speed = 5;
                break;
            case 8:
                this.sprite = stage.missle1Bullet;
                this.width = 4;
                this.height = 10;
                this.damage = 2;
                speed = 14;
                break;
            case 9:
                // Fast enough to cross most of the view in the ten frames chapter 8's hazard
                // waits before its blast.
                this.sprite = stage.bigMissileBullet;
                this.width = 8;
                this.height = 16;
                speed = 14;
                break;
            case 10:
                // A grenade hurts only by its burst, which expire sets off.
                this.sprite = stage.bombBullet;
                this.width = 8;
                this.height = 8;
                this.damage = 0;
                this.fuse = 8;
                break;
        }
        // Diagonals move speed * 7 / 10 on each axis, close to speed divided by the square root of
        // two, so a slanted shot covers about the same distance a frame; in integers 6 gives 4, 12
        // gives 8 and 14 gives 9.
        int diagonal = speed * 7 / 10;
        switch (direction) {
            case 0:
                this.stepY = -speed;
                break;
            case 1:
                this.stepY = speed;
                break;
            case 2:
                this.stepX = -speed;
                break;
            case 3:
                this.stepX = speed;
                break;
            case 4:
                this.stepX = -diagonal;
                this.stepY = -diagonal;
                break;
            case 5:
                this.stepX = -diagonal;
                this.stepY = diagonal;
                break;
            case 6:
                this.stepX = diagonal;
                this.stepY = -diagonal;
                break;
            case 7:
                this.stepX = diagonal;
                this.stepY = diagonal;
                break;
        }
    }

    public final void update() {
        this.x += this.stepX;
        this.y += this.stepY;
        // The move comes first, so a grenade bursts on its eighth update, 48 pixels above where it
        // was thrown; the type test short-circuits, so other shots never touch fuse.
        if (this.type == 10 && --this.fuse == 0) {
            expire();
            return;
        }
        TileMap level = this.stage.level;
        // Shots that leave the view are dropped without effect.
        if (this.x < level.viewX - 16 || this.x > level.viewX + 192 || this.y < level.viewY - 16 || this.y > level.viewY + 224) {
            this.stage.bullets.removeElement(this);
            return;
        }
        // The sprite belongs to every shot of this type, so each live shot advances the same
        // looping animation.
        this.sprite.setFrame(0, -1);
    }

    public final void draw(Graphics g) {
        // The sprite is drawn by its bottom centre, so half the height is added to the shot's
        // centre.
        this.sprite.draw(0, g, this.x - this.stage.level.viewX, this.y - this.stage.level.viewY + this.height / 2);
    }

    /**
     * Takes the shot out of play when it hits something. A grenade bursts where it stops and
     * takes 5 health from every actor whose containsPoint holds there.
     */
    public final void expire() {
        if (this.type == 10) {
            // The burst is drawn by its bottom centre 16 pixels below the grenade; only actors in
            // active are tested, so nothing in other lists is hurt.
            this.stage.explosions.addElement(new Effect(this.stage, 2, this.x, this.y + 16, 0));
            for (int i = 0; i < this.stage.active.size(); i++) {
                Actor actor = (Actor) this.stage.active.elementAt(i);
                if (actor.containsPoint(this.x, this.y)) {
                    actor.health -= 5;
                }
            }
        }
        this.stage.bullets.removeElement(this);
    }
}
