/*
 * Drives GameScreen through the shared test base. Tests either call public methods directly or
 * reach private fields and methods by name with set, get and call. They then step frames, press
 * keys and read state(), message() and codes() to check the outcome. Most tests first go to the
 * map with toMap and feed events through script as '#'-separated entries closed by "-1". Random
 * outcomes such as forge rolls, treasure spots and spell hits are retried in bounded loops until
 * the branch under test appears.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * GameScreen's rules: passcodes, the forge's outcomes, treasure spots, the hold-out battle, the
 * partner's page, dialogue boxes, stones, charms, escape, refused items and spells.
 */
public class ScreenRulesTest extends GameTestBase
{
    @Test
    public void passcodeLayoutAndChecksum() {
        Player2 p = newPlayer();
        p.gold = 300;
        // The code is two hex digits of level, two of checksum, then the gold in hex: level 10 is
        // 0a and 300 gold is 12c, just as 13 is 0d and 4321 is 10e1 below.
        assertEquals("level, checksum 5 & 295, gold", "0a0512c", gs.buildSaveCode(5));
        p.setLevel(13);
        p.gold = 4321;
        String code = gs.buildSaveCode(4);
        assertEquals("0d09" + "10e1", code);
        p.setLevel(10);
        p.gold = 0;
        p.baseAtk = 30;
        // Rejected with -1: a changed checksum, a missing gold part, non-hex digits and empty
        // text. The level assertion that follows shows a rejection leaves the player unchanged.
        for (String bad : new String[] { "0d0810e1", "0d09", "0d09zz", "" })
            assertEquals(bad, -1, gs.loadPasscode(bad));
        assertEquals(10, p.level);
        // A good code restores level and gold and resets baseAtk, here from 30 to 10.
        assertEquals(0, gs.loadPasscode(code));
        assertEquals("the level from the first two digits", 13, p.level);
        assertEquals(4321, p.gold);
        assertEquals(10, p.baseAtk);
        // passcode is the base's code builder, and loading level 23 also sets that level's exp
        // threshold.
        assertEquals(0, gs.loadPasscode(passcode(23, 256, 4)));
        assertEquals("level 23's threshold", 33100, p.expRequired);
    }

    /** Crafts once with fresh materials and this much gold; returns {id, count, gold paid}. */
    int[] craft(int first, int second, int gold) {
        // Gives one of each material, sets gold to the offer and calls the private craftTalisman.
        // A fourth element, the materials still held, is added to the result, and the bag is
        // emptied so each call starts fresh.
        ItemSlot a = give(first, 1), b = give(second, 1);
        ItemSlot reward = new ItemSlot(new KeyValueTable(), (short) 0);
        gs.player.gold = gold;
        call(gs, "craftTalisman", a, b, new Integer(gold), reward);
        int kept = count(first) + count(second);
        gs.player.inventory.removeAllElements();
        // A count of 0 or below means no item, so the id is read only for a positive count.
        return new int[] { reward.count > 0 ? reward.item.getByte(1) : 0, reward.count, gold - gs.player.gold, kept };
    }

    @Test
    public void forgeOutcomes() {
        newPlayer();
        // talisman, item, gold -> reward ids (lowest, highest), count, gold paid
        int[][] wins = {
            { 40, 1, 300, 6, 6, 3, 276 }, { 41, 2, 100, 7, 7, 1, 100 }, { 42, 3, 366, 8, 8, 2, 366 },
            { 43, 4, 200, 9, 9, 1, 200 }, { 44, 5, 3888, 17, 17, 2, 3888 }, { 40, 23, 4500, 13, 15, 3, 4332 },
            { 41, 21, 2888, 10, 12, 2, 2888 }, { 36, 2, 3400, 16, 16, 2, 3388 },
            { 48, 4, 5000, 18, 18, 1, 5000 }, { 52, 34, 9000, 19, 19, 1, 8000 } };
        // Too little gold or an unsupported pair must be refused with both the gold and the
        // materials kept.
        int[][] refused = { { 40, 1, 99 }, { 40, 10, 5000 }, { 35, 3, 5000 }, { 48, 5, 9000 }, { 45, 1, 9000 }, { 20, 1, 9000 } };
        for (int[] r : refused) {
            int[] got = craft(r[0], r[1], r[2]);
            assertEquals(r[0] + "+" + r[1] + " refused", -1, got[1]);
            assertEquals("gold kept", 0, got[2]);
            assertEquals("items kept", 2, got[3]);
        }
        boolean failed = false;
        for (int[] w : wins) {
            int[] got = craft(w[0], w[1], w[2]);
            // A failed roll returns -2 and uses up the materials, so the recipe is retried up to
            // 30 times, noting that a failure was seen.
            for (int i = 0; i < 30 && got[1] == -2; i++) {
                assertEquals("a failed roll uses the items", 0, got[3]);
                failed = true;
                got = craft(w[0], w[1], w[2]);
            }
            String what = w[0] + "+" + w[1];
            assertTrue(what, got[0] >= w[3] && got[0] <= w[4]);
            assertEquals(what, w[5], got[1]);
            // Some recipes charge less than offered: 300 offered for 40+1 costs 276.
            assertEquals(what + " paid", w[6], got[2]);
            assertEquals(0, got[3]);
        }
        // If no win happened to fail, 40+1 is crafted up to 60 more times to reach the -2 branch.
        for (int i = 0; i < 60 && !failed; i++) failed = craft(40, 1, 100)[1] == -2;
        assertTrue("one roll in five fails", failed);
    }

