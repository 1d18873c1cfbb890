/*
 * Runs the player each frame as a small state machine: update advances the entering walk, normal
 * play or the dying countdown, reads keys through move, fires on a cooldown and takes enemy shots,
 * then points the canvas's view at the player and lets the canvas spawn entities. setStage or
 * spawn must come after the chapter's map is loaded, since enter places the player from the map's
 * size; resetState starts a game, and restoreChapter revives after a purchase.
 */
import javax.microedition.lcdui.Graphics;

import game.action.ActionSprite;

/**
 * The player. phase is 0 entering, 1 playing, 2 dying; setting state to 0 (a ram, a vehicle,
 * the fourth hit or explode) starts the dying. Chapters 4 and 5 are flown: flying is set, the
 * weapon is the aircraft's gun (2), and flying crosses tiles and obstacles. Sprite actions: 0
 * stand, 1 walk, 2 and 3 the same firing, 4 fly, 5 fly firing, 6 the pose held at a chapter's
 * end.
 */
public final class Player2 extends Actor {
    /**
     * 1 while alive; anything that kills sets 0, and the next phase-1 update turns that into the
     * dying phase.
     */
    public int state;
    public int phase;
    /**
     * The sprite action drawn; update derives it each frame unless it is 6, which this class never
     * sets and enter clears.
     */
    public int action;
    public int hits;
    /**
     * Frames of protection; blinkTimer also blinks the player.
     */
    public int shield;
    public int blinkTimer;
    public int bombs;
    /**
     * Continues left.
     */
    public int coins;
    public int weapon;
    public int ammo;
    public boolean autoFire;
    public boolean flying;
    private GameCanvas stage;
    private ActionSprite sprite;
    /**
     * Frames left of entering or dying.
     */
    private int timer;
    /**
     * Frames until the next automatic shot; it counts down only while autoFire is on.
     */
    private int cooldown;

    public Player2(GameCanvas stage) {
        this.stage = stage;
        this.sprite = new ActionSprite("/player.bin");
        resetState();
    }

    public final void update() {
        // Size follows the mode every frame, so a switch to or from flying takes effect on the
        // next update.
        if (this.flying) {
            this.width = 30;
            this.height = 30;
        } else {
            this.width = 14;
            this.height = 20;
        }
        if (this.shield > 0) {
            this.shield--;
        }
        if (this.blinkTimer > 0) {
            this.blinkTimer--;
        }
        boolean moved = false;
        switch (this.phase) {
            case 0:
                // Walks in from the map's bottom edge.
                this.y -= 2;
                if (--this.timer <= 0) {
                    this.phase = 1;
                }
                break;
            case 1:
                if (this.state == 0) {
                    // The return skips the view update and entity spawning on the frame the
                    // explosion starts; dying then lasts 15 frames.
                    this.phase = 2;
                    this.timer = 15;
                    this.autoFire = false;
                    this.stage.explosions.addElement(new Effect(this.stage, 1, this.x, this.y, 0));
                    return;
                }
                // Action 6 holds the end pose with the input stopped.
                if (this.action != 6) {
                    moved = move();
                    // shoot resets cooldown to 3, so holding fire gives a shot every third frame.
                    if (this.autoFire && --this.cooldown <= 0) {
                        shoot();
                    }
                }
                takeBullets();
                break;
            case 2:
                // After the explosion a continue brings the player back where it fell; with
                // none left the purchase dialog offers a revive.
                if (--this.timer == 0) {
                    // timer passes 0 only once, so the purchase dialog opens once; afterwards it
                    // goes negative and phase stays 2 until restoreChapter.
                    if (this.coins > 0) {
                        this.coins--;
                        this.state = 1;
                        this.phase = 1;
                        this.hits = 0;
                        this.shield = 30;
                        this.blinkTimer = 30;
                    } else {
                        this.stage.openPurchaseDialog();
                    }
                }
                return;
        }
        if (this.action != 6) {
            if (this.flying) {
                this.action = this.autoFire ? 5 : 4;
            } else {
                // 0 stand, 1 walk, 2 stand firing, 3 walk firing: walking while firing gives 1 + 2
                // = 3.
                this.action = (moved ? 1 : 0) + (this.autoFire ? 2 : 0);
            }
        }
        this.sprite.setFrame(this.action, -1);
        TileMap level = this.stage.level;
        // The 176 by 208 view keeps the player 88 pixels from its left and 150 below its top,
        // clamped to the map: at x 50, 50 - 88 is below 0, so viewX is 0.
        level.viewX = Math.max(0, Math.min(this.x - 88, level.pixelWidth - 176));
        level.viewY = Math.max(0, Math.min(this.y - 150, level.pixelHeight - 208));
        this.stage.spawnLevelEntities();
    }

