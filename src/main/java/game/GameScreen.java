/*
 * Runs a turn-based role-playing game on one full-screen canvas, kept as a singleton and driven by
 * its own thread. Each frame, run calls handleKeyAction, which routes the pending key by the
 * current ActionCodes state, then tick, which advances that state's logic, then repaints through
 * drawScreen, which draws the same state; enterState prepares a state's data before switching to
 * it. Walking on the map goes through updateWalk and checkTileAhead, which can open chests, start
 * random battles, change maps through loadStageAsync or start a script that runScriptLine then
 * executes one line per tick, reading and writing actionCodes and flags. Battles run on bagItems
 * and enemyList, with gamePhase choosing the sub-step, and saveGame and loadGame keep progress in
 * the record store named role.
 */
package game;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import galdevia.KFSMIDlet;

/**********
 * 游戏主画面类
 **********/
public class GameScreen extends FullCanvas implements Runnable {

	/**
	 * 屏幕模式
	 */
	private final static byte MODE_INTRO = 0, MODE_TITLE = 1, MODE_MAP = 2, MODE_BATTLE = 3, MODE_MENU = 4, MODE_ITEM = 5, MODE_EQUIP = 6, MODE_SHOP = 7, MODE_CRAFT = 8, MODE_STATUS = 9, MODE_OPTIONS = 10, MODE_HELP = 11, MODE_ENDING = 12, MODE_LOAD = 13, MODE_EXIT = 14;
	/**
	 * 系统相关变量
	 */
	public ResourceLoader assets; // 资源加载器
	/**
	 * Map world shared with the rest of the code: its viewport is the camera that clampCamera
	 * moves and saveGame stores, walkGrid gives the tile codes checkTileAhead reads, and hero is
	 * pointed at the current player.
	 */
	protected GameWorld background; // 地图
	/**
	 * Builds enemies by kind and position, both for random encounters in checkTileAhead and for
	 * the scripted battle of script command 13.
	 */
	protected FighterFactory monsterFactory; // 怪物工厂
	/**
	 * Current player. A fresh Player2 replaces it on a new game and before loading, so a reference
	 * kept elsewhere goes stale after those points.
	 */
	public Player2 player; // 玩家角色
	/**
	 * Used to swap between this canvas and the name and password forms; set only by the
	 * two-argument constructor.
	 */
	protected Display display; // 显示对象
	protected KFSMIDlet midlet; // 主类
	/**
	 * Created by whichever of getInstance or initInstance runs first. Neither replaces an existing
	 * instance, so initInstance must be the first call for display, midlet and soundPlayer to be
	 * set.
	 */
	protected static GameScreen instance; // 实例

	/**
	 * Read once in the constructor. Much of the layout also uses fixed 176 by 208 pixel
	 * coordinates, such as drawBackground and drawFrame.
	 */
	protected int screenWidth, screenHeight; // 画面宽度和高度

	public static long timestamp;

	// 游戏运行标志
	public boolean quitRequested = false; // 游戏结束标志
	/**
	 * Set by key handlers and tick whenever the picture changed; run repaints only while it is
	 * true, and repaintNow clears it after the paint.
	 */
	private boolean needsRedraw = false; // 重绘标志

	// 按键相关变量
	private int lastKeyCode = KEY_NONE; // 当前按键, KEY_NONE为无按键
	public final static int KEY_NONE = -100; // 无按键
	/**
	 * Game action of lastKeyCode as MIDP numbers it: 1 up, 2 left, 5 right, 6 down, 8 fire.
	 * handleKeyAction copies it into action once per frame.
	 */
	private int gameAction = -50; // getGameAction()获得的游戏动作, -50为无动作
	/**
	 * True while the platform reports a held key as repeating. States that test it ignore such
	 * keys, so a held key acts only once there.
	 */
	private boolean inputLocked; // 按键连发标志
	/**
	 * Target frame rate; run turns it into a period of 1000 / 10 = 100 ms per frame.
	 */
	private int frameRate = 10; // 每秒帧数

	/**
	 * Tick counter for the opening screens: enterState(1) sets it to 0, state 1 ends at 10 and
	 * state 2 at 30. It is not reset between them, so state 2 lasts 20 ticks.
	 */
	private byte phase;
	/**
	 * Blink phase for the title prompt and the option-menu markers, flipped every few frames while
	 * those screens are painted.
	 */
	private boolean blinkOn;
	/**
	 * Scrolling help text, built by enterState(10) and fed keys in state 10.
	 */
	private TextBox inputHandler;
	private TextBox infoBox;
	private static final short KEY_UP_MASK = 131,  TILE_SIZE = 30;

	/**
	 * Set when the right soft key skips a dialogue; runScriptLine then stops opening dialogue
	 * lines (command 1) for the rest of that script, and loadScript clears it for the next one.
	 */
	private boolean battleStarted = false;
	/**
	 * Kill counters per bird element, raised by enterState(14) after a won battle and saved with
	 * the game. When one is exactly 28, checkTileAhead spawns that element's king kind instead of
	 * the normal bird.
	 */
	private short iceBirdKills;
	private short fireBirdKills;
	private short thunderBirdKills;
	private short earthBirdKills;
	/**
	 * Current map, 1 to 4. checkTileAhead also sets it to the destination before calling
	 * loadStageAsync, and the load path of the main menu reloads the saved value.
	 */
	private byte stageIndex;
	/**
	 * Second-step flag for hasMissingStone in tick: false means the pickup message is still to be
	 * shown, true means it was shown and the follow-up script decision runs next.
	 */
	private boolean dialogOpen;

	/**
	 * Enemy strength for tile -2 encounters: 1, 2 or 3 picks kind 1, 7 or 16. Script command 16
	 * sets it and enterState(4) resets it to 1.
	 */
	private byte difficulty = 1;
	/**
	 * Script number that enterState(11) hands to loadScript; every caller sets it just before
	 * entering state 11.
	 */
	private short pendingAction;
	/**
	 * Sixteen script variables. Index 0 is the story step that map code tests (values 2, 3, 4, 7,
	 * 12 and 13 appear here), index 2 is set by tiles -100 to -104, and script commands 2, 5 and 6
	 * read and write any index.
	 */
	private short[] actionCodes;
	/**
	 * Fourteen script flags; scripts name them 100 to 113, and commands 9 and 10 subtract 100 to
	 * get the array index.
	 */
	private boolean[] flags; // 标志
	/**
	 * One-shot story flag set by script command 15 and tested by command 14 to take its jump.
	 */
	private boolean eventTriggered;

	private short bonusTotal;
	private short bonus;

	/**
	 * Set by computeBattleRewards when a dropped element stone 35 to 39 may bring a stack to 7;
	 * tick state 4 clears it after testing the stone counts.
	 */
	private boolean elementOverflow;
	/**
	 * Set by computeBattleRewards when a battle drops a stone 48 to 51 the player did not own yet;
	 * itemName names that stone for the pickup message.
	 */
	private boolean hasMissingStone;
	private String itemName;
	/**
	 * Area that starts script 1 when the player's 20 by 40 box touches it while actionCodes[0] is
	 * 4.
	 */
	private Rect boxArea = new Rect(140, 90, 90, 50);

	/**
	 * Keeps the stone-37 bonus script (14) to one run per game; saved with the game and reset by
	 * enterState(4).
	 */
	private boolean bonusGiven = false;
	public final static short PHASE_START = 1, FLAG_2 = 2, FLAG_32 = 32, FLAG_4 = 4, FLAG_8 = 8, FLAG_16 = 16, FLAG_64 = 64;
	/**
	 * Battle sub-step. Values set here: 1 pick an enemy to attack or cast on, 2 pick a teammate, 4
	 * pick a teammate for an item, 8 enemy turn, 32 command menu, 64 pick an enemy for an item.
	 * Tests look at single bits, so each value must keep a bit of its own.
	 */
	public short gamePhase = -1; // 游戏阶段

	// 游戏状态
	private boolean paused;

	/**
	 * bagItems is the party in battle order (the player, then the partner when columns is 2),
	 * enemyList the current foes, and elements the merged drops of the last won battle.
	 */
	private Vector bagItems, enemyList, elements = new Vector();
	/**
	 * Totals from computeBattleRewards, shown in state 14 and granted by handleBattleResultKey.
	 */
	private short expReward, goldReward;
	/**
	 * Delay between the party's last action and the enemy turn: -1 when idle, otherwise counted by
	 * advanceAnimTimer from 0 up to 10, when gamePhase becomes 8.
	 */
	private byte animTimer = -1;
	/**
	 * Reused during the enemy turn as the number of enemies that finished, which is also the index
	 * of the enemy that acts next.
	 */
	private byte cursorCol = 0;
	private static final byte LIST_LIMIT = 10;
	private static final byte LIST_START = 0;
	private static final short LIST_WIDTH = 168;
	/**
	 * Battle command cursor on a 2 by 2 grid: 0 and 1 on the top row, 2 and 3 below, matching the
	 * icon positions drawStatusPanel uses.
	 */
	private byte menuIndex;
	/**
	 * Snapshot of the map made by renderToBuffer and used as the battle background; created at
	 * screen size on first use.
	 */
	private Image backBuffer;

	/**
	 * Fighter under the battle selection marker; paintScene draws the marker over it and, for
	 * enemies, a health bar.
	 */
	private Fighter currentScreen;
	/**
	 * Party member whose turn it is; drawStatusPanel shows its health and, for the player, spirit.
	 */
	private Fighter activeUnit;
	private byte pendingMode;
	/**
	 * True while the spell list is open; handleBattleKey then sends keys to handleSpellMenuKey.
	 */
	private boolean showMenu;

	/**
	 * Static input gate: while false, handleKeyAction leaves keys pending and handleBattleKey
	 * drops them. It is cleared while attacks, spells and the enemy turn play out.
	 */
	public static boolean enabled = true;
	/**
	 * Battle item list: inventory slots of kind 17 or lower, rebuilt by refreshFilteredList.
	 */
	private Vector filtered;
	/**
	 * Member who uses the chosen item or spell, kept so the effect is credited to it after the
	 * marker moves to the target.
	 */
	private Fighter actingUnit;

	/**
	 * Selection shared by the item list screens: the slot, its index in the shown list, and the
	 * first visible row. Each list's enterState case resets them.
	 */
	private ItemSlot selectedItem;
	private short selectedIndex;
	private short scrollOffset;
	/**
	 * Description box for the selected item, created on first use and reused.
	 */
	private TextBox itemInfo;

	/**
	 * Stat cursor on the attribute screen: 0 attack, 1 defense, 2 spirit, -1 when no points are
	 * left.
	 */
	private byte menuMode  = -1, animator;
	private boolean drawn;
	/**
	 * Values taken on entering the attribute screen; state 15 refunds a point only while the stat
	 * stays above them, so points kept earlier cannot be taken back.
	 */
	private short level, minMana;
	/**
	 * Cycles 0 to 2 while the unspent point count is drawn; the count shows green on 0.
	 */
	private byte flashCounter = 0;
	/**
	 * columns is the party size, 1 alone or 2 with the partner, set by script commands 18 and 21
	 * and by enterState(4); materialIndex is the crafting row, 0 treasure, 1 item, 2 gold.
	 */
	private byte helperCount = 0, columns = 2, materialIndex;
	/**
	 * Gold typed for crafting in state 25, capped at player.gold.
	 */
	private int amount;
	/**
	 * Crafting inputs: cursor is the treasure chosen from itemsForSale and animator1 the item
	 * chosen from inventory; both are cleared after an attempt and by enterState(26).
	 */
	private ItemSlot cursor;
	/**
	 * itemsForSale holds stone and treasure slots from getStoneItems and inventory the usable
	 * items from getConsumableItems; both lists are rebuilt when their picker state is entered.
	 */
	private Vector itemsForSale;
	private ItemSlot animator1;
	private Vector inventory;
	/**
	 * Result slot passed to craftTalisman; a negative count after the call marks failure.
	 */
	private ItemSlot craftResult;
	private byte craftState;

	// 描画对齐方式
	public static final byte ALIGN_BASELINE_VCENTER = 66, ALIGN_TOP = 16, ALIGN_HCENTER = 1, ALIGN_CENTER = 3, ALIGN_RIGHT = 8, ALIGN_VCENTER = 2, ALIGN_MIDDLE = 3;

	private boolean active = true;
	private int scrollX, scrollY, scrollStep;
	/**
	 * First byte of the save record; -1 marks a name-only record, and loadGame replaces it with 0
	 * after reading one.
	 */
	private byte saveVersion; // 存档类型
	/**
	 * Background music player; obtained only in the two-argument constructor.
	 */
	private MusicPlayer soundPlayer; // 音乐播放
	private boolean saving;
	private boolean saveDone = false;
	private int startX, startY, endX, endY;
	private int stepX = 1, stepY = 1;
	private String savedName; // 存档名称
	private String promptText;

	/**
	 * Per-map chest tables {x, y, tag} for maps 1 to 4 in this order. loadStage copies the current
	 * one into activeEvents, so an opened chest is cleared only in the copy and comes back when
	 * the map is loaded again.
	 */
	public static short[][] slotPositions = { { 190, 270, 1 }, { 40, 300, 1 },
			{ 330, 30, 1 }, { 300, 280, 1 }, { 370, 270, 1 } };
	public static short[][] enemyPositions = { { 80, 200, 1 }, { 290, 110, 1 },
			{ 290, 250, 1 }, { 100, 380, 1 }, { 300, 40, 1 } };
	public static short[][] itemPositions = { { 120, 120, 1 }, { 250, 150, 1 },
			{ 40, 380, 1 }, { 370, 270, 1 } };
	public static short[][] doorPositions = { { 220, 120, 2 }, { 20, 260, 3 },
			{ 30, 130, 4 }, { 370, 170, 5 } };
	/**
	 * Working copy of the current map's chest table; a triggered entry gets tag -1 so triggerEvent
	 * passes over it.
	 */
	public static short[][] activeEvents;

	/**
	 * Set by loadStageAsync; the first state-4 paint afterwards shows the map name and clears it.
	 */
	public boolean loading;
	/**
	 * Key and game action of the current frame, copied by handleKeyAction; updateWalk compares
	 * currentKey with the key that started a step.
	 */
	private int currentKey = 0; // 当前按键代码
	private int action = 0;
	private short timer;
	/**
	 * Splash image for state 2, loaded on first paint.
	 */
	private Image icon;
	/**
	 * Experience split of the last battle: cursor2 goes to the player and refineLoss to the
	 * partner's stage experience.
	 */
	private short cursor2;
	private short refineLoss;
	/**
	 * Set by handleBattleResultKey when the partner's stage goes up; tick state 4 shows the
	 * message once and clears it.
	 */
	private boolean levelUpPending;

	/**
	 * Per-step flags in checkTileAhead: encountered starts a battle, moveRequested changes map.
	 */
	private boolean encountered = false;
	private short[][] guardPositions = { {120, 80}, {80, 120}, {100, 100}};
	/**
	 * Arrival points for map-exit tiles -52 to -62, indexed by |tile| - 52; tile -57 gives index
	 * 5, the point (80, 280).
	 */
	private short[][] spawnPositions = { {40, 320}, {270, 30}, {50, 190}, {50, 170}, {110, 50},
			{80, 280}, {290, 210}, {220, 40}, {160, 200}, {180, 120}, {180, 120}};
	private boolean moveRequested;
	private byte screenKind; // 画面种类
	private byte[] packedData;
	/**
	 * Message box drawn by drawDialog, built once and reused for every message.
	 */
	private TextBox dialogBox;
	/**
	 * True shows the message on a panel in black; false draws it without a panel in white over the
	 * scene, as battle announcements do.
	 */
	private boolean dialogVisible;
	private String dialogText; // 对话内容
	/**
	 * Set by showMessage: a positive timeout lets tick state 8 close the message by itself, -1
	 * waits for a key.
	 */
	private short messageTimeout, messageTicks;
	/**
	 * Spell list cursor and length; choiceCount is set each time paintScene draws the list.
	 */
	private byte choiceIndex, choiceCount;
	/**
	 * Text lines of the running script, loaded by loadScript.
	 */
	private Vector mana = new Vector();
	/**
	 * Script program counter: index into mana of the next line to run.
	 */
	private short pendingLevel;
	/**
	 * Arguments of the current script line, after its command code.
	 */
	private String[] messages;
	private Vector scriptTokens = new Vector();
	/**
	 * Written by the loader thread at the end of loadStage and read by the game thread in tick
	 * state 18.
	 */
	public boolean stageLoaded;
	/**
	 * Ticks spent on the loading screen; state 18 waits for more than 5 even when loading finished
	 * sooner.
	 */
	private byte idleCounter = 0;
	private boolean exitRequested = false;

	/**
	 * Dialogue box of state 5, rebuilt for each dialogue line.
	 */
	private TextBox actionHandler;

	private short eventCode;

	private byte choice2;

	private static final byte MODE_SAVE = 10;

	/**
	 * Spirit total taken on entering the attribute screen, the refund floor like level and
	 * minMana.
	 */
	private short minStat;

	/**
	 * Column cursor: member 0 (player) or 1 (partner) in states 19 and 20, and which of them state
	 * 15 shows.
	 */
	private byte column = 0;

	/**
	 * Answer on the crafting prompt of state 27: 0 craft, 1 leave.
	 */
	private byte choice;

	public static final byte MODE_HOME = 3;

	private boolean soundEnabled = true;

	/**
	 * Rotation offset of the option menus: the main menu wraps over 5 entries and the pause menu
	 * over 6, and drawOptionMenu shows the entry at this index on the top row.
	 */
	private int frameIndex;

	/**
	 * Makes updateWalk keep stepping without a held key; set for a new game by enterState(4) and
	 * cleared by endTurn.
	 */
	private boolean forceAdvance;

	/**
	 * True during the scripted camera pan started by tile 120; map input is ignored meanwhile.
	 */
	private boolean approaching = false;

	/**
	 * Pan camera y, moved by slope each tick toward endY.
	 */
	private int maxAmount;

	/**
	 * Password accepted on the password screen; null until a valid one is entered.
	 */
	private String inputText;
   /**
    * Frames since start, raised once per tick; drives blinking and the title delay.
    */
   public static long frameCount2;
   /**
    * Index, within the current team's standing members, of the marked fighter; wraps in both
    * directions.
    */
   private byte sceneId;
   /**
    * Pan camera x, moved by stepX each tick until it passes bonusCount; slope is the matching y
    * step.
    */
   private int score;
   private int bonusCount;
   private int slope = 1;
    private static final byte BOTH_LABELS = 3;
    /**
     * Code shown on the ending screen; built once by enterState(29) and kept in a name-only save,
     * which loadGame reads back.
     */
    private String nextPassword;
	private boolean skillLearned;
	/**
	 * Slide-in offset in pixels for drawOptionMenu; enterState(13) resets it.
	 */
	private int counter;

   /**
    * Facing given to the player on arrival after a map change.
    */
   private byte forwardStep;
    private byte pickTarget = -1;

	private byte storyProgress; 

	/**
	 * Writes the save record. Type 1 writes the full game and type 2 writes only nextPassword. The
	 * full layout must match loadGame field by field, in the same order and with the same widths,
	 * or every later field is read out of place.
	 */
	public void saveGame(int saveType) {
		// 保存游戏的逻辑，根据saveType参数来区分保存类型
		DataOutputStream outputStream = null;
		// RMS and stream errors are printed and ignored, so callers such as the pause menu show
		// their success message either way.
		try {
			// 创建内存输出流用于存储数据
			ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
			outputStream = new DataOutputStream(byteOutputStream);
			// saveType values other than 1 and 2 write an empty record, which still replaces the
			// existing save.
			if (saveType == 1) { // 正常保存游戏
				// 依次写入各类游戏数据，如存档类型、屏幕位置、各种角色属性等
				// 注意数据类型要对应读取时的类型，例如short、byte、int等
				outputStream.writeByte(saveVersion);
				// Camera first, then the player's name and position; loadGame restores exactly
				// this sequence.
				outputStream.writeShort(background.viewport.left);
				outputStream.writeShort(background.viewport.top);
				
				// writeUTF cannot encode null, so playerName must be set before saving.
				outputStream.writeUTF(player.playerName);
				outputStream.writeShort(player.getBounds().left);
				outputStream.writeShort(player.getBounds().top);

				// Player stats in fixed widths: int experience, byte level, shorts for attack,
				// defense, hp, spirit, max hp, base spirit and unspent points, int gold, bytes for
				// the skill index, facing, animation row and partner stage, then an int for stage
				// experience.
				outputStream.writeInt(player.expRequired);
				outputStream.writeByte(player.level);
				outputStream.writeShort(player.baseAtk);
				outputStream.writeShort(player.baseDefense);
				outputStream.writeShort(player.hp);
				outputStream.writeShort(player.spirit);
				outputStream.writeShort(player.maxHp);
				outputStream.writeShort(player.baseSpirit);
				outputStream.writeShort(player.magicPoints);
				outputStream.writeInt(player.gold);
				outputStream.writeByte(player.sharedFlag);
				outputStream.writeByte(player.facing);
				outputStream.writeByte(player.animFrame);
				outputStream.writeByte(player.stage);
				outputStream.writeInt(player.stageExp);
				// player.partner must be non-null here. Its hp is part of the full record.
				outputStream.writeShort(player.partner.hp);

				// 写入伙伴角色的装备信息，判空处理后再写入
				if (player.partnerHelmet != null) {
					// Each equipment slot is stored as the item's byte 1, the id loadGame passes
					// to assets.getItem, or -1 when empty: eleven bytes in all, five partner slots
					// then six player slots, in a fixed order.
					outputStream.writeByte(player.partnerHelmet.getByte(1));
				} else {
					outputStream.writeByte(-1);
				}
				if (player.partnerArmor != null) {
					outputStream.writeByte(player.partnerArmor.getByte(1));
				} else {
					outputStream.writeByte(-1);
				}
				if (player.partnerRing != null) {
					outputStream.writeByte(player.partnerRing.getByte(1));
				} else {
					outputStream.writeByte(-1);
				}
				if (player.partnerBoots != null) {
					outputStream.writeByte(player.partnerBoots.getByte(1));
				} else {
					outputStream.writeByte(-1);
				}
				if (player.partnerWeapon != null) {
					outputStream.writeByte(player.partnerWeapon.getByte(1));
				} else {
					outputStream.writeByte(-1);
				}

				// 写入玩家角色的装备信息，判空处理后再写入
				if (player.helmet != null) {
					outputStream.writeByte(player.helmet.getByte(1));
				} else {
					outputStream.writeByte(-1);
				}
				if (player.armor != null) {
					outputStream.writeByte(player.armor.getByte(1));
				} else {
					outputStream.writeByte(-1);
				}
				if (player.ring != null) {
					outputStream.writeByte(player.ring.getByte(1));
				} else {
					outputStream.writeByte(-1);
				}
				if (player.boots != null) {
					outputStream.writeByte(player.boots.getByte(1));
				} else {
					outputStream.writeByte(-1);
				}
				if (player.accessory != null) {
					outputStream.writeByte(player.accessory.getByte(1));
				} else {
					outputStream.writeByte(-1);
				}
				if (player.weapon != null) {
					outputStream.writeByte(player.weapon.getByte(1));
				} else {
					outputStream.writeByte(-1);
				}

				ItemSlot itemSlot = null;
				// Inventory as a short count followed by one id byte and one count byte per slot;
				// counts are kept in one byte, so only values from -128 to 127 read back
				// unchanged.
				outputStream.writeShort(player.inventory.size());
				for (int i = 0; i < player.inventory.size(); i++) {
					itemSlot = (ItemSlot) player.inventory.elementAt(i);
					outputStream.writeByte(itemSlot.item.getByte(1));
					outputStream.writeByte(itemSlot.count);
				}

				// 写入进度数据
				outputStream.writeShort(iceBirdKills);
				outputStream.writeShort(fireBirdKills);
				outputStream.writeShort(thunderBirdKills);
				outputStream.writeShort(earthBirdKills);

				// Then party size, map, event flags, bonus values, difficulty and the new-stone
				// count, in the order loadGame reads them.
				outputStream.writeByte(columns);
				outputStream.writeByte(stageIndex);
				outputStream.writeBoolean(eventTriggered);
				outputStream.writeShort(bonusTotal);
				outputStream.writeShort(bonus);
				outputStream.writeByte(difficulty);
				outputStream.writeBoolean(bonusGiven);
				outputStream.writeByte(choice2);

				// 写入属性变量相关数据（actionCodes数组部分）
				for (int i = 0; i < actionCodes.length; i++) {
					// Both arrays are written at their current lengths and read back into freshly
					// made arrays, so actionCodes must keep 16 entries and flags 14.
					outputStream.writeShort(actionCodes[i]);
				}
				// 写入各种标志数据（flags数组部分）
				for (int j = 0; j < flags.length; j++) {
					outputStream.writeBoolean(flags[j]);
				}

			} else if (saveType == 2) { // 只保存名称
				// -1 in the version byte marks a name-only record. A full save must never use
				// saveVersion -1, or loadGame stops after the password.
				outputStream.writeByte(-1);
				outputStream.writeUTF(nextPassword);
			}

			// 将数据变为字节数组并存储到记录存储中
			outputStream.flush();
			// The whole record is built in memory first, so a stream error here leaves the old
			// save untouched.
			byte[] savedData = byteOutputStream.toByteArray();

			// 关闭流操作
			outputStream.close();
			byteOutputStream.close();

			// 打开记录存储并保存数据
			RecordStore recordStore = RecordStore.openRecordStore("role", true);
			// Opening with create makes sure the store exists, so deleteRecordStore does not
			// throw; it is closed first because an open store cannot be deleted. The new store
			// then holds only this record, with id 1, which is the id loadGame reads.
			recordStore.closeRecordStore();
			RecordStore.deleteRecordStore("role");
			recordStore = RecordStore.openRecordStore("role", true);
			recordStore.addRecord(savedData, 0, savedData.length);
			recordStore.closeRecordStore();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException IOE) {
			IOE.printStackTrace();
		}
	}

