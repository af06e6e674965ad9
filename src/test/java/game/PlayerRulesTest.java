/*
 * Checks Player2's rules against fixed numbers. Each test builds a player with newPlayer, stocks
 * the bag through the bag helper, calls useItem, updateDefense, updatePartnerBonus, gainExp or
 * gainStageExp, and asserts the resulting fields. useItem's result is read as 0 for used, 1 for a
 * slot not in the bag, -1 for a refusal or a use without effect, and -2 for a wrong target. Stack
 * counts are checked alongside, to show which branches consume the item. Partner gear and partner
 * bonuses sit in static fields of Player2 rather than on the player object.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

/** Player2: useItem's branches, set bonuses, and the exp and stage thresholds. */
public class PlayerRulesTest extends GameTestBase
{
    /**
     * Builds a stack of count items from the key/value pairs, adds it to p's bag and returns it,
     * so the caller can read its count or pass it back to useItem.
     */
    ItemSlot bag(Player2 p, int count, int... pairs) {
        ItemSlot s = new ItemSlot(kv(pairs), (short) count);
        p.addItemSlot(s);
        return s;
    }

    @Test
    public void useItemRefusals() {
        Player2 p = newPlayer();
        // A slot that was never added to the bag is rejected with 1 before any other rule is
        // checked.
        assertEquals("not in the bag", 1, p.useItem(p, new ItemSlot(kv(1, 1), (short) 1), (byte) 0));
        ItemSlot high = bag(p, 2, 1, 1, 4, 11, 12, 30);
        // Key 4 is the required level, and a new hero is at level 10 (see expThresholds), so 11
        // fails.
        assertEquals("hero below level 11", -1, p.useItem(p, high, (byte) 0));
        ItemSlot partner = bag(p, 2, 1, 3, 4, 16, 12, 30);
        // For the partner the same key is checked against her stage, which starts at 15, so 16
        // fails.
        assertEquals("partner below stage 16", -1, p.useItem(p.partner, partner, (byte) 1));
        ItemSlot def = bag(p, 2, 1, 2, 5, 50);
        assertEquals("defence items are not for the partner", -2, p.useItem(p.partner, def, (byte) 1));
        ItemSlot treasure = bag(p, 2, 1, 40);
        assertEquals(-1, p.useItem(p, treasure, (byte) 0));
        // Two of each of the four stacks makes 8 in all, which proves no refusal took an item.
        assertEquals("nothing used", 8, high.count + partner.count + def.count + treasure.count);
    }

    @Test
    public void useItemRestoresUpToTheCaps() {
        Player2 p = newPlayer();
        ItemSlot heal = bag(p, 3, 1, 7, 12, 30);
        p.hp = 100;
        assertEquals(0, p.useItem(p, heal, (byte) 0));
        // Key 12 is a percent of the hero's 510 cap: 30 * 510 / 100 = 153, so hp goes from 100 to
        // 253.
        assertEquals(100 + 30 * 510 / 100, p.hp);
        p.hp = 500;
        p.useItem(p, heal, (byte) 0);
        // 500 + 153 would pass 510, so hp is cut at the cap.
        assertEquals(510, p.hp);
        p.partner.hp = 800;
        p.useItem(p.partner, heal, (byte) 1);
        assertEquals("capped at the partner's power", 890, p.partner.hp);
        // The stack held 3 and three uses empty it, so the slot leaves the bag.
        assertNull("the last one leaves the bag", p.findItemSlot(7));

        ItemSlot both = bag(p, 1, 1, 5, 12, 10, 5, 50);
        p.hp = 10;
        p.spirit = 0;
        p.useItem(p, both, (byte) 0);
        // 10 percent of 510 is 51.
        assertEquals(10 + 51, p.hp);
        assertEquals(13, p.spirit);
        ItemSlot points = bag(p, 1, 1, 18, 9, 5);
        int mp = p.magicPoints;
        p.useItem(p, points, (byte) 0);
        // Key 9 adds its value straight to magicPoints.
        assertEquals(mp + 5, p.magicPoints);
    }

    @Test
    public void useItemCharmsSetScalesAndTimers() {
        Player2 p = newPlayer();
        Fighter foe = p.partner;
        p.useItem(foe, bag(p, 1, 1, 11, 6, 40), (byte) 1);
        // Key 6 shifts attackScale from 100 by its value, so 40 gives 140, and starts slowTimer at
        // 4.
        assertEquals(140, foe.attackScale);
        assertEquals(4, foe.slowTimer);
        p.useItem(foe, bag(p, 1, 1, 14, 6, -20), (byte) 1);
        // A negative value lowers defenseScale by the same rule and starts poisonTimer instead.
        assertEquals(80, foe.defenseScale);
        assertEquals(4, foe.poisonTimer);
        foe.poisonTimer = foe.slowTimer = 0;
        // With both timers cleared, rollDefense and rollDamage fall back to the plain stats, so
        // the scales act only while a timer runs.
        assertEquals("the charms wear off", foe.stats.getDefense(), foe.rollDefense());
        assertEquals(foe.stats.getAttackMin(), foe.rollDamage());
        ItemSlot blind = bag(p, 1, 1, 16, 8, 3);
        // Item 16 is consumed even though nothing happens to the hero, whose blindTimer stays -1.
        assertEquals("used up without effect on the hero", -1, p.useItem(p, blind, (byte) 0));
        assertNull(p.findItemSlot(16));
        assertEquals(-1, p.blindTimer);
        // Item 17 on the partner lands only on a random roll, so each pass uses a fresh item, up
        // to 60 tries.
        for (int i = 0; i < 60 && foe.blindTimer != 3; i++) p.useItem(foe, bag(p, 1, 1, 17, 8, 3), (byte) 2);
        assertEquals("blinds on a roll of 50 or more", 3, foe.blindTimer);
    }

