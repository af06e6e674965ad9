/*
 * Plays each job of the game end to end from the splash screen, through key presses and stepped
 * frames. Reflection is used only to set menu cursors, hit points and counters, or to rerun chance
 * outcomes. The state number is checked after nearly every key, so a wrong transition fails at the
 * step that caused it. Saves go through the emulator's in-memory record store. boot(true) restarts
 * the game over that same store, so a later boot can load what an earlier one wrote.
 */
package game;

import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/**
 * One test per job the game does for a player, each driven from the game's start through its
 * keys and its loop.
 */
public class JobsTest extends GameTestBase
{
    @Test
    public void job1SplashTitleAndMainMenu() {
        // A fresh game paints state 1 white. Ten frames reach state 2 and twenty more state 3,
        // whose top-left pixel is the title colour 0x0D90CD.
        draw();
        assertEquals(1, state());
        assertEquals("white splash", 0xFFFFFF, pixel(0, 0));
        step(10);
        assertEquals(2, state());
        step(20);
        assertEquals(3, state());
        assertEquals("title colour", 0x0D90CD, pixel(0, 0));
        // After thirty idle frames one FIRE reaches the main menu, state 7, which keeps the title
        // colour.
        step(30);
        press(FIRE);
        assertEquals(7, state());
        assertEquals(0x0D90CD, pixel(0, 0));
    }

    @Test
    public void job2NewGameNamePasswordAndMap1() {
        toMenu();
        press(FIRE);
        assertEquals(9, state());
        // LSOFT opens the name form. The six-character name is refused with an Alert, while the
        // four-character one returns the display to the game screen and becomes the hero's name.
        press(LSOFT);
        submitForm("一二三四五六");
        assertTrue("a name wider than 10 is refused", current() instanceof Alert);
        press(LSOFT);
        submitForm("哪吒ab");
        assertSame(gs, current());
        assertEquals("哪吒ab", gs.player.playerName);
        press(FIRE);
        assertEquals(30, state());
        press(LSOFT);
        // A refused password shows an Alert, leaves inputText null and keeps the starting level
        // 10.
        submitForm("0c0400");
        assertTrue("a wrong password is refused", current() instanceof Alert);
        assertNull(get(gs, "inputText"));
        assertEquals(10, gs.player.level);
        press(LSOFT);
        // passcode(12, 5000, 4) is level "0c", then checksum (12−4)&(5000−4)&0xFF = 8&0x84 = 0 as
        // "00", then gold "1388", giving "0c001388".
        submitForm(passcode(12, 5000, 4));
        assertEquals(12, gs.player.level);
        assertEquals(5000, gs.player.gold);
        press(FIRE);
        awaitMap(1);
        assertEquals(12, gs.player.level);
        assertNotNull(GameWorld.getInstance().walkGrid);
    }

    @Test
    public void job3WalkBlockedCellAndExit() {
        toMap();
        Rect at = gs.player.getBounds();
        int[] free = freeCell();
        // On a free cell facing 1, one walk moves the hero 10 px right and 10 px down.
        faceCell(free[0], free[1], 1);
        int x = at.left, y = at.top;
        walk(1);
        assertEquals(x + 10, at.left);
        assertEquals(y + 10, at.top);

        // Cell (39, 10) facing 0 probes the map's border, so the hero's position must not change.
        faceCell(39, 10, 0);
        x = at.left;
        y = at.top;
        walk(0);
        assertEquals("the border stops the hero", x, at.left);
        assertEquals(y, at.top);

        // map 1's exit to map 2 sits at (240, 20): cell (23, 0)
        faceCell(23, 0, 0);
        // The step onto the exit paints the loading screen black at once; map 2 then places the
        // hero at (40, 320).
        press(WALK[0]);
        assertEquals("loading screen", 0x000000, pixel(0, 0));
        awaitMap(2);
        assertEquals(40, at.left);
        assertEquals(320, at.top);
    }

