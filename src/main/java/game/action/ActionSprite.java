/*
 * Loads a sprite sheet description once and plays its animations: setFrame steps one action's
 * frame counter, isDone reports when a play-once action has reached its end, and draw cuts that
 * frame's cell from the image. Each action keeps its own counter and done flag, so actions advance
 * independently of each other.
 */
package game.action;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.util.ResourceUtil;

/**
 * A set of animations cut from one image. The .bin file holds the image path (writeUTF), an
 * action count (byte), and per action a frame count (byte) followed by each frame's cell as
 * four shorts: x, y, width, height. One sprite is shared by every actor of a kind, so the frame
 * reached is kept per action.
 */
public final class ActionSprite {
    private Image image;
    private short[][][] frames;
    private int[] current;
    private boolean[] done;

    public ActionSprite(String path) {
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
            this.image = ResourceUtil.loadImage(ResourceUtil.readString(stream));
            int actions = stream.readByte();
            this.frames = new short[actions][][];
            for (int action = 0; action < actions; action++) {
                this.frames[action] = new short[stream.readByte()][4];
                for (int frame = 0; frame < this.frames[action].length; frame++) {
                    for (int i = 0; i < 4; i++) {
                        this.frames[action][frame][i] = stream.readShort();
                    }
                }
            }
            stream.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("cannot load ").append(path).toString());
            e.printStackTrace();
            // Any read failure prints the path and leaves the sprite with no actions at all.
            this.frames = new short[0][][];
        }
        // Sized from frames after loading, so the counters match the action count even when
        // loading failed.
        this.current = new int[this.frames.length];
        this.done = new boolean[this.frames.length];
    }

    /**
     * Advances the action one frame. With loops -1 it wraps; with 1 it stops on the last frame
     * and the action is done, and the next call starts it over.
     */
    public void setFrame(int action, int loops) {
        // done is tested first, so the call after completion restarts at 0 instead of advancing.
        // With three frames and loops 1 the frame goes 1, 2, then 2 with done set, then 0; any
        // loops value other than -1 plays once.
        if (this.done[action]) {
            this.done[action] = false;
            this.current[action] = 0;
        } else if (++this.current[action] >= this.frames[action].length) {
            if (loops == -1) {
                this.current[action] = 0;
            } else {
                this.current[action] = this.frames[action].length - 1;
                this.done[action] = true;
            }
        }
    }

    public boolean isDone(int action) {
        return this.done[action];
    }

    /**
     * Draws the action's current frame with its bottom centre at (x, y).
     */
    public void draw(int action, Graphics g, int x, int y) {
        short[] cell = this.frames[action][this.current[action]];
        // A 16 by 24 cell drawn at (100, 200) gets its top left at (92, 176).
        ResourceUtil.drawTile(g, this.image, x - cell[2] / 2, y - cell[3], cell[0], cell[1], cell[2], cell[3], 0);
    }
}