    /**
     * Moves by the held keys: bits 10 left, 11 up, 12 right, 13 down, and 1, 3, 7, 9 the
     * diagonals of the number pad. Each axis moves only if the new place is free.
     */
    private boolean move() {
        int speed = this.flying ? 4 : 3;
        int stepX = 0;
        int stepY = 0;
        // Right is tested after left and down after up, so with both keys of an axis held the
        // later test wins.
        if (this.stage.isKeyDown(10) || this.stage.isKeyDown(1) || this.stage.isKeyDown(7)) {
            stepX = -speed;
        }
        if (this.stage.isKeyDown(12) || this.stage.isKeyDown(3) || this.stage.isKeyDown(9)) {
            stepX = speed;
        }
        if (this.stage.isKeyDown(11) || this.stage.isKeyDown(1) || this.stage.isKeyDown(3)) {
            stepY = -speed;
        }
        if (this.stage.isKeyDown(13) || this.stage.isKeyDown(7) || this.stage.isKeyDown(9)) {
            stepY = speed;
        }
        // x moves first and y is then tested from the new x, so a blocked axis doesn't stop the
        // other and the player slides along walls.
        if (stepX != 0 && isFree(this.x + stepX, this.y)) {
            this.x += stepX;
        }
        if (stepY != 0 && isFree(this.x, this.y + stepY)) {
            this.y += stepY;
        }
        // True whenever a direction is held, even if both axes were blocked, which gives the
        // walking pose.
        return stepX != 0 || stepY != 0;
    }

    /**
     * Flying, only the map's edges stop the player; on foot, solid tiles under its feet and map
     * objects do too.
     */
    private boolean isFree(int newX, int newY) {
        TileMap level = this.stage.level;
        // With width 14, left is x - 7 and right x + 6, exactly 14 columns.
        int left = newX - this.width / 2;
        int right = left + this.width - 1;
        if (this.flying) {
            return left >= 0 && right < level.pixelWidth && newY - this.height >= 0 && newY <= level.pixelHeight;
        }
        // On foot only the feet meet tiles: both bottom corners are tested 1 and 8 pixels above y,
        // while obstacles are checked against the whole box.
        return !level.isSolid(left, newY - 1) && !level.isSolid(right, newY - 1) && !level.isSolid(left, newY - 8)
                && !level.isSolid(right, newY - 8) && !this.stage.collidesWithObstacle(left, newY, this.width, this.height);
    }

    private void shoot() {
        this.cooldown = 3;
        if (this.weapon == 0) {
            this.stage.bullets.addElement(new Bullet(this.stage, 4, 0, this.x, this.y - this.height, 0));
        } else {
            // Any weapon other than 0 fires the type 8 shot and spends ammunition; when it runs
            // out the rifle returns.
            this.stage.bullets.addElement(new Bullet(this.stage, 8, 0, this.x, this.y - this.height, 0));
            if (--this.ammo <= 0) {
                setWeapon(0);
            }
        }
    }