    @Test
    public void job4TreasureOpensOnceAndGivesItsRoll() {
        toMap();
        // The first active event is used as the box. Setting its third value to 1 re-arms it on
        // each pass, and opening it must set that value to -1.
        short[] spot = GameScreen.activeEvents[0];
        Player2 p = gs.player;
        boolean gold = false;
        // Opens the box up to 40 times until a gold result appears, checking each outcome against
        // its own effect on the hero.
        for (int i = 0; i < 40 && !gold; i++) {
            spot[2] = 1;
            p.hp = 300;
            int money = p.gold, bag = p.inventory.size(), gear = 0;
            for (int id = 20; id <= 34; id++) gear += count(id);
            faceSpot(spot[0], spot[1], 0);
            press(WALK[0]);
            String m = message();
            assertEquals("used up", -1, spot[2]);
            // The branch is chosen by the message text. "箱子爆炸" costs 90 hp. A message ending in
            // "金钱" adds gold. One starting with "得到" adds gear. The empty-box message leaves bag
            // and gold unchanged.
            if (m.equals("箱子爆炸")) {
                assertEquals(300 - 90, p.hp);
            } else if (m.endsWith("金钱")) {
                gold = true;
                // For "得到50金钱", substring(2, length − 2) gives 50, which must equal the gold
                // gained.
                assertEquals(m, money + Integer.parseInt(m.substring(2, m.length() - 2)), p.gold);
            } else if (m.startsWith("得到")) {
                // gear held the count of items 20..34 before opening; subtracting the counts after
                // must give -1, so exactly one piece was added.
                for (int id = 20; id <= 34; id++) gear -= count(id);
                assertEquals("one piece of gear", -1, gear);
            } else {
                assertEquals("悲剧！空的！", m);
                assertEquals(bag, p.inventory.size());
                assertEquals(money, p.gold);
            }
            closeMessage();
            settle();
        }
        assertTrue(gold);
        // Probing 10 px up-left of the used box must find no event, -1.
        assertEquals("the box opens once", -1, gs.triggerEvent(spot[0] - 10, spot[1] - 10, 0));
    }

    @Test
    public void job5RandomBattleWinResultsLevelUpAndDefeat() {
        toMap();
        Player2 p = gs.player;
        encounter();
        int hp = p.hp;
        Fighter first = enemy(0);
        // 5000 hp keeps the first enemy alive through the first round, so both the hero's hit and
        // the enemies' reply can be seen.
        first.hp = 5000;
        attackRound();
        assertTrue("the hero hit", first.hp < 5000);
        assertTrue("the enemies hit back", p.hp < hp);
        // Up to six more rounds with every enemy at 1 hp and the hero healed, until the battle
        // state 6 is left.
        for (int i = 0; i < 6 && state() == 6; i++) {
            for (int e = 0; e < enemies(); e++) enemy(e).hp = 1;
            p.hp = p.maxHp;
            attackRound();
        }
        assertEquals("results", 14, state());
        GameParams stats = enemy(0).stats;
        int n = enemies();
        short exp = (Short) get(gs, "expReward"), money = (Short) get(gs, "goldReward");
        short[] expRange = (short[]) stats.values.get(new Byte((byte) 6)), goldRange = (short[]) stats.values.get(new Byte((byte) 13));
        // Every enemy is taken to share the first's ranges, so n enemies give n times key 6's
        // range: three enemies at 10..14 give 30..42.
        assertTrue(exp >= n * expRange[0] && exp <= n * expRange[1]);
        assertTrue(money >= n * goldRange[0] && money <= n * goldRange[1]);
        Vector drops = (Vector) get(gs, "elements");
        Hashtable want = new Hashtable();
        for (int i = 0; i < drops.size(); i++) {
            ItemSlot d = (ItemSlot) drops.elementAt(i);
            Integer id = new Integer(d.item.getByte(1));
            // want maps each dropped id to the count expected after collecting: the current bag
            // count plus every drop of that id, summed over repeats.
            want.put(id, new Integer((want.containsKey(id) ? ((Integer) want.get(id)).intValue() : count(id.intValue())) + d.count));
        }
        // Exp is set one below levelTable[1][0], so collecting any exp raises the hero to level
        // 11.
        p.expRequired = p.levelTable[1][0] - 1;
        int gold = p.gold, points = p.magicPoints;
        press(RSOFT);
        assertEquals(p.levelTable[1][0] - 1 + exp, p.expRequired);
        assertEquals(gold + money, p.gold);
        for (java.util.Enumeration e = want.keys(); e.hasMoreElements();) {
            Integer id = (Integer) e.nextElement();
            // Stacks stop at 99, so an expected count above 99 must read 99.
            assertEquals("drop " + id, Math.min(99, ((Integer) want.get(id)).intValue()), count(id.intValue()));
        }
        assertEquals(11, p.level);
        closeMessage();
        assertEquals("status points", 15, state());
        // The level-up message leads to the status points screen and adds five points.
        assertEquals(points + 5, p.magicPoints);

        // Two RSOFTs return to the map. The second battle leaves the hero at 1 hp, so the enemies'
        // turn ends in the defeat screen, and FIRE there returns to the main menu.
        press(RSOFT, RSOFT);
        settle();
        encounter();
        enemy(0).hp = 5000;
        p.hp = 1;
        attackRound();
        step(10);
        assertEquals("defeat screen", 17, state());
        press(FIRE);
        assertEquals(7, state());
    }

