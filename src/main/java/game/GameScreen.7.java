package game;

import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * FullCanvas subclass implementing the game state machine.
 */
public class GameScreen extends FullCanvas implements Runnable {
    public GameWorld assets;
    protected Background background;
    protected FighterFactory monsterFactory;
    public Player2 player;
    protected int screenWidth;
    protected int screenHeight;
    public boolean running = false;
    private boolean needsRedraw = false;
    private boolean inputLocked;
    private boolean battleStarted = false;
    private byte choice2;
    private boolean dialogOpen;
    private byte difficulty = 1;
    private short[] opCodes;
    private boolean[] flags;
    private boolean eventTriggered;
    private boolean elementOverflow;
    private boolean hasMissingStone;
    private String itemName;
    public short gamePhase = -1;
    private Vector bagItems;
    private Vector enemyList;
    private Vector elements = new Vector();
    private short baseValue;
    private short cameraY;
    private byte pickTarget = -1;
    private byte menuIndex;
    private Fighter target;
    private Fighter activeUnit;
    private byte sceneId;
    private boolean showMenu;
    public static boolean enabled = true;
    private Fighter actingUnit;
    private ItemSlot selectedItem;
    private byte menuMode = -1;
    private byte state_help = 2;
    private boolean forceAdvance;
    private boolean approaching = false;
    private int frameCount = 0;
    private boolean dialogVisible;
    private String dialogueText;
    private short facing;
    private short messageElapsed;
    private byte choiceIndex;
    private byte choiceCount;
    private Vector mana = new Vector();
    private short pendingLevel;
    private String[] messages;
    private Vector scriptTokens = new Vector();

