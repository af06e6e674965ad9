package game;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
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
	protected GameWorld background; // 地图
	protected FighterFactory monsterFactory; // 怪物工厂
	public Player2 player; // 玩家角色
	protected Display display; // 显示对象
	protected KFSMIDlet midlet; // 主类
	protected static GameScreen instance; // 实例

	protected int screenWidth, screenHeight; // 画面宽度和高度

	public static long timestamp;

	// 游戏运行标志
	public boolean running = false; // 游戏结束标志
	private boolean needsRedraw = false; // 重绘标志

	// 按键相关变量
	private int lastKeyCode = KEY_NONE; // 当前按键, KEY_NONE为无按键
	public final static int KEY_NONE = -100; // 无按键
	private int gameAction = -50; // getGameAction()获得的游戏动作, -50为无动作
	private boolean inputLocked; // 按键连发标志
	private int frameRate = 10; // 每秒帧数

	private byte phase;
	private boolean blinkOn;
	private TextBox inputHandler;
	private TextBox infoBox;
	private static final short KEY_UP_MASK = 131,  TILE_SIZE = 30;

	private boolean battleStarted = false;
	private short iceLevel;
	private short armorCount;
	private short fireLevel;
	private short earthLevel;
	private byte stageIndex;
	private boolean dialogOpen;

	private byte difficulty = 1;
	private short pendingAction;
	private short[] actionCodes;
	private boolean[] flags; // 标志
	private boolean eventTriggered;

	private short bonusTotal;
	private short bonus;

	private boolean elementOverflow;
	private boolean hasMissingStone;
	private String itemName;
	private Rect boxArea = new Rect(140, 90, 90, 50);

	private boolean bonusGiven = false;
	public final static short PHASE_START = 1, FLAG_2 = 2, FLAG_32 = 32, FLAG_4 = 4, FLAG_8 = 8, FLAG_16 = 16, FLAG_64 = 64;
	public short gamePhase = -1; // 游戏阶段

	// 游戏状态
	private boolean paused;

	private Vector bagItems, enemyList, elements = new Vector();
	private short baseValue, cameraY;
	private byte animTimer = -1;
	private byte cursorCol = 0;
	private static final byte LIST_LIMIT = 10;
	private static final byte LIST_START = 0;
	private static final short LIST_WIDTH = 168;
	private byte menuIndex;
	private Image backBuffer;

	private Fighter currentScreen;
	private Fighter activeUnit;
	private byte pendingMode;
	private boolean showMenu;

	public static boolean enabled = true;
	private Vector filtered;
	private Fighter actingUnit;

	private ItemSlot selectedItem;
	private short selectedIndex;
	private short scrollOffset;
	private TextBox itemInfo;

	private byte menuMode  = -1, animator;
	private boolean drawn;
	private short level, minMana;
	private byte flashCounter = 0;
	private byte helperCount = 0, columns = 2, materialIndex;
	private int amount;
	private ItemSlot cursor;
	private Vector itemsForSale;
	private ItemSlot animator1;
	private Vector inventory;
	private ItemSlot craftResult;
	private byte craftState;

	// 描画对齐方式
	public static final byte ALIGN_BASELINE_VCENTER = 66, ALIGN_TOP = 16, ALIGN_HCENTER = 1, ALIGN_CENTER = 3, ALIGN_RIGHT = 8, ALIGN_VCENTER = 2, ALIGN_MIDDLE = 3;

	private boolean active = true;
	private int scrollX, scrollY, scrollStep;
	private byte saveVersion; // 存档类型
	private MusicPlayer soundPlayer; // 音乐播放
	private boolean saving;
	private boolean saveDone = false;
	private int startX, startY, endX, endY;
	private int stepX = 1, stepY = 1;
	private String savedName; // 存档名称
	private String promptText;

	public static short[][] slotPositions = { { 190, 270, 1 }, { 40, 300, 1 },
			{ 330, 30, 1 }, { 300, 280, 1 }, { 370, 270, 1 } };
	public static short[][] enemyPositions = { { 80, 200, 1 }, { 290, 110, 1 },
			{ 290, 250, 1 }, { 100, 380, 1 }, { 300, 40, 1 } };
	public static short[][] itemPositions = { { 120, 120, 1 }, { 250, 150, 1 },
			{ 40, 380, 1 }, { 370, 270, 1 } };
	public static short[][] doorPositions = { { 220, 120, 2 }, { 20, 260, 3 },
			{ 30, 130, 4 }, { 370, 170, 5 } };
	public static short[][] activeEvents;

	public boolean loading;
	private int frameCount = 0; // 帧计数
	private int action = 0;
	private short timer;
	private Image icon;
	private short cursor2;
	private short refineLoss;
	private boolean levelUpPending;

	private boolean encountered = false;
	private short[][] guardPositions = { {120, 80}, {80, 120}, {100, 100}};
	private short[][] spawnPositions = { {40, 320}, {270, 30}, {50, 190}, {50, 170}, {110, 50},
			{80, 280}, {290, 210}, {220, 40}, {160, 200}, {180, 120}, {180, 120}};
	private boolean moveRequested;
	private byte screenKind; // 画面种类
	private byte[] packedData;
	private TextBox dialogBox;
	private boolean dialogVisible;
	private String dialogText; // 对话内容
	private short facingDir, stepCount;
	private byte choiceIndex, choiceCount;
	private Vector mana = new Vector();
	private short pendingLevel;
	private String[] messages;
	private Vector scriptTokens = new Vector();
	public boolean inBossFight;
	private byte idleCounter = 0;
	private boolean exitRequested = false; 

	/**
	 * Writes the save record. Type 1 writes the full game and type 2 writes only the name. The
	 * full layout must match loadGame field by field, in the same order and with the same widths,
	 * or every later field is read out of place.
	 */
	public void saveGame(int saveType) {
		// 保存游戏的逻辑，根据saveType参数来区分保存类型
		DataOutputStream outputStream = null;
		try {
			// 创建内存输出流用于存储数据
			ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
			outputStream = new DataOutputStream(byteOutputStream);
			if (saveType == 1) { // 正常保存游戏
				// 依次写入各类游戏数据，如存档类型、屏幕位置、各种角色属性等
				// 注意数据类型要对应读取时的类型，例如short、byte、int等
				outputStream.writeByte(saveVersion);
				// Coordinates are written as shorts, so they must stay within -32768..32767 to
				// load back unchanged.
				outputStream.writeShort(background.viewport.left);
				outputStream.writeShort(background.viewport.top);
				
				outputStream.writeUTF(player.playerName);
				outputStream.writeShort(player.position.left);
				outputStream.writeShort(player.position.top);

				outputStream.writeInt(player.expRequired);
				outputStream.writeByte(player.level);
				outputStream.writeShort(player.baseAtk);
				outputStream.writeShort(player.baseMagic);
				outputStream.writeShort(player.hp);
				outputStream.writeShort(player.defense);
				outputStream.writeShort(player.maxHp);
				outputStream.writeShort(player.baseDef);
				outputStream.writeShort(player.magicPoints);
				outputStream.writeInt(player.gold);
				outputStream.writeByte(player.sharedFlag);
				outputStream.writeByte(player.facing);
				outputStream.writeByte(player.animFrame);
				outputStream.writeByte(player.stage);
				outputStream.writeInt(player.stageExp);
				// player.opponent must be non-null here. Its hp is part of the full record.
				outputStream.writeShort(player.opponent.hp);

				// 写入伙伴角色的装备信息，判空处理后再写入
				if (player.partnerHelmet != null) {
					// Each slot is one byte. -1 marks an empty slot. writeByte keeps only the low
					// 8 bits, so an id of 255 would load back as empty, and ids outside -128..127
					// wrap.
					outputStream.writeByte(player.partnerHelmet.getProperty(1));
				} else {
					outputStream.writeByte(-1);
				}
				if (player.partnerArmor != null) {
					outputStream.writeByte(player.partnerArmor.getProperty(1));
				} else {
					outputStream.writeByte(-1);
				}
				if (player.partnerRing != null) {
					outputStream.writeByte(player.partnerRing.getProperty(1));
				} else {
					outputStream.writeByte(-1);
				}
				if (player.partnerBoots != null) {
					outputStream.writeByte(player.partnerBoots.getProperty(1));
				} else {
					outputStream.writeByte(-1);
				}
				if (player.partnerWeapon != null) {
					outputStream.writeByte(player.partnerWeapon.getProperty(1));
				} else {
					outputStream.writeByte(-1);
				}

				// 写入玩家角色的装备信息，判空处理后再写入
				if (player.helmet != null) {
					outputStream.writeByte(player.helmet.getProperty(1));
				} else {
					outputStream.writeByte(-1);
				}
				if (player.armor != null) {
					outputStream.writeByte(player.armor.getProperty(1));
				} else {
					outputStream.writeByte(-1);
				}
				if (player.ring != null) {
					outputStream.writeByte(player.ring.getProperty(1));
				} else {
					outputStream.writeByte(-1);
				}
				if (player.boots != null) {
					outputStream.writeByte(player.boots.getProperty(1));
				} else {
					outputStream.writeByte(-1);
				}
				if (player.accessory != null) {
					outputStream.writeByte(player.accessory.getProperty(1));
				} else {
					outputStream.writeByte(-1);
				}
				if (player.weapon != null) {
					outputStream.writeByte(player.weapon.getProperty(1));
				} else {
					outputStream.writeByte(-1);
				}

				ItemSlot itemSlot = null;
				// The size is written first, then an id byte and a count byte for each slot. A
				// count above 127 wraps when written as a byte.
				outputStream.writeShort(player.inventory.size());
				for (int i = 0; i < player.inventory.size(); i++) {
					itemSlot = (ItemSlot) player.inventory.elementAt(i);
					outputStream.writeByte(itemSlot.item.getProperty(1));
					outputStream.writeByte(itemSlot.count);
				}

				// 写入进度数据
				outputStream.writeShort(iceLevel);
				outputStream.writeShort(armorCount);
				outputStream.writeShort(fireLevel);
				outputStream.writeShort(earthLevel);

				outputStream.writeByte(columns);
				outputStream.writeByte(stageIndex);
				outputStream.writeBoolean(eventTriggered);
				outputStream.writeShort(bonusTotal);
				outputStream.writeShort(bonus);
				outputStream.writeByte(difficulty);
				outputStream.writeBoolean(bonusGiven);

				// 写入属性变量相关数据（actionCodes数组部分）
				for (int i = 0; i < actionCodes.length; i++) {
					outputStream.writeShort(actionCodes[i]);
				}
				// 写入各种标志数据（flags数组部分）
				for (int j = 0; j < flags.length; j++) {
					outputStream.writeBoolean(flags[j]);
				}

			} else if (saveType == 2) { // 只保存名称
				// -1 in the version byte marks a name-only record. A full save must never use
				// saveVersion -1, or loadGame stops after the name.
				outputStream.writeByte(-1);
				outputStream.writeUTF(savedName);
			}

			// 将数据变为字节数组并存储到记录存储中
			outputStream.flush();
			byte[] savedData = byteOutputStream.toByteArray();

			// 关闭流操作
			outputStream.close();
			byteOutputStream.close();

			// 打开记录存储并保存数据
			RecordStore recordStore = RecordStore.openRecordStore("role", true);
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
		// Returns 1 for a name-only record, 0 for a full load, and -1 when there is no store, no
		// data, or any read error.
		DataInputStream input = null;
		try {
			// 打开存储记录读取数据
			RecordStore store = RecordStore.openRecordStore("role", false);
			// An empty record reads back as null and counts as no save.
			byte[] savedData = store.getRecord(1);
			if (savedData == null) {
				return -1;
			}
			ByteArrayInputStream bis = new ByteArrayInputStream(savedData);
			input = new DataInputStream(bis);
			byte partnerId = -1;
			// The version byte is read first because -1 switches to the name-only layout.
			saveVersion = input.readByte();
			//type为-1时只载入名称
			if (saveVersion == -1) {
				savedName = input.readUTF();
				input.close();
				bis.close();
				store.closeRecordStore();
				return 1;
			}
			background.viewport.left = input.readShort();
			background.viewport.top = input.readShort();
			player.playerName = input.readUTF();
			player.position.left = input.readShort();
			player.position.top = input.readShort();
			player.expRequired = input.readInt();
			player.level = input.readByte();
			player.baseAtk = input.readShort();
			player.baseMagic = input.readShort();
			player.hp = input.readShort();
			player.defense = input.readShort();
			player.maxHp = input.readShort();
			player.baseDef = input.readShort();
			player.magicPoints = input.readShort();
			player.gold = input.readInt();
			player.sharedFlag = input.readByte();
			player.facing = input.readByte();
			player.animFrame = input.readByte();
			player.stage = input.readByte();
			player.stageExp = input.readInt();
			player.opponent.hp = input.readShort();
			// Partner装备读档
			partnerId = input.readByte();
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
			for (int i = 0; i < itemCount; i++) {
				itemId = input.readByte();
				// The id is read before the count, matching the write order.
				itemSlot = new ItemSlot(assets.getItem(itemId), input.readByte());
				player.inventory.addElement(itemSlot);
			}

			iceLevel = input.readShort();
			armorCount = input.readShort();
			fireLevel = input.readShort();
			earthLevel = input.readShort();
			columns = input.readByte();
			stageIndex = input.readByte();
			eventTriggered = input.readBoolean();
			bonusTotal = input.readShort();
			bonus = input.readShort();
			difficulty = input.readByte();
			bonusGiven = input.readBoolean();

			// Reads exactly as many values as the arrays hold, which must match the lengths used
			// when saving.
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
			e.printStackTrace();
			return -1;
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
			return -1;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}



	/**
	 * 实例化游戏画面
	 */
	private GameScreen() {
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
		// Runs the shared setup first, then sets the display, midlet and player.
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
		// If this runs before initInstance, the instance is created without display, midlet or
		// soundPlayer. initInstance then returns that same instance, so it must be the first call.
		if (instance == null) {
			instance = new GameScreen();
		}
		return instance;
	}

	public static GameScreen initInstance(Display d, MIDlet m) {
		// Only the first call builds the instance. Later calls ignore d and m.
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
		// randomValue is 0..100, so chance 100 always succeeds and chance 0 still succeeds about 1
		// time in 101.
		Random random = new Random();
		int randomValue = Math.abs(random.nextInt()) % 101;

		try {
			Thread.currentThread().sleep(5);
		} catch (Exception ex) {
			//do nothing
		}
		return chance >= randomValue;
	}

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
		// 1000 / 10 = 100 ms per frame. frameRate must not be 0.
		long period = 1000 / this.frameRate;
		long startTime = 0;
		long threadSleep = 0;

		// 取得当前线程
		Thread cur = Thread.currentThread();

		// 进入初始状态
		enterState(PHASE_START);
		// 线程无限循环
		while (cur == Thread.currentThread()) {
			// Each frame handles input, then tick, then an optional redraw. The loop ends only
			// when running becomes true, checked after the frame.
			startTime = System.currentTimeMillis();
			// 取得用户输入
			handleKeyAction();
			// 动画
			tick();
			// 画面再描画
			if (needsRedraw) {
				repaintNow();
			}
			// 帧平衡
			if ((delay = System.currentTimeMillis() - startTime) < period) {
				try {
					// Sleep for the rest of the frame. A frame that ran over only yields, so the
					// game slows down rather than skipping ticks.
					Thread.currentThread().sleep(period - delay);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Thread.currentThread().yield();
			}
			// 游戏退出
			if (this.running)
				break;
		}
	}

	/**
	 * 设置线程
	 */
	public void startThread() {
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * 　再描画
	 */
	public void repaintNow() {
		// serviceRepaints blocks until paint has run, so the flag is cleared only after the frame
		// is drawn.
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
		lastKeyCode = keyCode;
		try {
			// getGameAction throws for an invalid key code. -50 then means no action. KEY_NUM5 is
			// mapped to FIRE after this, so it overrides whatever action the device reports.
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
		int keyCode = lastKeyCode;
		// true consumes the key so it is handled once. false only peeks and leaves it for the next
		// reader.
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
		// Clears both the key and the repeat flag, so a held key stops acting once it is released.
		inputLocked = false;
		lastKeyCode = KEY_NONE;
	}

	/**
	 * 按键连发时标记连发并按按下处理
	 */
	protected void keyRepeated(int keyCode) {
		// Set before keyPressed, which does not clear it, so the flag stays set until the key is
		// released or consumed.
		inputLocked = true;
		keyPressed(keyCode);

	}
}