    /** From the map: '#', down to the item, 5, 5 on the hero; returns the message. */
    String useFromBag(int id) {
        // '#' opens the bag in state 16. DOWN passes every slot before the wanted id, FIRE selects
        // it (state 20), and a second FIRE uses it on the hero.
        press('#');
        assertEquals(16, state());
        for (int i = 0; i < gs.player.inventory.size(); i++)
            if (((ItemSlot) gs.player.inventory.elementAt(i)).item.getByte(1) != id) press(DOWN); else break;
        press(FIRE);
        assertEquals(20, state());
        press(FIRE);
        String m = message();
        closeMessage();
        // Two RSOFTs leave the bag for the map.
        press(RSOFT, RSOFT);
        assertEquals(4, state());
        return m;
    }

    @Test
    public void job6ItemScreenPotionGearAndRefusals() {
        toMap();
        Player2 p = gs.player;
        give(1, 2);
        p.hp = 100;
        assertEquals("HP值得到提高", useFromBag(1));
        // The potion restores key 12 percent of max hp, capped at max: with max 500 and 30
        // percent, 100 + 150 gives 250.
        assertEquals(Math.min(p.maxHp, 100 + item(1).getByte(12) * p.maxHp / 100), p.hp);
        assertEquals(1, count(1));

        // At level 27 both helmets 20 and 25 can be worn; wearing 25 over 20 returns 20 to the
        // bag.
        p.setLevel(27);
        give(20, 1);
        give(25, 1);
        assertEquals("换上了" + item(20).getString(2), useFromBag(20));
        assertSame(item(20), p.helmet);
        assertEquals(0, count(20));
        useFromBag(25);
        assertSame(item(25), p.helmet);
        assertEquals("the old one back in the bag", 1, count(20));

        int high = 20;
        // Finds the gear 20..34 with the highest key 4 requirement and puts the hero one level
        // below it. The refusal names that level and the item stays in the bag.
        for (int id = 21; id <= 34; id++) if (item(id).getByte(4) > item(high).getByte(4)) high = id;
        int need = item(high).getByte(4);
        give(high, 1);
        p.level = (byte) (need - 1);
        assertEquals("需要等级达到" + need + "级", useFromBag(high));
        assertEquals(1, count(high));
        give(35, 1);
        // Item 35 is refused as not usable and stays in the bag.
        assertEquals("宝物不可使用", useFromBag(35));
        assertEquals(1, count(35));
    }

