/*
 * Tests Fighter combat against the hero of a new game. The cases are strike damage per kind with
 * its floor of one, and the recoil and attack animations stepped update by update. They also cover
 * the slow and poison timers, a bird's special attack, and actor 3's doubled roll against a hero
 * without a helmet. Every foe comes from FighterFactory at (100, 100), and the position asserts
 * compare against that spot.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

/** Fighter: the damage of strikes and attacks, and the states they pass through. */
public class FighterTest extends GameTestBase
{
    Fighter foe(int kind) { return FighterFactory.getInstance().createFighter(kind, 100, 100); }

    @Test
    public void strikeKindsAndTheFloorOfOne() {
        Player2 p = newPlayer();
        Fighter f = foe(1);
        // base holds each kind's value for kinds 1 to 5; index 0 is unused. Expected damage is
        // base + 26 − defense, at least 1: kind 5 against defense 20 gives 80 + 26 − 20 = 86.
        int def = f.stats.getDefense(), base[] = { 0, 60, 65, 63, 57, 80 };
        f.hp = 10000;
        for (int kind = 1; kind <= 5; kind++) {
            int before = f.hp, pool = p.spirit;
            f.strike(p, kind);
            assertEquals("kind " + kind, Math.max(1, base[kind] + 26 - def), before - f.hp);
            // Kinds 1 to 4 cost the hero 30 spirit and kind 5 costs 50.
            assertEquals("the attacker's pool", pool - (kind < 5 ? 30 : 50), p.spirit);
            assertEquals("recoil", 3, f.state);
        }
        // A base attack of -500 drives the raw damage below 1, so each strike takes exactly 1. The
        // foe goes from hp 2 to 1, then to 0, and the second strike defeats it.
        p.baseAtk = -500;
        f.hp = 2;
        f.strike(p, 1);
        assertEquals(1, f.hp);
        f.strike(p, 1);
        assertEquals(0, f.hp);
        assertEquals("defeated", 4, f.state);
    }

    @Test
    public void recoilShakesBackAndAnAttackLandsOnce() {
        Player2 p = newPlayer();
        p.initialize(4, 20, 20);
        Fighter f = foe(2);
        f.hp = 10000;
        f.strike(p, 1);
        // Eleven updates finish the recoil: the foe is back in state 1 and the shake has returned
        // it to (100, 100).
        for (int i = 0; i < 11; i++) f.update();
        assertEquals(1, f.state);
        assertTrue(f.recoilDone);
        assertEquals(100, f.getBounds().left);
        assertEquals(100, f.getBounds().top);

        p.hp = 10000;
        f.startAttack(p);
        assertEquals(2, f.state);
        // The attack lasts 21 updates: after 20 it is still unfinished and the 21st lands it.
        for (int i = 0; i < 20; i++) f.update();
        assertFalse(f.finished);
        f.update();
        assertTrue(f.finished);
        int dealt = 10000 - p.hp;
        // Bounds run from attack min minus defense to twice attack max minus defense, each floored
        // at 1. The test takes rollDefense as giving the same value on each call.
        int min = f.stats.getAttackMin() - p.rollDefense(), max = 2 * f.stats.getAttackMax() - p.rollDefense();
        assertTrue("dealt " + dealt, dealt >= Math.max(1, min) && dealt <= Math.max(1, max));
        assertEquals("back in place", 100, f.getBounds().left);

        f.resetAttack();
        // With blindTimer set, the attack ends after a single update and the hero loses nothing.
        f.blindTimer = 3;
        p.hp = 10000;
        f.startAttack(p);
        f.update();
        assertTrue(f.finished);
        assertEquals("blind attacks miss", 10000, p.hp);
    }

    @Test
    public void timersBirdsAndMissingGearDoubling() {
        Player2 p = newPlayer();
        Fighter f = foe(3);
        f.slowTimer = 2;
        // Three ticks from 2 stop at 0 rather than going negative, and the poison timer's -1 is
        // left alone.
        f.tickTimers();
        f.tickTimers();
        f.tickTimers();
        assertEquals(0, f.slowTimer);
        assertEquals("inactive stays inactive", -1, f.poisonTimer);

        // Kind 9 does not attack normally: startAttack enters state 6 and sets the hero's
        // specialType to 1.
        Fighter bird = foe(9);
        bird.startAttack(p);
        assertEquals("birds use the special", 6, bird.state);
        assertEquals(1, p.specialType);

        // actor 3 doubles its roll against a hero without a helmet
        int min = f.stats.getAttackMin(), max = f.stats.getAttackMax();
        for (int helmet = 0; helmet < 2; helmet++) {
            p.helmet = helmet == 0 ? null : kv(1, 20);
            // The factor is 2 without a helmet and 1 with kv(1, 20). With min 10, max 15 and
            // defense 5, a bare head takes 15 to 25.
            int factor = 2 - helmet;
            for (int i = 0; i < 20; i++) {
                p.hp = 10000;
                p.strikeTarget(f);
                int dealt = 10000 - p.hp, def = p.rollDefense();
                assertTrue("dealt " + dealt, dealt >= Math.max(1, factor * min - def) && dealt <= Math.max(1, factor * max - def));
            }
        }
    }
}
