/*
 * Static helpers for the data files and the screen: read strings and images, draw a region of an
 * image, and cut dialog text into lines that fit a width. loadImage and drawTile work as a pair, a
 * missing image becoming null and then drawing nothing.
 */
package game.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loading and drawing helpers shared by the canvas, the map and the sprites.
 */
public final class ResourceUtil {

    /**
     * Only static methods, so no instance is ever made.
     */
    private ResourceUtil() {
    }

    /**
     * Strings in the data files are stored as DataOutputStream.writeUTF writes them.
     */
    public static String readString(DataInputStream stream) throws IOException {
        return stream.readUTF();
    }

    /**
     * Callers don't catch, so a missing image is printed and comes back null.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            System.out.println(new StringBuffer().append("cannot load ").append(path).toString());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Draws the w x h cell at (srcX, srcY) of image with its top left at (x, y). transform is a
     * Sprite.TRANS_* value, as the map stores it in four bits.
     */
    public static void drawTile(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h, int transform) {
        if (image != null) {
            // The anchor makes (x, y) the cell's top left; callers such as ActionSprite do their
            // own centring.
            g.drawRegion(image, srcX, srcY, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Breaks text into lines no wider than width. '|' starts a new line; otherwise lines break
     * at the character that would pass the width, since the text has no spaces to break at.
     */
    public static String[] wrapText(Font font, String text, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // '|' always ends the line, even an empty one, so '||' gives a blank line.
            if (c == '|') {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
                continue;
            }
            int charWidth = font.charWidth(c);
            // The length test puts a character wider than the width alone on a line instead of
            // adding an empty one. With width 100 and characters 12 wide, eight fit (96) and the
            // ninth (108) starts a new line.
            if (lineWidth + charWidth > width && line.length() > 0) {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
            }
            line.append(c);
            lineWidth += charWidth;
        }
        // An empty last line is dropped, so empty text gives no lines and a trailing '|' adds
        // none.
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