    @Test
    public void job7StatusPointsSpentAndTakenBack() {
        toMap();
        Player2 p = gs.player;
        p.magicPoints = 3;
        p.weapon = item(23);
        p.armor = item(21);
        int atk = p.baseAtk, magic = p.baseDefense;
        // '*' opens state 19 and FIRE enters the points screen, state 15.
        press('*');
        assertEquals(19, state());
        press(FIRE);
        assertEquals(15, state());
        // UP spends a point on the selected stat and RIGHT moves to the second stat, so two points
        // are spent, one on each.
        press(UP);
        press(RIGHT);
        press(UP);
        assertEquals(atk + 1, p.baseAtk);
        assertEquals(magic + 1, p.baseDefense);
        assertEquals(1, p.magicPoints);
        // DOWN returns a point but never below the value held on entering the screen, so the
        // second DOWN changes nothing.
        press(DOWN, DOWN);
        assertEquals("back to the snapshot, no further", magic, p.baseDefense);
        assertEquals(2, p.magicPoints);
        press(LEFT, DOWN, DOWN);
        assertEquals(atk, p.baseAtk);
        assertEquals(3, p.magicPoints);
        // UP spends a point and RSOFT leaves. On re-entry the snapshot includes that point, so
        // DOWN cannot take it back.
        press(UP, RSOFT);
        assertEquals(19, state());
        press(FIRE, DOWN);
        assertEquals("a new snapshot after leaving", atk + 1, p.baseAtk);
    }

    @Test
    public void job8InGameMenu() throws Exception {
        toMap();
        // LSOFT opens the in-game menu, state 13; with the cursor reset to 0, FIRE resumes the
        // map.
        press(LSOFT);
        assertEquals(13, state());
        set(gs, "frameIndex", 0);
        press(FIRE);
        assertEquals("continue", 4, state());
        // The second entry saves and writes the "role" record; after that message the next entry
        // toggles music off, and FIRE toggles it on again.
        press(LSOFT, DOWN, FIRE);
        assertEquals("存档成功", message());
        assertNotNull(record());
        closeMessage();
        press(DOWN, FIRE);
        assertEquals(Boolean.FALSE, get(MusicPlayer.getInstance(), "enabled"));
        press(FIRE);
        assertEquals(Boolean.TRUE, get(MusicPlayer.getInstance(), "enabled"));
        // The next entry opens help, state 10, and RSOFT comes back to the menu. Two rows further,
        // exit sets quitRequested; the entry just above it returns to the main menu.
        press(DOWN, FIRE);
        assertEquals("help", 10, state());
        press(RSOFT);
        assertEquals(13, state());
        press(DOWN, DOWN, FIRE);
        assertTrue("exit stops the loop", gs.quitRequested);
        press(UP, FIRE);
        assertEquals("main menu", 7, state());
    }