    @Test
    public void treasureSpotsProbeAheadAndGiveTheirItem() {
        Player2 p = newPlayer();
        // Each spot is x, y and the item it holds, and faceSpot places the hero so that the spot
        // lies ahead in facing f.
        short[][] spots = { { 100, 100, 2 }, { 200, 200, 3 }, { 300, 300, 4 }, { 50, 50, 5 } };
        int[] gear = { 20, 24, 22, 21 };
        GameScreen.activeEvents = new short[4][3];
        for (int f = 0; f < 4; f++) {
            int result = 0;
            for (int i = 0; i < 40 && result == 0; i++) {
                GameScreen.activeEvents[f] = (short[]) spots[f].clone();
                faceSpot(spots[f][0], spots[f][1], f);
                // A probe 20 pixels to the side misses the spot and returns -1.
                assertEquals("a spot not ahead", -1, gs.triggerEvent(p.getBounds().left + 20, p.getBounds().top, f));
                // A hit sets the spot's item to -1 even when the spot was empty and gave only a
                // message, so the spot is copied back before each retry.
                result = gs.triggerEvent(p.getBounds().left, p.getBounds().top, f);
                assertEquals(-1, GameScreen.activeEvents[f][2]);
                if (result == 0) assertEquals("悲剧！空的！", message());
                press(FIRE);
            }
            assertEquals(spots[f][2], result);
            // gear[f] is the id each facing's spot must add exactly once.
            assertEquals(1, count(gear[f]));
        }
    }

    @Test
    public void guardedBattleLostOnActionPointsGoesBackToTheMap() {
        toMap();
        Player2 p = gs.player;
        script("13#2", "-1");
        // Script entry 13 opens the hold-out battle in state 6.
        step(13);
        assertEquals(6, state());
        p.actionPoints = 0;
        enemy(0).hp = 5000;
        // With no action points and an enemy too strong to fall, one round loses the battle and
        // returns to map state 4 with player state 0.
        attackRound();
        assertEquals(4, state());
        assertEquals(0, p.state);
        assertEquals("the partner's stage stays", 15, p.stage);
        assertEquals(13, codes()[0]);
        // On the next frame pendingAction carries the flow on to script 11.
        step(1);
        assertEquals("script 11 follows", 11, state());
        assertEquals((short) 11, get(gs, "pendingAction"));
        p.getPartnerAttack();
    }

    @Test
    public void partnerPageAtTheLastStage() {
        Player2 p = newPlayer();
        p.stage = 25;
        p.prepareBattleData();
        // Stage 25 is the last; the test passes if state 15 draws at column 1 without throwing.
        gs.enterState(15);
        set(gs, "column", 1);
        draw();
    }

    @Test
    public void dialogueBoxPagesTwoLinesWithoutTheFrame() {
        toMap();
        script("1#3#一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十", "-1");
        // Entry 1 with long text opens a TextBox in state 5 without the hint frame, and the text
        // runs past three lines.
        step(1);
        assertEquals(5, state());
        TextBox box = (TextBox) get(gs, "actionHandler");
        assertFalse(box.showHint);
        assertTrue(box.lines.size() > 3);
        // Without the hint each DOWN moves two lines, and the map stays visible above the box.
        press(DOWN);
        assertEquals(2, box.scrollOffset);
        assertTrue("the map shows above the box", pixel(170, 100) != 0x87EBFF);
    }

    @Test
    public void keyThatClosesAChapterCardLeavesTheNextLineOpen() {
        toMap();
        script("8#第一章#下山", "1#1#下一句", "-1");
        // Entry 8 shows a chapter card in state 12, and the FIRE that closes it is still held when
        // the dialogue opens.
        step(1);
        assertEquals(12, state());
        gs.keyPressed(FIRE);
        step(3);
        assertEquals("the held key does not close the line", 5, state());
        gs.keyReleased(FIRE);
    }