    @Test
    public void useItemGearAndOddities() {
        Player2 p = newPlayer();
        KeyValueTable a = kv(1, 31), b = kv(1, 26);
        p.addItem(a);
        p.addItem(b);
        // Gear used on the partner is equipped on her: the later item 26 ends up in partnerArmor,
        // the hero's armor stays null, and item 31 keeps one copy in the bag.
        p.useItem(p.partner, new ItemSlot(a, (short) 1), (byte) 1);
        p.useItem(p.partner, new ItemSlot(b, (short) 1), (byte) 1);
        assertSame("the partner's armour", b, Player2.partnerArmor);
        assertNull(p.armor);
        assertEquals(1, p.findItemSlot(31).count);
        ItemSlot bag46 = bag(p, 2, 1, 46);
        // Item 46 is refused with -1 while its stack holds more than one, and is used with 0 once
        // a single copy is left, which also removes the slot.
        assertEquals(-1, p.useItem(p, bag46, (byte) 0));
        assertEquals("kept while more than one", 2, bag46.count);
        bag46.count = 1;
        assertEquals(0, p.useItem(p, bag46, (byte) 0));
        assertNull(p.findItemSlot(46));
    }

    @Test
    public void setBonuses() {
        Player2 p = newPlayer();
        // Indexed by set number, with only rows 3 to 5 read: full sets give attack and spirit
        // bonuses of 25/25, 25/30 and 30/30.
        int[][] want = { {}, {}, {}, { 25, 25 }, { 25, 30 }, { 30, 30 } };
        for (int set = 3; set <= 5; set++) {
            // All five slots carry key 13 with the same set number, and updateDefense grants the
            // bonus only when every slot matches.
            p.helmet = kv(1, 20, 13, set);
            p.armor = kv(1, 21, 13, set);
            p.ring = kv(1, 22, 13, set);
            p.weapon = kv(1, 23, 13, set);
            p.boots = kv(1, 24, 13, set);
            p.updateDefense();
            assertEquals(want[set][0], p.attackBonus2);
            assertEquals(want[set][1], p.spiritBonus);
        }
        // A single boot from set 4 breaks the set, which clears both bonuses and cuts spirit back
        // to baseSpirit.
        p.boots = kv(1, 29, 13, 4);
        p.spirit = 100;
        p.updateDefense();
        assertEquals("mixed sets give nothing", 0, p.attackBonus2 + p.spiritBonus);
        assertEquals("a pool over the cap drops to baseSpirit", p.baseSpirit, p.spirit);
        p.boots = null;
        // With one slot empty, updateDefense also clears a stale attackBonus2.
        p.attackBonus2 = 9;
        p.updateDefense();
        assertEquals(0, p.attackBonus2);

        Player2.partnerHelmet = kv(13, 4);
        // One table shared by all five partner slots counts as a full set 4.
        Player2.partnerArmor = Player2.partnerRing = Player2.partnerWeapon = Player2.partnerBoots = Player2.partnerHelmet;
        p.updatePartnerBonus();
        assertEquals(25, Player2.partnerAtkBonus);
        assertEquals(30, Player2.partnerDefBonus);
        // Emptying any one partner slot removes both partner bonuses.
        Player2.partnerRing = null;
        p.updatePartnerBonus();
        assertEquals(0, Player2.partnerAtkBonus + Player2.partnerDefBonus);
    }

    @Test
    public void expThresholds() {
        Player2 p = newPlayer();
        // From level 10 the threshold is 600, so 599 stays below it and a single further point
        // raises the level.
        assertFalse(p.gainExp((short) 599));
        assertEquals(10, p.level);
        p.hp = 1;
        assertTrue(p.gainExp((short) 1));
        assertEquals(11, p.level);
        // Reaching level 11 raises maxHp to 580 and refills hp from 1.
        assertEquals(580, p.maxHp);
        assertEquals("refilled", 580, p.hp);
        assertTrue(p.gainExp((short) 9000));
        assertEquals("one level per call", 12, p.level);
        p.level = 26;
        p.expRequired = 61000;
        // At level 26 the threshold moves to 61500 and the level reaches 27, the last one. Further
        // exp then returns false and leaves expRequired as it is.
        assertTrue(p.gainExp((short) 9000));
        assertEquals(61500, p.expRequired);
        assertEquals(27, p.level);
        assertFalse("the last level", p.gainExp((short) 100));
        assertEquals(61500, p.expRequired);
    }

    @Test
    public void stageThresholds() {
        Player2 p = newPlayer();
        // Stage 15 needs 2200 stage exp, and crossing it refills the partner to her new 970.
        assertFalse(p.gainStageExp((short) 2199));
        assertEquals(15, p.stage);
        assertTrue(p.gainStageExp((short) 1));
        assertEquals(16, p.stage);
        assertEquals("the partner at full power", 970, p.partner.hp);
        assertTrue(p.gainStageExp((short) 30000));
        assertEquals("one stage per call", 17, p.stage);
        p.stage = 24;
        p.stageExp = 45000;
        // Stage 25 is the last, after which gainStageExp returns false.
        assertTrue(p.gainStageExp((short) 9000));
        assertEquals(25, p.stage);
        assertFalse("the last stage", p.gainStageExp((short) 100));
    }
}