    @Test
    public void job9SaveAndLoadFieldByField() throws Exception {
        toMenu();
        set(gs, "frameIndex", 1);
        // With the cursor on 1, loading when no record exists shows a message instead of a map.
        press(FIRE);
        assertEquals("没有存档", message());
        closeMessage();

        // boot(true) keeps the store, so the save written below survives into the next boot.
        boot(true);
        toMap();
        Player2 p = gs.player;
        p.playerName = "小龙";
        p.setLevel(14);
        p.expRequired = 5100;
        p.baseAtk = 31;
        p.baseDefense = 32;
        p.hp = 333;
        p.spirit = 21;
        p.baseSpirit = 33;
        p.magicPoints = 7;
        p.gold = 123456;
        Player2.sharedFlag = 2;
        p.stage = 17;
        p.stageExp = 11500;
        p.partner.hp = 444;
        Player2.partnerRing = item(22);
        p.helmet = item(25);
        p.accessory = item(44);
        p.weapon = item(33);
        give(1, 3);
        give(40, 9);
        short[] codes = codes();
        codes[3] = 7;
        codes[15] = -2;
        ((boolean[]) get(gs, "flags"))[13] = true;
        set(gs, "iceBirdKills", 28);
        set(gs, "difficulty", 3);
        set(gs, "columns", 2);
        set(gs, "eventTriggered", true);
        faceCell(freeCell()[0], freeCell()[1], 2);
        int x = p.getBounds().left, y = p.getBounds().top;
        // saveGame(1) writes every field set above. The next boot loads it from the main menu, and
        // each value is compared field by field.
        gs.saveGame(1);

        boot(true);
        toMenu();
        set(gs, "frameIndex", 1);
        press(FIRE);
        awaitMap(1);
        p = gs.player;
        assertEquals("小龙", p.playerName);
        assertEquals(x, p.getBounds().left);
        assertEquals(y, p.getBounds().top);
        assertEquals(2, p.facing);
        // maxHp is never set above, yet it must load as 810.
        assertArrayEquals(new int[] { 14, 5100, 31, 32, 333, 21, 810, 33, 7, 123456, 2, 17, 444 },
                new int[] { p.level, p.expRequired, p.baseAtk, p.baseDefense, p.hp, p.spirit, p.maxHp, p.baseSpirit,
                        p.magicPoints, p.gold, Player2.sharedFlag, p.stage, p.partner.hp });
        assertSame(item(22), Player2.partnerRing);
        // Equipment slots left unset must load as null.
        assertNull(Player2.partnerHelmet);
        assertSame(item(25), p.helmet);
        assertSame(item(44), p.accessory);
        assertSame(item(33), p.weapon);
        assertNull(p.armor);
        assertEquals(3, count(1));
        assertEquals(9, count(40));
        assertEquals(7, codes()[3]);
        assertEquals(-2, codes()[15]);
        assertTrue(((boolean[]) get(gs, "flags"))[13]);
        assertEquals((short) 28, get(gs, "iceBirdKills"));
        assertEquals((byte) 3, get(gs, "difficulty"));
        assertEquals((byte) 2, get(gs, "columns"));
        assertEquals(Boolean.TRUE, get(gs, "eventTriggered"));
        assertEquals("the partner's exp", 11500, p.stageExp);
    }

    @Test
    public void job10ScriptCommands() throws Exception {
        toMap();
        // Each line is a command number with '#'-separated arguments, run in order. The '@' in the
        // dialogue is replaced by the hero's name, as the assert on the text box shows.
        script("1#3#@，你好",
                "5#4#12",
                "6#4",
                "2#4#1#12#10",
                "9#103",
                "10#103#10",
                "7#9",
                "5#5#99",
                "8#第一章#序幕",
                "2#4#-1#0#12",
                "5#6#1",
                "19#1#2",
                "-1");
        step(1);
        assertEquals("dialogue", 5, state());
        draw();
        assertEquals(gs.player.playerName + "，你好", ((TextBox) get(gs, "actionHandler")).lines.elementAt(0).toString());
        press(FIRE);
        // After the dialogue closes, six frames leave code 4 at 13 and flag 3 set. They skip the
        // line that would set code 5 to 99 and stop at the chapter text.
        step(6);
        assertEquals(13, codes()[4]);
        assertTrue(((boolean[]) get(gs, "flags"))[3]);
        assertEquals("the jump skips line 8", 0, codes()[5]);
        assertEquals("chapter text", 12, state());
        assertEquals("序幕", ((String[]) get(gs, "messages"))[1]);
        press(FIRE);
        // A false test skips the line setting code 6, and command 19 then saves with its message.
        // Item 1 must be held twice at that point.
        step(2);
        assertEquals("a false test jumps", 0, codes()[6]);
        assertEquals("进度已存档", message());
        assertEquals(2, count(1));
        assertNotNull(record());
        closeMessage();
        step(1);
        assertEquals("back to the map", 4, state());
    }

