/*
 * Checks GameWorld's walk grid, a byte array indexed [column][row] whose marks are stored as
 * negative values. toCell and toCellOffset map pixels to cells, and markCell, markBlocked,
 * markRect and markRectChecked write marks. loadLevel fills the grid, its border and spawn marks,
 * and paintItems loads the scenery image on first use. GameWorld is a single shared instance, so
 * each test sets or reloads walkGrid itself.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

/** GameWorld's walk grid: toCell, the marks, and what loadLevel writes. */
public class WorldRulesTest extends GameTestBase
{
    @Test
    public void toCellAndTheProbeAhead() {
        GameWorld w = GameWorld.getInstance();
        assertArrayEquals(new byte[] { 2, 3 }, w.toCell(35, 47));
        // Negative pixels clamp to cell 0.
        assertArrayEquals(new byte[] { 0, 0 }, w.toCell(-5, 10));
        byte[][] ahead = { { 5, 11 }, { 6, 11 }, { 6, 9 }, { 5, 9 }, { 6, 10 } };
        // For each facing 0 to 4, toCellOffset gives the cell one step away from (100, 100).
        for (int f = 0; f < 5; f++) assertArrayEquals("facing " + f, ahead[f], w.toCellOffset(100, 100, f));
    }

    @Test
    public void marksOnTheGrid() {
        GameWorld w = GameWorld.getInstance();
        byte[][] g = w.walkGrid = new byte[40][20];
        // markCell stores its value negated, so 50 at (30, 30) becomes -50 in cell [2][1].
        w.markCell(30, 30, 50);
        assertEquals(-50, g[2][1]);
        // The last argument of markBlocked picks which nearby cell is blocked, and the assertions
        // below list one blocked cell for each pattern.
        w.markBlocked(35, 47, 1);
        w.markBlocked(100, 100, 7);
        w.markBlocked(100, 100, 6);
        w.markBlocked(110, 140, 6);
        assertEquals("the cell below", -1, g[3][3]);
        assertEquals("its own cell", -1, g[10][5]);
        assertEquals("next column, two down", -1, g[11][7]);
        assertEquals("odd column, three down", -1, g[12][10]);

        g = w.walkGrid = new byte[40][20];
        // markRect fills columns 3 to 7 and rows 2 to 4 but keeps cells already marked -1 or -101,
        // and the loop checks that a one-cell margin stays 0.
        g[4][3] = -1;
        g[5][3] = -101;
        w.markRect(30, 40, 70, 80, 5);
        for (int c = 2; c <= 8; c++)
            for (int r = 1; r <= 5; r++) {
                boolean in = c >= 3 && c <= 7 && r >= 2 && r <= 4;
                int want = c == 4 && r == 3 ? -1 : c == 5 && r == 3 ? -101 : in ? -5 : 0;
                assertEquals(c + "," + r, want, g[c][r]);
            }
        // With false, markRectChecked overwrites even those kept cells.
        w.markRectChecked(30, 40, 70, 80, 120, false);
        assertEquals("unchecked overwrites", -120, g[4][3]);
        // Corners past the grid are clamped to the last column and row.
        w.markRectChecked(370, 360, 500, 500, 9, false);
        assertEquals("clamped to the grid", -9, g[39][19]);
    }

    @Test
    public void loadLevelClosesTheBorderAndPlacesSpawns() {
        GameWorld w = GameWorld.getInstance();
        // Level 1 closes both side columns fully, the top row in even columns and the bottom row
        // in odd columns, and places spawn marks from -50 upward.
        w.loadLevel(1);
        byte[][] g = w.walkGrid;
        for (int r = 0; r < 20; r++) {
            assertEquals(-1, g[0][r]);
            assertEquals(-1, g[39][r]);
        }
        for (int c = 0; c < 40; c += 2) assertEquals(-1, g[c][0]);
        for (int c = 1; c < 40; c += 2) assertEquals(-1, g[c][19]);
        assertEquals(-50, g[2][1]);
        assertEquals(-51, g[2][10]);
        assertEquals(-52, g[23][0]);
        w.loadLevel(2);
        g = w.walkGrid;
        assertEquals(-53, g[2][18]);
        assertEquals(-110, g[5][3]);
        assertEquals(-113, g[4][16]);
        assertEquals(-114, g[14][7]);
    }

    @Test
    public void firstPaintDrawsEventMarkersWithTheSceneryImage() {
        toMap();
        GameWorld w = GameWorld.getInstance();
        w.doodadImage = null;
        gs.player.setPosition(10, 0);
        // At (10, 0) the hero sorts before every item, so findItemIndex is negative.
        assertTrue("the hero sorts before every item", w.findItemIndex(gs.player) < 0);
        // A single event inside the viewport makes the first paint load doodadImage.
        GameScreen.activeEvents = new short[][] { { (short) (w.viewport.left + 20), (short) (w.viewport.top + 20), 1 } };
        w.paintItems(screen.getGraphics());
        assertNotNull(w.doodadImage);
    }
}
