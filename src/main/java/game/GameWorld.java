/*
 * Holds the single loaded level: its tile board, placed items, event markers and a walkability
 * grid, and paints them in depth order around the hero. loadLevel reads a map stream into the
 * board, the item arrays and walkGrid, then stamps per-level spawn codes into the grid. paint
 * translates and clips the Graphics to the viewport, draws the board and optional markers, and
 * then calls paintItems. paintItems uses findItemIndex to slot the hero between items by an x + y
 * sort key. The mark methods all write walkGrid, indexed [x / 10][y / 20], where -1 blocks a cell
 * and other negative values carry codes.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameWorld
{
    public static final int CELL_HALF = 10;
    private ResourceLoader resources = ResourceLoader.getInstance();
    private TileMap board;
    public Player2 hero;
    /**
     * itemPos, itemTypes and itemKeys are parallel arrays indexed by item and filled by loadLevel;
     * itemPos rows are {x, y}.
     */
    private short[][] itemPos;
    private byte[] itemTypes;
    /**
     * Depth key per item, equal to sortOffsetOf(type) + x + y; findItemIndex compares the hero's
     * key against these in stored order.
     */
    private short[] itemKeys;
    public Image doodadImage;
    public byte[][] walkGrid;
    private short[][] npcPos;
    private byte[] npcTypes;
    /**
     * Rows are {x, y, width, height} as read from the map; blockTypes holds the matching code.
     */
    private short[][] blockRects;
    private byte[] blockTypes;
    public Rect viewport;
    private static GameWorld instance;
    public boolean animating;
    public boolean drawItems = true;
    private boolean blinkState;
    public boolean showSpecial;
    /**
     * Rows are {x, y, code}; loadLevel passes each row to markCell for the matching level number.
     */
    private short[][] spawnsLevel1 = { { 30,  30,  50 }, { 30,  210, 51 }, { 240, 20,  52 } };
    private short[][] spawnsLevel2 = { { 30,  370, 53 }, { 210, 110, 54 }, { 310, 190, 55 }, { 130, 190, 56 }, { 180, 40,  57 } };
    public short[][] spawnsLevel3 = { { 40,  180, 58 }, { 90,  30,  59 }, { 50,  270, 60 } };
    public short[][] spawnsLevel4 = { { 30,  210, 61 }, { 320, 200, 62 } };
    public short[][] extraSpawns = { { 60,  80,  110 }, { 110, 110, 111 }, { 170, 110, 109 }, { 50,  130, 108 }, { 20,  260, 107 }, { 170, 170, 112 } };
    public short[][] waypoints = { { 50,  330 }, { 60,  340 }, { 70,  350 } };
    public short[][] exits = { { 150, 150 }, { 160, 140 }, { 170, 130 } };

    private GameWorld() {
        viewport = new Rect(0, 0, 176, 208);
    }
    
    public static GameWorld getInstance() {
        if (instance == null) {
            instance = new GameWorld();
        }
        return instance;
    }
    
    /**
     * Draws with the world point (viewport.left + 10, viewport.top + 10) placed at screen point
     * (n, n2), then restores the caller's clip and translation.
     */
    public void paint(final Graphics g, final int n, final int n2) {
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        final int translateX = g.getTranslateX();
        final int translateY = g.getTranslateY();
        // Subtracting translateX makes the total translation n - viewport.left - 10; e.g. viewport
        // left 0 and n 0 put world x 10 at screen x 0.
        g.translate(n - this.viewport.left - 10 - translateX, n2 - this.viewport.top - 10 - translateY);
        // The clip is given in world coordinates after the translate, so it covers the viewport
        // rectangle shifted by 10.
        g.setClip(this.viewport.left + 10, this.viewport.top + 10, this.viewport.width, this.viewport.height);
        this.board.paint(g);
        if (this.animating) {
            // blinking marker, toggled every fifth frame
            if (GameScreen.frameCount2 % 5L == 0L) {
                this.blinkState = !this.blinkState;
            }
            // iconY takes 50 or 56 depending on blinkState, so the marker alternates between two
            // placements every five frames.
            int iconY;
            if (this.blinkState) {
                iconY = 50;
            }
            else {
                iconY = 56;
            }
            GameScreen.drawClipped(this.resources.getImage(1), g, 63, iconY, 88, 78, 14, 8, 20);
        }
        this.paintItems(g);
        if (this.showSpecial) {
            // With both markers up, the branch above has already toggled it this frame.
            if (GameScreen.frameCount2 % 5L == 0L && !this.animating) {
                this.blinkState = !this.blinkState;
            }
            int iconY;
            if (this.blinkState) {
                iconY = 65;
            }
            else {
                iconY = 71;
            }
            GameScreen.drawClipped(this.resources.getImage(1), g, 153, iconY, 88, 78, 14, 8, 20);
            GameScreen.drawClipped(this.resources.getImage(5), g, 150, 80, 240, 0, 20, 40, 20);
        }
        g.translate(translateX - g.getTranslateX(), translateY - g.getTranslateY());
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    public void paintItems(final Graphics graphics) {
        int intersects = 0;
        // The doodad sheet loads on first use; if loading throws, the field stays null and the
        // next call tries again.
        if (this.doodadImage == null) {
            try {
                this.doodadImage = Image.createImage("/res/doodad.png");
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        final short n = (short)this.findItemIndex(this.hero);
        // -1 means the hero sorts before every item, so it is drawn first, under all of them.
        if (n < 0) {
            this.paintInteractions(graphics);
        }
        graphics.setClip(this.viewport.left + 10, this.viewport.top + 10, this.viewport.width, this.viewport.height);
        while (intersects < this.itemTypes.length) {
            this.paintItem(graphics, intersects);
            if (n == intersects && this.drawItems) {
                this.paintInteractions(graphics);
            }
            ++intersects;
        }
    }
    
    /**
     * Draws each active event's marker that lies in the viewport and paints the hero, ordering the
     * two by a depth key where they overlap. Events whose third value is -1 are skipped. b makes
     * sure the hero is painted at least once, even when no event overlaps it.
     */
    private void paintInteractions(final Graphics graphics) {
        boolean b = false;
        for (int i = 0; i < GameScreen.activeEvents.length; ++i) {
            if (GameScreen.activeEvents[i][2] != -1) {
                // The viewport test uses a 20x20 box starting 10 pixels above and left of the
                // event point.
                if (this.viewport.intersects(GameScreen.activeEvents[i][0] - 10, GameScreen.activeEvents[i][1] - 10, 20, 20)) {
                    GameScreen.drawClipped(this.doodadImage, graphics, GameScreen.activeEvents[i][0], GameScreen.activeEvents[i][1], 120, 40, 20, 20, 20);
                    if (this.hero.getBounds().intersects(GameScreen.activeEvents[i][0], GameScreen.activeEvents[i][1], 20, 20)) {
                        // redraw the event marker over the hero when the hero stands behind it
                        if (this.hero.getBounds().left + 60 + this.hero.getBounds().top < GameScreen.activeEvents[i][0] + GameScreen.activeEvents[i][1] + 40) {
                            this.hero.paint(graphics);
                            b = true;
                            GameScreen.drawClipped(this.doodadImage, graphics, GameScreen.activeEvents[i][0], GameScreen.activeEvents[i][1], 120, 40, 20, 20, 20);
                        }
                        else if (this.hero.getBounds().left + 60 + this.hero.getBounds().top == GameScreen.activeEvents[i][0] + GameScreen.activeEvents[i][1] + 40) {
                            if (this.hero.getBounds().left < GameScreen.activeEvents[i][0]) {
                                this.hero.paint(graphics);
                                b = true;
                            }
                            else {
                                this.hero.paint(graphics);
                                b = true;
                                GameScreen.drawClipped(this.doodadImage, graphics, GameScreen.activeEvents[i][0], GameScreen.activeEvents[i][1], 120, 40, 20, 20, 20);
                            }
                        }
                        else {
                            // Here the hero's key is larger, so it is in front and drawn after the
                            // marker.
                            this.hero.paint(graphics);
                            b = true;
                        }
                    }
                }
            }
        }
        if (!b) {
            this.hero.paint(graphics);
        }
    }
    
    public void paintHud(final Graphics graphics) {
    }
    
    public void setViewport(final int n, final int n2, final int n3, final int n4) {
        this.viewport.left = (short)n;
        this.viewport.top = (short)n2;
        this.viewport.width = (short)n3;
        this.viewport.height = (short)n4;
    }
    
    /**
     * Opens map index through ResourceLoader and rebuilds the board, item, NPC and block arrays
     * and walkGrid. The stream holds a size byte s, a byte passed to TileMap, a skipped boolean
     * and 2*s*s tile bytes. Then come an item count with {short x, short y, byte type} each, an
     * NPC count with the same shape, and a block count with {four shorts, byte type} each. Read
     * errors are only printed; spawn marking still runs afterwards.
     */
    public void loadLevel(final int index) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(this.resources.openMapStream(index));
            final byte byte1 = dataInputStream.readByte();
            final byte byte2 = dataInputStream.readByte();
            dataInputStream.readBoolean();
            // Tile data is 2*s columns by s rows, the same shape as walkGrid.
            final byte[] array = new byte[(byte1 * byte1) << 1];
            this.walkGrid = new byte[byte1 << 1][byte1];
            // Border cells get -1 first: the first column, the top row of even columns, row 19 of
            // odd columns and column 39. The fixed 19, 20 and 39 fit a size byte of 20.
            for (int i = 0; i < this.walkGrid[0].length; ++i) {
                this.walkGrid[0][i] = -1;
            }
            for (int j = 0; j < 20; ++j) {
                this.walkGrid[j << 1][0] = -1;
            }
            for (int k = 0; k < 20; ++k) {
                this.walkGrid[(k << 1) + 1][19] = -1;
            }
            for (int l = 0; l < this.walkGrid[0].length; ++l) {
                this.walkGrid[39][l] = -1;
            }
            for (int n = 0; n < array.length; ++n) {
                array[n] = dataInputStream.readByte();
            }
            final byte byte3 = dataInputStream.readByte();
            this.itemPos = new short[byte3][2];
            this.itemTypes = new byte[byte3];
            this.itemKeys = new short[byte3];
            for (int n2 = 0; n2 < byte3; ++n2) {
                this.itemPos[n2][0] = dataInputStream.readShort();
                this.itemPos[n2][1] = dataInputStream.readShort();
                this.itemTypes[n2] = dataInputStream.readByte();
                // Each item blocks a grid cell near its position, chosen by type, before its depth
                // key is computed.
                this.markBlocked(this.itemPos[n2][0], this.itemPos[n2][1], this.itemTypes[n2]);
                // Example: a type 2 item at (40, 60) gets key 50 + 40 + 60 = 150; a type 6 item at
                // the same spot gets 190.
                this.itemKeys[n2] = (short)(this.sortOffsetOf(this.itemTypes[n2]) + this.itemPos[n2][0] + this.itemPos[n2][1]);
            }
            final byte byte4 = dataInputStream.readByte();
            this.npcPos = new short[byte4][2];
            this.npcTypes = new byte[byte4];
            for (int n3 = 0; n3 < byte4; ++n3) {
                this.npcPos[n3][0] = dataInputStream.readShort();
                this.npcPos[n3][1] = dataInputStream.readShort();
                this.npcTypes[n3] = dataInputStream.readByte();
            }
            final byte byte5 = dataInputStream.readByte();
            this.blockRects = new short[byte5][4];
            this.blockTypes = new byte[byte5];
            for (int n4 = 0; n4 < byte5; ++n4) {
                this.blockRects[n4][0] = dataInputStream.readShort();
                this.blockRects[n4][1] = dataInputStream.readShort();
                this.blockRects[n4][2] = dataInputStream.readShort();
                this.blockRects[n4][3] = dataInputStream.readShort();
                this.blockTypes[n4] = dataInputStream.readByte();
                // Codes below 100 use the checked fill, which spares blocked and special cells;
                // codes 100 and above overwrite the whole rectangle. Width and height are turned
                // into right and bottom corners here.
                if (this.blockTypes[n4] < 100) {
                    this.markRect(this.blockRects[n4][0], this.blockRects[n4][1], this.blockRects[n4][2] + this.blockRects[n4][0], this.blockRects[n4][3] + this.blockRects[n4][1], this.blockTypes[n4]);
                }
                else {
                    this.markRectChecked(this.blockRects[n4][0], this.blockRects[n4][1], this.blockRects[n4][2] + this.blockRects[n4][0], this.blockRects[n4][3] + this.blockRects[n4][1], this.blockTypes[n4], false);
                }
            }
            if (this.board != null) {
                this.board.release();
                this.board = null;
            }
            this.board = new TileMap(byte1, byte1, this.resources.getImage(6), byte2, byte2);
            int n5 = 0;
            int n6 = 0;
            final int n7 = byte1 << 1;
            // Row-major unpacking: with size 20, index 85 goes to column 85 % 40 = 5, row (85 - 5)
            // / 40 = 2.
            for (int n8 = 0; n8 < array.length; ++n8) {
                n5 = n8 % n7;
                n6 = (n8 - n5) / n7;
                this.board.setTile(n5, n6, array[n8]);
            }
            this.board.renderBuffers();
            dataInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        short[][] array2 = null;
        // Level numbers 1 to 4 select a spawn table; markCell writes without checks, so these
        // codes overwrite whatever the file left in those cells.
        switch (index) {
            case 1: {
                array2 = this.spawnsLevel1;
                break;
            }
            case 2: {
                array2 = this.spawnsLevel2;
                break;
            }
            case 3: {
                array2 = this.spawnsLevel3;
                break;
            }
            case 4: {
                array2 = this.spawnsLevel4;
                break;
            }
        }
        for (int n9 = 0; n9 < array2.length; ++n9) {
            this.markCell(array2[n9][0], array2[n9][1], array2[n9][2]);
        }
        // Level 2 also stamps the six extra spawn codes, three waypoint cells with 113 and three
        // exit cells with 114.
        if (index == 2) {
            for (int n10 = 0; n10 < this.extraSpawns.length; ++n10) {
                this.markCell(this.extraSpawns[n10][0], this.extraSpawns[n10][1], this.extraSpawns[n10][2]);
            }
            for (int n11 = 0; n11 < this.waypoints.length; ++n11) {
                this.markCell(this.waypoints[n11][0], this.waypoints[n11][1], 113);
            }
            for (int n12 = 0; n12 < this.exits.length; ++n12) {
                this.markCell(this.exits[n12][0], this.exits[n12][1], 114);
            }
        }
    }
    
    /**
     * Draws item n from its type's rectangle in the doodad sheet, skips it when it lies outside
     * the viewport, and adds a centered name label for types 2 to 5, 9 and 11.
     */
    private void paintItem(final Graphics dest, final int n) {
        int[] array = null;
        final byte b = this.itemTypes[n];
        // With drawItems off, types 1 to 5, 9 and 11 are not drawn at all, labels included.
        if (!this.drawItems && ((b >= 1 && b <= 5) || b == 9 || b == 11)) {
            return;
        }
        switch (b) {
            // Each entry is {sheet x, sheet y, width, height}; width and height also size the
            // viewport test.
            case 1: {
                array = new int[] { 0, 0, 20, 40 };
                break;
            }
            case 2: {
                array = new int[] { 0, 40, 20, 40 };
                break;
            }
            case 3: {
                array = new int[] { 20, 0, 20, 40 };
                break;
            }
            case 4: {
                array = new int[] { 20, 40, 20, 40 };
                break;
            }
            case 5: {
                array = new int[] { 40, 0, 20, 40 };
                break;
            }
            case 6: {
                array = new int[] { 60, 0, 40, 70 };
                break;
            }
            case 7: {
                array = new int[] { 120, 0, 20, 20 };
                break;
            }
            case 8: {
                array = new int[] { 120, 20, 20, 20 };
                break;
            }
            case 9: {
                array = new int[] { 40, 40, 20, 40 };
                break;
            }
            case 10: {
                array = new int[] { 100, 60, 20, 20 };
                break;
            }
            case 11: {
                array = new int[] { 140, 0, 20, 40 };
                break;
            }
        }
        if (!this.viewport.intersects(this.itemPos[n][0], this.itemPos[n][1], array[2], array[3])) {
            return;
        }
        // 0x10 | 0x4 is Graphics.TOP | Graphics.LEFT, the same anchor as the 20 used elsewhere.
        GameScreen.drawClipped(this.doodadImage, dest, this.itemPos[n][0], this.itemPos[n][1], array[0], array[1], array[2], array[3], 0x10 | 0x4);
        String name = "";
        boolean b2 = true;
        switch (b) {
            case 1: {
                b2 = false;
                break;
            }
            case 2: {
                name = "慈航道人";
                break;
            }
            case 3: {
                name = "赤精子";
                break;
            }
            case 4: {
                name = "灵宝大法师";
                break;
            }
            case 5: {
                name = "南极仙翁";
                break;
            }
            case 6:
            case 7:
            case 8:
            case 10: {
                b2 = false;
                break;
            }
            case 9: {
                name = "太乙真人";
                break;
            }
            case 11: {
                name = "雷震子";
                break;
            }
        }
        if (b2) {
            dest.setColor(255, 255, 255);
            final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            dest.setFont(font);
            final int stringWidth = font.stringWidth(name);
            final int height = font.getHeight();
            // The label is centered on x + 10 and sits one font height plus 3 pixels above the
            // item; e.g. a 48-pixel-wide name at x 40 starts at x 26.
            GameScreen.drawOutlinedText(dest, name, 16777215, 0, this.itemPos[n][0] + 10 - (stringWidth >> 1), this.itemPos[n][1] - height - 3, 20);
        }
    }
    
    /**
     * Converts a world point to {row, column} with cells 10 pixels wide and 20 tall; callers index
     * walkGrid[column][row]. Example: (35, 47) gives {2, 3}. Values are cast to byte.
     */
    public byte[] toCell(final int n, final int n2) {
        final int n3 = n / 10;
        final int n4 = n2 / 20;
        return new byte[] { (byte) n4, (byte) n3 };
    }
    
    /**
     * Moves the point down 20, then toward a diagonal neighbour: direction 0 adds (+10, -10), 1
     * adds (+10, +10), 2 adds (-10, +10) and 3 adds (-10, -10). Any other direction only moves it
     * down. Example: (40, 40) with direction 1 becomes (50, 70), cell {3, 5}.
     */
    public byte[] toCellOffset(int n, int n2, final int n3) {
        n2 += 20;
        switch (n3) {
            case 0: {
                n += 10;
                n2 -= 10;
                break;
            }
            case 1: {
                n2 += 10;
                n += 10;
                break;
            }
            case 2: {
                n2 += 10;
                n -= 10;
                break;
            }
            case 3: {
                n -= 10;
                n2 -= 10;
                break;
            }
        }
        return this.toCell(n, n2);
    }
    
    /**
     * Example: a type 2 item at (40, 60) lies in row 3, column 4, and blocks walkGrid[4][4], one
     * row below it.
     */
    public void markBlocked(final int n, final int n2, final int n3) {
        final byte[] cell = this.toCell(n, n2);
        switch (n3) {
            case 1: {
                this.walkGrid[cell[1]][cell[0] + 1] = -1;
                break;
            }
            case 6: {
                // Type 6 blocks the next column, at row + 2 on even columns and row + 3 on odd
                // ones.
                if (cell[1] % 2 == 0) {
                    this.walkGrid[cell[1] + 1][cell[0] + 2] = -1;
                    break;
                }
                this.walkGrid[cell[1] + 1][cell[0] + 3] = -1;
                break;
            }
            case 7:
            case 8:
            case 10: {
                this.walkGrid[cell[1]][cell[0]] = -1;
                break;
            }
            default: {
                this.walkGrid[cell[1]][cell[0] + 1] = -1;
                break;
            }
        }
    }
    
    /**
     * Shifts the point 10 up and left, then stores -code with no check. Example: (30, 30, 50)
     * becomes (20, 20), row 1, column 2, so walkGrid[2][1] = -50.
     */
    public void markCell(int n, int n2, final int n3) {
        n -= 10;
        n2 -= 10;
        final byte[] cell = this.toCell(n, n2);
        this.walkGrid[cell[1]][cell[0]] = (byte)(-n3);
    }
    
    /**
     * Takes corner points (n, n2) and (n3, n4), not a width and height.
     */
    public void markRect(final int n, final int n2, final int n3, final int n4, final int n5) {
        this.markRectChecked(n, n2, n3, n4, n5, true);
    }
    
    /**
     * Writes -n5 into each cell between the two corners. Columns are x / 20 doubled; the first
     * gets +1 when n / 10 is odd, and the last gets +1 when n / 10 or n3 / 10 is odd. The last
     * column and row are clamped to 39 and 19. Example: (30, 40, 70, 80) covers columns 3 to 7 and
     * rows 2 to 4.
     */
    public void markRectChecked(final int n, final int n2, final int n3, final int n4, final int n5, final boolean b) {
        int n6 = 0;
        if (n / 10 % 2 == 1) {
            ++n6;
        }
        int n7 = Math.min(n, n3) / 20 << 1;
        if (n6 != 0) {
            ++n7;
        }
        final int n8 = Math.min(n2, n4) / 20;
        int n9 = Math.max(n3, n) / 20 << 1;
        if (n3 / 10 % 2 == 1) {
            ++n6;
        }
        if (n6 != 0) {
            ++n9;
        }
        if (n9 > 39) {
            n9 = 39;
        }
        int min = Math.max(n4, n2) / 20;
        if (min > 19) {
            min = 19;
        }
        // when checked, cells that are blocked (-1) or already carry a special mark stay untouched
        for (int i = n8; i <= min; ++i) {
            for (int j = n7; j <= n9; ++j) {
                if (b) {
                    // Special marks are values below -100, written for codes above 100 such as
                    // 113.
                    if (this.walkGrid[j][i] != -1 && this.walkGrid[j][i] >= -100) {
                        this.walkGrid[j][i] = (byte)(-n5);
                    }
                }
                else {
                    this.walkGrid[j][i] = (byte)(-n5);
                }
            }
        }
    }
    
    /**
     * Array layout is {x1, y1, x2, y2, code}.
     */
    public void markRectFromArray(final int[] array) {
        this.markRect(array[0], array[1], array[2], array[3], array[4]);
    }
    
    // index of the last item drawn before the sprite in depth order, or -1
    public int findItemIndex(final AnimatedSprite animatedSprite) {
        // Positions ending in 5 are first pushed 5 right and down before the key left + top + 50
        // is built.
        int left = animatedSprite.getBounds().left;
        int top = animatedSprite.getBounds().top;
        if (left % 10 == 5) {
            left += 5;
            top += 5;
        }
        final int n2 = left + top + 50;
        int i = 0;
        // Skips items whose key is smaller, or equal when top + 40 exceeds the item's y plus
        // sortSlackOf. Stopping at the first item in front needs items stored by ascending key.
        // Example: a hero at (30, 60) has key 140 and passes a type 1 item at (40, 50), because
        // 100 > 90.
        while (i < this.itemKeys.length && (n2 > this.itemKeys[i] || (n2 >= this.itemKeys[i] && top + 40 > this.itemPos[i][1] + this.sortSlackOf(this.itemTypes[i])))) {
            ++i;
        }
        return i - 1;
    }
    
    /**
     * Type-based part of an item's depth key: 90 for type 6, 30 for types 7, 8 and 10, and 50 for
     * the rest.
     */
    public short sortOffsetOf(final int n) {
        int n2 = 0;
        switch (n) {
            case 6: {
                n2 = 90;
                break;
            }
            case 7:
            case 8:
            case 10: {
                n2 = 30;
                break;
            }
            default: {
                n2 = 50;
                break;
            }
        }
        return (short)n2;
    }
    
    /**
     * Tie-break margin used on equal keys: 70 for type 6, 20 for types 7, 8 and 10, and 40 for the
     * rest.
     */
    public short sortSlackOf(final int n) {
        int n2 = 0;
        switch (n) {
            case 6: {
                n2 = 70;
                break;
            }
            case 7:
            case 8:
            case 10: {
                n2 = 20;
                break;
            }
            default: {
                n2 = 40;
                break;
            }
        }
        return (short)n2;
    }
}