    /** The forge as script command 12 opens it: the talisman, the item, the amount, then craft. */
    String forge(int stone, int stuff, String amount) {
        // Gives the stone and the material, then opens the forge through script command 12: state
        // 27, then 26. DOWN moves the selection until each chosen id is reached. In state 25 the
        // amount goes in one key per character, and two LSOFTs craft.
        give(stone, 1);
        give(stuff, 1);
        script("12", "-1");
        step(1);
        assertEquals(27, state());
        press(FIRE);
        assertEquals(26, state());
        set(gs, "materialIndex", 0);
        press(FIRE);
        for (int i = 0; ((ItemSlot) get(gs, "selectedItem")).item.getByte(1) != stone; i++) press(DOWN);
        press(FIRE, DOWN, FIRE);
        for (int i = 0; ((ItemSlot) get(gs, "selectedItem")).item.getByte(1) != stuff; i++) press(DOWN);
        press(FIRE, DOWN, FIRE);
        assertEquals(25, state());
        for (char c : amount.toCharArray()) press(c);
        press(LSOFT, LSOFT);
        return message();
    }

    @Test
    public void job11ForgeGivesTheRollOrRefuses() {
        toMap();
        Player2 p = gs.player;
        p.gold = 300;
        // With 300 gold an amount of 40 fails, and the stone, material and gold all stay as they
        // were.
        assertEquals("炼符失败", forge(40, 1, "40"));
        assertEquals("too little gold keeps the items", 1, count(40));
        assertEquals(1, count(1));
        assertEquals(300, p.gold);
        closeMessage();
        press(RSOFT);

        // Stone 35 with item 3 is the wrong material pair: it fails and both stay in the bag.
        assertEquals("炼符失败", forge(35, 3, "300"));
        assertEquals("wrong materials keep the items", 1, count(35));
        assertEquals(1, count(3));
        closeMessage();
        press(RSOFT);

        String m = "炼符失败";
        // Crafting may fail on a given try, so it is retried up to 20 times, each starting again
        // at 300 gold.
        for (int i = 0; i < 20 && m.equals("炼符失败"); i++) {
            p.gold = 300;
            m = forge(40, 1, "250");
            closeMessage();
            press(RSOFT);
        }
        // the 5 is a digit: 100 for the first, 88 for the one more that 250 pays for
        assertEquals("得到" + item(6).getString(2) + 2, m);
        // 300 − 100 − 88 leaves 112 gold.
        assertEquals(300 - 100 - 88, p.gold);
        assertEquals(2, count(6));

        m = "炼符失败";
        for (int i = 0; i < 20 && m.equals("炼符失败"); i++) {
            p.gold = 20000;
            // Stone 41 with item 2 and 20000 paid yields item 7, whose new stack stops at 99.
            m = forge(41, 2, "20000");
            closeMessage();
            press(RSOFT);
        }
        assertEquals("a new stack holds 99 at most, as the save's byte does", 99, count(7));
    }

    @Test
    public void job12ShopSellsGearFor8888() {
        toMap();
        Player2 p = gs.player;
        // 8887 is one short of 8888, so the shop refuses and the bag stays empty.
        p.gold = 8887;
        script("11", "-1");
        step(1);
        assertEquals("你的钱数不够$8888", message());
        assertEquals(0, p.inventory.size());
        closeMessage();
        step(1);
        // With 9000 the shop adds one gear item 20..34 and leaves 112 gold.
        p.gold = 9000;
        script("11", "-1");
        step(1);
        assertEquals(1, p.inventory.size());
        KeyValueTable gear = ((ItemSlot) p.inventory.elementAt(0)).item;
        assertTrue(gear.getByte(1) >= 20 && gear.getByte(1) <= 34);
        assertEquals("得到" + gear.getString(2), message());
        assertEquals("the price is paid", 9000 - 8888, p.gold);
    }