    /**
     * Enemy shots that reach the player hit it and are spent.
     */
    private void takeBullets() {
        for (int i = 0; i < this.stage.bullets.size(); i++) {
            Bullet b = (Bullet) this.stage.bullets.elementAt(i);
            // The shot's box is built around its centre and the player's up from its bottom
            // centre; the strict comparisons mean boxes that only touch don't hit.
            if (b.side == 1 && b.x + b.width / 2 > this.x - this.width / 2 && b.x - b.width / 2 < this.x + this.width / 2
                    && b.y + b.height / 2 > this.y - this.height && b.y - b.height / 2 < this.y) {
                hit();
                b.expire();
                // expire removed the shot and moved later ones down a place, so the same index is
                // read again.
                i--;
            }
        }
    }

    /**
     * One hit; the fourth kills. A hit blinks the player briefly, and no hit counts while it is
     * protected.
     */
    public final void hit() {
        if (this.shield > 0 || this.blinkTimer > 0) {
            return;
        }
        // The fourth hit only sets state; the dying starts on the next update.
        if (++this.hits >= 4) {
            this.state = 0;
        } else {
            this.blinkTimer = 10;
        }
    }

    /**
     * The player blows up: the bag it shot, or a blast from a dying enemy.
     */
    public final void explode() {
        this.state = 0;
    }

    /**
     * Throws a grenade up the screen.
     */
    public final void throwGrenade() {
        this.bombs--;
        this.stage.bullets.addElement(new Bullet(this.stage, 10, 0, this.x, this.y - this.height, 0));
    }

    /**
     * Weapon 0 is the rifle, with no ammunition count; the aircraft's gun, 2, fires 300 shots
     * and then gives way to the rifle.
     */
    public final void setWeapon(int n) {
        this.weapon = n;
        this.ammo = n == 0 ? 0 : 300;
    }

    /**
     * Starts a chapter at the bottom centre of its map and adds the player to active.
     */
    public final void setStage(int chapter) {
        // enter reads the map's size, so the chapter's map must already be loaded.
        enter(chapter);
        this.stage.active.addElement(this);
    }

    /**
     * The same for a chapter's second scene, whose caller adds the player to active.
     */
    public final void spawn() {
        enter(GameCanvas.getChapter(this.stage));
    }

    private void enter(int chapter) {
        this.x = this.stage.level.pixelWidth / 2;
        this.y = this.stage.level.pixelHeight;
        this.phase = 0;
        this.timer = 10;
        this.state = 1;
        this.hits = 0;
        this.action = 0;
        this.autoFire = false;
        // setMode also resets the weapon, so every entry refills the aircraft's gun to 300 in a
        // flown chapter and returns to the rifle on foot.
        setMode(chapter);
    }

    /**
     * Chapters 4 and 5 are flown, the others on foot.
     */
    private void setMode(int chapter) {
        this.flying = chapter == 4 || chapter == 5;
        setWeapon(this.flying ? 2 : 0);
    }

    /**
     * A new or loaded game.
     */
    public final void resetState() {
        this.coins = 3;
        this.bombs = 5;
        this.state = 1;
        this.hits = 0;
        this.shield = 0;
        this.blinkTimer = 0;
        this.autoFire = false;
        this.flying = false;
        setWeapon(0);
    }

    /**
     * A paid revive: alive where it fell, with its continues back.
     */
    public final void restoreChapter(int chapter) {
        // x and y are kept, so play resumes where the player fell, and setMode refits the weapon
        // for a flown chapter.
        this.state = 1;
        this.phase = 1;
        this.hits = 0;
        this.coins = 3;
        setMode(chapter);
    }

    public final void draw(Graphics g) {
        // Hidden once it blew up, and every other pair of frames while blinking.
        if (this.phase == 2 || (this.blinkTimer & 2) != 0) {
            return;
        }
        this.sprite.draw(this.action, g, this.x - this.stage.level.viewX, this.y - this.stage.level.viewY);
    }

    public final void refresh() {
        this.sprite = new ActionSprite("/player.bin");
    }
}