    private void drawStatusPanel(Graphics g) {
        drawRegion(assets.getImage(1), g, 0, 168, 0, 38, 176, 40, Graphics.TOP | Graphics.LEFT);
        String string = null;
        g.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
        // The command name and highlighted icon appear only while menu bit 0x20 is set.
        if ((gamePhase & 0x20) != 0) {
            switch (menuIndex) {
                case 0:
                    string = "\u653b\u51fb"; // attack
                    drawRegion(assets.getImage(1), g, 5, 171, 0, 78, 16, 16, Graphics.TOP | Graphics.LEFT);
                    break;
                case 1:
                    string = "\u9053\u5177"; // items
                    drawRegion(assets.getImage(1), g, 23, 171, 16, 78, 16, 16, Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                    string = "\u9b54\u6cd5"; // spell
                    drawRegion(assets.getImage(1), g, 5, 189, 32, 78, 16, 16, Graphics.TOP | Graphics.LEFT);
                    break;
                case 3:
                    string = "\u9003\u8dd1"; // escape
                    drawRegion(assets.getImage(1), g, 23, 189, 48, 78, 16, 16, Graphics.TOP | Graphics.LEFT);
                    break;
            }
            g.setColor(255, 0, 0);
            drawOutlinedText(g, string, 0xFFFFFF, 0, 3, 153, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0x000000);
        g.drawString(activeUnit.hp + "/" + activeUnit.getPower(), 60, 175, Graphics.TOP | Graphics.LEFT);
        // The colour is saved and restored so callers keep their drawing colour.
        int tmpColor = g.getColor();
        // Bars are 50 pixels when full: 30 of 120 hp gives 30 * 50 / 120 = 12. getPower must not
        // be 0, or the division throws ArithmeticException. Negative hp is clamped to an empty
        // bar.
        int width = activeUnit.hp * 50 / activeUnit.getPower();
        width = width <= 0 ? 0 : width;
        g.setColor(0xFF0000);
        g.drawLine(116, 178, 116 + width, 178);
        g.setColor(0xF54141);
        g.drawLine(116, 179, 116 + width, 179);
        g.setColor(0xEBA0A0);
        g.drawLine(116, 180, 116 + width, 180);
        g.setColor(0xF54141);
        g.drawLine(116, 181, 116 + width, 181);
        g.setColor(0x780000);
        g.drawLine(116, 182, 116 + width, 182);
        if (activeUnit == player) {
            g.setColor(0x000000);
            g.drawString(player.mana + "/" + (player.magicAtk + player.magicDef), 60, 193, Graphics.TOP | Graphics.LEFT);
            // Mana maximum is magicAtk + magicDef; unlike hp, this width is not clamped.
            width = player.mana * 50 / (player.magicAtk + player.magicDef);
            g.setColor(0xA500FF);
            g.drawLine(116, 196, 116 + width, 196);
            g.setColor(0xB950FA);
            g.drawLine(116, 197, 116 + width, 197);
            g.setColor(0xE1B4FA);
            g.drawLine(116, 198, 116 + width, 198);
            g.setColor(0xB950FA);
            g.drawLine(116, 199, 116 + width, 199);
            g.setColor(0x50007D);
            g.drawLine(116, 200, 116 + width, 200);
        } else {
            // Units other than the player show no mana, so a filled box covers the bar area.
            g.setColor(0x409AEF);
            g.fillRect(110, 193, 65, 10);
        }
        g.setColor(tmpColor);
    }

    /**
     * Routes a key by gamePhase bit: 0x20 command menu, 1 enemy target for attack or spell, 0x40
     * enemy target for an item, 2 choosing which teammate acts, 4 teammate target for an item.
     * Bits 4 and 2 are tested before 1 and 0x40, and those before 0x20.
     */
    private void processIdleInput(int keyCode, int gameAction) {
        if (keyCode == -100) {
            return;
        }
        if (inputLocked) {
            return;
        }
        // The key is consumed and a redraw requested even when enabled is false and the press is
        // then ignored.
        consumeKey(true);
        needsRedraw = true;
        // soft key 1 and the corner number keys stand in for fire and directions
        if (keyCode == -6) {
            gameAction = FIRE;
        } else if (keyCode == KEY_NUM1) {
            gameAction = LEFT;
        } else if (keyCode == KEY_NUM3) {
            gameAction = UP;
        } else if (keyCode == KEY_NUM7) {
            gameAction = DOWN;
        } else if (keyCode == KEY_NUM9) {
            gameAction = RIGHT;
        }
        if (!enabled) {
            return;
        }
        if (showMenu) {
            handleDialogueChoice(keyCode, gameAction);
            return;
        }
        if ((gamePhase & 4) != 0 || (gamePhase & 2) != 0) {
            // choosing one of the own team
            int len = getAvailableMembers(1).length;
            switch (gameAction) {
                case UP:
                case RIGHT:
                    // Adding len before the modulo keeps the index non-negative: index 0 with
                    // three members wraps to 2.
                    sceneId = (byte)((sceneId - 1 + len) % len);
                    target = getAvailableMembers(1)[sceneId];
                    if (target.finished && gamePhase == 0) {
                        sceneId = (byte)((sceneId - 1 + len) % len);
                        target = getAvailableMembers(1)[sceneId];
                    }
                    activeUnit = target;
                    break;
                case LEFT:
                case DOWN:
                    sceneId = (byte)((sceneId + 1 + len) % len);
                    target = getAvailableMembers(1)[sceneId];
                    if (target.finished && gamePhase == 0) {
                        sceneId = (byte)((sceneId + 1 + len) % len);
                        target = getAvailableMembers(1)[sceneId];
                    }
                    activeUnit = target;
                    break;
                case FIRE:
                    if ((gamePhase & 2) != 0) {
                        // Picking a teammate in phase 2 makes it the acting unit and opens the
                        // command menu.
                        gamePhase = 32;
                        activeUnit = target;
                    } else {
                        // The last argument tells useItem the target kind: 0 the player, 1 another
                        // teammate, 2 an enemy.
                        if (target == player) {
                            player.useItem(target, selectedItem, (byte) 0);
                        } else {
                            player.useItem(target, selectedItem, (byte) 1);
                        }
                        byte itemid = selectedItem.item.getByte(1);
                        // Odd ids 1 to 9 take the effect value from byte 12 and set isPlayer; even
                        // ids 2 to 8 take byte 5 and clear it. Id 0 runs the effect with value 0;
                        // id 10 and ids above 15 show nothing. In every case the phase returns to
                        // teammate choice.
                        if (itemid <= 9) {
                            byte value = 0;
                            switch (itemid) {
                                case 1:
                                case 3:
                                case 5:
                                case 7:
                                case 9:
                                    value = selectedItem.item.getByte(12);
                                    target.isPlayer = true;
                                    break;
                                case 2:
                                case 4:
                                case 6:
                                case 8:
                                    target.isPlayer = false;
                                    value = selectedItem.item.getByte(5);
                                    break;
                            }
                            target.partner = actingUnit;
                            target.startHitEffect(value);
                        } else if (itemid > 10 && itemid <= 12) {
                            showMessage("\u52a0\u529f\u7b26", 5, false);
                            actingUnit.finished = true;
                        } else if (itemid > 12 && itemid <= 15) {
                            showMessage("\u52a0\u9632\u7b26", 5, false);
                            actingUnit.finished = true;
                        }
                        gamePhase = 2;
                    }
                    break;
            }
            return;
        } else if ((gamePhase & 1) != 0 || (gamePhase & 0x40) != 0) {
            // choosing an enemy
            int len = getAvailableMembers(2).length;
            switch (gameAction) {
                // Enemy selection runs opposite to the team list: LEFT moves to the next index,
                // RIGHT to the previous.
                case LEFT:
                    sceneId = (byte)((sceneId + 1 + len) % len);
                    target = getAvailableMembers(2)[sceneId];
                    break;
                case RIGHT:
                    sceneId = (byte)((sceneId - 1 + len) % len);
                    target = getAvailableMembers(2)[sceneId];
                    break;
                case FIRE:
                    // Only menu entries 0 and 2 lead here; clearing enabled makes processIdleInput
                    // ignore further keys.
                    if ((gamePhase & 1) != 0) {
                        switch (menuIndex) {
                            case 0:
                                activeUnit.attack(target);
                                enabled = false;
                                gamePhase = 32;
                                break;
                            case 2:
                                enabled = false;
                                player.castSpell(target);
                                gamePhase = 32;
                                break;
                        }
                        break;
                    }
                    if ((gamePhase & 0x40) != 0) {
                        player.useItem(target, selectedItem, (byte) 2);
                        showMessage("\u5b9a\u8eab\u7b26", 5, false);
                        actingUnit.finished = true;
                    }
                    break;
            }
            // The right soft key backs out of targeting to the command menu.
            if (keyCode == -7) {
                gamePhase = 32;
            }
            needsRedraw = true;
            return;
        } else if ((gamePhase & 0x20) != 0) {
            // The menu is a 2x2 grid with index = row * 2 + column; drawStatusPanel puts the icons
            // at 0 (5,171), 1 (23,171), 2 (5,189) and 3 (23,189).
            switch (gameAction) {
                case UP:
                    if (menuIndex > 1) {
                        menuIndex -= 2;
                    }
                    break;
                case LEFT:
                    if (menuIndex % 2 == 1) {
                        menuIndex--;
                    }
                    break;
                case RIGHT:
                    if (menuIndex % 2 == 0) {
                        menuIndex += 1;
                    }
                    break;
                case DOWN:
                    if (menuIndex <= 1) {
                        menuIndex += 2;
                    }
                    break;
                case FIRE:
                    switch (menuIndex) {
                        case 0: // attack
                            target = getAvailableMembers(2)[0];
                            gamePhase = 1;
                            break;
                        case 1: // items
                            enterState(22);
                            break;
                        case 2: // spell
                            if (activeUnit == player) {
                                actingUnit = activeUnit;
                                showMenu = true;
                            } else {
                                showMessage("\u5341\u5a18\u4e0d\u80fd\u4f7f\u7528\u6280\u80fd", -1, true);
                            }
                            break;
                        case 3: // escape
                            if (player.cannotEscape) {
                                showMessage("\u9003\u8dd1\u5931\u8d25", 5, true);
                            } else {
                                if (chance(50)) {
                                    ActionCodes.setState(4);
                                    showMessage("\u9003\u8dd1\u6210\u529f", 5, true);
                                    player.loadMap();
                                    background.setViewport(player.targetX, player.targetY, screenWidth, screenHeight);
                                    Fighter fighter = null;
                                    // After a successful escape, fallen members are revived at 1
                                    // hp so none is left at 0.
                                    for (int i = 0; i < bagItems.size(); i++) {
                                        fighter = (Fighter)bagItems.elementAt(i);
                                        if (fighter.hp <= 0) {
                                            fighter.hp = 1;
                                            fighter.setActive(true);
                                            fighter.actionDone = false;
                                        }
                                    }

                                    needsRedraw = true;
                                } else {
                                    showMessage("\u9003\u8dd1\u5931\u8d25", 5, true);
                                }
                            }
                            // The turn is spent whether the escape succeeded, failed or was not
                            // allowed.
                            activeUnit.finished = true;
                            break;
                    }
                    break;
            }
            // Checked after the gameAction switch, so keys 1, 3, 7 and 9 first move by direction
            // and then set the matching corner directly.
            switch (keyCode) {
                case -7:
                    gamePhase = 2;
                    // Backing out of the menu returns to teammate choice with the cursor on the
                    // current unit.
                    target = activeUnit;
                    break;
                case KEY_NUM1:
                    menuIndex = 0;
                    break;
                case KEY_NUM3:
                    menuIndex = 1;
                    break;
                case KEY_NUM7:
                    menuIndex = 2;
                    break;
                case KEY_NUM9:
                    menuIndex = 3;
                    break;
            }
        }
        needsRedraw = true;
        return;
    }

    /**
     * The duration is kept in facing and the elapsed count restarts at 0. Every call passing -1
     * also passes dialog true.
     */
    private void showMessage(String message, int duration, boolean dialog) {
        dialogueText = message;
        facing = (short)duration;
        messageElapsed = 0;
        dialogVisible = dialog;
        ActionCodes.setState(8);
        needsRedraw = true;
    }

    /**
     * Spell list opened from menu entry 2. Each choice checks mana before level, so when both fall
     * short the mana message shows.
     */
    private void handleDialogueChoice(int keyCode, int gameAction) {
        needsRedraw = true;
        switch (gameAction) {
            case UP:
                if (choiceIndex > 0) {
                    choiceIndex--;
                }
                break;
            case DOWN:
                if (choiceIndex < choiceCount - 1) {
                    choiceIndex++;
                }
                break;
            case FIRE:
                switch (choiceIndex) {
                    case 0:
                        // The first spell only checks its requirements here and then moves to
                        // enemy targeting, where FIRE calls castSpell.
                        if (player.mana >= 30) {
                            if (player.level >= 13) {
                                target = getAvailableMembers(2)[0];
                                gamePhase = 1;
                                showMenu = false;
                            } else {
                                showMessage("\u4f60\u7684\u7b49\u7ea7\u4e0d\u591f\uff0c\u970013\u7ea7", -1, true);
                            }
                        } else {
                            showMessage("\u4f60\u7684\u7075\u6c14\u503c\u4e0d\u591f\uff0c\u970030", -1, true);
                        }
                        break;
                    case 1:
                        if (player.mana >= 40) {
                            if (player.level >= 18) {
                                player.mana -= 40;
                                Fighter[] team = getAvailableMembers(1);
                                actingUnit = player;
                                for (int i = 0; i < team.length; i++) {
                                    team[i].isPlayer = true;
                                    team[i].startHitEffect(60);
                                    // Heals 60% of getPower, capped at it: with power 120 and 100
                                    // hp, 100 + 72 is clamped to 120.
                                    team[i].hp += team[i].getPower() * 6 / 10;
                                    team[i].hp = team[i].hp > team[i].getPower() ? team[i].getPower() : team[i].hp;
                                    team[i].partner = actingUnit;
                                }
                                showMenu = false;
                            } else {
                                showMessage("\u4f60\u7684\u7b49\u7ea7\u4e0d\u591f\uff0c\u970018\u7ea7", -1, true);
                            }
                        } else {
                            showMessage("\u4f60\u7684\u7075\u6c14\u503c\u4e0d\u591f\uff0c\u970040", -1, true);
                        }
                        break;
                    case 2:
                        if (player.mana >= 55) {
                            if (player.level >= 25) {
                                // Only the first one or two enemies are affected: a lone enemy
                                // gets variant 0, otherwise the first two get 1 and 2. An empty
                                // list throws ArrayIndexOutOfBoundsException.
                                Fighter[] team = getAvailableMembers(2);
                                if (team.length == 1) {
                                    team[0].startEffect((Fighter)player, 0);
                                } else {
                                    team[0].startEffect((Fighter)player, 1);
                                    team[1].startEffect((Fighter)player, 2);
                                }
                                showMenu = false;
                            } else {
                                showMessage("\u4f60\u7684\u7b49\u7ea7\u4e0d\u591f\uff0c\u970025\u7ea7", -1, true);
                            }
                        } else {
                            showMessage("\u4f60\u7684\u7075\u6c14\u503c\u4e0d\u591f\uff0c\u970055", -1, true);
                        }
                        break;
                }
                break;
        }
        switch (keyCode) {
            // The right soft key closes the list whatever the gameAction did.
            case -7:
                showMenu = false;
                break;
        }
    }

    /**
     * Resets the player's repeatCount and forceAdvance and requests a redraw; runs before a
     * scripted battle starts.
     */
    private void endTurn() {
        player.repeatCount = -1;
        player.setDirection(player.animFrame * 3 + 1);
        needsRedraw = true;
        forceAdvance = false;

    }

    private void loadScript(int mapIdx) {
        // Paired with the restoreState calls in runScriptLine when the script ends or reaches a -1
        // command.
        ActionCodes.saveState();
        mana.removeAllElements();
        mana = assets.loadTextLines(mapIdx);
        pendingLevel = 0;
        battleStarted = false;
    }

    private void runScriptLine() {
        int index;
        int start = -1;

        // Running past the last line restores the saved state but leaves pendingLevel and the
        // lines in place; only the -1 command clears them and rewinds.
        if (pendingLevel >= mana.size()) {
            ActionCodes.restoreState();
            needsRedraw = true;
            return;
        }
        scriptTokens.removeAllElements();

        // a script line is a '#'-separated list: command code followed by its arguments
        String token = mana.elementAt(pendingLevel).toString();
        if (token.startsWith("#")) {
            token = token.substring(1);
        }
        if (token.endsWith("#")) {
            token = token.substring(0, token.length() - 1);
        }
        while ((index = token.indexOf("#", start + 1)) != -1) {
            scriptTokens.addElement(token.substring(start + 1, index));
            start = index;
        }
        scriptTokens.addElement(token.substring(start + 1));

        // messages holds only the arguments, shifted down by one. An empty line yields a single
        // empty token, and Integer.parseInt then throws NumberFormatException.
        messages = new String[scriptTokens.size() - 1];
        int action = Integer.parseInt(scriptTokens.elementAt(0).toString());

        for (int i = 1; i < scriptTokens.size(); i++) {
            messages[i - 1] = scriptTokens.elementAt(i).toString();
        }
        // Cases that return leave pendingLevel exactly as they set it; cases that break fall to
        // the tail, which requests a redraw and advances to the next line.
        switch (action) {
            case -1: // end of script
                mana.removeAllElements();
                ActionCodes.restoreState();
                pendingLevel = 0;
                needsRedraw = true;
                return;
            case 1:
                if (!battleStarted) {
                    enterState(5);
                }
                break;
            case 2: // compare a variable and branch
                int leftIdx = parseIntValue(messages[0]);
                int rightIdx = parseIntValue(messages[2]);
                int op = parseIntValue(messages[1]);
                // Despite its name, rightIdx is compared as a literal value; only the left operand
                // indexes opCodes. For "2#4#1#10#7", opCodes[4] = 12 gives diff 2, so the ">" test
                // holds.
                int diff = opCodes[leftIdx] - rightIdx;
                // When the test holds the next line runs; otherwise execution jumps to the line
                // named in messages[3]. An op other than 1, 0 or -1 leaves pendingLevel unchanged,
                // so the same line runs again on the next call.
                switch (op) {
                    case 1: // >
                        if (diff > 0) {
                            pendingLevel++;
                        }
                        else {
                            pendingLevel = (short)(parseIntValue(messages[3]) - 1);
                        }
                        break;
                    case 0: // =
                        if (diff == 0) {
                            pendingLevel++;
                        }
                        else {
                            pendingLevel = (short)(parseIntValue(messages[3]) - 1);
                        }
                        break;
                    case -1: // <
                        if (diff < 0) {
                            pendingLevel++;
                        }
                        else {
                            pendingLevel = (short)(parseIntValue(messages[3]) - 1);
                        }
                        break;
                }
                return;
            case 5: // set variable
                opCodes[parseIntValue(messages[0])] = (short)parseIntValue(messages[1]);
                pendingLevel++;
                return;
            case 6: // increment variable
                opCodes[parseIntValue(messages[0])]++;
                pendingLevel++;
                return;
            case 7: // jump
                // Jump targets count lines from 1: a target of 5 sets pendingLevel to 4, the fifth
                // line. The return skips the tail increment, which would otherwise land one line
                // later.
                pendingLevel = (short)(parseIntValue(messages[0]) - 1);
                return;
            case 8:
                enterState(12);
                break;
            case 9: // set flag
                // Flag numbers start at 100, so flag 103 lives in flags[3]; a number below 100
                // gives a negative index and throws ArrayIndexOutOfBoundsException.
                flags[parseIntValue(messages[0]) - 100] = true;
                pendingLevel++;
                return;
            case 10: // branch on flag
                if (flags[parseIntValue(messages[0]) - 100]) {
                    pendingLevel++;
                }
                else {
                    pendingLevel = (short)(parseIntValue(messages[1]) - 1);
                }
                return;
            case 11: // buy a random item for 8888
                if (player.gold >= 8888) {
                    // A nextInt of 37 gives 37 % 15 = 7, so item id 27.
                    int itemId = Math.abs(new Random().nextInt()) % 15 + 20;
                    KeyValueTable item = assets.getItem(itemId);
                    player.addItem(item);
                    showMessage("\u5f97\u5230" + item.getString(2), -1, true);
                    break;
                }
                showMessage("\u4f60\u7684\u94b1\u6570\u4e0d\u591f$8888", -1, true);
                break;
            case 12:
                enterState(27);
                break;
            case 13: // start a scripted battle
                // endTurn runs first so repeatCount and forceAdvance are reset before the battle
                // begins.
                endTurn();
                enemyList.removeAllElements();
                enemyList.addElement(monsterFactory.createFighter(17, 100, 100));
                enterState(6);
                showMessage("\u96f7\u9707\u5b50\u51fa\u73b0", 10, false);
                // An argument of 1 makes the battle inescapable; any other value marks it as a
                // special battle instead, so this case never sets both.
                if (parseIntValue(messages[0]) == 1) {
                    player.cannotEscape = true;
                    break;
                }
                player.specialBattle = true;
                break;
            case 14:
                if (eventTriggered) {
                    pendingLevel = (short)(parseIntValue(messages[0]) - 1);
                    return;
                }
                break;
            case 15:
                eventTriggered = true;
                break;
            case 16:
                difficulty = (byte)parseIntValue(messages[0]);
                break;
            case 17: // show text
                showMessage(messages[0], -1, true);
                break;
            case 18:
                state_help = (byte)parseIntValue(messages[0]);
                break;
            case 19: // give item and save
                player.addItemSlot(new ItemSlot(assets.getItem(parseIntValue(messages[0])), (short)parseIntValue(messages[1])));
                saveGame(1);
                showMessage("\u8fdb\u5ea6\u5df2\u5b58\u6863", -1, true);
                break;
            case 20:
                switch (parseIntValue(messages[0])) {
                    case 1:
                        player.addItem(assets.getItem(23));
                        player.findItemSlot(46).count--;
                        showMessage("\u4f7f\u7528\u9526\u56ca,\u5f97\u5230\u6606\u543e\u5251", -1, true);
                        break;
                    case 2:
                        player.addItem(assets.getItem(40));
                        player.findItemSlot(46).count--;
                        player.findItemSlot(40).count = 99;
                        showMessage("\u4f7f\u7528\u9526\u56ca,\u5f97\u5230\u96f7\u7cfb\u706b\u7fbd", -1, true);
                        break;
                    case 3:
                        player.reduceItemCount(35, 7);
                        player.reduceItemCount(36, 7);
                        player.reduceItemCount(37, 7);
                        player.reduceItemCount(38, 7);
                        player.reduceItemCount(39, 7);
                        break;
                    case 4:
                        player.reduceItemCount(48, 1);
                        player.reduceItemCount(49, 1);
                        player.reduceItemCount(50, 1);
                        player.reduceItemCount(51, 1);
                        break;
                }
                break;
            case 21:
                state_help = 1;
                break;
            case 22: // save
                saveGame(1);
                showMessage("\u8fdb\u5ea6\u5df2\u5b58\u6863", -1, true);
                break;
            case 23: // grant attribute points
                player.magicPoints += 10;
                showMessage("\u5f97\u523010\u4e2a\u5c5e\u6027\u70b9", -1, true);
                break;
            default:
                break;
        }
        needsRedraw = true;
        pendingLevel++;
    }

    /**
     * Sums experience into baseValue and gold into cameraY over all enemies and merges their drops
     * into elements. enemyList must hold at least one fighter, and the shorts wrap past 32767.
     */
    public void computeElementTotals() {
        baseValue = 0;
        cameraY = 0;
        elements = ((Fighter)enemyList.elementAt(0)).stats.getDropItems();
        baseValue = ((Fighter)enemyList.elementAt(0)).stats.getExperience();
        cameraY = ((Fighter)enemyList.elementAt(0)).stats.getGold();

        for (int i = 1; i < enemyList.size(); i++) {
            Fighter fighter = (Fighter)enemyList.elementAt(i);
            baseValue += ((Fighter)enemyList.elementAt(i)).stats.getExperience();
            cameraY += ((Fighter)enemyList.elementAt(i)).stats.getGold();
            Vector vector = fighter.stats.getDropItems();
            // merge drops of the same item into one slot
            for (int k = 0; k < elements.size(); k++) {
                ItemSlot itemSlot = (ItemSlot)elements.elementAt(k);
                for (int j = 0; j < vector.size(); j++) {
                    ItemSlot nftSlot = (ItemSlot)vector.elementAt(j);
                    // Each existing slot absorbs at most one matching slot per enemy; further
                    // matches from the same enemy are appended as separate slots.
                    if (itemSlot.item.getByte(1) == nftSlot.item.getByte(1)) {
                        itemSlot.count += nftSlot.count;
                        vector.removeElement(nftSlot);
                        break;
                    }
                }
            }
            for (int k = 0; k < vector.size(); k++) {
                elements.addElement(vector.elementAt(k));
            }
        }
        for (int i = 0; i < elements.size(); i++) {
            ItemSlot itemSlot = (ItemSlot)elements.elementAt(i);
            switch (itemSlot.item.getByte(1)) {
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                {
                    ItemSlot playerSlot = player.findItemSlot(itemSlot.item.getByte(1));
                    // For items 35 to 39, elementOverflow is raised when the player has none, or
                    // has fewer than 7 and the total would pass 6: holding 4 and dropping 3 gives
                    // 7. Holding 7 or more never raises it.
                    if (playerSlot == null) {
                        elementOverflow = true;
                        break;
                    }
                    else if (playerSlot.count < 7) {
                        if (itemSlot.count + playerSlot.count > 6) {
                            elementOverflow = true;
                            break;
                        }
                    }
                    break;
                }
                case 48:
                    // choice2 counts dropped stones the player does not yet own, and itemName
                    // keeps the last one seen. These fields are only set here, never cleared.
                    itemName = "\u571f\u7cfb\u77f3\u77f6";
                    if (player.findItemSlot(itemSlot.item.getByte(1)) == null) {
                        hasMissingStone = true;
                        choice2++;
                    }
                    dialogOpen = false;
                    break;
                case 49:
                    itemName = "\u706b\u7cfb\u77f3\u77f6";
                    if (player.findItemSlot(itemSlot.item.getByte(1)) == null) {
                        hasMissingStone = true;
                        choice2++;
                    }
                    dialogOpen = false;
                    break;
                case 50:
                    itemName = "\u96f7\u7cfb\u77f3\u77f6";
                    if (player.findItemSlot(itemSlot.item.getByte(1)) == null) {
                        hasMissingStone = true;
                        choice2++;
                    }
                    dialogOpen = false;
                    break;
                case 51:
                    itemName = "\u51b0\u7cfb\u77f3\u77f6";
                    if (player.findItemSlot(itemSlot.item.getByte(1)) == null) {
                        hasMissingStone = true;
                        choice2++;
                    }
                    dialogOpen = false;
                    break;
                default:
                    break;
            }
        }
    }

}