    @Test
    public void job13ScriptedBattleWonEndsWithPassword() throws Exception {
        toMap();
        Player2 p = gs.player;
        p.gold = 3000;
        // Command 13 with argument 2 starts a battle against actor 17; after its message, twelve
        // frames enter battle state 6.
        script("13#2", "-1");
        step(1);
        message();
        step(12);
        assertEquals(6, state());
        assertEquals(17, enemy(0).stats.getId());
        // At 1 hp the enemy falls in one round, which leads to the ending state 29 instead of the
        // results.
        enemy(0).hp = 1;
        attackRound();
        assertEquals("ending", 29, state());
        // The ending's password uses 5 as its random value. At level 10 with 3000 gold the
        // checksum is (10−5)&(2995)&0xFF = 5&0xB3 = 1, giving "0a01bb8".
        String code = passcode(p.level, p.gold, 5);
        assertEquals(code, get(gs, "nextPassword"));
        // The record then holds a -1 marker byte followed by the password as UTF, and nothing
        // after it.
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(record()));
        assertEquals("password record", -1, in.readByte());
        assertEquals(code, in.readUTF());
        assertEquals(0, in.available());
        press(FIRE);
        assertEquals(7, state());

        boot(true);
        toMenu();
        set(gs, "frameIndex", 1);
        press(FIRE);
        // After a reboot, loading that record returns straight to the ending with the same
        // password.
        assertEquals("a load shows the ending", 29, state());
        assertEquals(code, get(gs, "nextPassword"));
        // Reading from offset 1 skips the marker byte, so readUTF returns the password again.
        assertEquals(code, new java.io.DataInputStream(new java.io.ByteArrayInputStream(record(), 1, 99)).readUTF());
        press(FIRE);
        set(gs, "frameIndex", 0);
        press(FIRE, FIRE, RSOFT);
        awaitMap(1);
        // A new game's save replaces the password record with a full save, whose first byte is 0.
        gs.saveGame(1);
        assertEquals("a new game's save is a full one", 0, record()[0]);
    }

    @Test
    public void job14HelpScrollsAndReturns() {
        toMenu();
        set(gs, "frameIndex", 3);
        // With the cursor on 3, FIRE opens help, state 10.
        press(FIRE);
        assertEquals(10, state());
        TextBox help = (TextBox) get(gs, "inputHandler");
        // Each DOWN scrolls one line and UP one line back. Once atEnd is set, further DOWNs leave
        // the offset as it is.
        press(DOWN, DOWN);
        assertEquals(2, help.scrollOffset);
        press(UP);
        assertEquals(1, help.scrollOffset);
        for (int i = 0; i < 100 && !help.atEnd; i++) press(DOWN);
        int end = help.scrollOffset;
        press(DOWN);
        assertEquals("stops at the end", end, help.scrollOffset);
        press(RSOFT);
        assertEquals(7, state());
    }

    @Test
    public void job15SoundOnOffAndExit() {
        toMenu();
        set(gs, "frameIndex", 2);
        // With the cursor on 2, FIRE turns off both the screen's sound flag and the music player,
        // and FIRE again turns the music player back on.
        press(FIRE);
        assertEquals(Boolean.FALSE, get(gs, "soundEnabled"));
        assertEquals(Boolean.FALSE, get(MusicPlayer.getInstance(), "enabled"));
        press(FIRE);
        assertEquals(Boolean.TRUE, get(MusicPlayer.getInstance(), "enabled"));
        assertFalse(gs.quitRequested);
        // Two DOWNs then FIRE reach exit, which sets quitRequested.
        press(DOWN, DOWN, FIRE);
        assertTrue("exit stops the loop", gs.quitRequested);
    }
}
