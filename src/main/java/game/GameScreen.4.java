package game;

import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends the Nokia FullCanvas, which leaves no room for system soft-key commands, so each state
 * paints its own soft-key bar along the bottom edge.
 */
public class GameScreen extends FullCanvas implements Runnable {

    public ResourceLoader assets;
    public Player2 player;
    protected int screenWidth;
    protected int screenHeight;
    /**
     * Static frame tick read by the title screen: art appears after 40 ticks and the prompt blinks
     * on multiples of 5.
     */
    public static long frameCount2 = 0L;
    private boolean blinkOn;
    private TextBox inputHandler;
    private TextBox actionHandler;
    private byte choice2;
    /**
     * Mode byte for drawLabels when both soft-key labels are filled in; 2 is passed where the left
     * label is empty or null.
     */
    private static final byte BOTH_LABELS = 3;
    /**
     * Holds ItemSlot entries listed on the results screen; at most 7 are drawn.
     */
    private Vector elements = new Vector();
    private short baseValue;
    private short goldGained;
    public static boolean active = true;
    /**
     * Index of the highlighted stat arrow pair on the status screen (0 attack, 1 defense, 2 the
     * third stat); -1 highlights none.
     */
    private byte menuMode = -1;
    /**
     * Cycles 0, 1, 2 so the unspent-point number is green on one paint in three.
     */
    private byte flashCounter = 0;
    /**
     * Status page shown: 0 for the player, 1 for the partner.
     */
    private byte column = 0;
    private byte columns = 2;
    /**
     * 0 highlights the first of the two options in state 27, any other value the second.
     */
    private byte choice;
    private boolean soundEnabled = true;
    private byte mapId;
    private String nextPassword;
    /**
     * Stays null until a password is typed, which also switches the left soft-key label in state
     * 30.
     */
    private String inputText;
    public boolean loading;
    private Image icon;
    private short timer;
    private String[] messages;