	/**
	 * 读取游戏
	 * 
	 * @return 读取结果
	 */
	public int loadGame() {
		// Returns 0 after a full load, 1 after a name-only record (only nextPassword is set), and
		// -1 when there is no save or reading fails. Fields are read straight into player, the map
		// and this screen, so a failure part way leaves them partly loaded; the caller prepares a
		// fresh player and fresh arrays first.
		DataInputStream input = null;
		RecordStore store = null;
		try {
			// 打开存储记录读取数据
			store = RecordStore.openRecordStore("role", false);
			// With create false, a missing store throws RecordStoreNotFoundException and the
			// method returns -1; record 1 is the only record saveGame leaves.
			byte[] savedData = store.getRecord(1);
			if (savedData == null) {
				store.closeRecordStore();
				return -1;
			}
			ByteArrayInputStream bis = new ByteArrayInputStream(savedData);
			input = new DataInputStream(bis);
			// Reused for all eleven equipment ids.
			byte partnerId = -1;
			saveVersion = input.readByte();
			//type为-1时只载入名称
			if (saveVersion == -1) {
				// The mark is not kept, or a later full save would write it too.
				saveVersion = 0;
				nextPassword = input.readUTF();
				input.close();
				bis.close();
				store.closeRecordStore();
				return 1;
			}
			// Full record: read in exactly the order saveGame writes it.
			background.viewport.left = input.readShort();
			background.viewport.top = input.readShort();
			player.playerName = input.readUTF();
			player.getBounds().left = input.readShort();
			player.getBounds().top = input.readShort();
			player.expRequired = input.readInt();
			player.level = input.readByte();
			player.baseAtk = input.readShort();
			player.baseDefense = input.readShort();
			player.hp = input.readShort();
			player.spirit = input.readShort();
			player.maxHp = input.readShort();
			player.baseSpirit = input.readShort();
			player.magicPoints = input.readShort();
			player.gold = input.readInt();
			player.sharedFlag = input.readByte();
			player.facing = input.readByte();
			player.animFrame = input.readByte();
			player.stage = input.readByte();
			player.stageExp = input.readInt();
			// player.partner must already exist; the main-menu load path creates it just before
			// calling.
			player.partner.hp = input.readShort();
			// Partner装备读档
			partnerId = input.readByte();
			// -1 leaves the slot empty; any other value is looked up as an item id.
			if (partnerId != -1) {
				player.partnerHelmet = assets.getItem(partnerId);
			} else {
				player.partnerHelmet = null;
			}
			partnerId = input.readByte();
			if (partnerId != -1) {
				player.partnerArmor = assets.getItem(partnerId);
			} else {
				player.partnerArmor = null;
			}
			partnerId = input.readByte();
			if (partnerId != -1) {
				player.partnerRing = assets.getItem(partnerId);
			} else {
				player.partnerRing = null;
			}
			partnerId = input.readByte();
			if (partnerId != -1) {
				player.partnerBoots = assets.getItem(partnerId);
			} else {
				player.partnerBoots = null;
			}
			partnerId = input.readByte();
			if (partnerId != -1) {
				player.partnerWeapon = assets.getItem(partnerId);
			} else {
				player.partnerWeapon = null;
			}
			// player主角装备读档
			partnerId = input.readByte();
			if (partnerId != -1) {
				player.helmet = assets.getItem(partnerId);
			} else {
				player.helmet = null;
			}
			partnerId = input.readByte();
			if (partnerId != -1) {
				player.armor = assets.getItem(partnerId);
			} else {
				player.armor = null;
			}
			partnerId = input.readByte();
			if (partnerId != -1) {
				player.ring = assets.getItem(partnerId);
			} else {
				player.ring = null;
			}
			partnerId = input.readByte();
			if (partnerId != -1) {
				player.boots = assets.getItem(partnerId);
			} else {
				player.boots = null;
			}
			partnerId = input.readByte();
			if (partnerId != -1) {
				player.accessory = assets.getItem(partnerId);
			} else {
				player.accessory = null;
			}
			partnerId = input.readByte();
			if (partnerId != -1) {
				player.weapon = assets.getItem(partnerId);
			} else {
				player.weapon = null;
			}
			
			byte itemId = 0;
			int itemCount = 0;
			// 玩家道具读取
			itemCount = input.readShort();
			ItemSlot itemSlot = null;
			// Slots are appended, so player.inventory must be empty on entry or the saved items
			// add to whatever is there.
			for (int i = 0; i < itemCount; i++) {
				itemId = input.readByte();
				itemSlot = new ItemSlot(assets.getItem(itemId), input.readByte());
				player.inventory.addElement(itemSlot);
			}

			iceBirdKills = input.readShort();
			fireBirdKills = input.readShort();
			thunderBirdKills = input.readShort();
			earthBirdKills = input.readShort();
			columns = input.readByte();
			stageIndex = input.readByte();
			eventTriggered = input.readBoolean();
			bonusTotal = input.readShort();
			bonus = input.readShort();
			difficulty = input.readByte();
			bonusGiven = input.readBoolean();
			choice2 = input.readByte();

			// Both arrays must exist at their saved lengths; the caller allocates 16 and 14
			// entries.
			for (int i = 0; i < actionCodes.length; i++) {
				actionCodes[i] = input.readShort();
			}
			for (int i = 0; i < flags.length; i++) {
				flags[i] = input.readBoolean();
			}

			input.close();
			bis.close();
			store.closeRecordStore();
		} catch (RecordStoreNotFoundException e) {
			// No save exists; the store was never opened, so nothing needs closing.
			e.printStackTrace();
			return -1;
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
			return -1;
		} catch (Exception e) {
			// Covers read errors such as a record shorter than the layout. store is null if
			// opening failed some other way, and the inner catch absorbs that too.
			e.printStackTrace();
			// A read that fails part way still has the store open.
			try {
				store.closeRecordStore();
			} catch (Exception closeError) {
			}
			return -1;
		}
		// Reached only after a full record; the caller still has to reload the map from
		// stageIndex.
		return 0;
	}



	/**
	 * 实例化游戏画面
	 */
	private GameScreen() {
		// Both constructors are private; instances come only from getInstance or initInstance.
		lastKeyCode = KEY_NONE;

		// 获取单例类各个实例
		assets = ResourceLoader.getInstance();
		monsterFactory = FighterFactory.getInstance();
		background = GameWorld.getInstance();

		// 画面宽度和高度
		screenWidth = getWidth();
		screenHeight = getHeight();

		// 素材生成
		assets.getActorData(1);
	}

	/**
	 * 实例化游戏画面
	 */
	private GameScreen(Display d, MIDlet m) {
		// Runs the shared setup first, so the resource singletons and screen size are ready before
		// display and midlet are stored.
		this();
		display = d;
		midlet = (KFSMIDlet) m;

		// 音乐播放类实例化
		soundPlayer = MusicPlayer.getInstance();
	}

	/**
	 * 返回GameScreen的实例
	 */
	public static GameScreen getInstance() {
		// When called first, builds the instance without display, midlet or music.
		if (instance == null) {
			instance = new GameScreen();
		}
		return instance;
	}

	/**
	 * Has an effect only when no instance exists yet; later calls return the existing one
	 * unchanged, whatever their arguments.
	 */
	public static GameScreen initInstance(Display d, MIDlet m) {
		if (instance == null) {
			instance = new GameScreen(d, m);
		}
		return instance;
	}

	/**
	 * 返回Player2的实例
	 */
	public Player2 getPlayer() {
		return player;
	}

	/**
	 * 随机的判断
	 * 
	 * @param chance
	 *            (0-100)
	 * @return true 随机值在chance之内表示成功
	 */
	public static boolean chance(int chance) {
		// Draws a value from 0 to 100 inclusive, 101 outcomes, and succeeds when it does not
		// exceed chance: chance(10) wins on 0 to 10, 11 in 101; chance(50) on 51 in 101;
		// chance(100) always. Each call also pauses the calling thread 5 ms, which on the game
		// thread adds to the frame time.
		Random random = new Random();
		int randomValue = Math.abs(random.nextInt()) % 101;

		try {
			Thread.currentThread().sleep(5);
		} catch (Exception ex) {
			//do nothing
		}
		return chance >= randomValue;
	}

	/**
	 * Draws only through drawScreen, which picks the picture from the current ActionCodes state.
	 */
	public void paint(Graphics g) {
		drawScreen(g);
	}


