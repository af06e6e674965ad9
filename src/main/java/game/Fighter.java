/*
 * Runs one combatant as a sprite driven by a small state machine. A start method (startAttack,
 * startSpecial, startEffect, startRecovery) or a hit (strike, strikeTarget) sets state and resets
 * tick. Each later update call then advances that state's phase once every period ticks, and paint
 * draws the matching pose, floating number and effect sprites. Attacks and specials tie two
 * fighters together: the attacker keeps target, writes the target's effect position during a
 * special and calls strikeTarget or strike on it at a fixed phase, while a throw effect plays over
 * this fighter and ends by striking this fighter itself. Results reach other code only through
 * public flags such as finished, recoilDone and knockedOut, and startAttack and startRecovery
 * clear GameScreen.enabled, which a finished recovery sets again. Slow, poison and blind timers,
 * counted down by tickTimers, scale rolls or cut attacks and specials short while above zero.
 */
package game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Fighter extends AnimatedSprite
{
    /**
     * Source column of this fighter's frames. initialize sets it to 60 times (f - 1), so f 1 gives
     * 0 and f 3 gives 120, and paint reads the wider pose at frameX + 20.
     */
    protected short frameX;
    protected short frameY;
    public short spirit;
    /**
     * Counts update calls inside the current animated state. A phase advances only when tick is a
     * multiple of that state's period, and each start method sets it to 0 so that the first update
     * advances at once.
     */
    private long tick;
    /**
     * -1 before an attack, 0 to 4 while one runs, -2 after it ends. startAttack refuses to start
     * while it is 0 or more.
     */
    private byte attackPhase;
    /**
     * Ticks per phase for attacks, and for recoveries as well, since state 5 in update also
     * divides by this value.
     */
    private byte attackPeriod;
    /**
     * Ticks per phase for specials and for throw effects.
     */
    private byte specialPeriod;
    private byte defaultPeriod;
    /**
     * Shake step of the hit recoil, -1 when idle. Phases 0 to 4 move the sprite and phase 5 ends
     * the recoil.
     */
    private byte hitPhase;
    private byte hitPeriod;
    /**
     * Pose used while state is 2: 1 draws the stand frame and 2 draws the wider frame at frameX +
     * 20.
     */
    private byte attackSubstate;
    /**
     * Step of the rising recovery number. It is -1 when a recovery is armed and -2 after one ends,
     * so startRecovery accepts a new call in both cases.
     */
    private byte recoveryPhase;
    /**
     * True shows a green hit point amount based on getMaxHp. False shows a blue amount based on
     * the player's spirit cap.
     */
    public boolean restoresHp;
    /**
     * Fighter this one acts on. Attacks and specials hit it, and throw effects read it as the
     * Player2 that pays spirit.
     */
    private Fighter target;
    public GameParams stats;
    private byte specialPhase;
    /**
     * Starts at -2, and startEffect refuses to start while it is 0 or more.
     */
    private byte throwPhase;
    /**
     * Chooses which throw effect update plays. startEffect sets this, secondaryEffect or
     * tertiaryEffect to 0, and -1 means off.
     */
    private byte leftEffect;
    /**
     * Offset from this fighter's bounds corner for the left effect sprite, refreshed from
     * offsetTable at each throw phase.
     */
    private byte effectDx;
    private byte effectDy;
    /**
     * Sprite chooser for the left effect, counter + 1 in update, so it runs 1 to 4 across the four
     * table rows.
     */
    private byte effectKind;
    private byte secondaryEffect;
    /**
     * Offset of the first-half sprite for both the secondary and the tertiary effect. Paint reads
     * it for either one.
     */
    private byte secondaryDx;
    private byte secondaryDy;
    private byte secondaryKindA;
    /**
     * Offset of the second-half sprite, shared by the secondary and tertiary effects in the same
     * way.
     */
    private byte tertiaryDx;
    private byte tertiaryDy;
    private byte secondaryKindB;
    /**
     * Set on the target by an attacker's special. This fighter's paint then draws the effect at
     * effectX, effectY in state 1.
     */
    public boolean showEffect;
    private byte tertiaryEffect;
    private byte hitCount;
    private byte hitTimer;
    private byte tertiaryKindA;
    private byte cooldown;
    private byte attackBonus;
    private byte tertiaryKindB;
    /**
     * Sprite row for the effect drawn over this fighter, 1 to 4. The attacker's startSpecial sets
     * it, and update uses specialType - 1 as an offsetTable row.
     */
    public byte specialType;
    public short effectX;
    public short effectY;
    public short hp;
    /**
     * Last amount taken or recovered. Paint shows it as -damage in state 3 and as +damage in state
     * 5.
     */
    private short damage;
    /**
     * Home x. The attack returns here in phase 3, and the floating number is drawn at posX + 10.
     */
    public short posX;
    public short groundY;
    /**
     * Holds one of the STATE_ values, and update and paint switch on those literal numbers. On -1
     * update returns at once.
     */
    public byte state;
    /**
     * Chooses which side of the target an attack moves to in phase 0.
     */
    public boolean isAlly;
    /**
     * Baseline of the floating number. It starts at groundY - 2 and rises 3 per hit or recovery
     * phase.
     */
    private short textY;
    /**
     * Set when this fighter's attack or special ends. A throw effect sets it on its target, and a
     * recovery sets it on caster.
     */
    public boolean finished;
    public boolean recoilDone;
    public boolean knockedOut;
    public boolean wasKnockedOut;
    /**
     * Drives the defeat blink in update. -1 disables the blink, and the byte default of 0 lets it
     * run.
     */
    private byte blinkCount;
    /**
     * -1 means off. tickTimers stops a running timer at 0, and every check in this class needs a
     * value above 0.
     */
    public byte slowTimer;
    public byte poisonTimer;
    public byte blindTimer;
    /**
     * Fighter whose finished flag is raised when this fighter's recovery ends. It must be set
     * before state 5 reaches its last phase.
     */
    public Fighter caster;
    /**
     * Percent applied by rollDamage while slowTimer is above 0. defenseScale is applied by
     * rollDefense while poisonTimer is above 0.
     */
    public short attackScale;
    public short defenseScale;
    /**
     * Four rows of three dx, dy pairs, filled in the static block at the end and shared by
     * specials and throw effects.
     */
    private static byte[][][] offsetTable;
    /**
     * update and paint compare state against these literal numbers rather than the constants.
     */
    public static final byte STATE_BASE = 0;
    public static final byte STATE_STAND = 1;
    public static final byte STATE_ATTACK = 2;
    public static final byte STATE_HIT = 3;
    public static final byte STATE_DEFEAT = 4;
    public static final byte STATE_RECOVER = 5;
    public static final byte STATE_SPECIAL = 6;
    public static final byte STATE_THROW = 7;
    
    /**
     * f picks the sprite column and x, y the home spot, both through initialize, which also leaves
     * the fighter standing in state 1.
     */
    public Fighter(final Image image, final int f, final int x, final int y) {
        super(image);
        this.tick = -1L;
        this.attackPhase = -1;
        this.attackPeriod = 5;
        this.specialPeriod = (byte)2;
        this.defaultPeriod = (byte)2;
        this.hitPhase = -1;
        this.hitPeriod = (byte)2;
        this.recoveryPhase = -1;
        this.restoresHp = true;
        this.specialPhase = -1;
        this.throwPhase = -2;
        this.leftEffect = -1;
        this.secondaryEffect = -1;
        this.showEffect = false;
        this.tertiaryEffect = -1;
        this.slowTimer = -1;
        this.poisonTimer = -1;
        this.blindTimer = -1;
        this.attackScale = 100;
        this.defenseScale = 100;
        this.initialize(f, x, y);
    }
    
    /**
     * Skips initialize, unlike the other constructor. state stays 0, which update ignores and
     * paint hands to the base sprite, and posX and groundY stay 0 until initialize is called.
     */
    public Fighter(final Image image, final int horizFrames, final int vertFrames) {
        super(image, horizFrames, vertFrames);
        this.tick = -1L;
        this.attackPhase = -1;
        this.attackPeriod = 5;
        this.specialPeriod = (byte)2;
        this.defaultPeriod = (byte)2;
        this.hitPhase = -1;
        this.hitPeriod = (byte)2;
        this.recoveryPhase = -1;
        this.restoresHp = true;
        this.specialPhase = -1;
        this.throwPhase = -2;
        this.leftEffect = -1;
        this.secondaryEffect = -1;
        this.showEffect = false;
        this.tertiaryEffect = -1;
        this.slowTimer = -1;
        this.poisonTimer = -1;
        this.blindTimer = -1;
        this.attackScale = 100;
        this.defenseScale = 100;
    }
    
    /**
     * Puts both attack and hit phases back to -1 so that startAttack accepts a new attack. state
     * itself is left unchanged.
     */
    public void resetAttack() {
        this.hitPhase = (this.attackPhase = -1);
        this.tick = -1L;
    }
    
    public void clearIcons() {
        this.poisonTimer = -1;
        this.blindTimer = (this.slowTimer = -1);
    }
    
    /**
     * Also moves the sprite to x, y, so calling it again moves the fighter back home.
     */
    public void initialize(final int f, final int x, final int y) {
        this.frameX = (short)(60 * (f - 1));
        this.frameY = 0;
        this.posX = (short)x;
        this.groundY = (short)y;
        this.setPosition(x, y);
        this.state = 1;
    }
    
    /**
     * A timer of 3 reads 2, 1, 0 after three calls and then stays at 0. A timer at -1 is left
     * alone.
     */
    public void tickTimers() {
        if (this.slowTimer > 0) {
            --this.slowTimer;
        }
        if (this.poisonTimer > 0) {
            --this.poisonTimer;
        }
        if (this.blindTimer > 0) {
            --this.blindTimer;
        }
    }
    
    /**
     * Does nothing here. Both event hooks are empty in this class.
     */
    public void onEvent(final KeyValueTable data) {
    }
    
    public void onEventTarget(final KeyValueTable data, final Fighter target) {
    }
    
    /**
     * Example of the pacing with attackPeriod 5: the first call (tick 0) reaches phase 0, calls
     * with tick 1 to 4 only count, and tick 5 reaches phase 1. A whole attack therefore ends on
     * the 21st call.
     */
    public void update() {
        if (this.state == -1) {
            return;
        }
        switch (this.state) {
            case 3: {
                // With hitPeriod 2, phase k is reached on call 2k + 1, so the recoil ends on the
                // 11th call after strike or strikeTarget.
                if (this.tick % this.hitPeriod != 0L) {
                    ++this.tick;
                    return;
                }
                ++this.hitPhase;
                ++this.tick;
                // The five shakes add up to 0 in x and 0 in y, so the sprite ends where it stood.
                // Meanwhile textY rises 3 per phase, 15 in all.
                switch (this.hitPhase) {
                    case 0: {
                        this.moveBy(5, -5);
                        this.textY -= 3;
                        break;
                    }
                    case 1: {
                        this.moveBy(-10, 10);
                        this.textY -= 3;
                        break;
                    }
                    case 2: {
                        this.moveBy(10, -10);
                        this.textY -= 3;
                        break;
                    }
                    case 3: {
                        this.moveBy(-10, 10);
                        this.textY -= 3;
                        break;
                    }
                    case 4: {
                        this.moveBy(5, -5);
                        this.textY -= 3;
                        break;
                    }
                    case 5: {
                        // Returning to stand and raising recoilDone is the only signal other code
                        // gets that the recoil is over.
                        this.state = 1;
                        this.hitPhase = -1;
                        this.tick = -1L;
                        this.recoilDone = true;
                        break;
                    }
                }
                break;
            }
            case 2: {
                // Guarded by attackPhase, which startAttack checks. Phase 0 moves in, 1 swings, 2
                // deals the damage, 3 goes home and 4 ends.
                if (this.tick % this.attackPeriod != 0L) {
                    ++this.tick;
                    return;
                }
                ++this.attackPhase;
                ++this.tick;
                // While blind, each phase step jumps straight to 4. When blindness holds from the
                // start, the move and the strike at phase 2 never happen and the attack just ends.
                if (this.blindTimer > 0) {
                    this.attackPhase = 4;
                }
                switch (this.attackPhase) {
                    case 0: {
                        this.attackSubstate = 1;
                        // For a target whose bounds start at 100, 60, an ally moves to 75, 40 and
                        // any other fighter moves to 120, 80.
                        if (this.isAlly) {
                            this.setPosition(this.target.getBounds().left - 25, this.target.getBounds().top - 20);
                            break;
                        }
                        this.setPosition(this.target.getBounds().left + 20, this.target.getBounds().top + 20);
                        break;
                    }
                    case 1: {
                        this.attackSubstate = 2;
                        break;
                    }
                    case 2: {
                        // The target takes the damage and enters its own hit or defeat state. This
                        // fighter is passed in as the attacker.
                        this.target.strikeTarget(this);
                        this.attackSubstate = 1;
                        break;
                    }
                    case 3: {
                        this.setPosition(this.posX, this.groundY);
                        break;
                    }
                    case 4: {
                        this.state = 1;
                        // -2 is below 0, so startAttack accepts the next attack without
                        // resetAttack being called.
                        this.attackPhase = -2;
                        this.tick = -1L;
                        this.finished = true;
                        break;
                    }
                }
                break;
            }
            case 4: {
                // blink while defeated, then report the fighter as done
                if (this.blinkCount != -1) {
                    if (this.blinkCount % 2 == 0) {
                        this.setVisible(true);
                    }
                    else {
                        this.setVisible(false);
                    }
                    ++this.blinkCount;
                    if (this.blinkCount >= 5) {
                        this.blinkCount = 0;
                        this.wasKnockedOut = true;
                        this.knockedOut = true;
                        this.resetAttack();
                    }
                }
                break;
            }
            case 5: {
                // Uses attackPeriod, so with 5 each rise takes five calls and the recovery ends on
                // the 26th call.
                if (this.tick % this.attackPeriod != 0L) {
                    ++this.tick;
                    return;
                }
                ++this.recoveryPhase;
                ++this.tick;
                switch (this.recoveryPhase) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4: {
                        // Five rises of 3 lift the number from groundY - 2 to groundY - 17.
                        this.textY -= 3;
                        break;
                    }
                    case 5: {
                        this.state = 1;
                        this.recoveryPhase = -2;
                        this.tick = -1L;
                        // caster must be set before a recovery starts, or this line fails. The line
                        // also re-enables the input that startRecovery turned off.
                        this.caster.finished = true;
                        GameScreen.enabled = true;
                        break;
                    }
                }
                break;
            }
            case 6: {
                // Specials run on specialPeriod, so with 2 the last phase, 5, is reached on the
                // 11th call.
                if (this.tick % this.specialPeriod != 0L) {
                    ++this.tick;
                    return;
                }
                ++this.specialPhase;
                ++this.tick;
                // A blind fighter ends the special here. The switch below then sees -2 and does
                // nothing.
                if (this.blindTimer > 0) {
                    this.state = 1;
                    this.specialPhase = -2;
                    this.tick = -1L;
                    this.finished = true;
                }
                switch (this.specialPhase) {
                    case 0: {
                        // The -20 step back is undone by the +20 in phase 5.
                        this.moveBy(-20, 0);
                        break;
                    }
                    case 1:
                    case 2:
                    case 3: {
                        // Phases 1 to 3 read steps 0 to 2 of row specialType - 1, so specialType
                        // must be 1 to 4. For example, specialType 3 in phase 2 places the effect
                        // 1 left of and 11 below the target's corner.
                        this.target.showEffect = true;
                        this.target.effectX = (short)(this.target.getBounds().left + Fighter.offsetTable[this.target.specialType - 1][this.specialPhase - 1][0]);
                        this.target.effectY = (short)(this.target.getBounds().top + Fighter.offsetTable[this.target.specialType - 1][this.specialPhase - 1][1]);
                        break;
                    }
                    case 4: {
                        // Parks the effect at 400, 400 while showEffect stays true. Phase 5 then
                        // hides it.
                        this.target.effectX = 400;
                        this.target.effectY = 400;
                        break;
                    }
                    case 5: {
                        this.moveBy(20, 0);
                        this.state = 1;
                        this.specialPhase = -2;
                        this.tick = -1L;
                        this.finished = true;
                        this.target.showEffect = false;
                        // Heroes deal special damage through strike with kind sharedFlag + 1,
                        // which also spends their spirit. Other fighters use the normal
                        // strikeTarget roll.
                        if (!this.isHero()) {
                            this.target.strikeTarget(this);
                            break;
                        }
                        this.target.strike((Player2)this, Player2.sharedFlag + 1);
                        break;
                    }
                }
                break;
            }
            case 7: {
                // Throw effects also use specialPeriod, so each phase takes two calls.
                if (this.tick % this.specialPeriod != 0L) {
                    ++this.tick;
                    return;
                }
                ++this.throwPhase;
                ++this.tick;
                // For the left effect, throwPhase 0 to 11 splits into counter 0 to 3 (the table
                // row) and phase 0 to 2 (the step). For example, throwPhase 7 gives row 2, step 1
                // and effectKind 3.
                if (this.leftEffect != -1) {
                    final int counter = this.throwPhase / 3;
                    final int phase = this.throwPhase % 3;
                    // counter 4 is reached at throwPhase 12, on the 25th call. This fighter is hit
                    // with kind 5 and the target, cast to Player2, pays 50 spirit.
                    if (counter == 4) {
                        this.strike((Player2)this.target, 5);
                        this.leftEffect = -1;
                        this.throwPhase = -1;
                        this.tick = -1L;
                        this.target.finished = true;
                    }
                    else {
                        this.effectDx = Fighter.offsetTable[counter][phase][0];
                        this.effectDy = Fighter.offsetTable[counter][phase][1];
                        this.effectKind = (byte)(counter + 1);
                    }
                }
                // With only the left effect active, the update ends here.
                if (this.secondaryEffect == -1 && this.tertiaryEffect == -1) {
                    return;
                }
                int firstRow = 0;
                int secondRow = 0;
                // Phases 0 to 2 show only the first sprite (KindB -1) and phases 3 to 5 only the
                // second (KindA -1). Paint draws nothing for -1.
                if (this.secondaryEffect != -1) {
                    if (this.throwPhase < 3) {
                        this.secondaryKindA = 2;
                        this.secondaryKindB = -1;
                        firstRow = 1;
                    }
                    else {
                        this.secondaryKindA = -1;
                        this.secondaryKindB = 3;
                        secondRow = 2;
                    }
                }
                else if (this.tertiaryEffect != -1) {
                    if (this.throwPhase < 3) {
                        this.tertiaryKindA = 4;
                        this.tertiaryKindB = -1;
                        firstRow = 3;
                    }
                    else {
                        this.tertiaryKindA = -1;
                        this.tertiaryKindB = 1;
                        secondRow = 0;
                    }
                }
                // Phases 0 to 2 walk firstRow forward through steps 0, 1, 2, and phases 3 to 5
                // walk secondRow backward through 2, 1, 0.
                switch (this.throwPhase) {
                    case 0: {
                        this.secondaryDx = Fighter.offsetTable[firstRow][0][0];
                        this.secondaryDy = Fighter.offsetTable[firstRow][0][1];
                        break;
                    }
                    case 1: {
                        this.secondaryDx = Fighter.offsetTable[firstRow][1][0];
                        this.secondaryDy = Fighter.offsetTable[firstRow][1][1];
                        break;
                    }
                    case 2: {
                        this.secondaryDx = Fighter.offsetTable[firstRow][2][0];
                        this.secondaryDy = Fighter.offsetTable[firstRow][2][1];
                        break;
                    }
                    case 3: {
                        this.tertiaryDx = Fighter.offsetTable[secondRow][2][0];
                        this.tertiaryDy = Fighter.offsetTable[secondRow][2][1];
                        break;
                    }
                    case 4: {
                        this.tertiaryDx = Fighter.offsetTable[secondRow][1][0];
                        this.tertiaryDy = Fighter.offsetTable[secondRow][1][1];
                        break;
                    }
                    case 5: {
                        this.tertiaryDx = Fighter.offsetTable[secondRow][0][0];
                        this.tertiaryDy = Fighter.offsetTable[secondRow][0][1];
                        break;
                    }
                    // Reached on the 13th call. It strikes this fighter with kind 5 like the left
                    // effect, and returns throwPhase to -2 so startEffect accepts a new effect.
                    case 6: {
                        this.strike((Player2)this.target, 5);
                        this.throwPhase = -2;
                        // startEffect set the chosen flag to 0, so these lines turn that effect
                        // off again.
                        if (this.tertiaryEffect == 0) {
                            this.tertiaryEffect = -1;
                        }
                        if (this.secondaryEffect == 0) {
                            this.secondaryEffect = -1;
                        }
                        this.tick = -1L;
                        this.target.finished = true;
                        break;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Starts the rising "+" number. A call is ignored while recoveryPhase is above 0, and a
     * recovery that is starting (phase 0) is restarted. The amount is percent of the max hp, or of
     * the hero's spirit cap. For example, 50 with max hp 80 gives 40, truncated toward zero.
     */
    public void startRecovery(final int percent) {
        if (this.recoveryPhase > 0) {
            return;
        }
        if (this.restoresHp) {
            this.damage = (short)(percent * this.getMaxHp() / 100);
        }
        else {
            // Spirit path: updateDefense runs before the player's spirit cap is read. For example,
            // 20 percent of 90 + 10 gives 20.
            final Player2 player = GameScreen.getInstance().player;
            player.updateDefense();
            this.damage = (short)(percent * (player.baseSpirit + player.spiritBonus) / 100);
        }
        // tick 0 with phase -1 makes the next update show phase 0 at once.
        this.tick = 0L;
        this.recoveryPhase = -1;
        this.state = 5;
        // Input stays off until update reaches recovery phase 5.
        GameScreen.enabled = false;
        this.textY = (short)(this.groundY - 2);
    }
    
    /**
     * Non-hero fighters whose id value is 8 to 15 always use the special instead.
     */
    public void startAttack(final Fighter target) {
        if (!this.isHero()) {
            final short id = this.stats.getId();
            if (id >= 8 && id <= 15) {
                this.startSpecial(target);
                return;
            }
        }
        // Refuses while an attack is running. After resetAttack or a finished attack the phase is
        // negative again.
        if (this.attackPhase >= 0) {
            return;
        }
        this.tick = 0L;
        this.attackPhase = -1;
        this.state = 2;
        this.target = target;
        this.finished = false;
        // Input is switched off here, and nothing in this class switches it back on when the
        // attack ends.
        GameScreen.enabled = false;
    }
    
    /**
     * The id value picks the effect sprite row. 8 and 12 share one, 9 and 13 another, and so
     * on.
     */
    public void startSpecial(final Fighter target) {
        // Refuses while a special is running. The end or a blind stop leaves specialPhase at -2.
        if (this.specialPhase >= 0) {
            return;
        }
        this.tick = 0L;
        this.specialPhase = -1;
        this.state = 6;
        this.target = target;
        this.finished = false;
        // The hero's effect row comes from Player2.sharedFlag. update later uses the same
        // sharedFlag + 1 as the strike kind.
        if (this.isHero()) {
            target.specialType = (byte)(Player2.sharedFlag + 1);
        }
        else {
            // Any id outside 8 to 15 leaves target.specialType at its previous value.
            switch (this.stats.getId()) {
                case 8:
                case 12: {
                    target.specialType = 4;
                    break;
                }
                case 9:
                case 13: {
                    target.specialType = 1;
                    break;
                }
                case 10:
                case 14: {
                    target.specialType = 3;
                    break;
                }
                case 11:
                case 15: {
                    target.specialType = 2;
                    break;
                }
            }
        }
    }
    
    /**
     * The base fighter is not a hero. Code that casts this to Player2 after a true result relies
     * on any overriding class being a Player2.
     */
    public boolean isHero() {
        return false;
    }
    
    /**
     * dest 0 plays the left effect, 1 the secondary and 2 the tertiary. Any other dest turns on no
     * effect, so update only counts throwPhase.
     */
    public void startEffect(final Fighter target, final int dest) {
        if (this.throwPhase >= 0) {
            return;
        }
        this.tick = 0L;
        this.throwPhase = -1;
        switch (dest) {
            case 0: {
                this.leftEffect = 0;
                break;
            }
            case 1: {
                this.secondaryEffect = 0;
                break;
            }
            case 2: {
                this.tertiaryEffect = 0;
                break;
            }
        }
        this.state = 7;
        this.target = target;
        // Cleared here and raised again by update when the effect's final strike lands.
        target.finished = false;
    }
    
    /**
     * This fighter takes the hit and player is the attacker. Damage is a base per kind plus the
     * attacker's roll minus this fighter's defense.
     */
    public void strike(final Player2 player, final int kind) {
        final short id = (player.stats != null) ? player.stats.getId() : 0;
        this.tick = 0L;
        this.hitPhase = -1;
        this.target = player;
        this.recoilDone = false;
        // For example, kind 2 with a roll of 12 against defense 20 gives 65 + 12 - 20 = 57. Any
        // kind outside 1 to 5 keeps the previous damage value.
        switch (kind) {
            case 1: {
                this.damage = (short)(60 + player.rollDamage() - this.rollDefense());
                break;
            }
            case 2: {
                this.damage = (short)(65 + player.rollDamage() - this.rollDefense());
                break;
            }
            case 3: {
                this.damage = (short)(63 + player.rollDamage() - this.rollDefense());
                break;
            }
            case 4: {
                this.damage = (short)(57 + player.rollDamage() - this.rollDefense());
                break;
            }
            case 5: {
                this.damage = (short)(80 + player.rollDamage() - this.rollDefense());
                break;
            }
        }
        if (kind < 5) {
            // Spends the attacker's spirit, not this fighter's: 50 for kind 5, 30 for the others.
            player.spirit -= 30;
        }
        else {
            player.spirit -= 50;
        }
        // A result of 0 or less still costs 1 hit point. For example, -3 becomes 1, and 10 taken
        // from hp 4 leaves 0.
        this.damage = ((this.damage <= 0) ? 1 : this.damage);
        this.hp -= this.damage;
        this.hp = ((this.hp < 0) ? 0 : this.hp);
        this.textY = (short)(this.groundY - 2);
        // A fighter that survives recoils in state 3. One at 0 enters state 4, where update blinks
        // it.
        if (this.hp > 0) {
            this.state = 3;
        }
        else {
            this.state = 4;
        }
    }
    
    /**
     * The target argument is the attacker, and this fighter takes the damage. An attacker with
     * id -1 uses the player's partner attack instead of a roll.
     */
    public void strikeTarget(final Fighter target) {
        // id stays 0 when the attacker has no stats, and no doubling case matches 0.
        short id = 0;
        if (target.stats != null) {
            id = target.stats.getId();
        }
        this.tick = 0L;
        this.hitPhase = -1;
        this.target = target;
        this.recoilDone = false;
        final Player2 player = GameScreen.getInstance().player;
        if (target.stats != null) {
            if (target.stats.getId() == -1) {
                // For example, a partner attack of 30 against defense 12 does 18.
                this.damage = (short)(player.getPartnerAttack() - this.rollDefense());
            }
            else if (target.stats.getId() != -1) {
                this.damage = (short)(target.rollDamage() - this.rollDefense());
            }
            else {
                this.damage = (short)(target.rollDamage() - player.getPartnerMagic());
            }
        }
        else {
            this.damage = (short)(target.rollDamage() - this.rollDefense());
        }
        // A hero missing the item or gear slot named by the attacker's id value takes a doubled
        // roll. For example, a roll of 20 against a defense of 15 does 5 normally and 25 doubled.
        if (this.isHero()) {
            final Player2 player2 = (Player2)this;
            switch (id) {
                case 8:
                case 12: {
                    if (player2.findItemSlot(40) == null) {
                        // The doubled value comes from a second call to rollDamage, a new roll,
                        // and not from twice the first result.
                        this.damage = (short)(target.rollDamage() * 2 - this.rollDefense());
                    }
                    break;
                }
                case 9:
                case 13: {
                    if (player2.findItemSlot(41) == null) {
                        this.damage = (short)(target.rollDamage() * 2 - this.rollDefense());
                    }
                    break;
                }
                case 10:
                case 14: {
                    if (player2.findItemSlot(42) == null) {
                        this.damage = (short)(target.rollDamage() * 2 - this.rollDefense());
                    }
                    break;
                }
                case 11:
                case 15: {
                    if (player2.findItemSlot(43) == null) {
                        this.damage = (short)(target.rollDamage() * 2 - this.rollDefense());
                    }
                    break;
                }
                case 2: {
                    if (player2.weapon == null) {
                        this.damage = (short)(target.rollDamage() * 2 - this.rollDefense());
                    }
                    break;
                }
                case 3: {
                    if (player2.helmet == null) {
                        this.damage = (short)(target.rollDamage() * 2 - this.rollDefense());
                    }
                    break;
                }
                case 5: {
                    if (player2.ring == null) {
                        this.damage = (short)(target.rollDamage() * 2 - this.rollDefense());
                    }
                    break;
                }
                case 6: {
                    if (player2.boots == null) {
                        this.damage = (short)(target.rollDamage() * 2 - this.rollDefense());
                    }
                    break;
                }
                case 4: {
                    if (player2.armor == null) {
                        this.damage = (short)(target.rollDamage() * 2 - this.rollDefense());
                    }
                    break;
                }
            }
        }
        // The same doubling applies to a fighter whose id value is -1. It checks the partner's
        // static gear but still checks items on the main player.
        if (this.stats != null && this.stats.getId() == -1) {
            switch (id) {
                case 8:
                case 12: {
                    if (GameScreen.getInstance().player.findItemSlot(40) == null) {
                        this.damage = (short)(target.rollDamage() * 2 - this.rollDefense());
                    }
                    break;
                }
                case 9:
                case 13: {
                    if (GameScreen.getInstance().player.findItemSlot(41) == null) {
                        this.damage = (short)(target.rollDamage() * 2 - this.rollDefense());
                    }
                    break;
                }
                case 10:
                case 14: {
                    if (GameScreen.getInstance().player.findItemSlot(42) == null) {
                        this.damage = (short)(target.rollDamage() * 2 - this.rollDefense());
                    }
                    break;
                }
                case 11:
                case 15: {
                    if (GameScreen.getInstance().player.findItemSlot(43) == null) {
                        this.damage = (short)(target.rollDamage() * 2 - this.rollDefense());
                    }
                    break;
                }
                case 2: {
                    if (Player2.partnerWeapon == null) {
                        this.damage = (short)(target.rollDamage() * 2 - this.rollDefense());
                    }
                    break;
                }
                case 3: {
                    if (Player2.partnerHelmet == null) {
                        this.damage = (short)(target.rollDamage() * 2 - this.rollDefense());
                    }
                    break;
                }
                case 5: {
                    if (Player2.partnerRing == null) {
                        this.damage = (short)(target.rollDamage() * 2 - this.rollDefense());
                    }
                    break;
                }
                case 6: {
                    if (Player2.partnerBoots == null) {
                        this.damage = (short)(target.rollDamage() * 2 - this.rollDefense());
                    }
                    break;
                }
                case 4: {
                    if (Player2.partnerArmor == null) {
                        this.damage = (short)(target.rollDamage() * 2 - this.rollDefense());
                    }
                    break;
                }
            }
        }
        this.damage = ((this.damage <= 0) ? 1 : this.damage);
        this.hp -= this.damage;
        this.hp = ((this.hp < 0) ? 0 : this.hp);
        this.textY = (short)(this.groundY - 2);
        if (this.hp > 0) {
            this.state = 3;
        }
        else {
            this.state = 4;
        }
    }
    
    protected short rollDamage() {
        // Refreshes the player's partner bonus before Player2.partnerAtkBonus is read below.
        GameScreen.getInstance().getPlayer().updatePartnerBonus();
        final Random random = new Random();
        final short id = this.stats.getId();
        final short attackMin = this.stats.getAttackMin();
        final int range = this.stats.getAttackMax() - attackMin;
        // The roll is spread evenly from min to max inclusive. For example, min 10 and max 14 give
        // 10 to 14, and while slowTimer runs an attackScale of 150 turns that into 15 to 21.
        int value = attackMin + Math.abs(random.nextInt()) % (range + 1);
        // The partner adds its static attack bonus and byte 11 of its weapon before any scaling.
        // For example, 12 + 3 with attackScale 200 gives 30.
        if (id == -1) {
            value += Player2.partnerAtkBonus;
            if (Player2.partnerWeapon != null) {
                value += Player2.partnerWeapon.getByte(11);
            }
        }
        return (short)(this.slowTimer > 0 ? value * this.attackScale / 100 : value);
    }
    
    /**
     * Returns getDefense, scaled by defenseScale percent while poisonTimer runs. For example,
     * defence 20 at scale 50 gives 10.
     */
    protected short rollDefense() {
        final short id = this.stats.getId();
        final short defense = this.stats.getDefense();
        // equipment bonus is tallied but not added to the result
        int bonus = 0;
        if (id == -1) {
            if (Player2.partnerArmor != null) {
                bonus += Player2.partnerArmor.getByte(10);
            }
            if (Player2.partnerHelmet != null) {
                bonus += Player2.partnerHelmet.getByte(10);
            }
            if (Player2.partnerBoots != null) {
                bonus += Player2.partnerBoots.getByte(10);
            }
            if (Player2.partnerRing != null) {
                bonus += Player2.partnerRing.getByte(10);
            }
        }
        return (short)(this.poisonTimer > 0 ? defense * this.defenseScale / 100 : defense);
    }
    
    /**
     * startRecovery takes its percent of this value. FighterFactory starts hp at the same stats
     * value.
     */
    protected short getMaxHp() {
        return this.stats.getMaxHp();
    }
    
    /**
     * Hidden fighters draw nothing, which is how the defeat blink in update shows and hides the
     * sprite.
     */
    public void paint(final Graphics g) {
        if (!this.isVisible()) {
            return;
        }
        switch (this.state) {
            case 0: {
                super.paint(g);
                break;
            }
            case 1: {
                GameScreen.drawClipped(this.image, g, this.getBounds().left, this.getBounds().top, this.frameX, this.frameY, 20, 40, 20);
                // Status icons stack above the head. For a top of 50, poison is drawn at 40, slow
                // at 38 or at 28 when poison shows too, and blind at 36.
                if (this.poisonTimer > 0) {
                    GameScreen.drawClipped(ResourceLoader.getInstance().getImage(1), g, this.getBounds().left + 5, this.getBounds().top - 10, 86, 100, 10, 10, 20);
                }
                if (this.slowTimer > 0) {
                    int top = this.getBounds().top - 12;
                    if (this.poisonTimer > 0) {
                        top -= 10;
                    }
                    GameScreen.drawClipped(ResourceLoader.getInstance().getImage(1), g, this.getBounds().left + 5, top, 76, 100, 10, 10, 20);
                }
                if (this.blindTimer > 0) {
                    GameScreen.drawClipped(ResourceLoader.getInstance().getImage(1), g, this.getBounds().left + 3, this.getBounds().top - 14, 112, 103, 14, 14, 20);
                }
                // specialType 2, 1, 3 and 4 read the doodad image at vertical offsets 0, 20, 40
                // and 60, the same mapping the throw effects use. Other values draw nothing.
                if (this.showEffect) {
                    switch (this.specialType) {
                        case 2: {
                            GameScreen.drawClipped(GameWorld.getInstance().doodadImage, g, this.effectX, this.effectY, 100, 0, 20, 20, 20);
                            break;
                        }
                        case 3: {
                            GameScreen.drawClipped(GameWorld.getInstance().doodadImage, g, this.effectX, this.effectY, 100, 40, 20, 20, 20);
                            break;
                        }
                        case 4: {
                            GameScreen.drawClipped(GameWorld.getInstance().doodadImage, g, this.effectX, this.effectY, 100, 60, 20, 20, 20);
                            break;
                        }
                        case 1: {
                            GameScreen.drawClipped(GameWorld.getInstance().doodadImage, g, this.effectX, this.effectY, 100, 20, 20, 20, 20);
                            break;
                        }
                    }
                }
                break;
            }
            case 2: {
                switch (this.attackSubstate) {
                    case 1: {
                        GameScreen.drawClipped(this.image, g, this.getBounds().left, this.getBounds().top, this.frameX, this.frameY, 20, 40, 20);
                        break;
                    }
                    case 2: {
                        GameScreen.drawClipped(this.image, g, this.getBounds().left, this.getBounds().top, this.frameX + 20, this.frameY, 40, 40, 20);
                        break;
                    }
                }
                break;
            }
            case 3: {
                g.setColor(255, 0, 0);
                // The number is centred on posX + 10, the home spot, while the body is drawn at
                // its current bounds.
                g.drawString("-" + this.damage, this.posX + 10, this.textY, Graphics.BOTTOM | Graphics.HCENTER);
                GameScreen.drawClipped(this.image, g, this.getBounds().left, this.getBounds().top, this.frameX, this.frameY, 20, 40, 20);
                break;
            }
            case 4: {
                GameScreen.drawClipped(this.image, g, this.getBounds().left, this.getBounds().top, this.frameX, this.frameY, 20, 40, 20);
                break;
            }
            case 5: {
                if (this.restoresHp) {
                    // Green for a hit point recovery, blue for a spirit recovery, matching the
                    // choice in startRecovery.
                    g.setColor(0, 255, 0);
                }
                else {
                    g.setColor(0, 0, 255);
                }
                g.drawString("+" + this.damage, this.posX + 10, this.textY, Graphics.BOTTOM | Graphics.HCENTER);
                GameScreen.drawClipped(this.image, g, this.getBounds().left, this.getBounds().top, this.frameX, this.frameY, 20, 40, 20);
                break;
            }
            case 6: {
                // A special shows the wide pose during all its phases.
                this.drawBlock(g);
                break;
            }
            case 7: {
                GameScreen.drawClipped(this.image, g, this.getBounds().left, this.getBounds().top, this.frameX, this.frameY, 20, 40, 20);
                // The effect sprite is drawn on top of the standing frame, offset from this
                // fighter's corner.
                if (this.leftEffect != -1) {
                    switch (this.effectKind) {
                        case 2: {
                            GameScreen.drawClipped(GameWorld.getInstance().doodadImage, g, this.getBounds().left + this.effectDx, this.getBounds().top + this.effectDy, 100, 0, 20, 20, 20);
                            break;
                        }
                        case 3: {
                            GameScreen.drawClipped(GameWorld.getInstance().doodadImage, g, this.getBounds().left + this.effectDx, this.getBounds().top + this.effectDy, 100, 40, 20, 20, 20);
                            break;
                        }
                        case 4: {
                            GameScreen.drawClipped(GameWorld.getInstance().doodadImage, g, this.getBounds().left + this.effectDx, this.getBounds().top + this.effectDy, 100, 60, 20, 20, 20);
                            break;
                        }
                        case 1: {
                            GameScreen.drawClipped(GameWorld.getInstance().doodadImage, g, this.getBounds().left + this.effectDx, this.getBounds().top + this.effectDy, 100, 20, 20, 20, 20);
                            break;
                        }
                    }
                }
                if (this.secondaryEffect != -1) {
                    // For the secondary effect, KindA is drawn at the first-half offset and KindB
                    // at the second-half offset. Whichever is -1 draws nothing.
                    switch (this.secondaryKindA) {
                        case 2: {
                            GameScreen.drawClipped(GameWorld.getInstance().doodadImage, g, this.getBounds().left + this.secondaryDx, this.getBounds().top + this.secondaryDy, 100, 0, 20, 20, 20);
                            break;
                        }
                        case 3: {
                            GameScreen.drawClipped(GameWorld.getInstance().doodadImage, g, this.getBounds().left + this.secondaryDx, this.getBounds().top + this.secondaryDy, 100, 40, 20, 20, 20);
                            break;
                        }
                        case 4: {
                            GameScreen.drawClipped(GameWorld.getInstance().doodadImage, g, this.getBounds().left + this.secondaryDx, this.getBounds().top + this.secondaryDy, 100, 60, 20, 20, 20);
                            break;
                        }
                        case 1: {
                            GameScreen.drawClipped(GameWorld.getInstance().doodadImage, g, this.getBounds().left + this.secondaryDx, this.getBounds().top + this.secondaryDy, 100, 20, 20, 20, 20);
                            break;
                        }
                    }
                    switch (this.secondaryKindB) {
                        case 2: {
                            GameScreen.drawClipped(GameWorld.getInstance().doodadImage, g, this.getBounds().left + this.tertiaryDx, this.getBounds().top + this.tertiaryDy, 100, 0, 20, 20, 20);
                            break;
                        }
                        case 3: {
                            GameScreen.drawClipped(GameWorld.getInstance().doodadImage, g, this.getBounds().left + this.tertiaryDx, this.getBounds().top + this.tertiaryDy, 100, 40, 20, 20, 20);
                            break;
                        }
                        case 4: {
                            GameScreen.drawClipped(GameWorld.getInstance().doodadImage, g, this.getBounds().left + this.tertiaryDx, this.getBounds().top + this.tertiaryDy, 100, 60, 20, 20, 20);
                            break;
                        }
                        case 1: {
                            GameScreen.drawClipped(GameWorld.getInstance().doodadImage, g, this.getBounds().left + this.tertiaryDx, this.getBounds().top + this.tertiaryDy, 100, 20, 20, 20, 20);
                            break;
                        }
                    }
                }
                if (this.tertiaryEffect != -1) {
                    // The tertiary effect reads the same secondaryDx and tertiaryDx offsets,
                    // because update writes them for whichever effect is active.
                    switch (this.tertiaryKindA) {
                        case 2: {
                            GameScreen.drawClipped(GameWorld.getInstance().doodadImage, g, this.getBounds().left + this.secondaryDx, this.getBounds().top + this.secondaryDy, 100, 0, 20, 20, 20);
                            break;
                        }
                        case 3: {
                            GameScreen.drawClipped(GameWorld.getInstance().doodadImage, g, this.getBounds().left + this.secondaryDx, this.getBounds().top + this.secondaryDy, 100, 40, 20, 20, 20);
                            break;
                        }
                        case 4: {
                            GameScreen.drawClipped(GameWorld.getInstance().doodadImage, g, this.getBounds().left + this.secondaryDx, this.getBounds().top + this.secondaryDy, 100, 60, 20, 20, 20);
                            break;
                        }
                        case 1: {
                            GameScreen.drawClipped(GameWorld.getInstance().doodadImage, g, this.getBounds().left + this.secondaryDx, this.getBounds().top + this.secondaryDy, 100, 20, 20, 20, 20);
                            break;
                        }
                    }
                    switch (this.tertiaryKindB) {
                        case 2: {
                            GameScreen.drawClipped(GameWorld.getInstance().doodadImage, g, this.getBounds().left + this.tertiaryDx, this.getBounds().top + this.tertiaryDy, 100, 0, 20, 20, 20);
                            break;
                        }
                        case 3: {
                            GameScreen.drawClipped(GameWorld.getInstance().doodadImage, g, this.getBounds().left + this.tertiaryDx, this.getBounds().top + this.tertiaryDy, 100, 40, 20, 20, 20);
                            break;
                        }
                        case 4: {
                            GameScreen.drawClipped(GameWorld.getInstance().doodadImage, g, this.getBounds().left + this.tertiaryDx, this.getBounds().top + this.tertiaryDy, 100, 60, 20, 20, 20);
                            break;
                        }
                        case 1: {
                            GameScreen.drawClipped(GameWorld.getInstance().doodadImage, g, this.getBounds().left + this.tertiaryDx, this.getBounds().top + this.tertiaryDy, 100, 20, 20, 20, 20);
                            break;
                        }
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Draws the same wider frame as attack substate 2, starting at frameX + 20.
     */
    private void drawBlock(final Graphics g) {
        GameScreen.drawClipped(this.image, g, this.getBounds().left, this.getBounds().top, this.frameX + 20, this.frameY, 40, 40, 20);
    }
    
    private void drawOverlay(final Graphics g, final int n) {
    }
    
    static {
        (Fighter.offsetTable = new byte[4][3][2])[0] = new byte[][] { { 0, 20 }, { 0, 16 }, { 0, 20 } };
        // Each row holds three dx, dy pairs added to a fighter's bounds corner. A special uses row
        // specialType - 1, the left throw effect walks rows 0 to 3 in order, the secondary effect
        // uses rows 1 then 2 and the tertiary rows 3 then 0.
        Fighter.offsetTable[1] = new byte[][] { { 0, 0 }, { 0, 20 }, { 0, 18 } };
        Fighter.offsetTable[2] = new byte[][] { { 7, 5 }, { -1, 11 }, { 0, 10 } };
        Fighter.offsetTable[3] = new byte[][] { { 0, 23 }, { 0, 19 }, { 0, 20 } };
    }
}