    /**
     * Paints the screen for the current ActionCodes state; a state with no case here paints
     * nothing beyond the clip and font set below.
     */
    protected void drawScreen(Graphics graphics) {
        // The clip is reset first because states 5 and 15 narrow or move it while drawing.
        graphics.setClip(0, 0, getWidth(), getHeight());
        // System face, plain style, small size (0, 0, 8).
        graphics.setFont(Font.getFont(0, 0, 8));
        switch (ActionCodes.getState()) {
            case 1:
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                graphics.drawImage(assets.getImage(8), screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                graphics.setColor(0);
                graphics.drawString("按任意键进入", screenWidth >> 1, screenHeight - 8, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            case 2:
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                // Loaded on first use and cached; if loading fails the field stays null and the
                // load is tried again on the next paint.
                if (icon == null) {
                    try {
                        icon = Image.createImage("/res/Mbox-lcon.png");
                    } catch (Exception ex) {
                    }
                }
                // Anchor 20 is TOP | LEFT (16 | 4).
                graphics.drawImage(icon, 0, 0, 20);
                graphics.drawImage(assets.getImage(15), screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                graphics.setColor(0);
                graphics.drawString("按任意键进入", screenWidth >> 1, screenHeight - 8, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            case 3:
                graphics.setColor(13, 144, 205);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawClipped(assets.getImage(2), graphics, 18, 11, 0, 0, 145, 49, Graphics.TOP | Graphics.LEFT);
                drawClipped(assets.getImage(2), graphics, 40, 70, 0, 49, 97, 23, Graphics.TOP | Graphics.LEFT);
                drawClipped(assets.getImage(2), graphics, 75, 48, 97, 49, 26, 26, Graphics.TOP | Graphics.LEFT);
                // The flip below runs once per paint whose tick is a multiple of 5. Since blinkOn
                // starts false, the prompt first shows at tick 45, then hides at 50.
                if (frameCount2 > 40L) {
                    drawStatusIcons(graphics);
                    if (frameCount2 % 5L == 0L) {
                        blinkOn = !blinkOn;
                    }
                    drawClipped(assets.getImage(5), graphics, 35, 100, 200, 0, 20, 40, Graphics.TOP | Graphics.LEFT);
                }
                graphics.setColor(250, 200, 75);
                if (blinkOn) {
                    graphics.drawString("按任意键进入", screenWidth / 2, screenHeight - 23, Graphics.BOTTOM | Graphics.HCENTER);
                }
                // translate is relative, so subtracting the current offset first puts the origin
                // at absolute (0, 190); the 18-pixel bar then ends at y 208.
                graphics.translate(0 - graphics.getTranslateX(), 190 - graphics.getTranslateY());
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, 18);
                graphics.setColor(250, 200, 75);
                graphics.setFont(Font.getFont(0, 0, 8));
                graphics.drawString("菜单", 3, 1, Graphics.TOP | Graphics.LEFT);
                break;
            case 4: {
                // Shows the map name once, on the first paint after loading; mapId values outside
                // 1 to 4 show nothing.
                if (loading) {
                    switch (mapId) {
                        case 1:
                            showMessage("玉虚宫东南角", -1, true);
                            break;
                        case 2:
                            showMessage("昆仑山麓", -1, true);
                            break;
                        case 3:
                            showMessage("昆仑后山", -1, true);
                            break;
                        case 4:
                            showMessage("乾元山", -1, true);
                            break;
                        default:
                            break;
                    }
                    // Cleared here so the name is not queued again on every later frame.
                    loading = false;
                }
                drawBackground(graphics);
                graphics.translate(0 - graphics.getTranslateX(), 0 - graphics.getTranslateY());
                if (columns == 2) {
                    drawClipped(assets.getImage(3), graphics, 3, 3, 0, 0, 28, 28, Graphics.TOP | Graphics.LEFT);
                    // Multiplying before dividing keeps the fraction from truncating to 0. For
                    // example, hp 30 of 120 gives 30 * 28 / 120 = 7 of the 28 pixels inside the
                    // 30-wide frame.
                    int barWidth = player.opponent.hp * 28 / player.opponent.getPower();
                    graphics.setColor(255, 0, 0);
                    graphics.fillRect(4, 36, barWidth, 2);
                    graphics.setColor(0);
                    graphics.drawRect(2, 35, 30, 3);
                    graphics.setColor(0, 35, 170);
                    graphics.drawRect(2, 2, 30, 30);
                }
                // north compass
                graphics.setColor(0);
                // The black shapes drawn first form the outline, and the white ones drawn after
                // sit one pixel inside them.
                drawTriangle(graphics, 145, 21, 154, 21, 154, 30);
                drawTriangle(graphics, 149, 23, 152, 23, 152, 26);
                drawQuad(graphics, 148, 24, 151, 27, 148, 30, 145, 27);
                drawQuad(graphics, 148, 26, 149, 27, 148, 28, 147, 27);
                graphics.setColor(255, 255, 255);
                drawQuad(graphics, 148, 25, 150, 27, 148, 29, 146, 27);
                drawTriangle(graphics, 147, 22, 153, 22, 153, 28);
                // White text (16777215 = 0xFFFFFF) with a black outline, anchored TOP | LEFT.
                drawOutlinedText(graphics, "北", 16777215, 0, 157, 7, 20);
                // Same absolute reset as the title bar, at y 192: 192 + 16 also ends at 208.
                graphics.translate(0 - graphics.getTranslateX(), 192 - graphics.getTranslateY());
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, 16);
                graphics.setColor(250, 200, 75);
                graphics.drawString("菜单", 3, 0, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 5: {
                drawBackground(graphics);
                int translateX = graphics.getTranslateX();
                int translateY = graphics.getTranslateY();
                graphics.translate(0 - translateX, 174 - translateY);
                // The clip is in translated coordinates, so it covers screen rows 174 to 208.
                graphics.setClip(0, 0, 176, 34);
                // messages[0] holds the speaker number. Speaker 10 puts the portrait on the right
                // and the text at x 3; every other speaker puts the portrait on the left and the
                // text at x 39.
                switch (parseIntValue(messages[0])) {
                    case 10:
                        drawClipped(assets.getImage(1), graphics, 0, 0, 0, 0, 176, 34, Graphics.TOP | Graphics.LEFT);
                        drawScrollBar(141, graphics);
                        actionHandler.setColor(0);
                        actionHandler.paint(graphics, 3, 3);
                        break;
                    default:
                        drawClipped(assets.getImage(1), graphics, 0, 0, 0, 0, 176, 34, Graphics.TOP | Graphics.LEFT);
                        drawScrollBar(32, graphics);
                        actionHandler.setColor(0);
                        actionHandler.paint(graphics, 39, 3);
                        break;
                }
                int iconX = 3;
                if (parseIntValue(messages[0]) == 10) {
                    iconX = 146;
                }
                // Portraits are 28-pixel frames side by side in image 3, so speaker n starts at x
                // 28 * (n - 1). Speaker 10 starts at x 252, the same frame the player's status
                // page uses.
                drawClipped(assets.getImage(3), graphics, iconX, 3, 28 * (parseIntValue(messages[0]) - 1), 0, 28, 28, Graphics.TOP | Graphics.LEFT);
                // Undoes this state's translation relative to the current one, restoring the
                // offset saved above.
                graphics.translate(translateX - graphics.getTranslateX(), translateY - graphics.getTranslateY());
                graphics.setClip(0, 0, screenWidth, screenHeight);
                break;
            }
            case 6:
                paintScene(graphics);
                break;
            case 7: {
                // The initial third entry is always overwritten below to match the sound setting.
                String[] ss = {"开始游戏", "读取进度", "音效 / 开", "获取帮助", "退出程序"};
                if (soundEnabled) {
                    ss[2] = "音效 / 开";
                } else {
                    ss[2] = "音效 / 关";
                }
                graphics.setColor(13, 144, 205);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawClipped(assets.getImage(2), graphics, 18, 11, 0, 0, 145, 49, Graphics.TOP | Graphics.LEFT);
                drawClipped(assets.getImage(2), graphics, 40, 70, 0, 49, 97, 23, Graphics.TOP | Graphics.LEFT);
                drawClipped(assets.getImage(2), graphics, 75, 46, 97, 49, 26, 26, Graphics.TOP | Graphics.LEFT);
                drawStatusIcons(graphics);
                // The last argument equals the entry count here (5) and in state 13 (6).
                drawOptionMenu(graphics, ss, 2, 55, 115, 5);
                graphics.translate(0 - graphics.getTranslateX(), 190 - graphics.getTranslateY());
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, 18);
                graphics.setColor(250, 200, 75);
                graphics.drawString("确认", 3, 1, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("返回", 145, 1, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 8:
                drawDialog(graphics);
                break;
            case 9:
                drawFrame(graphics);
                drawLabels(graphics, "编辑", "取消", (byte) 3);
                graphics.setColor(0);
                graphics.drawString("客官,请输入你的大名：", 20, 15, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("按5直接进入", 55, 87, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(190, 230, 245);
                // Light inner lines first, then dark outer lines and four corner pixels. This
                // gives the name field a two-tone border from (19, 43) to (156, 62).
                graphics.drawLine(21, 44, 154, 44);
                graphics.drawLine(21, 61, 154, 61);
                graphics.drawLine(20, 45, 20, 60);
                graphics.drawLine(155, 45, 155, 60);
                graphics.setColor(0, 35, 170);
                graphics.drawLine(21, 43, 154, 43);
                graphics.drawLine(21, 62, 154, 62);
                graphics.drawLine(19, 45, 19, 60);
                graphics.drawLine(156, 45, 156, 60);
                graphics.fillRect(20, 44, 1, 1);
                graphics.fillRect(155, 44, 1, 1);
                graphics.fillRect(20, 61, 1, 1);
                graphics.fillRect(155, 61, 1, 1);
                if (player.playerName != null) {
                    graphics.setColor(0);
                    graphics.drawString(player.playerName, 23, 47, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 10:
                inputHandler.paint(graphics, 0, 0);
                break;
            case 12:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);
                // One or two bottom-anchored lines, 40 and 20 pixels above the bottom; the second
                // shows only when messages holds exactly two entries.
                graphics.drawString(messages[0], screenWidth / 2, screenHeight - 40, Graphics.HCENTER | Graphics.BOTTOM);
                if (messages.length == 2) {
                    graphics.drawString(messages[1], screenWidth / 2, screenHeight - 20, Graphics.HCENTER | Graphics.BOTTOM);
                }
                break;
            case 13:
                drawBackground(graphics);
                drawOptionMenu(graphics, new String[]{"继续游戏", "存入档案", "音效/开", "获取帮助", "回主菜单", "退出游戏"}, 2, 55, 65, 6);
                graphics.translate(0 - graphics.getTranslateX(), 192 - graphics.getTranslateY());
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, 16);
                graphics.setColor(250, 200, 75);
                graphics.drawString("确认", 3, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("返回", 173, 0, Graphics.RIGHT | Graphics.TOP);
                break;
            case 14: {
                drawFrame(graphics);
                drawLabels(graphics, "", "返回", (byte) 2);
                graphics.setColor(0, 35, 170);
                graphics.drawString("战果统计", screenWidth >> 1, 20, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.setColor(0);
                graphics.drawString("获得经验：", 15, 30, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("" + baseValue, 107, 30, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("获得金钱：", 15, 45, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("" + goldGained, 107, 45, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("获得物品：", 15, 60, Graphics.TOP | Graphics.LEFT);
                int count = 0;
                graphics.setColor(0);
                if (elements != null) {
                    // index and count advance together, so the limit of 7 caps the rows. Rows are
                    // 15 pixels apart from y 75, so the seventh sits at y 165.
                    for (int index = 0; index < elements.size() && count < 7; index++, count++) {
                        ItemSlot item = (ItemSlot) elements.elementAt(index);
                        graphics.drawString(item.item.getName(2), 30, 75 + index * 15, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString(item.count + "", 107, 75 + index * 15, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
            }
            case 15: {
                drawFrame(graphics);
                drawLabels(graphics, null, "返回", (byte) 2);
                // Translation and clip are saved so the page can draw in absolute coordinates and
                // hand back the caller's state unchanged at the end.
                int translateX = graphics.getTranslateX();
                int translateY = graphics.getTranslateY();
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                graphics.translate(0 - translateX, 0 - translateY);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (column == 0) {
                    // Source x 252 is portrait frame 10 of the 28-pixel strip; the partner page
                    // below uses frame 1 (x 0).
                    drawClipped(assets.getImage(3), graphics, 18, 25, 252, 0, 28, 28, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(0);
                    graphics.drawString("等级：", 56, 10, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(player.level + "", 101, 10, Graphics.TOP | Graphics.LEFT);
                    if (player.magicPoints > 0) {
                        // The green (65280 = 0x00FF00) is shown only while unspent points remain.
                        if (flashCounter % 3 == 0) {
                            graphics.setColor(65280);
                        } else {
                            graphics.setColor(0);
                        }
                        graphics.drawString(player.magicPoints + "", 145, 10, Graphics.TOP | Graphics.LEFT);
                        graphics.setColor(0);
                        // Wraps through 0, 1, 2, so the byte never overflows.
                        flashCounter = (byte) (++flashCounter % 3);
                    }
                    graphics.drawString("生命：", 56, 25, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(player.hp + "/" + player.maxHp, 101, 25, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("金钱：", 56, 40, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(player.gold + "", 101, 40, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("攻", 10, 60, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(player.rollDamage() + "", 26, 60, Graphics.TOP | Graphics.LEFT);
                    // Each stat's arrow pair uses sprite row y 78 when it is the one selected by
                    // menuMode, otherwise row y 86.
                    if (menuMode != 0) {
                        drawClipped(assets.getImage(1), graphics, 50, 58, 64, 86, 12, 8, Graphics.TOP | Graphics.LEFT);
                        drawClipped(assets.getImage(1), graphics, 50, 67, 76, 86, 12, 8, Graphics.TOP | Graphics.LEFT);
                    } else {
                        drawClipped(assets.getImage(1), graphics, 50, 58, 64, 78, 12, 8, Graphics.TOP | Graphics.LEFT);
                        drawClipped(assets.getImage(1), graphics, 50, 67, 76, 78, 12, 8, Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.drawString("防", 63, 60, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(player.rollDefense() + "", 79, 60, Graphics.TOP | Graphics.LEFT);
                    if (menuMode != 1) {
                        drawClipped(assets.getImage(1), graphics, 104, 61, 64, 86, 12, 8, Graphics.TOP | Graphics.LEFT);
                        drawClipped(assets.getImage(1), graphics, 104, 67, 76, 86, 12, 8, Graphics.TOP | Graphics.LEFT);
                    } else {
                        drawClipped(assets.getImage(1), graphics, 104, 58, 64, 78, 12, 8, Graphics.TOP | Graphics.LEFT);
                        drawClipped(assets.getImage(1), graphics, 104, 67, 76, 78, 12, 8, Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.drawString("灵", 116, 60, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("" + (player.baseDef + player.defenseBonus), 132, 60, Graphics.TOP | Graphics.LEFT);
                    if (menuMode != 2) {
                        drawClipped(assets.getImage(1), graphics, 158, 58, 64, 86, 12, 8, Graphics.TOP | Graphics.LEFT);
                        drawClipped(assets.getImage(1), graphics, 158, 67, 76, 86, 12, 8, Graphics.TOP | Graphics.LEFT);
                    } else {
                        drawClipped(assets.getImage(1), graphics, 158, 58, 64, 78, 12, 8, Graphics.TOP | Graphics.LEFT);
                        drawClipped(assets.getImage(1), graphics, 158, 67, 76, 78, 12, 8, Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.drawString("经验", 10, 81, Graphics.TOP | Graphics.LEFT);
                    // levelTable row 0 belongs to level 10, so level + 1 - 10 picks the next
                    // level's row: level 12 reads row 3. Levels 27 and up skip the lookup and show
                    // a fixed full bar. Rows must therefore cover level 26's index (17), and the
                    // level must be at least 9 to keep the index non-negative.
                    if (player.level < 27) {
                        graphics.drawString(player.expRequired + "/" + player.levelTable[player.level + 1 - 10][0], 53, 81, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawString("61500/61500", 53, 81, Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.setColor(0);
                    if (player.helmet != null) {
                        // Equipment icons are 10 by 10 from image 1; the weapon row uses source x
                        // 66 and the other slots x 76.
                        drawClipped(assets.getImage(1), graphics, 124, 107, 76, 94, 10, 10, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("头戴：" + player.helmet.getName(2), 10, 103, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("+" + player.helmet.getBonus(10), 139, 103, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawString("头戴：平民冠", 10, 103, Graphics.TOP | Graphics.LEFT);
                    }
                    if (player.armor != null) {
                        drawClipped(assets.getImage(1), graphics, 124, 122, 76, 94, 10, 10, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("身穿：" + player.armor.getName(2), 10, 118, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("+" + player.armor.getBonus(10), 139, 118, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawString("身穿：平民袍", 10, 118, Graphics.TOP | Graphics.LEFT);
                    }
                    if (player.weapon != null) {
                        drawClipped(assets.getImage(1), graphics, 124, 137, 66, 94, 10, 10, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("手持：" + player.weapon.getName(2), 10, 133, Graphics.TOP | Graphics.LEFT);
                        // Weapon rows pass 11 to getBonus, where the other slots pass 10.
                        graphics.drawString("+" + player.weapon.getBonus(11), 139, 133, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawString("手持：平民剑", 10, 133, Graphics.TOP | Graphics.LEFT);
                    }
                    if (player.ring != null) {
                        drawClipped(assets.getImage(1), graphics, 124, 152, 76, 94, 10, 10, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("腰系：" + player.ring.getName(2), 10, 148, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("+" + player.ring.getBonus(10), 139, 148, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawString("腰系：平民腰带", 10, 148, Graphics.TOP | Graphics.LEFT);
                    }
                    if (player.boots != null) {
                        drawClipped(assets.getImage(1), graphics, 124, 167, 76, 94, 10, 10, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("脚踏：" + player.boots.getName(2), 10, 163, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("+" + player.boots.getBonus(10), 139, 163, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawString("脚踏：平民鞋", 10, 163, Graphics.TOP | Graphics.LEFT);
                    }
                    // The set-bonus line appears only when the attack part is positive, and it
                    // shows defenseBonus alongside.
                    if (player.attackBonus2 > 0) {
                        graphics.setColor(220, 155, 0);
                        graphics.drawString("套装属性：" + "攻+" + player.attackBonus2 + "灵+" + player.defenseBonus, 10, 182, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (column == 1) {
                    drawClipped(assets.getImage(3), graphics, 20, 25, 0, 0, 28, 28, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(0);
                    graphics.drawString("等级：", 60, 10, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(player.stage + "", 105, 10, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("生命：", 60, 25, Graphics.TOP | Graphics.LEFT);
                    // stageTable row 0 belongs to stage 15, and column 1 holds the maximum shown
                    // after the slash; stage must be at least 15.
                    graphics.drawString(player.opponent.hp + "/" + player.stageTable[player.stage - 15][1], 105, 25, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("攻", 11, 60, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(player.getPartnerAttack() + "", 27, 60, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("防", 64, 60, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(player.getPartnerMagic() + "", 80, 60, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("经验", 11, 81, Graphics.TOP | Graphics.LEFT);
                    if (player.level < 25) {
                        // Column 0 of the next stage's row is the threshold shown after the slash;
                        // stage 15 reads row 1.
                        graphics.drawString(player.stageExp + "/" + player.stageTable[player.stage + 1 - 15][0], 54, 81, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawString("45900/45900", 54, 81, Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.setColor(0);
                    // Partner equipment lives in static fields of Player2, unlike the player's own
                    // slots above.
                    if (Player2.partnerHelmet != null) {
                        drawClipped(assets.getImage(1), graphics, 124, 107, 76, 94, 10, 10, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("头戴：" + Player2.partnerHelmet.getName(2), 10, 103, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("+" + Player2.partnerHelmet.getBonus(10), 139, 103, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawString("头戴：平民冠", 10, 103, Graphics.TOP | Graphics.LEFT);
                    }
                    if (Player2.partnerArmor != null) {
                        drawClipped(assets.getImage(1), graphics, 124, 122, 76, 94, 10, 10, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("身穿：" + Player2.partnerArmor.getName(2), 10, 118, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("+" + Player2.partnerArmor.getBonus(10), 139, 118, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawString("身穿：平民袍", 10, 118, Graphics.TOP | Graphics.LEFT);
                    }
                    if (Player2.partnerWeapon != null) {
                        drawClipped(assets.getImage(1), graphics, 124, 137, 66, 94, 10, 10, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("手持：" + Player2.partnerWeapon.getName(2), 10, 133, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("+" + Player2.partnerWeapon.getBonus(11), 139, 133, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawString("手持：平民剑", 10, 133, Graphics.TOP | Graphics.LEFT);
                    }
                    if (Player2.partnerRing != null) {
                        drawClipped(assets.getImage(1), graphics, 124, 152, 76, 94, 10, 10, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("腰系：" + Player2.partnerRing.getName(2), 10, 148, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("+" + Player2.partnerRing.getBonus(10), 139, 148, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawString("腰系：平民腰带", 10, 148, Graphics.TOP | Graphics.LEFT);
                    }
                    if (Player2.partnerBoots != null) {
                        drawClipped(assets.getImage(1), graphics, 124, 167, 76, 94, 10, 10, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("脚踏：" + Player2.partnerBoots.getName(2), 10, 163, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("+" + Player2.partnerBoots.getBonus(10), 139, 163, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawString("脚踏：平民鞋", 10, 163, Graphics.TOP | Graphics.LEFT);
                    }
                    if (Player2.partnerAtkBonus > 0) {
                        graphics.setColor(220, 155, 0);
                        graphics.drawString("套装属性：" + "攻+" + Player2.partnerAtkBonus + "灵+" + Player2.partnerDefBonus, 10, 182, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // Restores the translation and clip saved at the start of this state.
                graphics.translate(translateX - graphics.getTranslateX(), translateY - graphics.getTranslateY());
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                break;
            }
            case 16:
                drawItemScreen(graphics, false);
                break;
            case 17: {
                drawFrame(graphics);
                drawLabels(graphics, "", "继续", (byte) 2);
                graphics.drawString("英雄：", 10, 10, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("缺胳膊、少腿？", screenWidth >> 1, 70, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.drawString("没什么！", screenWidth >> 1, 88, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.drawString("一边受伤，", screenWidth >> 1, 106, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.drawString("一边坚强。", screenWidth >> 1, 124, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.drawString("希望在前方。", screenWidth >> 1, 142, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            }
            case 18:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(255, 255, 255);
                graphics.drawString("地图加载中......", screenWidth >> 1, screenHeight - 8, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            case 19:
                drawMenu(graphics, 1);
                break;
            case 20:
                drawMenu(graphics, 2);
                break;
            case 22:
                drawItemScreen(graphics, true);
                break;
            case 23:
                drawMaterialSelect(graphics);
                break;
            case 24:
                drawInventoryScreen(graphics);
                break;
            case 25:
                drawConfirmDialog(graphics);
                break;
            case 26:
                drawMaterialPanel(graphics);
                break;
            case 27:
                drawPanel(graphics, 31, 35);
                graphics.setColor(0);
                graphics.setFont(Font.getFont(0, 0, 8));
                graphics.drawString("客官,要炼符吗?", 36, 40, Graphics.TOP | Graphics.LEFT);
                if (choice == 0) {
                    graphics.setColor(225, 140, 0);
                    graphics.drawString("炼符", 35, 61, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(0);
                    graphics.drawString("离开", 111, 61, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.setColor(0, 0, 0);
                    graphics.drawString("炼符", 35, 61, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(225, 140, 0);
                    graphics.drawString("离开", 111, 61, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 28:
                drawFrame(graphics);
                drawLabels(graphics, "", "返回", (byte) 2);
                graphics.drawString("GAME OVER", screenWidth >> 1, 25, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.drawString("被雷震子给黑掉了？", screenWidth >> 1, 60, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.drawString("你的人物也太垃圾了！", screenWidth >> 1, 105, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.drawString("重新锻炼一个人物吧！", screenWidth >> 1, 125, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            case 29:
                drawFrame(graphics);
                drawLabels(graphics, "", "返回", (byte) 2);
                graphics.drawString("哪咤能不能复活？", 6, 8, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("十娘会不会遭到雷震子的毒手？", 6, 26, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("还有那遗失人间已久的封神榜?", 6, 44, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("", 11, 62, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("更多精彩请关注:", 6, 77, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("《封神榜》第三集", screenWidth >> 1, 110, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.drawString("你的下次冒险密码:" + nextPassword, 6, 118, Graphics.TOP | Graphics.LEFT);
                break;
            case 30:
                drawFrame(graphics);
                // The left soft key reads as confirm once text exists, and as input before that.
                if (inputText != null) {
                    drawLabels(graphics, "确定", "没有", (byte) 3);
                } else {
                    drawLabels(graphics, "输入", "没有", (byte) 3);
                }
                graphics.setColor(0);
                graphics.drawString("请输入上集密码：", 20, 15, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(0, 35, 170);
                // Drawn in the opposite order from the name field in state 9. The dark and light
                // pixels do not overlap, so the border looks the same.
                graphics.drawLine(21, 43, 154, 43);
                graphics.drawLine(21, 62, 154, 62);
                graphics.drawLine(19, 45, 19, 60);
                graphics.drawLine(156, 45, 156, 60);
                graphics.fillRect(20, 44, 1, 1);
                graphics.fillRect(155, 44, 1, 1);
                graphics.fillRect(20, 61, 1, 1);
                graphics.fillRect(155, 61, 1, 1);
                graphics.setColor(190, 230, 245);
                graphics.drawLine(21, 44, 154, 44);
                graphics.drawLine(21, 61, 154, 61);
                graphics.drawLine(20, 45, 20, 60);
                graphics.drawLine(155, 45, 155, 60);
                if (inputText != null) {
                    graphics.setColor(0);
                    graphics.drawString(inputText, 23, 47, Graphics.TOP | Graphics.LEFT);
                }
                graphics.setColor(0);
                graphics.drawString("输入封神榜之百里挑一", screenWidth >> 1, 77, Graphics.HCENTER | Graphics.BOTTOM);
                graphics.drawString("通关密码进入游戏,如果", screenWidth >> 1, 95, Graphics.HCENTER | Graphics.BOTTOM);
                graphics.drawString("没有,按“没有”直接进", screenWidth >> 1, 113, Graphics.HCENTER | Graphics.BOTTOM);
                graphics.drawString("入,按*键分配属性点", screenWidth >> 1, 131, Graphics.HCENTER | Graphics.BOTTOM);
                break;
        }
    }

}
