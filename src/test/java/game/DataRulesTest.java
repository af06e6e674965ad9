/*
 * Checks the data rules under play. GameParams rolls exp and gold inside the ranges under keys 6
 * and 13, and builds drops from keys 7, 8, 14 and 16. ResourceLoader must read item tables, actor
 * data and script lines from /res, and the record store must hold saves that load back. Each test
 * starts from GameTestBase's fresh game. The save tests run shipped scripts through the script
 * state machine, wipe the in-memory progress, then load what the script saved.
 */
package game;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** GameParams' rolls and drops, and what ResourceLoader reads from the /res files. */
public class DataRulesTest extends GameTestBase
{
    /**
     * Turns alternating key and value arguments into a GameParams: each key must be an Integer and
     * is stored as a Byte, so params(6, range) puts range under byte key 6. An odd argument count
     * throws on the missing last value.
     */
    static GameParams params(Object... keyValues) {
        GameParams p = new GameParams();
        for (int i = 0; i < keyValues.length; i += 2) p.values.put(new Byte(((Integer) keyValues[i]).byteValue()), keyValues[i + 1]);
        return p;
    }

    @Test
    public void rollsStayInTheirRanges() {
        // Key 6 holds the exp range 10..14; key 13 holds gold 7..7, so every gold roll must be
        // exactly 7.
        GameParams p = params(6, new short[] { 10, 14 }, 13, new short[] { 7, 7 });
        boolean low = false, high = false;
        for (int i = 0; i < 200; i++) {
            short exp = p.rollExp();
            assertTrue(exp >= 10 && exp <= 14);
            // Both bounds are recorded as they appear, so a roll that can never reach 10 or 14
            // fails the check after the loop.
            low |= exp == 10;
            high |= exp == 14;
            assertEquals(7, p.rollGold());
        }
        assertTrue("both ends are reached", low && high);
    }

    @Test
    public void dropsByRangeChanceAndZodiac() {
        newPlayer();
        // Key 7 is a count range 2..2 and key 8 an item range 0..0, which the asserts show yields
        // item 1 twice. Key 14 pairs item ids with chances: 35 at 100, 36 at -1, so only 35
        // follows.
        Vector drops = params(7, new byte[] { 2, 2 }, 8, new byte[] { 0, 0 }, 14, new short[] { 35, 100, 36, -1 }).buildItems();
        assertEquals(2, drops.size());
        ItemSlot first = (ItemSlot) drops.elementAt(0), second = (ItemSlot) drops.elementAt(1);
        assertEquals(1, first.item.getByte(1));
        assertEquals(2, first.count);
        assertEquals("chance 100 always drops, -1 never", 35, second.item.getByte(1));
        GameParams zodiac = params(16, new Byte((byte) 1));
        // Rolls key 16 up to 400 times and stops as soon as one call adds a drop, so exactly one
        // zodiac item is appended.
        for (int i = 0; i < 400 && drops.size() == 2; i++) drops.addAll(zodiac.buildItems());
        assertEquals("one zodiac drop in twenty", 3, drops.size());
        int id = ((ItemSlot) drops.elementAt(2)).item.getByte(1);
        assertTrue("key 16 gives items 25 to 29", id >= 25 && id <= 29);
    }

    @Test
    public void itemAndActorTablesParse() {
        ResourceLoader rl = ResourceLoader.getInstance();
        // Items 1 to 52 must carry their own id under key 1 and a non-empty name under key 2; key
        // 3 is read only to show it parses.
        for (int id = 1; id <= 52; id++) {
            KeyValueTable t = rl.getItem(id);
            assertEquals(id, t.getByte(1));
            assertTrue(t.getString(2).length() > 0);
            t.getString(3);
        }
        assertSame("cached", rl.getItem(5), rl.getItem(5));
        // Image 5 is taken as the actor sheet, 60 pixels per column, so every actor's column must
        // lie within 1..width/60.
        int columns = rl.getImage(5).getWidth() / 60;
        for (int id = 1; id <= 17; id++) {
            GameParams a = rl.getActorData(id);
            assertEquals(id, a.getId());
            assertTrue(a.getName().length() > 0);
            assertTrue(a.getMaxHp() > 0);
            assertTrue(a.getAttackMin() <= a.getAttackMax());
            a.rollExp();
            a.rollGold();
            assertTrue("sheet column " + a.getColumn(), a.getColumn() >= 1 && a.getColumn() <= columns);
        }
        assertTrue(rl.dataLog.indexOf("1@17\n") >= 0);
    }