	/**
	 * 画入区域的裁剪（只在裁剪区域描画位图区域部分）
	 * 
	 * @param image
	 *            位图数据
	 * @param g
	 *            画布
	 * @param drawX
	 *            X描画位置
	 * @param drawY
	 *            Y描画位置
	 * @param rcX1
	 *            位图中裁剪区域X位置
	 * @param rcY1
	 *            位图中裁剪区域Y位置
	 * @param rcX2
	 *            裁剪区域宽度
	 * @param rcY2
	 *            裁剪区域高度
	 * @param anchor
	 *            描画样式
	 */
	public static void drawClipped(Image image, Graphics g, int drawX,
			int drawY, int rcX1, int rcY1, int rcX2, int rcY2, int anchor) {
		// 取得原有的裁剪区域
		int oldX = g.getClipX();
		// Shows the rcX2 by rcY2 region of image starting at (rcX1, rcY1) with its corner at
		// (drawX, drawY): the clip is set to the destination rectangle and the whole image shifted
		// so that corner lands there. For example (18, 11, 0, 49, 97, 23) shows source x 0 to 96
		// and y 49 to 71 at (18, 11). The shift assumes a TOP | LEFT anchor, and setClip replaces
		// the old clip rather than narrowing it.
		int oldY = g.getClipY();
		int oldWidth = g.getClipWidth();
		int oldHeight = g.getClipHeight();
		// 切出新的裁剪区域Rect
		g.setClip(drawX, drawY, rcX2, rcY2);
		// 开始画图
		g.drawImage(image, drawX - rcX1, drawY - rcY1, anchor);
		// 回复原有的裁剪区域
		g.setClip(oldX, oldY, oldWidth, oldHeight);
	}	
	/**
	 * 主循环（处理输入、动画和描画）
	 */
	public void run() {
		// 定义时间相关变量
		long delay = 0;
		// 1000 / 10 gives a 100 ms frame. A frame that ends early sleeps the rest, so 30 ms of
		// work sleeps 70, and a frame that ran over only yields.
		long period = 1000 / this.frameRate;
		long startTime = 0;

		// 取得当前线程
		Thread cur = Thread.currentThread();

		// 进入初始状态
		enterState(PHASE_START);
		// 线程无限循环
		while (cur == Thread.currentThread()) {
			// Each frame handles input, then tick, then an optional redraw. The loop ends only
			// when quitRequested becomes true, checked after the frame.
			startTime = System.currentTimeMillis();
			// 取得用户输入
			handleKeyAction();
			// 动画
			tick();
			// 画面再描画
			if (needsRedraw) {
				// Repainting only on request keeps idle frames cheap; repaintNow waits for the
				// paint before the next frame changes state.
				repaintNow();
			}
			// 帧平衡
			if ((delay = System.currentTimeMillis() - startTime) < period) {
				try {
					Thread.currentThread().sleep(period - delay);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Thread.currentThread().yield();
			}
			// 游戏退出
			if (this.quitRequested)
				break;
		}
	}

	/**
	 * 设置线程
	 */
	public void startThread() {
		// Each call starts another loop thread on this canvas, so it must be called once.
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * 　再描画
	 */
	public void repaintNow() {
		// serviceRepaints blocks until paint has run, so the picture matches the state the frame
		// left; needsRedraw is cleared only after that.
		repaint();
		serviceRepaints();
		needsRedraw = false;
	}

	/**
	 * 记录按键及其游戏动作
	 * 
	 * @param keyCode
	 *            按键代码
	 */
	protected void keyPressed(int keyCode) {
		// Runs on the platform event thread. getGameAction rejects codes it does not know, such as
		// some soft keys, with an exception, which leaves the action at -50. Key 5 then becomes
		// FIRE whatever the device maps it to, so any state that accepts FIRE also accepts 5.
		lastKeyCode = keyCode;
		try {
			gameAction = getGameAction(lastKeyCode);
		} catch (Exception e) {
			e.printStackTrace();
			gameAction = -50;
		}
		// 5号键当作开火键
		if (lastKeyCode == KEY_NUM5)
			gameAction = FIRE;
	}

	/**
	 * 返回最新按键
	 */
	public int consumeKey(boolean dontPeekMode) {
		// With false the key is only peeked and stays pending; with true it is taken and the
		// repeat flag cleared, so a still-held key is not seen again until the platform sends
		// another press or repeat.
		int keyCode = lastKeyCode;
		if (dontPeekMode) {
			lastKeyCode = KEY_NONE;
			inputLocked = false;
		}
		return keyCode;
	}

	/**
	 * 松开按键时清除按键状态
	 */
	protected void keyReleased(int keyCode) {
		// Release drops any key not yet taken, so a press and release inside one frame can go
		// unseen.
		inputLocked = false;
		lastKeyCode = KEY_NONE;
	}

	/**
	 * 按键连发时标记连发并按按下处理
	 */
	protected void keyRepeated(int keyCode) {
		// Marks the repeat before recording the key, so states that test inputLocked ignore it.
		inputLocked = true;
		keyPressed(keyCode);

	}

	/**
	 * Reads the pending key into currentKey without taking it; each state calls consumeKey(true)
	 * itself, so a state that returns first leaves the key pending for the next call.
	 */
	protected void handleKeyAction() {
		// With input disabled the key is left pending, not dropped, and is handled once enabled
		// comes back unless it is released first.
		if ((currentKey = consumeKey(false)) == KEY_NONE
				|| GameScreen.enabled == false) {
			return;
		}

		// action is read once here; cases may rewrite action or currentKey locally, for example
		// turning a soft key into FIRE (8).
		action = gameAction;

		// One case per screen state, matching drawScreen: 1 to 3 opening, 4 map, 5 dialogue, 6
		// battle, 7 main menu, 8 message, 9 name, 10 help, 12 full-screen text, 13 pause menu, 14
		// results, 15 attribute points, 16 items, 17 lost battle, 18 loading, 19 party, 20 item
		// target, 22 battle items, 23 to 27 crafting, 28 game over, 29 ending, 30 password.
		switch (ActionCodes.getState()) {
		// Any key on the first splash goes straight to the title (3) with setState, skipping state
		// 2 and enterState.
		case 1:

			ActionCodes.setState(3);
			consumeKey(true);
			needsRedraw = true;
			break;
		case 2:
			consumeKey(true);
			ActionCodes.setState(3);
			needsRedraw = true;
			break;
		// Title to main menu with setState alone, since state 7 has no setup.
		case 3:
			consumeKey(true);
			ActionCodes.setState(7);
			needsRedraw = true;
			break;
		case 4:
			// During the scripted pan or the opening auto-walk the key stays pending.
			if (this.approaching || this.forceAdvance) {
				return; // ignore input
			}

			// A step is in progress (repeatCount is not -1): the key stays pending so updateWalk
			// can see it still held and chain the next step.
			if (player.repeatCount != -1) {
				return;
			}

			// The direction key is not consumed here; it stays current until released, which is
			// how holding a key keeps the player walking.
			player.handleDirectionKey(currentKey, action);
			needsRedraw = true;

			switch (currentKey) {
			// Left soft key stops the music and opens the pause menu (13); '#' opens the item list
			// (16) and '*' the party list (19).
			case -6:
				consumeKey(true);
				soundPlayer.stop();
				enterState(13);
				break;
			case 35: // '#'
				consumeKey(true);
				enterState(16);
				break;
			case 42: // '*'
				consumeKey(true);
				enterState(19);
				break;
			}
			break;
		case 5:
			consumeKey(true);
			// Consumed before the repeat test, so a repeating key is dropped rather than left
			// pending.
			if (inputLocked) {
				return;
			}
			actionHandler.handleKey(currentKey, action);
			// Left soft key or FIRE moves on only when the whole text has been shown (atEnd); the
			// right soft key moves on at once and, through battleStarted, skips every later
			// dialogue line of this script.
			if ((currentKey == -6 || action == 8)
					&& actionHandler.atEnd) {
				ActionCodes.setState(11);
			} else if (currentKey == -7) {
				battleStarted = true;
				ActionCodes.setState(11);
			}
			needsRedraw = true;
			break;
		case 6:
			consumeKey(true);
			handleBattleKey(currentKey, action);
			needsRedraw = true;
			break;
		case 7:
			consumeKey(true);

			if (currentKey == KEY_NONE || inputLocked) {
				return;
			}

			// Left soft key acts as FIRE and the right one quits the application.
			if (currentKey == -6)
				action = 8;
			if (currentKey == -7)
				midlet.destroyApp(false);

			switch (action) {
			case 1:
				// UP and DOWN wrap over the five entries: from 0, UP gives (0 - 1 + 5) % 5 = 4.
				frameIndex = (byte) ((frameIndex - 1 + 5) % 5);
				break;
			case 6:
				frameIndex = (byte) ((frameIndex + 1) % 5);
				break;
			case 8:

				switch (frameIndex) {

				case 0: // 新游戏

					// New game: a fresh player and partner, then name entry (9). Story data is
					// reset later by enterState(4) when the password screen starts the game.
					player = new Player2(assets.getImage(4), 20, 40);
					player.partner = new Fighter(assets.getImage(5), 5, 0, 0);
					player.prepareBattleData();
					// The new partner starts at full power.
					player.partner.hp = player.partner.getMaxHp();
					player.setPosition(60, 40);
					enterState(9);
					break;
				case 1:
					background.hero = player;
					// loadGame writes into these, so they are recreated at their saved sizes, and
					// a fresh player replaces any earlier one before reading.
					actionCodes = new short[16];
					flags = new boolean[14];
					bagItems = new Vector(3);
					enemyList = new Vector(3);
					player = new Player2(assets.getImage(4), 20, 40);
					player.partner = new Fighter(assets.getImage(5), 5, 0, 0);
					player.prepareBattleData();
					background.hero = player;
					// -1 shows a no-save message and stays on the menu; 0 reloads the saved map at
					// the saved position and facing; 1 means only a password record exists and
					// opens the ending screen showing it.
					int result = loadGame();
					switch (result) {
					case -1:
						showMessage("没有存档", -1, true);
						break;
					case 0:
						// prepareBattleData resets stageExp, so the loaded value is kept across it.
						int stageExp = player.stageExp;
						player.prepareBattleData();
						player.stageExp = stageExp;
						// This path reaches state 4 from the loading state with setState, so
						// enterState(4) does not wipe the loaded story data.
						loadStageAsync(stageIndex, player, player.getBounds().left,
								player.getBounds().top, player.facing);
						soundPlayer.play(MusicPlayer.TRACK_MTGS);
						break;
					case 1:
						enterState(29);
						break;
					}
					break;
				case 2: // 声音设置...
					// Sound is toggled both in the flag the menus draw and in the music player.
					soundEnabled = !soundEnabled;
					soundPlayer.setEnabled(soundEnabled);
					break;
				case 3:
					enterState(10);
					break;
				case 4:
					midlet.destroyApp(false);
					return;
				}

				break;
			}
			needsRedraw = true;
			break;
		case 8:
			consumeKey(true);
			if (currentKey != KEY_NONE && !inputLocked) {
				// Closing is accepted only once messageTimeout has gone below zero.
				if ((currentKey == -6 || -7 == currentKey || action == 8)
						&& this.messageTimeout < 0) {
					ActionCodes.setState(ActionCodes.getPreviousState());
				}
				needsRedraw = true;
			}
			break;
		// FIRE counts as key 5, which moves on to the password screen (30); the right soft key
		// goes back to the main menu.
		case 9: // name entry
			consumeKey(true);
			if (action == 8) {
				currentKey = 53;
			}
			switch (currentKey) {
			case -7:
				enterState(7);
				break;
			case -6:

				// The left soft key opens a system form prefilled with the current name and
				// limited to 10 characters. It replaces this canvas until OK or Cancel; the
				// listener runs on the event thread and stores playerName before checking it, so
				// an invalid entry stays in playerName while the alert shows over the form.
				final TextField nameField;
				Form nameForm = new Form("请输入你的名字");
				nameForm.append(nameField = new TextField("",
						player.playerName, 10, TextField.ANY));
				nameForm.addCommand(new Command("确定", Command.OK, 1));
				nameForm.addCommand(new Command("取消", Command.CANCEL, 2));
				nameForm.setCommandListener(new CommandListener() {
					public void commandAction(Command cmd, Displayable d) {
						if (cmd.getCommandType() == Command.OK) {
							player.playerName = nameField.getString();
							if (isNameValid() == false) {
								Alert a = new Alert("输入无效",
										"你的输入无效，有效输入为5个汉字或10个英文字母",
										null, AlertType.ERROR);
								a.setTimeout(Alert.FOREVER);
								display.setCurrent(a, nameForm);
								return;
							}
							display.setCurrent(GameScreen.instance);
							needsRedraw = true;
						} else if (cmd.getCommandType() == Command.CANCEL) {
							display.setCurrent(GameScreen.instance);
							needsRedraw = true;
						}
					}
				});
				display.setCurrent(nameForm);
				needsRedraw = true;
				break;
			case 53:
				enterState(30);
				needsRedraw = true;
				break;
			}
			break;
		// Help: keys scroll the text box, and the right soft key returns to the state ActionCodes
		// reports as previous.
		case 10:
			consumeKey(true);
			inputHandler.handleKey(currentKey, action);
			if (currentKey == -7) {
				ActionCodes.setState(ActionCodes.getPreviousState());
			}
			needsRedraw = true;
			break;
		// Any key leaves the full-screen text and resumes the script (11). At story step 4 the
		// player is also put back at (60, 40) facing 1, standing, with the camera on them.
		case 12:
			consumeKey(true);
			ActionCodes.setState(11);
			if (actionCodes[0] == 4) {
				background.animating = false;
				player.setVisible(true);
				player.setPosition(60, 40);
				player.setDirection((byte) 1);
				player.repeatCount = -1;
				centerCameraOnTarget();
			}
			needsRedraw = true;
			break;
		// Pause menu: six entries wrapping like the main menu; the right soft key resumes the map.
		case 13:
			consumeKey(true);
			if (currentKey == -6) {
				action = 8;
			}
			if (currentKey == -7) {
				ActionCodes.setState(4);
			}
			switch (action) {
			case 1:
				frameIndex = (byte) ((frameIndex - 1 + 6) % 6);
				break;
			case 6:
				frameIndex = (byte) ((frameIndex + 1) % 6);
				break;
			case 8:
				switch (frameIndex) {
				case 0:
					ActionCodes.setState(4);
					break;
				case 1:
					// saveGame does not report failure, so the success message shows either way.
					saveGame(1);
					showMessage("存档成功", -1, true);
					break;
				case 2:
					soundEnabled = !soundEnabled;
					soundPlayer.setEnabled(soundEnabled);
					break;
				case 3:
					enterState(10);
					break;
				case 4:
					enterState(7);
					break;
				case 5:
					midlet.destroyApp(false);
					return;
				}

				break;

			}
			needsRedraw = true;
			break;
		case 14:
			consumeKey(true);
			handleBattleResultKey(currentKey, action);
			break;
		// The key is peeked first so an empty frame returns without consuming it. Soft keys keep
		// the current spread, taking the current points as the new maximum and new floors, and go
		// to the party screen (19).
		case 15: // distribute attribute points
			if (currentKey == KEY_NONE) {
				return;
			}
			consumeKey(true);
			if (currentKey == -7 || currentKey == -6) {
				player.maxMagicPoints = player.magicPoints;
				level = player.rollDamage();
				minMana = (byte) player.rollDefense();
				minStat = (byte) (player.baseSpirit + player.spiritBonus);
				player.state = 0;
				ActionCodes.setState(19);
				needsRedraw = true;
			}
			// UP spends a point on the marked stat, LEFT and RIGHT move the mark over the three
			// stats, DOWN refunds one. A refund needs an earlier spend (magicPoints below
			// maxMagicPoints) and the stat above its floor: with attack at 20 on entry and two
			// points spent to 22, DOWN works twice.
			if (player.magicPoints > 0) {
				switch (action) {
				case 1:
					switch (menuMode) {
					case 0:
						player.baseAtk++;
						break;
					case 1:
						player.baseDefense++;
						break;
					case 2:
						player.baseSpirit++;
						break;
					}
					player.magicPoints--;
					// At zero points the mark is removed.
					if (player.magicPoints == 0) {
						menuMode = -1;
					}
					break;
				case 2:
					menuMode = (byte) ((menuMode - 1 + 3) % 3);
					break;
				case 5:
					menuMode = (byte) ((menuMode + 1) % 3);
					break;
				case 6:
					if (player.magicPoints < player.maxMagicPoints) {
						switch (menuMode) {
						case 0:
							if (player.rollDamage() > level) {
								player.baseAtk--;
								player.magicPoints++;
							}
							break;
						case 1:
							if (player.rollDefense() > minMana) {
								player.baseDefense--;
								player.magicPoints++;
							}
							break;
						case 2:
							if ((player.baseSpirit + player.spiritBonus) > minStat) {
								player.baseSpirit--;
								player.magicPoints++;
							}
							break;
						}
					}
					break;
				}
			}
			break;
		// Item list: handleItemMenuKey moves the selection and opens the target screen (20) on
		// confirm.
		case 16:
			consumeKey(true);

			handleItemMenuKey(currentKey, action, player.inventory);
			break;
		// Only soft keys or FIRE leave, and they go to the main menu.
		case 17:
			consumeKey(true);
			if (currentKey != -7 && currentKey != -6 && action != 8) {
				return;
			}
			enterState(7);
			needsRedraw = true;
			break;
		// While the map loads, keys are taken and ignored.
		case 18:
			consumeKey(true);
			break;
		// Party list: UP and DOWN move between members up to columns - 1, FIRE opens that member's
		// status (15), the right soft key returns to the map.
		case 19:
			consumeKey(true);
			if (currentKey == -6) {
				action = 8;
			}
			if (currentKey == -7) {
				ActionCodes.setState(4);
			}
			switch (action) {
			case 1:
				if (column > 0) {
					column--;
				}
				break;
			case 6:
				if (column < columns - 1) {
					column++;
				}
				break;
			case 8:
				enterState(15);
				break;
			}
			needsRedraw = true;
			break;
		case 20: // item use
			// Redraw is requested even for frames with no usable key.
			needsRedraw = true;
			if (currentKey == KEY_NONE || inputLocked) {
				return;
			}
			consumeKey(true);
			if (currentKey == -6) {
				action = 8;
			}
			if (currentKey == -7) {
				ActionCodes.setState(16);
			}
			switch (action) {
			case 1:
				if (column > 0) {
					column--;
				}
				break;
			case 6:
				if (column < columns - 1) {
					column++;
				}
				break;
			case 8:
				// Column 0 targets the player and column 1 the partner; the index passed to
				// useItem matches the column.
				Fighter ft = null;
				int i = 0;
				if(column == 0){
					ft = player;
					i = 0;
				}
				if(column == 1){
					ft = player.partner;
					i = 1;
				}
				try {
					if(ft != null){
						// The kind is read before useItem runs, so the message matches the item
						// chosen.
						byte itemType = selectedItem.item.getByte(1);
						int result = player.useItem(ft, selectedItem, (byte) i);
						// 0 means the item was used; the message depends on the kind: healing
						// kinds, spirit kinds, both, new attribute points, equipment 20 to 34
						// naming the piece, or kind 46, which gives 99 of a random item 41 to 43.
						if (result == 0) {
							switch (itemType) {
							case 1:
							case 3:
							case 7:
							case 9:
								showMessage("HP值得到提高", -1, true);
								break;
							case 2:
							case 4:
							case 6:
							case 8:
								showMessage("灵气值得到提高", -1, true);
								break;
							case 5:
								showMessage("HP和灵气值得到提高", -1, true);
								break;
							case 18:
							case 19:
								showMessage("你得到了新的属性点", -1, true);
								break;
							case 20:
							case 21:
							case 22:
							case 23:
							case 24:
							case 25:
							case 26:
							case 27:
							case 28:
							case 29:
							case 30:
							case 31:
							case 32:
							case 33:
							case 34:
								showMessage(new StringBuffer("换上了").append(selectedItem.item.getString(2)).toString(), -1, true);
								break;
							case 46:
								int rand = Math.abs(new Random().nextInt()) % 3;
								KeyValueTable template = assets.getItem(41 + rand);
								player.addItemSlot(new ItemSlot(template, (short) 99));
								showMessage(new StringBuffer("得到").append(template.getString(2)).toString(), -1, true);
								break;
							
							}
							// This break leaves the whole FIRE case, so the failure messages below
							// are skipped after a success.
							break;
						}
						// -1 is a refusal: equipment 20 to 34 names the level required from the
						// item's byte 4, anything else is reported as not usable; -2 means the
						// partner cannot use it; any other result means the stack is empty.
						if (result == -1) {
							if(selectedItem.item.getByte(1) >= 20 && selectedItem.item.getByte(1) <= 34){
								showMessage(new StringBuffer("需要等级达到").append(selectedItem.item.getByte(4)).append("级").toString(), -1, true);
							}else{
								showMessage("宝物不可使用", -1, true);
							}
						} else {
							if (result == -2) {
								showMessage("十娘无法使用", -1, true);
							} else {
								showMessage("物品没有库存了", -1, true);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			break;
		// Battle item list: the right soft key returns to the battle without using anything.
		case 22:
			if (currentKey == KEY_NONE || !enabled) {
				return;
			}
			needsRedraw = true;
			consumeKey(true);
			if (currentKey == -7) {
				ActionCodes.setState(6);
				return;
			}
			handleItemMenuKey(currentKey, action, filtered);
			// On confirm, kinds up to 15 go to teammate choice (4) with the marker on the last
			// member whose wasKnockedOut is false; other kinds in this list (16 and 17) go to
			// enemy choice (64) starting at the first enemy.
			if ((currentKey == -6 || action == 8) && selectedItem != null) {
				ActionCodes.setState(6);
				if (selectedItem.item.getByte(1) <= 15) {
					gamePhase = 4;
					Fighter[] members = getAvailableMembers(1);
					for (int i = 0; i < members.length; i++) {
						if (!members[i].wasKnockedOut) {
							activeUnit = currentScreen = members[i];
						}
					}
				} else {
					gamePhase = 64;
					currentScreen = getAvailableMembers(2)[0];
				}
			}
			break;
		// Treasure pick for crafting; the right soft key returns to the panel with setState,
		// keeping the other inputs.
		case 23:
			consumeKey(true);
			if (currentKey == KEY_NONE || inputLocked) {
				return;
			}
			if (currentKey == -7) {
				ActionCodes.setState(26);
			}
			moveSelection(itemsForSale);
			if (action == 8) {
				// cursor holds the item picked from itemsForSale; crafting needs it together with
				// animator1.
				cursor = selectedItem;
				ActionCodes.setState(26);
			}
			needsRedraw = true;
			break;
		// Item pick for crafting; the choice goes to animator1 and the panel keeps the treasure
		// already chosen.
		case 24:
			consumeKey(true);
			if (currentKey == KEY_NONE || inputLocked) {
				return;
			}
			if (currentKey == -7) {
				ActionCodes.setState(26);
			}
			needsRedraw = true;
			moveSelection(inventory);
			if (action == 8 || currentKey == -6) {
				this.animator1 = selectedItem;
				ActionCodes.setState(26);
			}
			break;
		// Digits build amount in base ten, clamped to the player's gold: with 350 gold, typing 4,
		// 0, 0 gives 4, 40, then 400 clamped to 350. The right soft key clears it.
		case 25: // enter amount
			if (currentKey == KEY_NONE || inputLocked) {
				return;
			}
			consumeKey(true);
			if (currentKey == -7) {
				amount = 0;
				ActionCodes.setState(26);
			}
			// digit keys '0'..'9'
			if (currentKey >= 48 && currentKey <= 57) {
				amount = (amount * 10) + currentKey - 48;
				if (amount > player.gold) {
					amount = player.gold;
				}
			}
			// Key '5' is mapped to FIRE, so it is kept as a digit here and does not confirm.
			if ((action == 8 && currentKey != 53)
					|| currentKey == -6) {
				ActionCodes.setState(26);
			}
			needsRedraw = true;
			break;
		// Crafting panel: left soft key tries the craft, UP and DOWN move between the three rows,
		// FIRE opens the row's picker, the right soft key resumes the script.
		case 26: // talisman crafting
			consumeKey(true);
			if (currentKey == KEY_NONE || inputLocked) {
				return;
			}
			if (currentKey == -6) {
				// Created before the material check; craftTalisman marks a failed attempt with
				// a negative count.
				craftResult = new ItemSlot(new KeyValueTable(), (short) 0);

				if (cursor == null || animator1 == null) {
					showMessage("缺少炼符材料", -1, true);
					return;
				}
				this.craftTalisman(cursor, animator1, amount, craftResult); // 尝试制作
				cursor = null;
				animator1 = null;
				amount = 0;
				// craftTalisman leaves a negative count on failure, whether from too little gold,
				// an unknown pair or a failed roll, and then no item is added.
				if (craftResult.count < 0) {
					showMessage("炼符失败", -1, true);
				} else {
					player.addItemSlot(craftResult);
					showMessage("得到"+craftResult.item.getString(2)+craftResult.count, -1, true);
				}
			}
			if (currentKey == -7) {
				ActionCodes.setState(11);
			}
			// DOWN (6) and UP (1) move within rows 0 to 2 without wrapping.
			if (action == 6 && materialIndex < 2) {
				materialIndex++;
			}
			if (action == 1 && materialIndex > 0) {
				materialIndex--;
			}
			// Pickers are entered with enterState so their lists are rebuilt; they come back with
			// setState(26), which keeps the choices, while entering 26 through enterState clears
			// them.
			if (action == 8) {
				switch (materialIndex) {
				case 0:
					enterState(23);
					break;
				case 1:
					enterState(24);
					break;
				case 2:
					enterState(25);
					break;
				}
			}
			needsRedraw = true;
			break;
		// Crafting prompt: LEFT picks craft and RIGHT picks leave; leaving and the right soft key
		// resume the script.
		case 27:
			consumeKey(true);
			if (currentKey == -6 || action == 8) {
				if (choice == 0) {
					enterState(26);
				} else if (choice == 1) {
					ActionCodes.setState(11);
				}
			} else if (action == 2) {
				choice = 0;
			} else if (action == 5) {
				choice = 1;
			}
			if (currentKey == -7) {
				ActionCodes.setState(11);
			}
			needsRedraw = true;
			break;
		// Game over and ending screens both return to the main menu; 28 checks for a key before
		// consuming it, 29 consumes first.
		case 28:
			if (currentKey == KEY_NONE || inputLocked) {
				return;
			}
			consumeKey(true);
			if ((currentKey == -6) || (-7 == currentKey)
					|| (action == 8)) {
				enterState(7);
			}
			needsRedraw = true;
			break;
		case 29:
			consumeKey(true);
			if (currentKey == KEY_NONE || inputLocked) {
				return;
			}
			if ((currentKey == -6) || (-7 == currentKey)
					|| (action == 8)) {
				enterState(7);
			}
			needsRedraw = true;
			break;
		case 30: // password of the previous episode
			// The right soft key starts without a password at map 1, (120, 140), facing 0.
			// Confirming starts the game only once a valid password is held; without one it opens
			// the input form.
			consumeKey(true);
			if (action == 8) {
				currentKey = 53;
			}
			switch (currentKey) {
			case -7:
				// enterState(4) runs before the load so the story data is reset for a new game;
				// loadStageAsync then switches to the loading screen.
				enterState(4);
				loadStageAsync(1, player, 120, 140, 0);
				needsRedraw = true;
				break;
			case -6:
			case 53:
				if (inputText != null) {
					enterState(4);
					loadStageAsync(1, player, 120, 140, 0);
					needsRedraw = true;
					inputText = null;
					return;
				}
				break;
			}
			// The form is built whenever no password is held yet; loadPasscode sets level and gold
			// when the code checks out, and an invalid code keeps the form open under an alert.
			if (inputText == null && currentKey != -7) {
				final TextField field;
				Form form = new Form("请输入上集通关密码");
				form.append(field = new TextField("", "", 12, TextField.ANY));
				form.addCommand(new Command("确定", Command.OK, 1));
				form.addCommand(new Command("取消", Command.CANCEL, 2));
				form.setCommandListener(new CommandListener() {
					public void commandAction(Command cmd, Displayable d) {
						if (cmd.getCommandType() == Command.OK) {
							String answer = field.getString();
							int result = loadPasscode(answer);
							if (result == -1) {
								Alert a = new Alert("输入无效",
										"你的密码不合法", null, AlertType.ERROR);
								a.setTimeout(Alert.FOREVER);
								display.setCurrent(a, form);
								return;
							}
							inputText = answer;
							display.setCurrent(GameScreen.instance);
							needsRedraw = true;
						} else if (cmd.getCommandType() == Command.CANCEL) {
							display.setCurrent(GameScreen.instance);
							needsRedraw = true;
						}
					}
				});
				display.setCurrent(form);
			}
			break;
		}
	}

   private void drawFighter(Graphics graphics, Fighter fighter, boolean highlight) {
   }

   private void refresh() {
   }

   /**
    * Frames a list panel spanning x 53 to 162 and y + 15 to y + 119, with a light inner edge and a
    * filled 106 by 101 interior; the crafting pickers place it at y 0 or 34 to sit over their row.
    */
   private void drawPanelFrame(Graphics graphics, int y) {
      graphics.setColor(0, 35, 170);
      graphics.drawLine(55, y + 15, 160, y + 15);
      graphics.drawLine(55, y + 119, 160, y + 119);
      graphics.drawLine(53, y + 17, 53, y + 117);
      graphics.drawLine(162, y + 17, 162, y + 117);
      graphics.fillRect(54, y + 16, 1, 1);
      graphics.fillRect(161, y + 16, 1, 1);
      graphics.fillRect(54, y + 118, 1, 1);
      graphics.fillRect(161, y + 118, 1, 1);
      graphics.setColor(215, 250, 240);
      graphics.drawLine(55, y + 16, 159, y + 16);
      graphics.drawLine(55, y + 118, 159, y + 118);
      graphics.drawLine(54, y + 17, 54, y + 117);
      graphics.drawLine(161, y + 17, 161, y + 117);
      graphics.setColor(135, 235, 255);
      graphics.fillRect(55, y + 17, 106, 101);
   }

   /**
    * Collects the slots craftTalisman accepts as the first material: kinds 35 to 44 and 48 to 52.
    */
   private Vector getStoneItems() {
      Vector vector = new Vector();

      for(int i = 0; i < this.player.inventory.size(); ++i) {
         ItemSlot slot = (ItemSlot)this.player.inventory.elementAt(i);
         byte type = slot.item.getByte(1);
         // Both ranges are inclusive, and the result keeps the order of player.inventory.
         if(type >= 35 && type <= 44 || type >= 48 && type <= 52) {
            vector.addElement(slot);
         }
      }

      return vector;
   }

   /**
    * Collects the slots craftTalisman can pair with a first material, kinds 1 to 5 and 20 to 34,
    * in inventory order.
    */
   private Vector getConsumableItems() {
      Vector vector = new Vector();

      for(int i = 0; i < this.player.inventory.size(); ++i) {
         ItemSlot slot = (ItemSlot)this.player.inventory.elementAt(i);
         byte type = slot.item.getByte(1);
         if(type >= 1 && type <= 5 || type >= 20 && type <= 34) {
            vector.addElement(slot);
         }
      }

      return vector;
   }

   // keyCode -6 and -7 are the left and right soft keys; action 8 is FIRE
   private void handleItemMenuKey(int keyCode, int action, Vector items) {
      // FIRE is handled as the left soft key. Confirming with nothing selected shows a message;
      // otherwise it opens the target screen (20) and re-reads selectedItem at selectedIndex,
      // stepping back one index when the list shrank. The right soft key returns to the map, which
      // only the inventory screen reaches, since state 22 handles that key first.
      this.needsRedraw = true;
      if(action == 8) {
         keyCode = -6;
      }

      if(keyCode == -6) {
         if(this.selectedItem == null) {
            this.showMessage("\u4f60\u73b0\u5728\u6ca1\u6709\u7269\u54c1\u53ef\u4ee5\u4f7f\u7528", -1, true);
            return;
         }

         this.enterState(20);
         if(this.selectedIndex >= 0 && this.selectedIndex < items.size()) {
            this.selectedItem = (ItemSlot)items.elementAt(this.selectedIndex);
         } else {
            --this.selectedIndex;
            if(this.selectedIndex < items.size() && this.selectedIndex >= 0) {
               this.selectedItem = (ItemSlot)items.elementAt(this.selectedIndex);
            } else {
               this.selectedItem = null;
            }
         }
      } else if(keyCode == -7) {
         ActionCodes.setState(4);
         return;
      }

      // UP and LEFT move up, RIGHT and DOWN move down, in a four-row window: from index 3 with
      // scrollOffset 0, one step down gives 4 - 0 > 3 and scrolls to offset 1.
      switch(action) {
      case 1:
      case 2:
         if(this.selectedIndex > 0) {
            --this.selectedIndex;
            this.selectedItem = (ItemSlot)items.elementAt(this.selectedIndex);
            if(this.selectedIndex < this.scrollOffset) {
               --this.scrollOffset;
            }
         }
         break;
      case 5:
      case 6:
         if(this.selectedIndex < items.size() - 1) {
            ++this.selectedIndex;
            this.selectedItem = (ItemSlot)items.elementAt(this.selectedIndex);
            if(this.selectedIndex - this.scrollOffset > 3) {
               ++this.scrollOffset;
            }
         }
         break;
      default:
         break;
      }
   }

   // Characters above 0x80 count as two units; the name may take at most 10
   private boolean isNameValid() {
      // Null and empty names fail. Five characters above 0x80 give width 10 and pass, six give 12
      // and fail, and ten ASCII letters pass.
      if(this.player.playerName != null && !this.player.playerName.equals("")) {
         char[] chars = this.player.playerName.toCharArray();
         int width = 0;

         for(int i = 0; i < chars.length; ++i) {
            if(chars[i] > '\u0080') {
               ++width;
               ++width;
            } else {
               ++width;
            }
         }

         if(width > 10) {
            return false;
         }

         return true;
      }

      return false;
   }

   protected void tick() {
      // Advances the logic of the current state once per frame, after input; states without a case
      // only count the frame.
      ++frameCount2;
      switch(ActionCodes.getState()) {
      // The key handler can cut either splash short by jumping to the title.
      case 1:
         ++this.phase;
         if(this.phase == 10) {
            this.enterState(2);
         }

         this.needsRedraw = true;
         break;
      case 2:
         ++this.phase;
         if(this.phase == 30) {
            this.enterState(3);
         }

         this.needsRedraw = true;
         break;
      case 3:
         this.needsRedraw = true;
         break;
      // At most one of these branches runs per tick, in this order: partner level message, the
      // stone checks after a battle, then the new-stone follow-up. Each may show a message or
      // start a script, which changes the state before the next tick.
      case 4:
         if(this.levelUpPending) {
            this.showMessage("\u5341\u5a18\u5347\u5230" + this.player.stage + "\u7ea7\u4e86", -1, true);
            this.levelUpPending = false;
         } else if(this.elementOverflow) {
            this.elementOverflow = false;
            boolean levels1 = true;
            // Counts of stones 35 to 39. All five at 7 or more sets story step 7 and runs script
            // 15; otherwise stone 37 (index 2) at exactly 7 runs script 14 once per game.
            int[] items = new int[5];

            for(int i = 0; i < 5; ++i) {
               ItemSlot slot = this.player.findItemSlot(35 + i);
               if(slot != null) {
                  items[i] = slot.count;
                  if(items[i] < 7) {
                     levels1 = false;
                  }
               } else {
                  levels1 = false;
               }
            }

            if(levels1) {
               this.actionCodes[0] = 7;
               this.endTurn();
               this.pendingAction = 15;
               this.enterState(11);
            } else if(items[2] == 7 && !this.bonusGiven) {
               this.bonusGiven = true;
               this.endTurn();
               this.pendingAction = 14;
               this.enterState(11);
            }
         } else if(this.hasMissingStone) {
            // The first pass shows the pickup message; that moves to state 8, so the second pass
            // comes after it closes. choice2 counts new stones, so the first one runs script 12
            // and the fourth sets story step 12 and runs script 13.
            if(!this.dialogOpen) {
               this.dialogOpen = true;
               this.showMessage("\u5f97\u5230" + this.itemName, -1, true);
            } else {
               this.hasMissingStone = false;
               this.endTurn();
               if(this.choice2 == 1) {
                  this.pendingAction = 12;
                  this.enterState(11);
               } else if(this.choice2 == 4) {
                  this.pendingAction = 13;
                  this.actionCodes[0] = 12;
                  this.enterState(11);
               }
            }
         }

         // The map's special layer is shown only at story step 4.
         if(this.actionCodes[0] == 4) {
            this.background.showSpecial = true;
         } else {
            this.background.showSpecial = false;
         }

         // Walking runs every tick in state 4; the camera follows the player unless the pan is
         // active.
         this.updateWalk();
         if(!this.approaching) {
            this.centerCameraOnTarget();
         } else {
            // The pan moves the camera by stepX and slope per tick until it passes (bonusCount,
            // endY), then snaps there and starts script 1.
            this.score += this.stepX;
            this.maxAmount += this.slope;
            if(this.score > this.bonusCount || this.maxAmount > this.endY) {
               this.approaching = false;
               this.score = this.bonusCount;
               this.maxAmount = this.endY;
               this.pendingAction = 1;
               this.enterState(11);
            }

            this.clampCamera(this.score, this.maxAmount);
            this.needsRedraw = true;
         }

         this.needsRedraw = true;
         // At story step 2 the map keeps animating and markCell is applied on every tick.
         if(this.actionCodes[0] == 2) {
            this.background.animating = true;
            this.needsRedraw = true;
            this.background.markCell(70, 70, -120);
         }

         // A lost guarding battle leaves lostBattle set; back on the map it starts script 11.
         if(this.player.lostBattle) {
            this.player.lostBattle = false;
            this.pendingAction = 11;
            this.enterState(11);
         }
         break;
      // Battle tick: update every fighter, pass the turn around, and end the battle when one side
      // has nobody standing.
      case 6:
         this.needsRedraw = true;

         Fighter[] members;
         int member1;
         Fighter unit1;
         // Knocked-out fighters are updated too, since both lists are walked in full.
         for(member1 = 0; member1 < this.bagItems.size(); ++member1) {
            unit1 = (Fighter)this.bagItems.elementAt(member1);
            unit1.update();
         }

         for(member1 = 0; member1 < this.enemyList.size(); ++member1) {
            unit1 = (Fighter)this.enemyList.elementAt(member1);
            unit1.update();
         }

         // When the acting member finishes, outside item targeting, input comes back and the
         // marker moves to the next standing member: with two standing and sceneId 1, (1 + 1 + 2)
         // % 2 = 0.
         if(this.activeUnit != null && this.activeUnit.finished && this.gamePhase != 4) {
            enabled = true;
            this.gamePhase = 2;
            members = this.getAvailableMembers(1);
            if(members != null) {
               this.sceneId = (byte)((this.sceneId + 1 + members.length) % members.length);
               this.currentScreen = this.getAvailableMembers(1)[this.sceneId];
               this.activeUnit = this.currentScreen;
            }
         }

         try {
            members = this.getAvailableMembers(1);
            Fighter[] enemies;
            // When no enemy turn is pending and every standing member has acted, their flags are
            // reset, input is disabled and the 10-tick delay before the enemy turn starts.
            if(this.animTimer == -1 && (this.gamePhase & 8) == 0) {
               boolean allFinished = true;

               for(member1 = 0; member1 < members.length; ++member1) {
                  allFinished = allFinished && members[member1].finished;
               }

               if(allFinished) {
                  for(member1 = 0; member1 < members.length; ++member1) {
                     members[member1].finished = false;
                  }

                  this.animTimer = 0;
                  enabled = false;

                  for(member1 = 0; member1 < members.length; ++member1) {
                     members[member1].tickTimers();
                  }

                  // A guarding fight lasts a number of party rounds: each round spends one
                  // actionPoint, and with none left lostBattle is set.
                  if(this.player.guarding) {
                     if(this.player.actionPoints <= 0) {
                        this.player.lostBattle = true;
                        this.player.guarding = false;
                     } else {
                        --this.player.actionPoints;
                     }
                  }
               }
            }

            this.advanceAnimTimer();
            // Enemy turn: enemies act one at a time in list order. cursorCol counts those
            // finished, and the next one is told to attack the first standing member on every tick
            // until it reports finished.
            if((this.gamePhase & 8) != 0) {
               enemies = this.getAvailableMembers(2);
               this.cursorCol = 0;

               for(member1 = 0; member1 < enemies.length; ++member1) {
                  if(enemies[member1].finished) {
                     ++this.cursorCol;
                  }
               }

               // All enemies done: control returns to the party at member 0 and the enemies'
               // finished flags are cleared.
               if(this.cursorCol == enemies.length) {
                  enabled = true;
                  this.gamePhase = 2;
                  this.currentScreen = members[0];
                  this.animTimer = -1;

                  for(member1 = 0; member1 < enemies.length; ++member1) {
                     enemies[member1].tickTimers();
                  }

                  // A guarding fight that ran out ends here: knocked-out members get 1 hp, the
                  // player returns to the map and story step 13 is set; lostBattle stays set, so
                  // tick state 4 then starts script 11.
                  if(this.player.lostBattle) {
                     this.player.state = 0;

                     Fighter fighter1;
                     for(member1 = 0; member1 < this.bagItems.size(); ++member1) {
                        fighter1 = (Fighter)this.bagItems.elementAt(member1);
                        if(fighter1.hp <= 0) {
                           fighter1.hp = 1;
                           fighter1.setVisible(true);
                           fighter1.knockedOut = false;
                        }
                     }

                     ActionCodes.setState(4);
                     this.player.returnToMap();
                     this.background.setViewport(this.player.targetX, this.player.targetY, this.screenWidth, this.screenHeight);
                     this.actionCodes[0] = 13;
                     this.needsRedraw = true;
                     return;
                  }

                  for(member1 = 0; member1 < enemies.length; ++member1) {
                     enemies[member1].finished = false;
                  }
               } else {
                  // The whole party is down: the lost battle screen (17) for random fights, game
                  // over (28) for scripted ones.
                  if(this.getAvailableMembers(1) == null) {
                     if(!this.player.inescapable && !this.player.guarding) {
                        this.enterState(17);
                     } else {
                        this.enterState(28);
                     }

                     this.needsRedraw = true;
                     return;
                  }

                  enemies[this.cursorCol].startAttack(members[0]);
               }
            }
         } catch (Exception e) {
            // getAvailableMembers returns null for a team with nobody standing; an exception from
            // that above lands here, and the checks below still end the battle.
            e.printStackTrace();
         }

         this.needsRedraw = true;
         // All enemies down: a random fight computes rewards, shows the results (14) and lifts
         // fallen members to 1 hp; a scripted fight goes to the ending screen (29).
         if(this.getAvailableMembers(1) == null) {
            if(!this.player.inescapable && !this.player.guarding) {
               this.enterState(17);
            } else {
               this.enterState(28);
            }

            this.needsRedraw = true;
            return;
         } else if(this.getAvailableMembers(2) == null) {
            if(!this.player.inescapable && !this.player.guarding) {
               this.computeBattleRewards();
               this.enterState(14);

               Fighter fighter;
               for(int i = 0; i < this.bagItems.size(); ++i) {
                  fighter = (Fighter)this.bagItems.elementAt(i);
                  if(fighter.hp <= 0) {
                     fighter.hp = 1;
                     fighter.setVisible(true);
                     fighter.knockedOut = false;
                  }
               }

               this.needsRedraw = true;
               return;
            }

            this.enterState(29);
            this.needsRedraw = true;
            return;
         }
      // A battle that goes on falls through to here and ends the case.
      default:
         break;
      case 7:
         this.needsRedraw = true;
         break;
      case 8:
         this.needsRedraw = true;
         // The message timeout runs only while messageTimeout is positive. Once messageTicks
         // exceeds it, the previous state is restored and both values become -1.
         if(this.messageTimeout > 0) {
            if(this.messageTicks > this.messageTimeout) {
               this.messageTimeout = -1;
               ActionCodes.setState(ActionCodes.getPreviousState());
               this.needsRedraw = true;
               this.messageTicks = -1;
            } else {
               ++this.messageTicks;
            }
         }
         break;
      case 11:
         this.runScriptLine();
         break;
      case 13:
         this.needsRedraw = true;
         break;
      case 15:
         this.needsRedraw = true;
         break;
      // Leaves loading only after the loader thread finished and more than five ticks passed;
      // setState(4) skips enterState's new-game reset.
      case 18:
         if(this.stageLoaded && this.idleCounter > 5) {
            this.exitRequested = true;
            ActionCodes.setState(4);
         } else {
            ++this.idleCounter;
            this.needsRedraw = true;
         }
         break;
      case 19:
         this.needsRedraw = true;
         break;
      case 22:
         this.needsRedraw = true;
      }

   }

   /**
    * Keeps the camera centred on the player's box, within the map.
    */
   private void centerCameraOnTarget() {
      Rect target = this.player.getBounds();
      this.clampCamera(target.left, target.top);
   }

   /**
    * Centres the view on (x + 10, y + 30) inside a 390 by 390 map, with the view height reduced by
    * the 16-pixel bar. On a 176 by 208 screen with x 300 and y 100: cellX 310, and 310 + 88 > 390
    * so cameraX is 214; cellY 130 gives 130 - 96 = 34.
    */
   private void clampCamera(int x, int y) {
      //cellX/cellY是视口中心点
      int cellX = x + 10;
      int cellY = y + 30;
      int vw = this.screenWidth;
      int vh = this.screenHeight - 16;
      //cameraX/cameraY相机左上角
      int cameraX;
      if(cellX <= vw / 2) {
         cameraX = 0;
      } else  if(cellX + vw / 2 > 390) {
         cameraX = 390 - vw;
      } else {
         cameraX = cellX - vw / 2;
      }

      int cameraY;
      if(cellY <= vh / 2) {
         cameraY = 0;
      } else  if(cellY + vh / 2 > 390) {
         cameraY = 390 - vh;
      } else {
         cameraY = cellY - vh / 2;
      }

      this.background.setViewport(cameraX, cameraY, vw, vh);
   }

   /**
    * Ten ticks after the party's last action, about a second at 10 frames per second, the enemy
    * turn starts with the first enemy.
    */
   private void advanceAnimTimer() {
      if(this.animTimer != -1) {
         ++this.animTimer;
         if(this.animTimer == 10) {
            this.cursorCol = 0;
            this.gamePhase = 8;
            this.animTimer = -1;
         }

      }
   }

    protected void drawScreen(Graphics graphics) {
        // Each paint starts from a full-screen clip and the default font; most cases then set an
        // absolute origin with translate(target - current), since Graphics.translate adds to the
        // existing offset.
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.setFont(Font.getFont(0, 0, 8));
        switch (ActionCodes.getState()) {
            // Opening screens centre a splash image with a prompt at the bottom.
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
                // A failed load leaves icon null and is tried again on the next paint.
                if (icon == null) {
                    try {
                        icon = Image.createImage("/res/Mbox-lcon.png");
                    } catch (Exception ex) {
                    }
                }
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
                // Sprites and the blinking prompt appear after frame 40; blinkOn flips every 5
                // frames.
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
                // Bottom bar at y 190 carrying the menu label.
                graphics.translate(0 - graphics.getTranslateX(), 190 - graphics.getTranslateY());
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, 18);
                graphics.setColor(250, 200, 75);
                graphics.setFont(Font.getFont(0, 0, 8));
                graphics.drawString("菜单", 3, 1, Graphics.TOP | Graphics.LEFT);
                break;
            case 4: {
                // Shows the map name once, on the first paint after loading; stageIndex values outside
                // 1 to 4 show nothing.
                if (loading) {
                    switch (stageIndex) {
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
                    loading = false;
                }
                drawBackground(graphics);
                graphics.translate(0 - graphics.getTranslateX(), 0 - graphics.getTranslateY());
                // With the partner in the party, its portrait and a 28-pixel health bar show at
                // top left: 30 of 60 hp gives 14 pixels.
                if (columns == 2) {
                    drawClipped(assets.getImage(3), graphics, 3, 3, 0, 0, 28, 28, Graphics.TOP | Graphics.LEFT);
                    int barWidth = player.partner.hp * 28 / player.partner.getMaxHp();
                    graphics.setColor(255, 0, 0);
                    graphics.fillRect(4, 36, barWidth, 2);
                    graphics.setColor(0);
                    graphics.drawRect(2, 35, 30, 3);
                    graphics.setColor(0, 35, 170);
                    graphics.drawRect(2, 2, 30, 30);
                }
                // north compass
                graphics.setColor(0);
                drawTriangle(graphics, 145, 21, 154, 21, 154, 30);
                drawTriangle(graphics, 149, 23, 152, 23, 152, 26);
                drawQuad(graphics, 148, 24, 151, 27, 148, 30, 145, 27);
                drawQuad(graphics, 148, 26, 149, 27, 148, 28, 147, 27);
                graphics.setColor(255, 255, 255);
                drawQuad(graphics, 148, 25, 150, 27, 148, 29, 146, 27);
                drawTriangle(graphics, 147, 22, 153, 22, 153, 28);
                // Black text with a white (16777215 = 0xFFFFFF) outline, anchored TOP | LEFT.
                drawOutlinedText(graphics, "北", 16777215, 0, 157, 7, 20);
                // Bottom bar at y 192, 16 high, the height clampCamera leaves out of the view.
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
                graphics.setClip(0, 0, 176, 34);
                // messages[0] of the dialogue line is the speaker: 10 puts the portrait on the
                // right with the text at left, other values put it on the left. The portrait is
                // the 28-pixel frame at x 28 * (n - 1) of image 3, so speaker 3 uses x 56.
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
                drawClipped(assets.getImage(3), graphics, iconX, 3, 28 * (parseIntValue(messages[0]) - 1), 0, 28, 28, Graphics.TOP | Graphics.LEFT);
                graphics.translate(translateX - graphics.getTranslateX(), translateY - graphics.getTranslateY());
                graphics.setClip(0, 0, screenWidth, screenHeight);
                break;
            }
            case 6:
                paintScene(graphics);
                break;
            case 7: {
                // The sound label is written again by drawOptionMenu; the five entries follow the
                // order state 7 handles them in.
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
                drawLabels(graphics, "编辑", "取消", BOTH_LABELS);
                graphics.setColor(0);
                graphics.drawString("客官,请输入你的大名：", 20, 15, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("按5直接进入", 55, 87, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(190, 230, 245);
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
            // Script line text on black: messages[0], and messages[1] when the line carries two
            // texts.
            case 12:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);
                graphics.drawString(messages[0], screenWidth / 2, screenHeight - 40, Graphics.HCENTER | Graphics.BOTTOM);
                if (messages.length == 2) {
                    graphics.drawString(messages[1], screenWidth / 2, screenHeight - 20, Graphics.HCENTER | Graphics.BOTTOM);
                }
                break;
            case 13:
                drawBackground(graphics);
                // Pause entries in the order state 13 handles them.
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
                graphics.drawString("" + expReward, 107, 30, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("获得金钱：", 15, 45, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("" + goldReward, 107, 45, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("获得物品：", 15, 60, Graphics.TOP | Graphics.LEFT);
                // Up to seven drop rows at 15-pixel spacing from y 75, each with name and count.
                int count = 0;
                graphics.setColor(0);
                if (elements != null) {
                    for (int index = 0; index < elements.size() && count < 7; index++, count++) {
                        ItemSlot item = (ItemSlot) elements.elementAt(index);
                        graphics.drawString(item.item.getString(2), 30, 75 + index * 15, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString(item.count + "", 107, 75 + index * 15, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
            }
            case 15: {
                drawFrame(graphics);
                drawLabels(graphics, null, "返回", (byte) 2);
                // Origin and clip are saved so the status drawing can use absolute coordinates and
                // hand back the caller's state.
                int translateX = graphics.getTranslateX();
                int translateY = graphics.getTranslateY();
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                graphics.translate(0 - translateX, 0 - translateY);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Column 0 shows the player, column 1 the partner. The marked stat's arrows use
                // the sprite row at y 78, the others the row at 86.
                if (column == 0) {
                    drawClipped(assets.getImage(3), graphics, 18, 25, 252, 0, 28, 28, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(0);
                    graphics.drawString("等级：", 56, 10, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(player.level + "", 101, 10, Graphics.TOP | Graphics.LEFT);
                    if (player.magicPoints > 0) {
                        // Unspent points blink green one paint in three.
                        if (flashCounter % 3 == 0) {
                            graphics.setColor(65280);
                        } else {
                            graphics.setColor(0);
                        }
                        graphics.drawString(player.magicPoints + "", 145, 10, Graphics.TOP | Graphics.LEFT);
                        graphics.setColor(0);
                        flashCounter = (byte) (++flashCounter % 3);
                    }
                    graphics.drawString("生命：", 56, 25, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(player.hp + "/" + player.maxHp, 101, 25, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("金钱：", 56, 40, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(player.gold + "", 101, 40, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("攻", 10, 60, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(player.rollDamage() + "", 26, 60, Graphics.TOP | Graphics.LEFT);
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
                        drawClipped(assets.getImage(1), graphics, 104, 58, 64, 86, 12, 8, Graphics.TOP | Graphics.LEFT);
                        drawClipped(assets.getImage(1), graphics, 104, 67, 76, 86, 12, 8, Graphics.TOP | Graphics.LEFT);
                    } else {
                        drawClipped(assets.getImage(1), graphics, 104, 58, 64, 78, 12, 8, Graphics.TOP | Graphics.LEFT);
                        drawClipped(assets.getImage(1), graphics, 104, 67, 76, 78, 12, 8, Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.drawString("灵", 116, 60, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("" + (player.baseSpirit + player.spiritBonus), 132, 60, Graphics.TOP | Graphics.LEFT);
                    if (menuMode != 2) {
                        drawClipped(assets.getImage(1), graphics, 158, 58, 64, 86, 12, 8, Graphics.TOP | Graphics.LEFT);
                        drawClipped(assets.getImage(1), graphics, 158, 67, 76, 86, 12, 8, Graphics.TOP | Graphics.LEFT);
                    } else {
                        drawClipped(assets.getImage(1), graphics, 158, 58, 64, 78, 12, 8, Graphics.TOP | Graphics.LEFT);
                        drawClipped(assets.getImage(1), graphics, 158, 67, 76, 78, 12, 8, Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.drawString("经验", 10, 81, Graphics.TOP | Graphics.LEFT);
                    // levelTable starts at level 10: at level 12 the next threshold is
                    // levelTable[3][0]; from level 27 a fixed full value shows.
                    if (player.level < 27) {
                        graphics.drawString(player.expRequired + "/" + player.levelTable[player.level + 1 - 10][0], 53, 81, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawString("61500/61500", 53, 81, Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.setColor(0);
                    if (player.helmet != null) {
                        drawClipped(assets.getImage(1), graphics, 124, 107, 76, 94, 10, 10, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("头戴：" + player.helmet.getString(2), 10, 103, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("+" + player.helmet.getByte(10), 139, 103, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawString("头戴：平民冠", 10, 103, Graphics.TOP | Graphics.LEFT);
                    }
                    if (player.armor != null) {
                        drawClipped(assets.getImage(1), graphics, 124, 122, 76, 94, 10, 10, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("身穿：" + player.armor.getString(2), 10, 118, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("+" + player.armor.getByte(10), 139, 118, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawString("身穿：平民袍", 10, 118, Graphics.TOP | Graphics.LEFT);
                    }
                    if (player.weapon != null) {
                        drawClipped(assets.getImage(1), graphics, 124, 137, 66, 94, 10, 10, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("手持：" + player.weapon.getString(2), 10, 133, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("+" + player.weapon.getByte(11), 139, 133, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawString("手持：平民剑", 10, 133, Graphics.TOP | Graphics.LEFT);
                    }
                    if (player.ring != null) {
                        drawClipped(assets.getImage(1), graphics, 124, 152, 76, 94, 10, 10, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("腰系：" + player.ring.getString(2), 10, 148, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("+" + player.ring.getByte(10), 139, 148, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawString("腰系：平民腰带", 10, 148, Graphics.TOP | Graphics.LEFT);
                    }
                    if (player.boots != null) {
                        drawClipped(assets.getImage(1), graphics, 124, 167, 76, 94, 10, 10, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("脚踏：" + player.boots.getString(2), 10, 163, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("+" + player.boots.getByte(10), 139, 163, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawString("脚踏：平民鞋", 10, 163, Graphics.TOP | Graphics.LEFT);
                    }
                    // The set-bonus line appears only when the attack part is positive, and it
                    // shows spiritBonus alongside.
                    if (player.attackBonus2 > 0) {
                        graphics.setColor(220, 155, 0);
                        graphics.drawString("套装属性：" + "攻+" + player.attackBonus2 + "灵+" + player.spiritBonus, 10, 182, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (column == 1) {
                    drawClipped(assets.getImage(3), graphics, 20, 25, 0, 0, 28, 28, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(0);
                    graphics.drawString("等级：", 60, 10, Graphics.TOP | Graphics.LEFT);
                    // The partner uses stage and stageTable, which starts at stage 15; from stage
                    // 25 a fixed full value shows.
                    graphics.drawString(player.stage + "", 105, 10, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("生命：", 60, 25, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(player.partner.hp + "/" + player.stageTable[player.stage - 15][1], 105, 25, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("攻", 11, 60, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(player.getPartnerAttack() + "", 27, 60, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("防", 64, 60, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(player.getPartnerMagic() + "", 80, 60, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("经验", 11, 81, Graphics.TOP | Graphics.LEFT);
                    if (player.stage < 25) {
                        graphics.drawString(player.stageExp + "/" + player.stageTable[player.stage + 1 - 15][0], 54, 81, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawString("45900/45900", 54, 81, Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.setColor(0);
                    // Partner equipment lives in static Player2 fields, shared by every Player2
                    // and cleared by enterState(4).
                    if (Player2.partnerHelmet != null) {
                        drawClipped(assets.getImage(1), graphics, 124, 107, 76, 94, 10, 10, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("头戴：" + Player2.partnerHelmet.getString(2), 10, 103, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("+" + Player2.partnerHelmet.getByte(10), 139, 103, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawString("头戴：平民冠", 10, 103, Graphics.TOP | Graphics.LEFT);
                    }
                    if (Player2.partnerArmor != null) {
                        drawClipped(assets.getImage(1), graphics, 124, 122, 76, 94, 10, 10, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("身穿：" + Player2.partnerArmor.getString(2), 10, 118, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("+" + Player2.partnerArmor.getByte(10), 139, 118, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawString("身穿：平民袍", 10, 118, Graphics.TOP | Graphics.LEFT);
                    }
                    if (Player2.partnerWeapon != null) {
                        drawClipped(assets.getImage(1), graphics, 124, 137, 66, 94, 10, 10, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("手持：" + Player2.partnerWeapon.getString(2), 10, 133, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("+" + Player2.partnerWeapon.getByte(11), 139, 133, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawString("手持：平民剑", 10, 133, Graphics.TOP | Graphics.LEFT);
                    }
                    if (Player2.partnerRing != null) {
                        drawClipped(assets.getImage(1), graphics, 124, 152, 76, 94, 10, 10, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("腰系：" + Player2.partnerRing.getString(2), 10, 148, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("+" + Player2.partnerRing.getByte(10), 139, 148, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawString("腰系：平民腰带", 10, 148, Graphics.TOP | Graphics.LEFT);
                    }
                    if (Player2.partnerBoots != null) {
                        drawClipped(assets.getImage(1), graphics, 124, 167, 76, 94, 10, 10, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("脚踏：" + Player2.partnerBoots.getString(2), 10, 163, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("+" + Player2.partnerBoots.getByte(10), 139, 163, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawString("脚踏：平民鞋", 10, 163, Graphics.TOP | Graphics.LEFT);
                    }
                    if (Player2.partnerAtkBonus > 0) {
                        graphics.setColor(220, 155, 0);
                        graphics.drawString("套装属性：" + "攻+" + Player2.partnerAtkBonus + "灵+" + Player2.partnerDefBonus, 10, 182, Graphics.TOP | Graphics.LEFT);
                    }
                }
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
                drawPartyMenu(graphics, 1);
                break;
            case 20:
                drawPartyMenu(graphics, 2);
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
                // The left label changes once a valid password is held, from input to confirm.
                if (inputText != null) {
                    drawLabels(graphics, "确定", "没有", BOTH_LABELS);
                } else {
                    drawLabels(graphics, "输入", "没有", BOTH_LABELS);
                }
                graphics.setColor(0);
                graphics.drawString("请输入上集密码：", 20, 15, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(0, 35, 170);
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
	
	/**
	 * One crafting row: a label box from x 13 to 49 and a value box from x 53 to 162, 19 pixels
	 * high from y.
	 */
	private void drawSlotFrame(Graphics g, int y) {
		g.setColor(0, 35, 170);
		g.drawLine(14, y, 48, y);
		g.drawLine(14, y+18, 48, y+18);
		g.drawLine(13, y+1, 13, y+17);
		g.drawLine(49, y+1, 49, y+17);
		g.drawLine(54, y, 161, y);
		g.drawLine(54, y+18, 161, y+18);
		g.drawLine(53, y+1, 53, y+17);
		g.drawLine(162, y+1, 162, y+17);
		g.setColor(215, 250, 240);
		g.drawRect(15, y+1, 33, 16);
		g.drawRect(54, y+1, 107, 16);
	}
	
	/**
	 * Crafting panel with rows for treasure (y 15), item (y 49) and gold (y 83); the selected
	 * row's label is drawn again in orange over the black one.
	 */
	private void drawMaterialPanel(Graphics g) {
		drawFrame(g);
		drawLabels(g, "炼符", "离开", BOTH_LABELS);
		drawSlotFrame(g, 15);
		drawSlotFrame(g, 49);
		drawSlotFrame(g, 83);
		g.setColor(0);
		g.drawString("物品", 18, 52, 20);
		g.drawString("宝贝", 18, 18, 20);
		g.drawString("金钱", 18, 86, 20);
		g.drawString("钱数过少", 56, 135, 20);
		g.drawString("无法开启炼符", 40, 153, 20);
		String var2 = "请选择材料";
		if (cursor != null) {
			var2 = cursor.item.getString(2);
		}

		g.drawString(var2, 57, 18, 20);
		String var3 = "请选择材料";
		if (animator1 != null) {
			var3 = animator1.item.getString(2);
		}

		g.drawString(var3, 57, 52, 20);
		g.drawString("" + amount, 57, 85, 20);
		
		g.setColor(225, 140, 0);
		switch (materialIndex) {
		case 0:
			g.drawString("宝贝", 18, 18, 20);
			break;
		case 1:
			g.drawString("物品", 18, 52, 20);
			break;
		case 2:
			g.drawString("金钱", 18, 86, 20);
		}
	}

	private void drawMaterialSelect(Graphics g) {
		// Treasure picker: the panel, then a list frame over the top row showing five rows of
		// itemsForSale.
		drawMaterialPanel(g);
		drawPanelFrame(g, 0);
		drawItemList(g, 58, 16, 5, (int)scrollOffset, (int)selectedIndex, itemsForSale);
	}
	
	private void drawItemList(final Graphics g, int x, int y, int rows, int scrollPos, int selectedIndex, Vector itemList) {
		// Draws up to rows names from scrollPos at 18-pixel spacing, the selected index in orange,
		// then puts the origin back; positions are absolute, since the first translate cancels the
		// caller's offset.
		int origTx = g.getTranslateX();
		int origTy = g.getTranslateY();
		
		g.translate(x - origTx, y - origTy); // move to start point

		Object selectedName = null;
		int endIndex = scrollPos;
		int rowCount = 0;

		while (endIndex < itemList.size() && rowCount < rows) {
			ItemSlot slot = (ItemSlot) itemList.elementAt(endIndex);
			if (endIndex == selectedIndex) {
				g.setColor(225, 140, 0);
			} else {
				g.setColor(0);
			}
			g.drawString(slot.item.getString(2), 2, 3 + (rowCount * 18), 20);
			endIndex++;
			rowCount++;
		}
		
		g.translate(origTx - x, origTy - y); // move to origin
	}

	private void moveSelection(Vector list) {
		// Same cursor rules as handleItemMenuKey without the confirm handling: UP or LEFT up,
		// RIGHT or DOWN down, scrolling when the cursor is more than 3 rows past scrollOffset. An
		// empty list never moves, since size - 1 is -1.
		switch (action) {
		case 1:
		case 2:
			if (selectedIndex > 0) {
				--selectedIndex;
				selectedItem = (ItemSlot) list.elementAt(selectedIndex);
				
				// also scroll relative to first visible element
				if (selectedIndex < scrollOffset) 
					--scrollOffset;
			}
			break;
		case 5:
		case 6:
			if (selectedIndex < list.size()-1) {
				++selectedIndex;
				selectedItem = (ItemSlot) list.elementAt(selectedIndex);
				
				// also scroll relative to first visible element
				int canvasItemsShown = 3;
				if (selectedIndex-scrollOffset > canvasItemsShown) 
					++scrollOffset;

			}
			break;
		}

		needsRedraw = true;
	}
	
	private void drawInventoryScreen(Graphics g) {
		// Item picker: the treasure picker's layout with the list frame over the second row.
		drawMaterialPanel(g);
		drawPanelFrame(g, 34);
		drawItemList(g, 58, 50, 5, (int)this.scrollOffset, (int)this.selectedIndex, this.inventory);
	}
	
	private void drawConfirmDialog(Graphics g) {
		// Gold entry dialog showing the player's gold and the amount typed so far.
		drawPanelFrame(g, 0);
		g.setColor(215, 250, 240);
		g.drawLine(55, 53, 160, 53);
		g.drawLine(55, 55, 160, 55);
		g.drawLine(54, 54, 161, 54);
		g.setColor(135, 235, 255);
		g.fillRect(55, 17, 106, 101);
		g.setColor(0, 35, 170);
		g.drawRect(65, 78, 86, 17);
		g.drawLine(57, 98, 91, 98);
		g.drawLine(57, 116, 91, 116);
		g.drawLine(56, 99, 56, 115);
		g.drawLine(92, 99, 92, 115);
		g.setColor(190, 230, 245);
		g.drawRect(57, 99, 34, 16);
		g.setColor(0, 35, 170);
		g.drawLine(124, 98, 158, 98);
		g.drawLine(124, 116, 158, 116);
		g.drawLine(123, 99, 123, 115);
		g.drawLine(159, 99, 159, 115);
		g.setColor(190, 230, 245);
		g.drawRect(124, 99, 34, 16);
		g.setColor(0);
		g.drawString("确定", 61, 100, 20);
		g.drawString("取消", 128, 100, 20);
		g.drawString("你的总钱数为：", 60, 20, 20);
		g.drawString("" + player.gold, 63, 39, 20);
		g.drawString("要用多少：", 60, 59, 20);
		g.drawString("" + amount, 68, 80, 20);
	}
	
	private void drawItemScreen(Graphics g, boolean use) {
		// use true draws the battle item list from filtered, rebuilt on every paint, and false the
		// whole inventory. The selected item's description comes from its string 3 in a 150 by 59
		// box.
		Vector itemsToShow = null;

		if (use) {
			refreshFilteredList();
			itemsToShow = this.filtered;
		} else {
			itemsToShow = this.player.inventory;
		}

		drawFrame(g);
		drawButtons(g, (byte) 3);
		drawFrameBox(g, 12, 10, 150, 76);
		drawLabels(g, "使用", "返回", BOTH_LABELS);
		drawButtons(g, (byte) 3);
		if (this.selectedItem != null) {
			if (itemInfo == null) {
				itemInfo = new TextBox();
			}
			
			itemInfo.marginBottom = itemInfo.marginTop = itemInfo.marginRight = itemInfo.marginLeft = 0;
			itemInfo.centered = false;
			itemInfo.showHint = false;
			itemInfo.setText(selectedItem.item.getString(3), (short)150, (short)59);
			itemInfo.paint(g, 15, 14);
		} else {
			g.drawString("你还没有任何物品呢", 15, 14, 20);
		}
		
		//draw item names
		int rowsShown = 0;

		// Up to four rows from scrollOffset at 18-pixel spacing, each named through assets.getItem
		// with the kind byte as id; a skipped row takes no slot. In battle mode filtered already
		// holds only kinds 17 and lower, so nothing is skipped there.
		for (int i = scrollOffset; i < itemsToShow.size() && rowsShown < 4; i++) {
			ItemSlot slot = (ItemSlot) itemsToShow.elementAt(i);
			short count = slot.count;
			byte kind = slot.item.getByte(1);
			
			// when using, skip kinds above 17
			if (use && kind > 17) {
				continue;
			} 

			// color special items in different ways
			if (i == selectedIndex) {
				g.setColor(225, 140, 0);
			} else {
				// The selected row is orange; kinds 16 to 19 draw grey and kind 20 blue.
				switch (kind) {
				case 16:
				case 17:
				case 18:
				case 19:
					g.setColor(160, 160, 160);
					break;
				case 20:
					g.setColor(0, 35, 170);
					break;
				default:
					g.setColor(0);
				}
			}
			
			//numeric entries
			g.drawString(this.assets.getItem(kind).getString(2) + ":", 13, 96 + 18*rowsShown, 20);
			String countStr = ""+count;
			g.drawString(countStr, 104, 96 + 18*rowsShown, 20); 
			rowsShown++;
		}
	}
	
	private void drawPartyMenu(Graphics g, int menuMode)
	{		
		// Party list for states 19 (view) and 20 (choose a target); the marker at y 10 + column *
		// 55 points at the player box or the partner box below it.
		drawFrame(g);
		
		if(menuMode == 1)
			drawLabels(g, "查看", "返回", BOTH_LABELS);
		
		if(menuMode == 2)
			drawLabels(g, "确定", "返回", BOTH_LABELS);
		
		drawFrameBox(g, 13, 20, 150, 45);
		drawClipped(this.assets.getImage(1), g, 20, 10 + column * 55, 88, 78, 14, 8, 20);
		drawClipped(this.assets.getImage(3), g, 16, 26 , 252, 0, 28, 28, 20);

		g.drawString(player.playerName + " " + player.level + "级", 47, 22,20);

		g.drawString("玉虚宫优秀弟子", 47, 40, 20);

		// Multiplying before dividing keeps the fraction. For example, hp 50 of max hp 100 gives 50
		// * 29 / 100 = 14 pixels inside the 30 pixel outline. getMaxHp() must not be zero.
		int hpBarWidth = player.hp * 29 / player.getMaxHp();
		g.setColor(255, 0, 0);
		g.fillRect(17, 55, hpBarWidth, 2);
		g.setColor(0);
		g.drawRect(16, 54, 30, 3);
		g.setColor(0);

		// Spirit bar on the same 29-pixel scale, against baseSpirit + spiritBonus.
		int mpBarWidth = player.spirit * 29 / (player.baseSpirit + player.spiritBonus);
		g.setColor(0, 0, 255);
		g.fillRect(17, 60, mpBarWidth, 2);
		g.setColor(0);
		g.drawRect(16, 59, 30, 3);
		g.setColor(0);
		
		// The partner box appears only with two members, so column 1 is reachable only then.
		if(columns == 2)
		{	
			drawFrameBox(g, 13, 75, 150, 40);
			drawClipped(this.assets.getImage(3), g, 16, 81, 0, 0, 28, 28, 20);
			g.drawString("十娘 " + player.stage + "级", 47, 77, 20);
			g.drawString("哪咤的母亲", 47, 95, 20);

			int enemyHpWidth = player.partner.hp * 29 / player.partner.getMaxHp();
			g.setColor(255, 0, 0);
			g.fillRect(17, 110, enemyHpWidth, 2);
			g.setColor(0);
			g.drawRect(16, 109, 30, 3);
		}
	}
	
	private void drawTriangle(Graphics g, int x, int y, int x1, int y1, int x2, int y2) {
		// Outline only; used for the compass.
		g.drawLine(x, y, x1, y1);
		g.drawLine(x, y, x2, y2);
		g.drawLine(x1, y1, x2, y2);
	}
	
	private void drawQuad(Graphics g, int x, int y, int x1, int y1, int x2, int y2, int x3, int y3) {
		// Closed outline through four points in order.
		g.drawLine(x, y, x1, y1);
		g.drawLine(x1, y1, x2, y2);
		g.drawLine(x2, y2, x3, y3);
		g.drawLine(x3, y3, x, y);
	}
	
	private void drawBackground(Graphics g)
	{
		// Clears 176 by 208 in whatever colour is set, then paints the world with its current
		// viewport.
		g.fillRect(0, 0, 176, 208);
		this.background.paint(g, 0, 0);
	}
	
	
	private void handleBattleResultKey(int keyCode, int gameAction) {
		// Cleared so only a partner level-up from this battle is reported.
		levelUpPending = false;
		// FIRE always takes the -7 path, whatever key code was passed in.
		if ( gameAction == FIRE) {
			keyCode = -7;
		}

		// Either soft key or FIRE closes the results and hands out experience, items and gold.
		if (keyCode == -6 || keyCode == -7) {
			if (columns == 2) {
				// Splits expReward between the player and the stage in proportion to stage /
				// (level + stage). For example, expReward 100, stage 10, level 30 gives cursor2 =
				// 25 to the player and refineLoss = 75 to the stage.
				cursor2 = (short)(expReward * this.player.stage / (this.player.level + this.player.stage));
				refineLoss = (short)(expReward - cursor2);
				levelUpPending = this.player.gainStageExp(refineLoss);
			} else {				
				// Alone, the player gets all the experience.
				cursor2 = expReward;
			}
			
			boolean levelUp = this.player.gainExp(cursor2);
			// A level-up gives 5 points and opens the attribute screen with a message on top of
			// it; levels 13, 18 and 25 add a learned skill, the first picked at random from four
			// and kept in Player2.sharedFlag.
			if (levelUp) {
				this.player.magicPoints += 5;
				// magicPoints are the unspent status points. The maximum is reset to the new total,
				// since state 15 takes a point back only while magicPoints is below it.
				this.player.maxMagicPoints = this.player.magicPoints;
				menuMode = 0;
				enterState(15);
				needsRedraw = true;
				String text = "恭喜,升级了!";
				String item = null;

				switch (this.player.level) {
				case 13:
					Player2.sharedFlag = (byte)(Math.abs(new Random().nextInt()) % 4);
					item = this.player.skillNames[Player2.sharedFlag];
					text = text + "习得 " + item;
					skillLearned = true;
					break;
				case 18:
					item = this.player.spellNames[1];
					text = text + "习得 " + item;
					skillLearned = true;
					break;
				case 25:
					item = this.player.spellNames[2];
					text = text + "习得 " + item;
					skillLearned = true;
				}

				player.state = 0;
				player.returnToMap();
				showMessage(text, -1, true);
			} else {

				// No level-up: straight back to the map, with the camera set from player.targetX
				// and targetY.
				player.state = 0;
				ActionCodes.setState(4);
				player.returnToMap();
				background.setViewport(player.targetX, player.targetY, screenWidth, screenHeight);
				needsRedraw = true;
			}

			// The collected slots and the goldReward gold are granted on both the level-up and the
			// normal path.
			for (int i = 0; i < this.elements.size(); i++) {
				this.player.addItemSlot((ItemSlot) elements.elementAt(i));
			}

			this.player.gold += goldReward;
		}
	}
	
	/**
	 * The slot at start is overwritten with the sound label, so callers place that entry there.
	 */
	private void drawOptionMenu(Graphics g, String[] items, int start, int x, int y, int delay) {
		if (soundEnabled) {
			items[start] = "音效 / 开";
		} else {
			items[start] = "音效 / 关";
		}
		int origClipX = g.getClipX();
		int origClipY = g.getClipY();
		int origClipW = g.getClipWidth();
		int origClipH = g.getClipHeight();
		int origTx = g.getTranslateX();
		int origTy = g.getTranslateY();
		g.translate(x - origTx, y - origTy);// move to start point
		int itemHeight = 17;
		g.setClip(0, -12, screenWidth, itemHeight * items.length + 50);
		g.setColor(0);
		// Slide-in: on each paint the second and then third button move down 3 pixels until
		// counter passes 34, then the menu switches to the rotating view.
		if (counter < itemHeight * 2) {
			drawButton(this.assets.getImage(1), 0, 0, items[0], g);
			if (counter < itemHeight) {
				drawButton(this.assets.getImage(1), 0, counter, items[1], g);
				counter += 3;
			}
			if (counter >= itemHeight) {
				drawButton(this.assets.getImage(1), 0, itemHeight, items[1], g);
				if (counter <= itemHeight * 2) {
					drawButton(this.assets.getImage(1), 0, counter, items[2], g);
					counter += 3;
				}
			}
			if (counter >= itemHeight * 2) {
				drawButton(this.assets.getImage(1), 0, itemHeight * 2, items[2], g);
			}
		} else {

			if (frameCount2 % delay == 0) {
				blinkOn = !blinkOn;
			}

			if (blinkOn) {
				drawClipped(assets.getImage(1), g, 27, -10, 64, 78, 12, 8, 20);
				drawClipped(assets.getImage(1), g, 27, 54, 76, 78, 12, 8, 20);
			} else {
				drawClipped(assets.getImage(1), g, 27, -12, 64, 78, 12, 8, 20);
				drawClipped(assets.getImage(1), g, 27, 56, 76, 78, 12, 8, 20);
			}

			// Rotating view: three rows from frameIndex, wrapping over the entries, so the chosen
			// entry is always the orange top row; with five entries and frameIndex 4 the rows are
			// entries 4, 0 and 1.
			for (int i = 0; i < 3; i++) {
				if (i == 0) {
					g.setColor(225, 140, 0);
				} else {
					g.setColor(0, 0, 0);
				}
				drawButton(this.assets.getImage(1), 0, 0 + itemHeight * i, items[(frameIndex + i) % items.length], g);
			}
		}

		g.translate(origTx - g.getTranslateX(), origTy - g.getTranslateY());//move to origin 
		g.setClip(origClipX, origClipY, origClipW, origClipH);
	}
	
	private void drawButton(Image image, int x, int y, String text, Graphics g) {
		// Button background is the 66 by 16 region at (0, 94) of image 1; the text sits 8 right
		// and 2 down from its corner.
		drawClipped(image, g, x, y, 0, 94, 66, 16, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x + 8, y + 2, 20);
	}
	
	private void drawScrollBar(int x, Graphics g)
	{		
		// The caller's colour is restored afterward.
		final int color = g.getColor();
		
		g.setColor(0, 135, 170);
		
		g.drawLine(x, 1, x+3, 1);
		g.drawLine(x, 32, x+3, 38);
		g.drawLine(x+1, 2, x+1, 38);
		
		g.setColor(190, 230, 245);
		g.drawLine(x, 2, x, 38);
		g.drawLine(x+2, 2, x+2, 38);
		
		g.setColor(color);
	}
	
	public void drawFrame(final Graphics g) {
		// Saves origin, clip and colour and restores them at the end, so callers keep drawing in
		// their own coordinates.
		final int origTx = g.getTranslateX();
		final int origTy = g.getTranslateY();
		final int origClipX = g.getClipX();
		final int origClipY = g.getClipY();
		final int origClipW = g.getClipWidth();
		final int origClipH = g.getClipHeight();
		final int origColor = g.getColor();
		
		//move to screen origin and clip to the screen
		g.translate(0 - origTx, 0 - origTy);
		g.setClip(0, 0, screenWidth, screenHeight);
		
		//draw background and border
		g.setColor(135, 235, 255);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0, 35, 170);
		g.drawLine(4, 2, 171, 2);
		g.drawLine(4, 205, 171, 205);
		g.drawLine(2, 4, 2, 203);
		g.drawLine(173, 4, 173, 203);
		g.fillRect(3, 3, 1, 1);
		g.fillRect(172, 3, 1, 1);
		g.fillRect(3, 204, 1, 1);
		g.fillRect(172, 204, 1, 1);
		g.setColor(190, 230, 245);
		g.drawLine(4, 3, 171, 3);
		g.drawLine(4, 204, 171, 204);
		g.drawLine(3, 4, 3, 203);
		g.drawLine(172, 4, 172, 203);
		g.setColor(40, 124, 202);
		g.drawRect(4, 4, 167, 199);
		
		g.translate(origTx - g.getTranslateX(), origTy-g.getTranslateY());//move to origin 
		g.setClip(origClipX, origClipY, origClipW, origClipH);
		g.setColor(origColor);
	}
	
	/**
	 * Rounded border inside a box at (x, y), clipped to it. Width and height are reduced by one
	 * first so the far edges land inside: a 150-wide box has its right edge at x 149.
	 */
	private void drawFrameBox(Graphics g, int x, int y, int width, int height) {
		final int origTx = g.getTranslateX();
		final int origTy = g.getTranslateY();
		final int origClipX = g.getClipX();
		final int origClipY = g.getClipY();
		final int origClipW = g.getClipWidth();
		final int origClipH = g.getClipHeight();
		final int origColor = g.getColor();

		// move to specified position and set clip area to panel area
		g.translate(x - origTx, y - origTy);
		g.setClip(0, 0, width, height);

		// draw the border
		width--; height--;
		g.setColor(0, 35, 170);
		g.drawLine(2, 0, width-2, 0);
		g.drawLine(2, height, width-2, height);
		g.drawLine(0, 2, 0, height-2);
		g.drawLine(width, 2, width, height-2);
		g.fillRect(1, 1, 1, 1);
		g.fillRect(width-1, height-1, 1, 1);
		g.fillRect(1, height-1, 1, 1);
		g.fillRect(width-1, 1, 1, 1);
		g.setColor(190, 230, 245);
		g.drawLine(2, 1, width-2, 1);
		g.drawLine(2, height-1, width-2, height-1);
		g.drawLine(1, 2, 1, height-2);
		g.drawLine(width-1, 2, width-1, height-2);
		
		g.translate(origTx - g.getTranslateX(), origTy-g.getTranslateY());//move to origin 
		g.setClip(origClipX, origClipY, origClipW, origClipH);
		g.setColor(origColor);
	}

   public void drawLabels(Graphics g, String leftText, String rightText, byte slotFlags) {
      // Soft-key labels in the bottom 28 pixels: bit 1 of slotFlags draws the left box at x 7, bit
      // 2 the right one at x 140, and BOTH_LABELS (3) draws both.
      int oldX = g.getTranslateX();
      int oldY = g.getTranslateY();
      int oldClipX = g.getClipX();
      int oldClipY = g.getClipY();
      int oldClipW = g.getClipWidth();
      int oldClipH = g.getClipHeight();
      g.translate(0 - oldX, 0 - oldY);
      g.setClip(0, 180, screenWidth, 28);
      if ((slotFlags & 1) == 1) {
         // 菜单按钮 背景
         g.setColor(0, 35, 170);
         g.drawLine(7, 186, 7 + 28, 186);
         g.drawLine(7, 186 + 15, 7 + 28, 186 + 15);
         g.drawLine(7 - 1, 186 + 1, 7 - 1, 186 + 14);
         g.drawLine(7 + 28 + 1, 186 + 1, 7 + 28 + 1, 186 + 14);
         g.setColor(190, 230, 245);
         g.drawRect(7, 186 + 1, 28, 14 - 1);

         g.setColor(0x000000);
         g.drawString(leftText, 9, 188, Graphics.TOP | Graphics.LEFT);
      }
      if ((slotFlags & 2) == 2) {
         // 菜单按钮 背景
         g.setColor(0, 35, 170);
         g.drawLine(140, 186, 140 + 28, 186);
         g.drawLine(140, 186 + 15, 140 + 28, 186 + 15);
         g.drawLine(140 - 1, 186 + 1, 140 - 1, 186 + 14);
         g.drawLine(140 + 28 + 1, 186 + 1, 140 + 28 + 1, 186 + 14);
         g.setColor(190, 230, 245);
         g.drawRect(140, 186 + 1, 28, 14 - 1);

         g.setColor(0x000000);
         g.drawString(rightText, 142, 188, Graphics.TOP | Graphics.LEFT);
      }
      g.translate(oldX - g.getTranslateX(), oldY - g.getTranslateY());
      g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
   }

   public void drawButtons(Graphics g, byte buttonMask) {
      // Bit 1 draws the sprite from (64, 78) at y 185 and bit 2 the one from (76, 78) at y 194,
      // both at x 82; origin and clip are restored afterward.
      int oldX = g.getTranslateX();
      int oldY = g.getTranslateY();
      int oldClipX = g.getClipX();
      int oldClipY = g.getClipY();
      int oldClipW = g.getClipWidth();
      int oldClipH = g.getClipHeight();
      g.translate(0 - oldX, 0 - oldY);
      g.setClip(0, 0, screenWidth, screenHeight);
      if ((buttonMask & 1) == 1) {
         drawClipped(ResourceLoader.getInstance().getImage(1), g, 82, 185, 64, 78, 12, 8, 20);
      }
      if ((buttonMask & 2) == 2) {
         drawClipped(ResourceLoader.getInstance().getImage(1), g, 82, 194, 76, 78, 12, 8, 20);
      }
      g.translate(oldX - g.getTranslateX(), oldY - g.getTranslateY());
      g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
   }

   private void drawPanel(Graphics g, int x, int y) {
      // A 114 by 44 panel at absolute (x, y), since the translate cancels the caller's offset;
      // only the origin is restored, not the colour.
      int oldX = g.getTranslateX();
      int oldY = g.getTranslateY();
      g.translate(x - oldX, y - oldY);
      g.setColor(0, 35, 170);
      g.drawLine(2, 0, 111, 0);
      g.drawLine(2, 43, 111, 43);
      g.drawLine(0, 2, 0, 41);
      g.drawLine(113, 2, 113, 41);
      g.fillRect(1, 1, 1, 1);
      g.fillRect(112, 1, 1, 1);
      g.fillRect(1, 42, 1, 1);
      g.fillRect(112, 42, 1, 1);

      g.setColor(40, 124, 202);
      g.drawLine(2, 1, 111, 1);
      g.drawLine(2, 42, 111, 42);
      g.drawLine(1, 2, 1, 41);
      g.drawLine(112, 2, 112, 41);

      g.setColor(170, 210, 250);
      g.fillRect(2, 2, 110, 40);

      g.translate(oldX - g.getTranslateX(), oldY - g.getTranslateY());
   }

   private void updateWalk() {
      // Walk cycle kept in player.repeatCount: -1 standing, 0 start a step, 1 middle, 2 end of
      // step. Each step calls handleMoveCommand twice, and frames animFrame * 3 + 0, then + 2,
      // then + 1 (standing) give the leg cycle.
      switch (player.repeatCount) {
         case -1: // 静止：重置动画
            player.setFrame(player.animFrame * 3 + 1);
            break;
         case 0: // 决策：记录按键，发起移动
            // stepKey records the key that began this step, so case 2 can tell whether it is still
            // held.
            player.stepKey = currentKey;
            // checkTileAhead can set repeatCount below zero (off-grid or blocked), so it is checked
            // before the counter advances.
            checkTileAhead(player.getBounds().left, player.getBounds().top, player.facing);

            if (player.repeatCount < 0) {
               endTurn();
               break;
            }

            player.setFrame(player.animFrame * 3);
            player.repeatCount++;
            player.handleMoveCommand(player.facing);
            needsRedraw = true;
            break;
         case 1: // 移动：持续移动并刷新动画
            player.setFrame(player.animFrame * 3 + 2);
            player.repeatCount++;
            player.handleMoveCommand(player.facing);
            needsRedraw = true;
            break;
         case 2: // 动画：检查是否允许移动
         {
            // A step is chained only while the key recorded in state 0 is still held, or if
            // forceAdvance is set. KEY_NONE never matches.
            if (currentKey != KEY_NONE && player.stepKey == currentKey || forceAdvance) {
               checkTileAhead(player.getBounds().left, player.getBounds().top, player.facing);
               if (player.repeatCount < 0) {
                  break;
               }
               player.setFrame(player.animFrame * 3);
               player.repeatCount = 1;
               player.handleMoveCommand(player.facing);
            } else {
               player.setFrame(player.animFrame * 3 + 1);
               player.repeatCount = -1;
            }
            needsRedraw = true;
            break;
         }
      }
   }

   /**
    * 处理角色所到格子上的事件
    */
   public void checkTileAhead(int x, int y, int facing) {
      // Tile events are resolved in this order: the trigger hook, then the hit-box check, then the
      // walk-grid tile. A result other than -1 from triggerEvent consumes the step, and nothing
      // else runs. The hit-box branch does not return, so the tile under the player is still
      // processed afterwards.
      String message = "";
      if (triggerEvent(x, y, facing) != -1) {
         return;
      }

      if (actionCodes[0] == 4 && boxArea.intersects(x, y, 20, 40)) {
         pendingAction = 1;
         endTurn();
         enterState(11);
      }

      this.encountered = false;
      this.moveRequested = false;
      // Both flags are cleared on every step, so an encounter or map change from an earlier step
      // never carries over.
      byte[] tileOffset = background.toCellOffset(x, y, facing);
      // walkGrid is indexed [column][row] and the offset is {row, column}, so offset[0] is checked
      // against the row count and offset[1] against the column count. A cell outside the grid
      // stops the walk and switches to the idle frame.
      if (tileOffset[0] >= background.walkGrid[0].length || tileOffset[1] >= background.walkGrid.length
              || tileOffset[0] < 0 || tileOffset[1] < 0) {
         player.repeatCount = -1;
         player.setFrame(player.animFrame * 3 + 1);
         return;
      }

      // -1 blocks the step, positive codes are map features, negative codes are events, exits and
      // encounter areas, and 0 is plain ground.
      byte tileID = this.background.walkGrid[tileOffset[1]][tileOffset[0]];
      if (tileID == -1) {
         this.endTurn();
      } else if (tileID > 0) {
         switch (tileID) {
            case 120:
               // At story step 2, tile 120 starts the pan toward (180, 80): with the player at
               // (120, 20) the y step is (80 - 20) / (180 - 120) = 1, multiplied into slope. The
               // division is integer, so a rise smaller than the run gives 0.
               if (actionCodes[0] == 2) {
                  actionCodes[0] = 3;
                  this.background.animating = false;
                  this.approaching = true;
                  this.score = player.getBounds().left;
                  this.maxAmount = player.getBounds().top;
                  this.bonusCount = 180;
                  this.endY = 80;
                  int slopeStep = (endY - maxAmount) / (bonusCount - score);
                  slope = slope * slopeStep;
               }
               break;
         }
      } else if (tileID < 0) {
         int enemyKind = 1;
         switch (tileID) {
            // Tiles -113 and -114 start scripts without always stopping the walk; -114 stops it
            // only at story step 12.
            case -114:
               pendingAction = 16;
               if (actionCodes[0] == 12) {
                  endTurn();
               }
               enterState(11);
               break;
            case -113:
               pendingAction = 3;
               enterState(11);
               break;
            case -112:
               endTurn();
               pendingAction = 9;
               enterState(11);
               break;
            case -111:
               endTurn();
               pendingAction = 8;
               enterState(11);
               break;
            case -110:
               endTurn();
               pendingAction = 7;
               enterState(11);
               break;
            case -109:
               endTurn();
               pendingAction = 6;
               enterState(11);
               break;
            case -108:
               endTurn();
               pendingAction = 5;
               enterState(11);
               break;
            case -107:
               endTurn();
               pendingAction = 4;
               enterState(11);
               break;
            case -105:
               pendingAction = 1;
               endTurn();
               enterState(11);
               break;
            // Tiles -104 to -100 store 5 down to 1 in actionCodes[2] and run script 2, so one
            // script serves five spots.
            case -104:
               endTurn();
               actionCodes[2] = 5;
               pendingAction = 2;
               enterState(11);
               break;
            case -103:
               endTurn();
               actionCodes[2] = 4;
               pendingAction = 2;
               enterState(11);
               break;
            case -102:
               endTurn();
               actionCodes[2] = 3;
               pendingAction = 2;
               enterState(11);
               break;
            case -101:
               endTurn();
               actionCodes[2] = 2;
               pendingAction = 2;
               enterState(11);
               break;
            case -100:
               endTurn();
               actionCodes[2] = 1;
               pendingAction = 2;
               enterState(11);
               break;
            // Map exits: each sets the destination map and arrival facing; the arrival point comes
            // from spawnPositions after the switch.
            case -62:
               moveRequested = true;
               forwardStep = 2;
               stageIndex = 2;
               break;
            case -61:
               moveRequested = true;
               forwardStep = 2;
               stageIndex = 2;
               break;
            case -60:
               moveRequested = true;
               forwardStep = 1;
               stageIndex = 2;
               break;
            case -59:
               moveRequested = true;
               forwardStep = 1;
               stageIndex = 2;
               break;
            case -58:
               moveRequested = true;
               forwardStep = 3;
               stageIndex = 2;
               break;
            case -57:
               moveRequested = true;
               forwardStep = 1;
               stageIndex = 3;
               break;
            case -56:
               moveRequested = true;
               forwardStep = 1;
               stageIndex = 3;
               break;
            case -55:
               moveRequested = true;
               forwardStep = 1;
               stageIndex = 3;
               break;
            case -54:
               moveRequested = true;
               forwardStep = 0;
               stageIndex = 4;
               break;
            case -53:
               moveRequested = true;
               forwardStep = 1;
               stageIndex = 1;
               break;
            // This exit stays closed until story step 5 or later; -50 and -51 are always closed.
            case -52:
               if (actionCodes[0] <= 4) {
                  this.endTurn();
                  showMessage("没有师傅的命令不许下山", -1, true);
                  break;
               }
               moveRequested = true;
               stageIndex = 2;
               forwardStep = 0;
               break;
            case -51:
               this.endTurn();
               showMessage("本集弟子不许去后山", -1, true);
               break;
            case -50:
               this.endTurn();
               showMessage("本集弟子不许去后山", -1, true);
               break;
            // Encounter areas: each step has an 11-in-101 chance (chance(10)) of a battle. Bird
            // areas switch to the king kind when that element's kill count is exactly 28.
            case -11: // 脚
               if (chance(10)) {
                  enemyKind = 6;
                  this.encountered = true;
                  message = "遇到脚莲藕";
               }
               break;
            case -10: // 腰
               if (chance(10)) {
                  enemyKind = 5;
                  this.encountered = true;
                  message = "遇到腰莲藕";
               }
               break;
            case -9: // 身
               if (chance(10)) {
                  enemyKind = 4;
                  this.encountered = true;
                  message = "遇到身莲藕";
               }
               break;
            case -8: // 头
               if (chance(10)) {
                  enemyKind = 3;
                  this.encountered = true;
                  message = "遇到头莲藕";
               }
               break;
            case -7: // 手
               if (chance(10)) {
                  enemyKind = 2;
                  this.encountered = true;
                  message = "遇到手莲藕";
               }
               break;
            case -6: // 火狂鸟
               if (chance(10)) {
                  enemyKind = 9;
                  if (this.fireBirdKills == 28) {
                     enemyKind = 13; // 火王
                  }
                  this.encountered = true;
                  if (enemyKind == 9) {
                     message = "遇到火系狂鸟";
                  } else {
                     message = "遇到火系狂鸟王";
                  }
               }
               break;
            case -5: // 土狂鸟
               if (chance(10)) {
                  enemyKind = 8;
                  if (this.earthBirdKills == 28) {
                     enemyKind = 12; // 土王
                  }
                  this.encountered = true;
                  if (enemyKind == 8) {
                     message = "遇到土系狂鸟";
                  } else {
                     message = "遇到土系狂鸟王";
                  }
               }
               break;
            case -4: // 冰狂鸟
               if (chance(10)) {
                  enemyKind = 10;
                  if (this.iceBirdKills == 28) {
                     enemyKind = 14; // 冰王
                  }
                  this.encountered = true;
                  if (enemyKind == 10) {
                     message = "遇到冰系狂鸟";
                  } else {
                     message = "遇到冰系狂鸟王";
                  }
               }
               break;
            case -3: // 雷狂鸟
               if (chance(10)) {
                  enemyKind = 11;
                  if (this.thunderBirdKills == 28) {
                     enemyKind = 15; // 雷王
                  }
                  this.encountered = true;
                  if (enemyKind == 11) {
                     message = "遇到雷系狂鸟";
                  } else {
                     message = "遇到雷系狂鸟王";
                  }
               }
               break;
            case -2:
               if (chance(10)) {
                  switch (this.difficulty) {
                     case 1:
                        enemyKind = 1;
                        break;
                     case 2:
                        enemyKind = 7;
                        break;
                     case 3:
                        enemyKind = 16;
                        break;
                  }
                  this.encountered = true;
                  message = new StringBuffer().append("遇到").append(this.difficulty).append("级鬼驭").toString();
               }
               break;
         }

         // Kinds 1, 7 and 16 fight in pairs when the clock reading is even, at (120, 80) and (100,
         // 100); other kinds fight alone at (100, 100). The announcement closes by itself after
         // its timeout and returns to the battle.
         if (this.encountered) {
            this.endTurn();
            this.enemyList.removeAllElements();
            long randSeed = System.currentTimeMillis();
            if (enemyKind == 1 || enemyKind == 7 || enemyKind == 16) {
               randSeed %= 2;
            } else {
               randSeed = 1;
            }
            boolean multiEnemy = randSeed % 2 == 0;
            if (multiEnemy) {
               // 多个怪
               this.enemyList.addElement(this.monsterFactory.createFighter(enemyKind, 120, 80));
               this.enemyList.addElement(this.monsterFactory.createFighter(enemyKind, 100, 100));
            } else {
               // 单个怪
               this.enemyList.addElement(this.monsterFactory.createFighter(enemyKind, 100, 100));
            }
            enterState(6);
            showMessage(message, 10, false);
         }

         // spawnIndex follows the tile: -60 gives 8, so the player arrives at (160, 200).
         if (moveRequested) {
            this.endTurn();
            int spawnIndex = Math.abs(tileID) - 52;
            loadStageAsync(stageIndex, player, this.spawnPositions[spawnIndex][0], this.spawnPositions[spawnIndex][1], this.forwardStep);
         }
      }
   }

   private void drawDialog(Graphics g) {
      // Draws the showMessage text in a 100 by 40 area inside a frame at (31, 55).
      int oldClipX = g.getClipX();
      int oldClipY = g.getClipY();
      int oldClipWidth = g.getClipWidth();
      int oldClipHeight = g.getClipHeight();
      int oldTranslateX = g.getTranslateX();
      int oldTranslateY = g.getTranslateY();
      g.translate(31 - oldTranslateX, 55 - oldTranslateY);
      if (this.dialogBox == null) {
         this.dialogBox = new TextBox();
         this.dialogBox.marginRight = this.dialogBox.marginLeft = this.dialogBox.marginBottom = this.dialogBox.marginTop = 0;
         this.dialogBox.lineGap = 0;
         this.dialogBox.showHint = false;
      }

      if (this.dialogVisible) {
         // 背景 弹出框
         drawPanel(g, 31, 55);
         this.dialogBox.centered = true;
      }
      // 设置文字颜色
      this.dialogBox.setColor(0x000000);
      if (!this.dialogVisible) {
         this.dialogBox.setColor(0x00ffFFFF);
      }
      // 设置文字
      this.dialogBox.setText(this.dialogText, (short) 100, (short) 40);

      // 绘制文字
      this.dialogBox.paint(g, 5, 3);

      g.translate(oldTranslateX - g.getTranslateX(), oldTranslateY - g.getTranslateY());
      g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
   }

   private void paintScene(Graphics g) {
      // Battle frame: the map snapshot, then 86 copies of a 2-pixel strip of image 1 at y 0, 2, up
      // to 170 over it.
      g.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      int startY = 0;
      for (int i = 0; i < 172 / 2; i++) {
         drawClipped(this.assets.getImage(1), g, 0, startY + i * 2, 0, 34, 176, 2, Graphics.TOP | Graphics.LEFT);
      }

      // The marker shows in the choosing phases 1, 2, 4 and 64; enemies also get a 20-pixel health
      // bar.
      if ((this.gamePhase & 1) != 0
              || (this.gamePhase & 2) != 0
              || (this.gamePhase & 4) != 0
              || (this.gamePhase & 0x40) != 0) {
         drawClipped(this.assets.getImage(1), g, currentScreen.getBounds().left + 3, currentScreen.getBounds().top - 13, 88, 78, 14, 8, Graphics.TOP | Graphics.LEFT);
         // 生命条
         g.setColor(0xff, 0, 0);
         if (!currentScreen.isAlly) {
            g.fillRect(currentScreen.getBounds().left, currentScreen.getBounds().top + 42, currentScreen.hp * 20 / currentScreen.stats.getMaxHp(), 2);
         }
      }

      // 玩家列表
      Fighter[] tmpPlayerList = this.getAvailableMembers(1);
      for (int i = 0; i < tmpPlayerList.length; i++) {
         tmpPlayerList[i].paint(g);
      }
      // 敌人列表
      Fighter[] tmpEnemyList = this.getAvailableMembers(2);
      for (int i = 0; i < tmpEnemyList.length; i++) {
         tmpEnemyList[i].paint(g);
      }
      drawStatusPanel(g);

      // Spells are named from the skill index and spellNames; entries above the player's level
      // become a not-learned label, at thresholds 13, 18 and 25.
      if (showMenu) {
         String[] menuList = new String[3];
         menuList[0] = player.skillNames[Player2.sharedFlag];
         for (int i = 1; i < menuList.length; i++) {
            menuList[i] = player.spellNames[i];
         }
         if (player.level < 25) { // 25级啟用
            menuList[menuList.length - 1] = "未习得";
            if (player.level < 18) { // 18级啟用
               menuList[menuList.length - 2] = "未习得";
               if (player.level < 13) { // 13级啟用
                  menuList[menuList.length - 3] = "未习得";
               }
            }
         }
         choiceCount = (byte) menuList.length;
         drawSpellMenu(0 + 21, 168 + 21 - 36, menuList, g);
      }

   }

   private void drawSpellMenu(int x, int y, String[] menuList, Graphics g) {

      // Rows 17 pixels apart from (x, y); the row at choiceIndex is white.
      Image img = this.assets.getImage(1);

      for (int i = 0; i < menuList.length; i++) {
         drawClipped(img, g, x, y + 17 * i, 102, 78, 55, 16, Graphics.TOP | Graphics.LEFT);
         if (i == choiceIndex) {
            g.setColor(255, 255, 255);
         } else {
            g.setColor(0, 0, 0);
         }

         g.drawString(menuList[i], x + 2, y + 17 * i + 2, Graphics.TOP | Graphics.LEFT);
      }

   }

   /**
    * 绘制一个飘动的数字
    */
   public static void drawDamageText(Graphics g, short changeAmount, int offsetX, int offsetY, boolean isHP, short waveIndex) {
      // Raises the number 5 pixels per waveIndex step, from 5 at 0 to 25 at 4; other values leave
      // it at offsetY. Healing draws +n in green, damage -n in red, and the colour is restored.
      int waveX = offsetX;
      int waveY = offsetY;
      int oldColor = g.getColor();
      // 按序号上移
      switch (waveIndex) {
         case 0:
            waveY -= 5;
            break;
         case 1:
            waveY -= 10;
            break;
         case 2:
            waveY -= 15;
            break;
         case 3:
            waveY -= 20;
            break;
         case 4:
            waveY -= 25;
            break;
      }
      if (isHP) {
         // 绘制恢复
         g.setColor(0x00, 0xff, 0x00);
         g.drawString(new StringBuffer().append("+").append(changeAmount).toString(), offsetX, waveY, Graphics.TOP | Graphics.LEFT);
      } else {
         // 绘制伤害
         g.setColor(0xff, 0, 0);
         g.drawString(new StringBuffer().append("-").append(changeAmount).toString(), offsetX, waveY, Graphics.TOP | Graphics.LEFT);
      }
      g.setColor(oldColor);
   }

   /**
    * 渲染背景到离屏缓冲区
    */
   private void renderToBuffer(boolean hideItems) {
      // Draws the map into the off-screen image so the battle and pause screens have it without
      // redrawing the world.
      if (this.backBuffer == null) {
         backBuffer = Image.createImage(screenWidth, screenHeight);
      }

      Graphics g = this.backBuffer.getGraphics();

      if (hideItems) {
         // drawItems is turned off only for this render and is set back to true after
         // every render.
         background.drawItems = false;
      }

      // 绘制背景到缓冲区
      drawBackground(g);

      // 恢复设置
      background.drawItems = true;
   }

    private void drawStatusPanel(Graphics g) {
        // Bottom panel: the command label and icon while the command menu is open, then the active
        // member's health, and spirit for the player only.
        drawClipped(assets.getImage(1), g, 0, 168, 0, 38, 176, 40, Graphics.TOP | Graphics.LEFT);
        String string = null;
        g.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
        if ((gamePhase & 0x20) != 0) {
            switch (menuIndex) {
                case 0:
                    string = "\u653b\u51fb"; // attack
                    drawClipped(assets.getImage(1), g, 5, 171, 0, 78, 16, 16, Graphics.TOP | Graphics.LEFT);
                    break;
                case 1:
                    string = "\u9053\u5177"; // items
                    drawClipped(assets.getImage(1), g, 23, 171, 16, 78, 16, 16, Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                    string = "\u9b54\u6cd5"; // spell
                    drawClipped(assets.getImage(1), g, 5, 189, 32, 78, 16, 16, Graphics.TOP | Graphics.LEFT);
                    break;
                case 3:
                    string = "\u9003\u8dd1"; // escape
                    drawClipped(assets.getImage(1), g, 23, 189, 48, 78, 16, 16, Graphics.TOP | Graphics.LEFT);
                    break;
            }
            g.setColor(255, 0, 0);
            drawOutlinedText(g, string, 0xFFFFFF, 0, 3, 153, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0x000000);
        g.drawString(activeUnit.hp + "/" + activeUnit.getMaxHp(), 60, 175, Graphics.TOP | Graphics.LEFT);
        int tmpColor = g.getColor();
        // Bars are 50 pixels when full: 30 of 120 hp gives 30 * 50 / 120 = 12. getMaxHp must not
        // be 0, or the division throws ArithmeticException. Negative hp is clamped to an empty
        // bar.
        int width = activeUnit.hp * 50 / activeUnit.getMaxHp();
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
            g.drawString(player.spirit + "/" + (player.baseSpirit + player.spiritBonus), 60, 193, Graphics.TOP | Graphics.LEFT);
            // The spirit maximum is baseSpirit + spiritBonus; unlike hp, this width is not clamped.
            width = player.spirit * 50 / (player.baseSpirit + player.spiritBonus);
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
            g.setColor(0x409AEF);
            g.fillRect(110, 193, 65, 10);
        }
        g.setColor(tmpColor);
    }

    private void handleBattleKey(int keyCode, int gameAction) {
        // Takes the key only when one is pending and not repeating, remaps soft and corner keys,
        // then routes by spell menu or gamePhase.
        if (keyCode == KEY_NONE) {
            return;
        }
        if (inputLocked) {
            return;
        }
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
        // After remapping, a disabled battle drops the key, since it was already consumed.
        if (!enabled) {
            return;
        }
        if (showMenu) {
            handleSpellMenuKey(keyCode, gameAction);
            return;
        }
        // Teammate choice (2 or 4): UP and RIGHT move back, LEFT and DOWN forward, wrapping over
        // standing members.
        if ((gamePhase & 4) != 0 || (gamePhase & 2) != 0) {
            // choosing one of the own team
            int len = getAvailableMembers(1).length;
            switch (gameAction) {
                case UP:
                case RIGHT:
                    sceneId = (byte)((sceneId - 1 + len) % len);
                    currentScreen = getAvailableMembers(1)[sceneId];
                    if (currentScreen.finished && gamePhase == 0) {
                        sceneId = (byte)((sceneId - 1 + len) % len);
                        currentScreen = getAvailableMembers(1)[sceneId];
                    }
                    activeUnit = currentScreen;
                    break;
                case LEFT:
                case DOWN:
                    sceneId = (byte)((sceneId + 1 + len) % len);
                    currentScreen = getAvailableMembers(1)[sceneId];
                    if (currentScreen.finished && gamePhase == 0) {
                        sceneId = (byte)((sceneId + 1 + len) % len);
                        currentScreen = getAvailableMembers(1)[sceneId];
                    }
                    activeUnit = currentScreen;
                    break;
                case FIRE:
                    // In phase 2 FIRE makes the marked member the actor and opens the command menu
                    // (32).
                    if ((gamePhase & 2) != 0) {
                        gamePhase = 32;
                        activeUnit = currentScreen;
                    } else {
                        int result;
                        if (currentScreen == player) {
                            result = player.useItem(currentScreen, selectedItem, (byte) 0);
                        } else {
                            result = player.useItem(currentScreen, selectedItem, (byte) 1);
                        }
                        byte itemid = selectedItem.item.getByte(1);
                        // Odd ids 1 to 9 take the effect value from byte 12 and set restoresHp; even
                        // ids 2 to 8 take byte 5 and clear it. Id 0 runs the effect with value 0;
                        // ids 10 to 15 show a charm message and end the acting unit's turn; ids
                        // above 15 show nothing. In every case the phase returns to
                        // teammate choice.
                        if (result != 0) {
                            // Refused as on the item screen: nothing is used and no turn is spent.
                            showMessage(result == -2 ? "\u5341\u5a18\u65e0\u6cd5\u4f7f\u7528" : "\u5b9d\u7269\u4e0d\u53ef\u4f7f\u7528", 5, false);
                        } else if (itemid <= 9) {
                            byte value = 0;
                            switch (itemid) {
                                case 1:
                                case 3:
                                case 5:
                                case 7:
                                case 9:
                                    value = selectedItem.item.getByte(12);
                                    currentScreen.restoresHp = true;
                                    break;
                                case 2:
                                case 4:
                                case 6:
                                case 8:
                                    currentScreen.restoresHp = false;
                                    value = selectedItem.item.getByte(5);
                                    break;
                            }
                            currentScreen.caster = actingUnit;
                            currentScreen.startRecovery(value);
                        } else if (itemid >= 10 && itemid <= 12) {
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
            // Enemy choice (1 or 64): LEFT moves forward, RIGHT back, wrapping over standing
            // enemies; the right soft key returns to the command menu.
            switch (gameAction) {
                case LEFT:
                    sceneId = (byte)((sceneId + 1 + len) % len);
                    currentScreen = getAvailableMembers(2)[sceneId];
                    break;
                case RIGHT:
                    sceneId = (byte)((sceneId - 1 + len) % len);
                    currentScreen = getAvailableMembers(2)[sceneId];
                    break;
                case FIRE:
                    // Only menu entries 0 and 2 lead here; clearing enabled makes handleBattleKey
                    // ignore further keys.
                    if ((gamePhase & 1) != 0) {
                        switch (menuIndex) {
                            case 0:
                                activeUnit.startAttack(currentScreen);
                                enabled = false;
                                gamePhase = 32;
                                break;
                            case 2:
                                enabled = false;
                                player.startSpecial(currentScreen);
                                gamePhase = 32;
                                break;
                        }
                        break;
                    }
                    // Item on an enemy: applied with target index 2, and the acting member's turn
                    // ends.
                    if ((gamePhase & 0x40) != 0) {
                        player.useItem(currentScreen, selectedItem, (byte) 2);
                        showMessage("\u5b9a\u8eab\u7b26", 5, false);
                        actingUnit.finished = true;
                    }
                    break;
            }
            if (keyCode == -7) {
                gamePhase = 32;
            }
            needsRedraw = true;
            return;
        } else if ((gamePhase & 0x20) != 0) {
            // Command grid: UP works from the bottom row, DOWN from the top, LEFT from the right
            // column, RIGHT from the left; from 1, DOWN gives 3.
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
                            currentScreen = getAvailableMembers(2)[0];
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
                        // Escape: refused in scripted fights; otherwise 51 in 101 succeeds,
                        // returning to the map with fallen members at 1 hp. The acting member's
                        // turn ends either way.
                        case 3: // escape
                            if (player.inescapable) {
                                showMessage("\u9003\u8dd1\u5931\u8d25", 5, true);
                            } else {
                                if (chance(50)) {
                                    ActionCodes.setState(4);
                                    player.resetFlags();
                                    showMessage("\u9003\u8dd1\u6210\u529f", 5, true);
                                    player.returnToMap();
                                    background.setViewport(player.targetX, player.targetY, screenWidth, screenHeight);
                                    Fighter fighter = null;
                                    for (int i = 0; i < bagItems.size(); i++) {
                                        fighter = (Fighter)bagItems.elementAt(i);
                                        if (fighter.hp <= 0) {
                                            fighter.hp = 1;
                                            fighter.setVisible(true);
                                            fighter.knockedOut = false;
                                        }
                                    }

                                    needsRedraw = true;
                                } else {
                                    showMessage("\u9003\u8dd1\u5931\u8d25", 5, true);
                                }
                            }
                            activeUnit.finished = true;
                            break;
                    }
                    break;
            }
            // Number keys jump straight to a command, 1 attack, 3 items, 7 spell, 9 escape,
            // overriding the move their remapped direction made; the right soft key goes back to
            // teammate choice.
            switch (keyCode) {
                case -7:
                    gamePhase = 2;
                    currentScreen = activeUnit;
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
     * The duration is kept in messageTimeout and the elapsed count restarts at 0. Every call
     * passing -1 also passes dialog true.
     */
    private void showMessage(String message, int duration, boolean dialog) {
        // A duration of 5 closes on the 7th tick of state 8, since the count runs 0 to 6 before it
        // passes 5; until then the key handler will not close a timed message.
        dialogText = message;
        messageTimeout = (short)duration;
        messageTicks = 0;
        dialogVisible = dialog;
        ActionCodes.setState(8);
        needsRedraw = true;
    }

    private void handleSpellMenuKey(int keyCode, int gameAction) {
        // Spirit is checked before level, so a player short of both sees the spirit message.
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
                        // Spell 0 deducts nothing here and moves to enemy choice (1) with
                        // menuIndex still on the spell entry, so FIRE there calls startSpecial.
                        if (player.spirit >= 30) {
                            if (player.level >= 13) {
                                currentScreen = getAvailableMembers(2)[0];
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
                        // Spell 1 costs 40 spirit and heals every standing member at once.
                        if (player.spirit >= 40) {
                            if (player.level >= 18) {
                                player.spirit -= 40;
                                Fighter[] team = getAvailableMembers(1);
                                actingUnit = player;
                                for (int i = 0; i < team.length; i++) {
                                    team[i].restoresHp = true;
                                    team[i].startRecovery(60);
                                    // Heals 60% of getMaxHp, capped at it: with max hp 120 and 100
                                    // hp, 100 + 72 is clamped to 120.
                                    team[i].hp += team[i].getMaxHp() * 6 / 10;
                                    team[i].hp = team[i].hp > team[i].getMaxHp() ? team[i].getMaxHp() : team[i].hp;
                                    team[i].caster = actingUnit;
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
                        // Spell 2 hits one enemy with effect 0, or the first two with effects 1
                        // and 2, and locks input while it plays; no spirit is deducted here.
                        if (player.spirit >= 55) {
                            if (player.level >= 25) {
                                Fighter[] team = getAvailableMembers(2);
                                if (team.length == 1) {
                                    team[0].startEffect((Fighter)player, 0);
                                } else {
                                    team[0].startEffect((Fighter)player, 1);
                                    team[1].startEffect((Fighter)player, 2);
                                }
                                enabled = false;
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
        // The right soft key closes the list without acting.
        switch (keyCode) {
            case -7:
                showMenu = false;
                break;
        }
    }

    private void endTurn() {
        // Stops any walk: standing frame, no step in progress, no automatic stepping. Called
        // before scripts, messages and battles so the walk does not go on beneath them.
        player.repeatCount = -1;
        player.setFrame(player.animFrame * 3 + 1);
        needsRedraw = true;
        forceAdvance = false;

    }

    private void loadScript(int mapIdx) {
        ActionCodes.saveState();
        mana.removeAllElements();
        mana = assets.loadTextLines(mapIdx);
        pendingLevel = 0;
        battleStarted = false;
    }

    private void runScriptLine() {
        // Runs one line per call. Commands that return manage pendingLevel themselves; the rest
        // fall to the bottom, request a redraw and advance one line. Commands that enter another
        // state (dialogue, text, prompt, battle, message) pause the script until that state
        // returns to 11.
        int index;
        int start = -1;

        // Running past the last line ends the script like command -1, without clearing the lines.
        if (pendingLevel >= mana.size()) {
            ActionCodes.restoreState();
            needsRedraw = true;
            return;
        }
        scriptTokens.removeAllElements();

        // a script line is a '#'-separated list: command code followed by its arguments
        String token = mana.elementAt(pendingLevel).toString();
        // A line such as "#17#hello#" loses its outer '#' and splits into 17 and hello: command 17
        // with messages {hello}.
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

        messages = new String[scriptTokens.size() - 1];
        int action = Integer.parseInt(scriptTokens.elementAt(0).toString());

        for (int i = 1; i < scriptTokens.size(); i++) {
            messages[i - 1] = scriptTokens.elementAt(i).toString();
        }
        switch (action) {
            case -1: // end of script
                mana.removeAllElements();
                ActionCodes.restoreState();
                pendingLevel = 0;
                needsRedraw = true;
                return;
            // Dialogue: messages[0] is the speaker and messages[1] the text; skipped once the
            // player skipped a dialogue in this script.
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
                // indexes actionCodes. For "2#4#1#10#7", actionCodes[4] = 12 gives diff 2, so the ">" test
                // holds.
                int diff = actionCodes[leftIdx] - rightIdx;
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
            // "5#0#4" sets actionCodes[0], the story step, to 4.
            case 5: // set variable
                actionCodes[parseIntValue(messages[0])] = (short)parseIntValue(messages[1]);
                pendingLevel++;
                return;
            case 6: // increment variable
                actionCodes[parseIntValue(messages[0])]++;
                pendingLevel++;
                return;
            // Jump targets are 1-based line numbers: "7#5" sets pendingLevel to 4 and returns, so
            // the fifth line runs next.
            case 7: // jump
                pendingLevel = (short)(parseIntValue(messages[0]) - 1);
                return;
            case 8:
                enterState(12);
                break;
            // Flag ids start at 100: "9#103" sets flags[3].
            case 9: // set flag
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
                    // A random item id from 20 to 34.
                    int itemId = Math.abs(new Random().nextInt()) % 15 + 20;
                    KeyValueTable item = assets.getItem(itemId);
                    player.addItem(item);
                    player.gold -= 8888;
                    showMessage("\u5f97\u5230" + item.getString(2), -1, true);
                    break;
                }
                showMessage("\u4f60\u7684\u94b1\u6570\u4e0d\u591f$8888", -1, true);
                break;
            case 12:
                enterState(27);
                break;
            case 13: // start a scripted battle
                endTurn();
                enemyList.removeAllElements();
                enemyList.addElement(monsterFactory.createFighter(17, 100, 100));
                enterState(6);
                showMessage("\u96f7\u9707\u5b50\u51fa\u73b0", 10, false);
                // Argument 1 makes the fight inescapable; any other value makes it a guarding
                // fight that ends after a number of rounds.
                if (parseIntValue(messages[0]) == 1) {
                    player.inescapable = true;
                    break;
                }
                player.guarding = true;
                break;
            // Jumps to the line in messages[0] when eventTriggered is set, otherwise goes on.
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
                columns = (byte)parseIntValue(messages[0]);
                break;
            case 19: // give item and save
                player.addItemSlot(new ItemSlot(assets.getItem(parseIntValue(messages[0])), (short)parseIntValue(messages[1])));
                saveGame(1);
                showMessage("\u8fdb\u5ea6\u5df2\u5b58\u6863", -1, true);
                break;
            // Story item exchanges: 1 and 2 use one of item 46 for a new item (the second also
            // setting its stack to 99), 3 takes seven of each stone 35 to 39, 4 takes one of each
            // stone 48 to 51.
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
                // The partner leaves: a party of one.
                columns = 1;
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
     * Sums experience into expReward and gold into goldReward over all enemies and merges their
     * drops into elements. enemyList must hold at least one fighter, and the shorts wrap past 32767.
     */
    public void computeBattleRewards() {
        expReward = 0;
        goldReward = 0;
        // The first enemy seeds the totals and the drop list; each later enemy adds its rolls and
        // merges its drops. For each slot already listed, the first new drop of the same kind is
        // added to its count and removed, and leftovers are appended: {35 x1} plus {35 x2, 40 x1}
        // gives {35 x3, 40 x1}.
        elements = ((Fighter)enemyList.elementAt(0)).stats.buildItems();
        expReward = ((Fighter)enemyList.elementAt(0)).stats.rollExp();
        goldReward = ((Fighter)enemyList.elementAt(0)).stats.rollGold();

        for (int i = 1; i < enemyList.size(); i++) {
            Fighter fighter = (Fighter)enemyList.elementAt(i);
            expReward += ((Fighter)enemyList.elementAt(i)).stats.rollExp();
            goldReward += ((Fighter)enemyList.elementAt(i)).stats.rollGold();
            Vector vector = fighter.stats.buildItems();
            // merge drops of the same item into one slot
            for (int k = 0; k < elements.size(); k++) {
                ItemSlot itemSlot = (ItemSlot)elements.elementAt(k);
                for (int j = 0; j < vector.size(); j++) {
                    ItemSlot nftSlot = (ItemSlot)vector.elementAt(j);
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
        // Stone checks run on the merged drops before they are given. For stones 35 to 39,
        // elementOverflow is set when the player has none yet, or has fewer than 7 and the sum
        // exceeds 6: 5 owned plus 2 dropped makes 7 and sets it.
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
                    // keeps the last one seen. A new game clears the count; saves keep it.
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

	private void assignReward(int gold, int cost, int extra, int id, ItemSlot slot) {
		int extraCount = 0; // extra为每多得一个物品所需的金钱，为-1时只给一个
		// Needs the offered amount gold to reach cost, then chance(80), 81 in 101. Success gives
		// one item plus one per extra of the remaining amount and takes that from player.gold:
		// amount 500, cost 100, extra 88 gives (500 - 100) / 88 = 4 more, count 5, and 100 + 352 =
		// 452 gold taken. extra -1 gives one item for cost. A failed roll sets -2 and takes no
		// gold; too little sets -1.
		if (gold >= cost) // 计算能否够购买
		{
			boolean existed = chance(80);
			if (existed) {
				slot.item = assets.getItem(id); // 1个
				slot.count = 1;

				if (extra != -1)
					// 不是累积购买的东西只给一个
					extraCount = (gold - cost) / extra;
				slot.count += extraCount; // 根据金币数量，再添加N个

				player.gold -= cost + extra * extraCount; // 损失的金钱
			} else
				slot.count = -2;
		} else
			slot.count = -1;
	}

	private void craftTalisman(ItemSlot first, ItemSlot second, int gold, ItemSlot reward) {
		// Picks a recipe from both materials' kinds and writes the outcome into reward. Treasures
		// 40 to 44 with items 1 to 5 give ids 6 to 9 or 17; with equipment 20 to 34 they give one
		// of ids 13 to 15 (kinds 23, 28, 33) or 10 to 12 for 1000 gold plus 1666 or 1888 per
		// extra. Stones 35 to 39 need item 1 or 2; stones 48 to 52 give id 18 or 19 for a flat
		// 5000 or 8000.
		byte type1 = first.item.getByte(1);
		byte type2 = second.item.getByte(1);
		if (type1 >= 40 && type1 <= 44) // 根据双方的类型决定合成结果
		{
			switch (type2) {
			case 1:
				assignReward(gold, 100, 88, 6, reward);
				break;
			case 2:
				assignReward(gold, 100, 99, 7, reward);
				break;
			case 3:
				assignReward(gold, 200, 166, 8, reward);
				break;
			case 4:
				assignReward(gold, 200, 188, 9, reward);
				break;
			case 5:
				assignReward(gold, 1000, 2888, 17, reward);
				break;
			default:
				if (type2 >= 20 && type2 <= 34)
				{
					// 成功几率80
					switch (type2) {
					case 23:
					case 28:
					case 33:
						boolean loveCard = false;
						if (gold >= 1000) {
							loveCard = this.chance(80);
							if (loveCard) {
								int index = Math.abs(new Random().nextInt()) % 3; // 顺利成功
								reward.item = assets.getItem(13 + index);
								reward.count = 1;
								int fee = 1666;
								int copy = (gold - 1000) / fee;

								reward.count += copy;
								player.gold -= 1000 + fee * copy;
							} else // 什么也得不到
								reward.count = -2;
						} else
							// 金钱不足
							reward.count = -1;
						break;
					default:
						loveCard = false;
						if (gold >= 1000) {
							loveCard = this.chance(80);
							if (loveCard) {
								int index = Math.abs(new Random().nextInt()) % 3; // 顺利成功
								reward.item = assets.getItem(10 + index);
								reward.count = 1;
								int fee = 1888;
								int copy = (gold - 1000) / fee;

								reward.count += copy;
								player.gold -= 1000 + fee * copy;
							} else // 什么也得不到
								reward.count = -2;
						} else
							// 金钱不足
							reward.count = -1;
						break;
					}
				} else// 其他无意义合卡
					reward.count = -1;
				break;
			}
		} else if (type1 >= 35 && type1 <= 39) {
			if (type2 == 1 || type2 == 2)
			{
				assignReward(gold, 500, 2888, 16, reward);
			} else if (type2 == 1 || type2 == 2) {
				assignReward(gold, 1000, 2888, 17, reward);
			} else
				reward.count = -1;
		} else if (type1 >= 48 && type1 <= 52) {
			if (type2 >= 1 && type2 <= 4) {
				assignReward(gold, 5000, -1, 18, reward);
			} else if (type2 >= 20 && type2 <= 34) {
				assignReward(gold, 8000, -1, 19, reward);
			} else
				reward.count = -1;
		} else // 其他情况
			reward.count = -1;

		// Both materials are used up unless the pair or the gold was refused (-1), so a failed
		// roll (-2) still costs them, though not the gold.
		if (reward.count != -1) {
			player.useOneItem(first.item); // 移除1张自己
			player.useOneItem(second.item); // 移除1张对方
		}
	}

	protected void enterState(int stateId) {
		// Prepares data for the new state, then switches to it and requests a redraw; states
		// without a case only switch.
		switch (stateId) {
		case 1:
			phase = 0;
			break;
		// Starting a game: partner gear, kill counters and story data go back to new-game values,
		// the party shrinks to one, and the walk starts with an automatic step (repeatCount 0 with
		// forceAdvance).
		case 4:
			// 初始化数据
			Player2.mapLoaded = false;
			Player2.partnerRing = null;
			Player2.partnerArmor = null;
			Player2.partnerHelmet = null;
			Player2.partnerBoots = null;
			Player2.partnerWeapon = null;
			Player2.partnerAtkBonus = 0;
			Player2.partnerDefBonus = 0;
			Player2.sharedFlag = 0;

			difficulty = 1;
			choice2 = 0;
			iceBirdKills = 0;
			thunderBirdKills = 0;
			earthBirdKills = 0;
			fireBirdKills = 0;

			columns = 1;
			bonusGiven = false;

			background.hero = player;

			actionCodes = new short[16];

			flags = new boolean[14];

			bagItems = new Vector(3);
			enemyList = new Vector(3);

			actionCodes[0] = 0;
			if (actionCodes[0] == 0) {
				player.repeatCount = 0;
				// 新游戏
				forceAdvance = true;
			}

			// Calls getImage for images 2, 15 and 8 here, ahead of their use by the title and
			// splash screens.
			assets.getImage(2);
			assets.getImage(15);
			assets.getImage(8);

			break;
		// Dialogue from the current script line; every '@' in the text becomes the player's name,
		// in a 131 by 30 box starting at the top.
		case 5: {
			actionHandler = new TextBox();
			actionHandler.marginTop = 0;
			actionHandler.marginLeft = 0;
			actionHandler.marginRight = 0;
			actionHandler.marginBottom = 0;
			actionHandler.showHint = false;
			String text = replaceChar(messages[1], '@', player.playerName);
			actionHandler.setText(text, (short) 131, (short) 30);
			actionHandler.atEnd = false;
			actionHandler.scrollOffset = 0;
			break;
		}
		// Battle setup: stats refreshed, map snapshot without items, the party rebuilt with
		// everyone standing, the map position kept in posX2 and posY2, and the marker on the
		// player in teammate choice (2).
		case 6:
			player.updateDefense();
			player.updatePartnerBonus();
			renderToBuffer(true);
			bagItems.removeAllElements();
			player.setVisible(true);
			player.knockedOut = false;
			bagItems.addElement(player);

			// The partner joins the party list only when columns is 2. The lines after this block
			// still reset icons and status on player.partner, so it must not be null even when
			// columns is 1.
			if (columns == 2) {
				bagItems.addElement(player.partner);
				player.partner.setVisible(true);
				player.partner.knockedOut = false;

				player.partner.setPosition(80, 20);

				player.partner.posX = 80;
				player.partner.groundY = 20;

			}

			player.clearIcons();
			player.partner.clearIcons();
			// 更新位置
			player.posX2 = player.getBounds().left;
			player.posY2 = player.getBounds().top;

			player.enterBattle(background.viewport.left, background.viewport.top);

			currentScreen = player;
			activeUnit = currentScreen;
			sceneId = 0;

			player.resetAttack();
			player.partner.resetAttack();

			player.partner.state = 1;

			gamePhase = 2;

			enabled = true;

			player.finished = false;
			player.partner.finished = false;
			animTimer = -1;

			break;
		// Full-screen help text; the bottom margin keeps text clear of the soft-key area.
		case 10:
			inputHandler = new TextBox("\u6e38\u620f\u63cf\u8ff0\uff1a\n\u56fd\u4ea7\u795e\u8bdd\u7f51\u7edc\u6e38\u620f\u300a\u5c01\u795e\u699c\u300b\u60ca\u73b0\u624b\u673a\u5e73\u53f0\uff0c\u8ba9\u4f60\u79fb\u52a8\u5730\u9886\u7565\u8fd9\u4e2a\u53e6\u7c7b\u795e\u8bdd\u4e16\u754c\uff01\n\u6e38\u620f\u89c4\u5219\uff1a\n\u6839\u636e\u5267\u60c5\uff0c\u5b8c\u6210\u4efb\u52a1\uff0c\u63a5\u53d7\u4e00\u4e2a\u4e2a\u7684\u8003\u9a8c\uff01\n\u64cd\u4f5c\u6307\u5357\uff1a\n\u5efa\u8bae\u53cc\u624b\u63e1\u4f4f\u624b\u673a\uff01\n\u5411\u5de6\u4e0a\u884c\u8d70: 1\n\u5411\u53f3\u4e0a\u884c\u8d70: 3\n\u5411\u5de6\u4e0b\u884c\u8d70: 7\n\u5411\u53f3\u4e0b\u884c\u8d70: 9\n\u786e\u8ba4\u952e:  5/\u4e2d\u952e\n\u83dc\u5355:  \u5de6\u8f6f\u952e\n\u8fd4\u56de/\u9000\u51fa: \u53f3\u8f6f\u952e\n\u8c03\u4eba\u7269\u5c5e\u6027\u754c\u9762   *\u952e\n\u8c03\u7269\u54c1\u680f\u754c\u9762     #\u952e\n\u5bf9\u8bdd\u8fc7\u7a0b\u4e2d\u6309\u53f3\u8f6f\u952e\u7ed3\u675f\u5168\u90e8\u5bf9\u8bdd\n\u53ef\u5c06\u4eba\u7269\u5728\u4e0a\u96c6\u4e2d\u7684\u91d1\u94b1\u548c\u76f8\u5e94\u7684\u5c5e\u6027\u5e26\u5230\u672c\u96c6\u4e2d\n\u8f93\u5165\u5bc6\u7801\u8fdb\u5165\u6e38\u620f\u540e\u6309*\u952e\u5206\u914d\u4eba\u7269\u5c5e\u6027\n\u5173\u4e8e\uff1a\n\u793a\u4f8b\u5de5\u4f5c\u5ba4\n\u793a\u4f8b\u5de5\u4f5c\u5ba4\u79fb\u52a8\u7ec4\n\u4e2d\u56fd\u5730\u533a\u72ec\u5bb6\u53d1\u884c\nhttp://games.example/\n\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000\n\u90ae\u7bb1\uff1aservice@games.example",
					(short) screenWidth, (short) screenHeight);
			inputHandler.marginBottom = 23;
			break;
		case 11:
			loadScript(pendingAction);
			break;
		// The pause menu takes a map snapshot with items and restarts its slide-in.
		case 13:
			renderToBuffer(false);
			counter = 0;
			break;
		// Only the first enemy with a bird id counts, so a fight against two birds adds one kill:
		// ids 8 and 12 are earth, 9 and 13 fire, 10 and 14 ice, 11 and 15 thunder.
		case 14: {
			enabled = true;
			// 只按第一个类型在8~15之间的敌人累加计数
			boolean counted = false;
			for (int i = 0; i < enemyList.size() && !counted; i++) {
				counted = true;
				switch (((Fighter) enemyList.elementAt(i)).stats.getId()) {
				case 8:
				case 12:
					earthBirdKills++;
					break;
				case 9:
				case 13:
					fireBirdKills++;
					break;
				case 10:
				case 14:
					iceBirdKills++;
					break;
				case 11:
				case 15:
					thunderBirdKills++;
					break;
				default:
					counted = false;
					break;
				}
			}
			break;
		}
		// Floors for refunds, and the current points as the maximum; the stat cursor starts on
		// attack only when points are available.
		case 15:
			level = player.rollDamage();
			minMana = (byte) player.rollDefense();
			minStat = (short) (player.baseSpirit + player.spiritBonus);

			player.maxMagicPoints = player.magicPoints;
			if (player.maxMagicPoints > 0)
				menuMode = 0;

			player.updateDefense();
			player.updatePartnerBonus();
			break;
		// The inventory opens on its first slot when there is one.
		case 16:
			if (player.inventory.size() > 0) {
				selectedItem = (ItemSlot) player.inventory.elementAt(0);
				selectedIndex = 0;
				scrollOffset = 0;
			} else {
				selectedItem = null;
				selectedIndex = 0;
			}

			break;
		case 17:
			enabled = true;
			break;
		case 19:
			player.updateDefense();
			player.updatePartnerBonus();
			break;
		// 从物品菜单里面进去
		case 22:
			// The member whose turn it is becomes the item user before the marker moves to a
			// target.
			actingUnit = activeUnit;
			selectedItem = null;
			scrollOffset = 0;
			refreshFilteredList();
			if (filtered.size() > 0)
				selectedItem = (ItemSlot) filtered.elementAt(0);
			selectedIndex = 0;
			break;
		// Both picker lists start at the top with their first slot selected, or with none when
		// empty.
		case 23:
			// 初始化
			selectedItem = null;
			scrollOffset = 0;
			selectedIndex = 0;
			itemsForSale = getStoneItems();
			if (itemsForSale.size() > 0)
				selectedItem = (ItemSlot) itemsForSale.elementAt(0);
			else
				selectedItem = null;
			break;
		case 24:
			scrollOffset = 0;
			selectedIndex = 0;
			inventory = getConsumableItems();
			if (inventory.size() > 0)
				selectedItem = (ItemSlot) inventory.elementAt(0);
			else
				selectedItem = null;
			break;
		// Entering the panel this way clears the materials and amount; the pickers return with
		// setState to keep them.
		case 26:
			animator1 = null;
			cursor = null;
			amount = 0;
			break;
		case 28:
			enabled = true;
			player.resetFlags();
			break;
		// The next-episode code is built and saved once; saveGame(2) rewrites the store, so the
		// name-only record replaces any full save.
		case 29:
			enabled = true;
			if (nextPassword == null) {
				nextPassword = buildSaveCode(5);
				saveGame(2);
			}
			player.resetFlags();
			break;
		default:
			break;
		}
		ActionCodes.setState(stateId);
		needsRedraw = true;
	}

	private void refreshFilteredList() {
		// 刷新合卡列表
		ItemSlot is = null;
		// Reuses one vector: inventory slots of kind 17 and lower, in order.
		if (filtered == null)
			filtered = new Vector();
		filtered.removeAllElements();
		for (int i = 0; i < player.inventory.size(); i++) {
			is = (ItemSlot) player.inventory.elementAt(i);
			if (is.item.getByte(1) <= 17)
				filtered.addElement(is);

		}

	}

	private int parseIntValue(String message) {
		// Throws NumberFormatException for a token that is not a decimal number.
		return Integer.parseInt(message);
	}

	// 返回队伍中knockedOut为false的成员，没有则返回null
	public Fighter[] getAvailableMembers(int team) {
		// Team 1 is the party and 2 the enemies; returns those not knocked out in list order, or
		// null when none stand or team is neither 1 nor 2. A party of [player down, partner up]
		// gives [partner].
		Fighter[] fighters = null;
		Vector v = null;

		int number = 0;
		if (team == 1) {
			number = bagItems.size();
			fighters = new Fighter[number];
			v = bagItems;
		} else if (team == 2) {
			number = enemyList.size();
			fighters = new Fighter[number];
			v = enemyList;
		}

		Fighter fighter = null;
		int count = 0;
		for (int i = 0; i < number; i++) {
			fighter = (Fighter) v.elementAt(i);
			if (!fighter.knockedOut) {
				fighters[count] = fighter;
				count++;
			}
		}
		Fighter[] rets = null;
		if (count != 0) {
			rets = new Fighter[count];
			System.arraycopy(fighters, 0, rets, 0, count);
		}

		return rets;

	}

	public void loadStageAsync(final int index, final Player2 role, final int x, final int y, final int forward) {
		// Runs on the caller's thread, the game loop in every call here: it waits, collecting
		// garbage every 10 ms, until at least 40 KB is free, stalling frames meanwhile, then shows
		// the loading screen (18) and loads on a new thread. stageLoaded is cleared before state
		// 18 so tick cannot leave it early.
		this.loading = true;
		while (Runtime.getRuntime().freeMemory() < 40 * 1024) { // 需要不少于40K
			System.gc();
			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
		}
		stageLoaded = false;
		idleCounter = 0;
		enterState(18);

		// 在新线程中读取地图
		new Thread(new Runnable() {
			public void run() {
				loadStage(index, role, x, y, forward);
			}
		}).start();

	}

	/**
	 * stageLoaded is false during the load and becomes true only after the event table for this
	 * map has been copied.
	 */
	public void loadStage(int mapIndex, Player2 role, int tx, int ty, int facing)
	{
		// Runs on the loader thread. mapIndex must be 1 to 4, since other values leave positions
		// null.
		this.stageIndex = (byte) mapIndex;
		this.stageLoaded = false;
		background.loadLevel(mapIndex);

		role.setPosition(tx, ty);
		role.facing = (byte) facing;
		role.setDirection(role.facing);

		// 复制本地图的事件表
		short[][] positions = null;
		switch (mapIndex) {
		case 1:
			positions = slotPositions;
			break;
		case 2:
			positions = enemyPositions;
			break;
		case 3:
			positions = itemPositions;
			break;
		case 4:
			positions = doorPositions;
			break;
		}
		// A fresh copy on every load, so chests opened earlier are closed again.
		activeEvents = new short[positions.length][positions[0].length];
		for (int i = 0; i < positions.length; i++)
			for (int j = 0; j < positions[0].length; j++) {
				activeEvents[i][j] = positions[i][j];
			}

		stageLoaded = true;
	}

	public int triggerEvent(int px, int py, int facing) {
		// 根据玩家的方向计算正前方的位置，如果有机关，就触发
		py += 20;
		// Probes the point 20 below the player's corner, moved 10 diagonally by facing: 0
		// up-right, 1 down-right, 2 down-left, 3 up-left. Matching is exact: on map 1 a player at
		// (180, 260) facing 0 probes (190, 270), the first chest.
		switch (facing) {
		case 0:
			px += 10;
			py -= 10;
			break;
		case 1:
			py += 10;
			px += 10;
			break;
		case 2:
			py += 10;
			px -= 10;
			break;
		case 3:
			px -= 10;
			py -= 10;
			break;

		}
		short tag = -1;

		int i;
		for (i = 0; i < activeEvents.length; i++) {
			if (px == activeEvents[i][0] && py == activeEvents[i][1]) {
				tag = activeEvents[i][2];
				// 防止重复触发
				activeEvents[i][2] = -1;
				break;
			}
		}
		// Opening takes the key, so a held key does not walk on. value runs 0 to 100; below 50 the
		// chest is empty, which still returns 0 and consumes the step.
		if (tag != -1) {
			consumeKey(true);

			Random random = new Random();
			// 有50%几率是空的
			int value = Math.abs(random.nextInt()) % 101;

			if (value < 50) {
				showMessage("悲剧！空的！", -1, true);
				return 0;
			} else {
				int number = 0;
				// Tag 1: 50 to 59 explodes for 30% of current hp, 60 to 62 gives random equipment
				// 20 to 34, 63 to 100 gives 50 to 350 gold. Tags 2 to 5 give fixed items 20, 24,
				// 22 and 21.
				switch (tag) {
				case 1:
					if (value < 60) {
						showMessage("箱子爆炸", -1, true);
						player.hp -= player.hp * 30 / 100;// 扣30%的血
					} else if (value < 63) {
						int index = Math.abs(random.nextInt()) % 15;
						KeyValueTable regTable;
						player.addItem(regTable = assets.getItem(20 + index));
						showMessage("得到" + regTable.getString(2), -1, true);

					} else {
						number = Math.abs(random.nextInt()) % 301 + 50;
						player.gold += number;
						showMessage("得到" + number + "金钱", -1, true);

					}
					break;
				case 2:
					KeyValueTable regTable;
					player.addItem(regTable = assets.getItem(20));
					showMessage("得到" + regTable.getString(2), -1, true);
					break;

				case 3:
					player.addItem(regTable = assets.getItem(24));
					showMessage("得到" + regTable.getString(2), -1, true);
					break;
				case 4:
					player.addItem(regTable = assets.getItem(22));
					showMessage("得到" + regTable.getString(2), -1, true);
					break;

				case 5:
					player.addItem(regTable = assets.getItem(21));
					showMessage("得到" + regTable.getString(2), -1, true);
					break;
				default:
					break;
				}
			}
			return tag;
		} else
			return -1;
	}

	public int loadPasscode(String code) {
		// Reads two hex digits of level, two of check and the rest as gold; the check must equal
		// the byte value of (level - 4) & (gold - 4). For "14101f4": level 20, gold 500, and 16 &
		// 496 = 16, hex 10, so it passes and returns 0. Fewer than 5 characters or non-hex text
		// returns -1.
		int[] varInts = new int[3];

		int result = 0;
		try {
			if (code.length() < 5)
				return -1;
			// 解析等级
			varInts[0] = Integer.parseInt(code.substring(0, 2), 16);
			// 解析校验和
			varInts[1] = Integer.parseInt(code.substring(2, 4), 16);
			// 解析金钱
			varInts[2] = Integer.parseInt(code.substring(4), 16);

			int random = 4;
			byte checkSum = (byte) ((varInts[0] - random) & (varInts[2] - random));
			if (checkSum != varInts[1])
				return -1;

			player.setLevel(varInts[0]);

			// 设置金钱
			player.gold = varInts[2];

		} catch (Exception e) {
			return -1;
		}

		return result;
	}

	public String buildSaveCode(int random) {
		// Builds level as two hex digits, then (level - random) & (gold - random) as two, then
		// gold in hex: level 20, gold 500 and random 5 give 15 & 495 = 15, so "14" + "0f" + "1f4".
		byte checkSum = (byte) ((player.level - random) & (player.gold - random));
		String lvlStr = null;
		String checkStr = null;
		String ret = null;
		lvlStr = Integer.toHexString(player.level);
		if (lvlStr.length() == 1)
			lvlStr = "0" + lvlStr;
		checkStr = Integer.toHexString(checkSum);
		if (checkStr.length() == 1)
			checkStr = "0" + checkStr;
		ret = lvlStr + checkStr;

		lvlStr = Integer.toHexString(player.gold);
		// 金钱的长度不固定，放在最后
		ret = ret + lvlStr;

		return ret;
	}

	// 将s中的每个srcChar替换为newChar
	private String replaceChar(String s, char srcChar, String newChar) {
		// startPos moves past the inserted text, so a replacement containing srcChar is not
		// scanned again: "hi @!" with "Ann" gives "hi Ann!".
		int startPos = 0;
		String str;
		String rest;
		int k;
		for (; (k = s.indexOf(srcChar, startPos)) != -1; s = str + newChar + rest, startPos = k + newChar.length()) {
			str = s.substring(0, k);
			// 将原始后部的字符串保存到这里
			rest = s.substring(k + 1);
		}

		return s;

	}

	/**
	 * Draws eight copies offset by one pixel in outlineColor, then one copy at (x,y) in textColor.
	 * The second color must be drawn last so it sits on top.
	 */
	public static void drawOutlinedText(Graphics g, String text, int outlineColor, int textColor, int x, int y,
			int anchor) {
		g.setColor(outlineColor);// 第一步，绘制外轮廓
		g.drawString(text, x, y - 1, anchor);// 上层
		g.drawString(text, x - 1, y - 1, anchor);
		g.drawString(text, x + 1, y - 1, anchor);
		g.drawString(text, x - 1, y, anchor);// 左层
		g.drawString(text, x + 1, y, anchor);// 右层
		g.drawString(text, x, y + 1, anchor);// 下层
		g.drawString(text, x - 1, y + 1, anchor);
		g.drawString(text, x + 1, y + 1, anchor);
		g.setColor(textColor);
		g.drawString(text, x, y, anchor);
	}

	private void drawStatusIcons(Graphics g) {
		// Four 40 by 40 frames from image 5, at source x 200, 20, 80 and 140, drawn at fixed
		// places on the title and main menu.
		drawClipped(assets.getImage(5), g, 35, 95, 200, 0, 40, 40, Graphics.LEFT | Graphics.TOP);
		drawClipped(assets.getImage(5), g, 103, 99, 20, 0, 40, 40, Graphics.LEFT | Graphics.TOP);
		drawClipped(assets.getImage(5), g, 101, 138, 80, 0, 40, 40, Graphics.LEFT | Graphics.TOP);
		drawClipped(assets.getImage(5), g, 46, 144, 140, 0, 40, 40, Graphics.LEFT | Graphics.TOP);
	}
}