    @Test
    public void stonesRunScriptsForTheFirstAndFourthAndTheCountIsSavedAndReset() throws Exception {
        toMap();
        Player2 p = gs.player;
        p.gold = 9000;
        set(gs, "pendingAction", 6);
        for (int n = 2; n <= 4; n++) {
            // Saving just before the fourth stone stores a count of 3, which is read back after
            // the reboot.
            if (n == 4) gs.saveGame(1);
            set(gs, "choice2", n);
            set(gs, "hasMissingStone", true);
            set(gs, "dialogOpen", false);
            // Stones 2 and 3 return to the map with pendingAction kept at 6, while stone 4 opens
            // dialogue with pendingAction 13, and no gold is spent in any case.
            step(1);
            closeMessage();
            step(1);
            assertEquals("stone " + n, n == 4 ? 5 : 4, state());
            assertEquals((short) (n == 4 ? 13 : 6), get(gs, "pendingAction"));
            assertEquals(9000, p.gold);
        }
        assertEquals(12, codes()[0]);

        // Reboots with the save and loads it from menu frame 1, then starts a new game through
        // frames 4 and 0, which must reset the count to 0.
        boot(true);
        toMenu();
        set(gs, "frameIndex", 1);
        press(FIRE);
        awaitMap(1);
        assertEquals("the count is loaded", (byte) 3, get(gs, "choice2"));
        press(LSOFT);
        set(gs, "frameIndex", 4);
        press(FIRE);
        assertEquals(7, state());
        set(gs, "frameIndex", 0);
        press(FIRE, FIRE, RSOFT);
        awaitMap(1);
        assertEquals("a new game starts from none", (byte) 0, get(gs, "choice2"));
    }

    @Test
    public void firstAttackCharmInBattleEndsTheTurn() {
        toMap();
        encounter();
        set(gs, "selectedItem", give(10, 1));
        set(gs, "actingUnit", gs.player);
        set(gs, "gamePhase", (short) 4);
        // Using item 10 in battle phase 4 finishes the player's turn.
        call(gs, "handleBattleKey", FIRE, Canvas.FIRE);
        assertTrue("item 10 ends the turn", gs.player.finished);
    }

    @Test
    public void escapeFromTheHoldOutEndsIt() {
        toMap();
        Player2 p = gs.player;
        script("13#2", "-1");
        step(13);
        assertTrue(p.guarding);
        // Presses FIRE, steering to entry 3 of phase 32 whenever the battle state returns, until
        // the map is back; the hold-out then no longer marks the player as guarding.
        for (int i = 0; i < 60 && state() != 4; i++) {
            if (state() == 6) {
                set(gs, "gamePhase", (short) 32);
                set(gs, "menuIndex", 3);
            }
            press(FIRE);
        }
        assertEquals(4, state());
        assertFalse("later battles are ordinary", p.guarding);
    }

    @Test
    public void itemTheTargetCannotUseIsRefusedAndTheTurnKept() {
        toMap();
        set(gs, "columns", 2);
        encounter();
        set(gs, "selectedItem", give(2, 1));
        set(gs, "actingUnit", gs.player);
        set(gs, "currentScreen", gs.player.partner);
        set(gs, "gamePhase", (short) 4);
        // Item 2 aimed at the partner is refused with a message, stays in the bag after 20 frames,
        // and the turn is not finished.
        call(gs, "handleBattleKey", FIRE, Canvas.FIRE);
        assertEquals("十娘无法使用", message());
        step(20);
        assertEquals(1, count(2));
        assertFalse(gs.player.finished);
    }

    @Test
    public void thirdSpellHoldsTheInputUntilItIsThrown() {
        toMap();
        encounter();
        // Level 25 and 100 spirit allow the third spell, and enabled stays false until its frames
        // finish, which blocks a second action.
        gs.player.level = 25;
        gs.player.spirit = 100;
        int hp = enemy(0).hp;
        set(gs, "showMenu", true);
        set(gs, "choiceIndex", 2);
        call(gs, "handleBattleKey", FIRE, Canvas.FIRE);
        assertFalse("no second action meanwhile", GameScreen.enabled);
        for (int i = 0; i < 100 && !GameScreen.enabled; i++) step(1);
        assertTrue("the spell hit", enemy(0).hp < hp);
    }

    @Test
    public void partnerStageUpKeepsTheRestAndNamesHerStage() {
        toMap();
        Player2 p = gs.player;
        set(gs, "columns", 2);
        p.stageExp = 8790;
        set(gs, "expReward", (short) 100);
        // A reward of 100 raises the partner to stage 16, and stageExp ends 40 above its starting
        // 8790 instead of being reset.
        call(gs, "handleBattleResultKey", -7, 0);
        assertEquals(16, p.stage);
        assertEquals("the rest is kept", 8790 + 40, p.stageExp);
        step(1);
        assertEquals("十娘升到16级了", message());
    }
}