    @Test
    public void scriptLinesParse() {
        // Script 99 has two lines; the last has no line break yet must still come back as a line
        // of its own.
        Vector lines = ResourceLoader.getInstance().loadTextLines(99);
        assertEquals(2, lines.size());
        assertEquals("1#3#甲乙", lines.elementAt(0).toString());
        assertEquals("a last line without CR LF", "-1", lines.elementAt(1).toString());
        // Each allowed command is wrapped in commas so indexOf matches whole numbers only: ",1,"
        // cannot match inside ",12,".
        String known = ",-1,1,2,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,";
        for (int id = 1; id <= 16; id++) {
            if (id == 10) continue;
            lines = ResourceLoader.getInstance().loadTextLines(id);
            assertTrue(id + ".sc", lines.size() > 0);
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.elementAt(i).toString();
                // A leading '#' is stripped, then the command is the text before the first '#';
                // "#5#4" gives "5".
                String cmd = (line.startsWith("#") ? line.substring(1) : line).split("#")[0];
                assertTrue(id + ".sc line " + (i + 1) + ": " + line, known.indexOf("," + cmd + ",") >= 0);
            }
        }
    }

    /** Runs a shipped script as checkTileAhead starts it, then loads the save its command 19 made. */
    void runThenLoadItsSave(int script) {
        set(gs, "pendingAction", script);
        // With pendingAction set, state 11 starts the script; runScript closes its dialogue and
        // messages until the map state 4 returns.
        gs.enterState(11);
        runScript(100);
        assertEquals(4, state());
        // Clearing code 0 and every flag before loading proves the values come back from the
        // record, not from memory.
        codes()[0] = 0;
        java.util.Arrays.fill((boolean[]) get(gs, "flags"), false);
        assertEquals(0, gs.loadGame());
    }

    @Test
    public void shippedScriptsMarkTheirStepBeforeTheySave() {
        toMap();
        codes()[0] = 4;
        // Code 0 goes from 4 before script 1 to 5 after loading, so the script changed it before
        // its save command ran.
        runThenLoadItsSave(1);
        assertEquals("the partner has joined", 5, codes()[0]);

        runThenLoadItsSave(7);
        assertTrue("the sage has given", ((boolean[]) get(gs, "flags"))[7]);

        // Script 15 runs with items 35 to 39 at seven each, flag 10 set and code 0 at 7; after the
        // load, code 0 must read 12.
        for (int id = 35; id <= 39; id++) give(id, 7);
        ((boolean[]) get(gs, "flags"))[10] = true;
        codes()[0] = 7;
        runThenLoadItsSave(15);
        assertEquals("the stones' step is back", 12, codes()[0]);
    }

    @Test
    public void aLoadThatFindsNoGameClosesTheStore() throws Exception {
        // An empty record reads back as null; a cut one fails part way.
        for (byte[] data : new byte[][] { {}, { 0, 0 } }) {
            // Each pass stores one record, empty or two zero bytes, under "role". loadGame must
            // return -1 and leave the store closed, which is read through the emulator's
            // RecordStoreImpl.
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("role", true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
            assertEquals(-1, gs.loadGame());
            assertFalse(((org.microemu.util.RecordStoreImpl) rs).isOpen());
            // Deleting the store lets the next pass write its data as the only record.
            javax.microedition.rms.RecordStore.deleteRecordStore("role");
        }
    }
}
