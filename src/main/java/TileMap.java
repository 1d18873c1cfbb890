/*
 * Loads a tile map resource, keeps its cells, and draws a 176 by 208 pixel window of it through an
 * off-screen image used as a wrap-around tile cache. loadMap parses the file and hands each placed
 * object to one of the stage's lists. It then sets up the view and fills the cache with the
 * visible tiles. When viewX or viewY change, paint renders only the tile columns or rows that came
 * into view and copies the cache to the screen in up to four pieces. isSolid answers collision
 * queries from the same cell array, and release drops the arrays and images.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.util.ResourceUtil;

public final class TileMap {
    private GameCanvas stage;
    private Image tileImage;
    /**
     * Left edge of the visible window in map pixels; paint reads it to decide which tiles must be
     * rendered.
     */
    public int viewX;
    public int viewY;
    public int pixelWidth;
    public int pixelHeight;
    private int tileRows;
    private int tileCols;
    private int bufferPad;
    /**
     * Cells indexed [row][col]; each int packs background and foreground tile numbers and their
     * transforms, and its sign bit is the solidity that isSolid reads.
     */
    private int[][] tiles;
    private Image buffer;
    private Graphics bufferGraphics;
    /**
     * startCol to endRow is the inclusive tile range already drawn into buffer; paint compares the
     * new view against it to find newly exposed tiles.
     */
    private int startCol;
    private int startRow;
    private int endCol;
    private int endRow;

    public TileMap(GameCanvas stage) {
        this.stage = stage;
    }

    protected final void loadMap(int mapId) {
        try {
            DataInputStream stream;
            short header;
            // The path is /map/ plus the id plus .map, so id 3 reads /map/3.map; a negative
            // leading short means a tileset header follows.
            if ((header = (stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/map/").append(mapId).append(".map").toString()))).readShort()) < 0) {
                // the first string is skipped, the second names the tileset image
                ResourceUtil.readString(stream);
                String tilesetName = ResourceUtil.readString(stream);
                this.tileImage = ResourceUtil.loadImage(new StringBuffer().append("/map/").append(tilesetName).toString());
            }

            this.tileCols = stream.readShort();
            this.tileRows = stream.readShort();
            this.bufferPad = stream.readByte();
            this.bufferPad = stream.readByte();
            // Cells follow in the stream row by row, one int each.
            this.tiles = new int[this.tileRows][this.tileCols];

            for(int row = 0; row < this.tileRows; ++row) {
                for(int col = 0; col < this.tileCols; ++col) {
                    this.tiles[row][col] = stream.readInt();
                }
            }

            int objectCount;
            // The count is an unsigned byte, so a read of -56 becomes 200.
            if ((objectCount = stream.readByte()) < 0) {
                objectCount += 256;
            }

            for(int index = 0; index < objectCount; ++index) {
                byte type = stream.readByte();
                // The second byte of each object record is read and discarded.
                stream.readByte();
                short objectX = stream.readShort();
                short objectY = stream.readShort();
                // Objects placed beyond the map's pixel size are dropped. The type picks the list:
                // below 50 goes to offscreen, 50 to 52 to backdrops, 53 to 59 to clouds, and
                // 60 and up becomes a MobileEnemy in offscreen.
                if (objectX <= this.tileCols << 4 && objectY <= this.tileRows << 4) {
                    if (type < 50) {
                        this.stage.offscreen.addElement(new FixedEnemy(this.stage, type, objectX, objectY));
                    } else if (type < 53) {
                        this.stage.backdrops.addElement(new FixedEnemy(this.stage, type, objectX, objectY));
                    } else if (type < 60) {
                        this.stage.clouds.addElement(new FixedEnemy(this.stage, type, objectX, objectY));
                    } else {
                        this.stage.offscreen.addElement(new MobileEnemy(this.stage, type, objectX, objectY));
                    }
                }
            }

            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.initBuffer();
    }

    private final void initBuffer() {
        // With 20 columns and 30 rows the map is 320 by 480 pixels, so the view starts
        // horizontally centred at x 72 with its bottom on the map's bottom at y 272.
        this.pixelWidth = this.tileCols << 4;
        this.pixelHeight = this.tileRows << 4;
        this.viewX = (this.pixelWidth - 176) / 2;
        this.viewY = this.pixelHeight - 208;
        // The cache is created once and reused by later loadMap calls; it is the screen size plus
        // the pad on each axis.
        if (this.buffer == null) {
            this.buffer = Image.createImage(176 + this.bufferPad, 208 + this.bufferPad);
            this.bufferGraphics = this.buffer.getGraphics();
        }

        this.clampView();
    }

    public final void release() {
        this.tileImage = null;
        this.tiles = null;
        this.buffer = null;
        this.bufferGraphics = null;
    }

    /**
     * Keeps the window inside the map, then computes its inclusive tile range and renders all of
     * it; with viewX 72 the range is columns 4 to 15.
     */
    private void clampView() {
        if (this.viewX < 0) {
            this.viewX = 0;
        }

        if (this.viewY < 0) {
            this.viewY = 0;
        }

        if (this.viewX > this.pixelWidth - 176) {
            this.viewX = this.pixelWidth - 176;
        }

        if (this.viewY > this.pixelHeight - 208) {
            this.viewY = this.pixelHeight - 208;
        }

        this.startCol = this.viewX >> 4;
        this.startRow = this.viewY >> 4;
        this.endCol = this.viewX + 176 >> 4;
        this.endRow = this.viewY + 208 >> 4;
        this.renderTiles(this.startCol, this.startRow, this.endCol, this.endRow);
    }

    private void blitBuffer(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
        // Clipping to the destination rectangle and offsetting the whole cache image puts cache
        // pixel (srcX, srcY) at (destX, destY) and shows only that part; the clip is then reset to
        // the full screen.
        g.setClip(destX, destY, width, height);
        g.drawImage(this.buffer, destX - srcX, destY - srcY, 0);
        g.setClip(0, 0, 176, 208);
    }

    public final boolean isSolid(int x, int y) {
        // Points outside the map count as solid, so movement stops at the edges; inside, a cell is
        // solid when its int is negative.
        return x < 0 || x >= this.pixelWidth || y < 0 || y >= this.pixelHeight || this.tiles[y >> 4][x >> 4] < 0;
    }

    private void renderTiles(int fromCol, int fromRow, int toCol, int toRow) {
        // Cache positions wrap modulo these counts, so map cell (col, row) is drawn in cache cell
        // (col % bufferCols, row % bufferRows).
        int bufferCols = this.buffer.getWidth() >> 4;
        int bufferRows = this.buffer.getHeight() >> 4;

        // Each cell is first cleared to the white of a fresh buffer, so an empty tile, or one with
        // no background, shows nothing of the tile that wrapped into the cell before it.
        this.bufferGraphics.setColor(0xffffff);
        // Ranges are inclusive and stop at the map's last row or column.
        for(int row = fromRow; row <= toRow && row < this.tileRows; ++row) {
            for(int col = fromCol; col <= toCol && col < this.tileCols; ++col) {
                this.bufferGraphics.fillRect(col % bufferCols << 4, row % bufferRows << 4, 16, 16);
                int tile;
                // A zero cell stays as cleared. For 0x00120305 the background is index 4 with
                // transform 2 and the foreground is index 2 with transform 1.
                if ((tile = this.tiles[row][col]) != 0) {
                    // low byte: background tile index + 1, bits 16-19: its transform
                    int backTransform = (tile & 0xf0000) >> 16;
                    int backIndex;
                    if ((backIndex = (tile & 0xff) - 1) > -1) {
                        int drawX = col % bufferCols << 4;
                        int drawY = row % bufferRows << 4;
                        // The index is multiplied by 16 before it is passed with the cache
                        // position, the pad and the transform.
                        ResourceUtil.drawTile(this.bufferGraphics, this.tileImage, drawX, drawY, backIndex << 4, 0, this.bufferPad, this.bufferPad, backTransform);
                    }

                    // second byte: foreground tile index + 1, bits 20-23: its transform
                    int frontTransform = (tile & 0xf00000) >> 20;
                    int frontIndex;
                    if ((frontIndex = ((tile & 0xff00) >> 8) - 1) > -1) {
                        int drawX = col % bufferCols << 4;
                        int drawY = row % bufferRows << 4;
                        ResourceUtil.drawTile(this.bufferGraphics, this.tileImage, drawX, drawY, frontIndex << 4, 0, this.bufferPad, this.bufferPad, frontTransform);
                    }
                }
            }
        }

    }

    public final void paint(Graphics g) {
        int firstCol = this.viewX >> 4;
        int firstRow = this.viewY >> 4;
        int lastCol = this.viewX + 176 >> 4;
        int lastRow = this.viewY + 208 >> 4;
        // Only columns that entered the view are rendered: moving right renders endCol+1 to
        // lastCol, moving left renders firstCol to startCol-1, each over the new row range.
        if (firstCol != this.startCol || lastCol != this.endCol) {
            if (lastCol > this.endCol) {
                this.renderTiles(this.endCol + 1, firstRow, lastCol, lastRow);
            } else if (firstCol < this.startCol) {
                this.renderTiles(firstCol, firstRow, this.startCol - 1, lastRow);
            }

            this.startCol = firstCol;
            this.endCol = lastCol;
        }

        // Rows are handled the same way, across the new column range set just above.
        if (firstRow != this.startRow || lastRow != this.endRow) {
            if (lastRow > this.endRow) {
                this.renderTiles(firstCol, this.endRow + 1, lastCol, lastRow);
            } else if (firstRow < this.startRow) {
                this.renderTiles(firstCol, firstRow, lastCol, this.startRow - 1);
            }

            this.startRow = firstRow;
            this.endRow = lastRow;
        }

        // the buffer wraps around, so the view is drawn in up to four parts
        int bufferWidth = this.buffer.getWidth();
        int bufferHeight = this.buffer.getHeight();
        // With a 192-pixel-wide cache, viewX 100 gives left 100 and right 84, so the view wraps:
        // 92 pixels come from cache x 100 to screen x 0 and 84 pixels from cache x 0 to screen x
        // 92.
        int left = this.viewX % bufferWidth;
        int top = this.viewY % bufferHeight;
        int right = (this.viewX + 176) % bufferWidth;
        int bottom = (this.viewY + 208) % bufferHeight;
        // left <= right means the visible span does not cross the cache's edge on that axis.
        boolean fitsHorizontally = left <= right;
        boolean fitsVertically = top <= bottom;
        if (fitsHorizontally && fitsVertically) {
            this.blitBuffer(g, left, top, 176, 208, 0, 0);
        } else if (fitsVertically) {
            int leftWidth = bufferWidth - left;
            this.blitBuffer(g, left, top, leftWidth, 208, 0, 0);
            this.blitBuffer(g, 0, top, right, 208, leftWidth, 0);
        } else if (fitsHorizontally) {
            int topHeight = bufferHeight - top;
            this.blitBuffer(g, left, top, 176, topHeight, 0, 0);
            this.blitBuffer(g, left, 0, 176, bottom, 0, topHeight);
        } else {
            int leftWidth = bufferWidth - left;
            int topHeight = bufferHeight - top;
            this.blitBuffer(g, left, top, leftWidth, topHeight, 0, 0);
            this.blitBuffer(g, 0, top, right, topHeight, leftWidth, 0);
            this.blitBuffer(g, left, 0, leftWidth, bottom, 0, topHeight);
            this.blitBuffer(g, 0, 0, right, bottom, leftWidth, topHeight);
        }
    }
}
