package game;

import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends FullCanvas implements Runnable {

	public ResourceLoader assets;
	protected GameWorld background;
	public Player2 player;

	protected int screenWidth;
	protected int screenHeight;

	private boolean needsRedraw = false;
	private byte phase;

	private TextBox inputHandler;
	private TextBox actionHandler;

	private boolean battleStarted = false;
	private short iceLevel;
	private short armorCount;
	private short bootCount;
	private short earthLevel;

	private byte storyProgress;
	private byte difficulty = 1;

	private short pendingAction;
	private short[] actionCodes;
	private boolean[] flags;

	private boolean bonusGiven = false;

	public short gamePhase = -1;
	private Vector bagItems;
	private Vector enemyList;
	private Vector elements = new Vector();
	private byte animTimer = -1;

	private Fighter currentScreen;
	private Fighter activeUnit;

	private byte sceneId;
	public static boolean enabled = true;
	private Vector filtered;

	private Fighter actingUnit;
	private ItemSlot selectedItem;
	private short selectedIndex;
	private short scrollOffset;

	private byte menuMode = -1;

	private short level;
	private byte minMana;
	private short minStat;

	private byte columns = 2;
	private int amount;
	private ItemSlot cursor;
	private Vector itemsForSale;
	private ItemSlot animator;
	private Vector inventory;
	private int counter;

	private byte mapId;
	private boolean forceAdvance;

	private String nextPassword;

	public static short[][] slotPositions = { { 190, 270, 1 }, { 40, 300, 1 }, { 330, 30, 1 }, { 300, 280, 1 },
			{ 370, 270, 1 }, };

	public static short[][] enemyPositions = { { 80, 200, 1 }, { 290, 110, 1 }, { 290, 250, 1 }, { 100, 380, 1 },
			{ 300, 40, 1 }, };

	public static short[][] itemPositions = { { 120, 120, 1 }, { 250, 150, 1 }, { 40, 380, 1 }, { 370, 270, 1 }, };

	public static short[][] doorPositions = { { 220, 120, 2 }, { 20, 260, 3 }, { 30, 130, 4 }, { 370, 170, 5 }, };

	public static short[][] activeEvents;

	public boolean loading;
	private int frameCount = 0;

	private String[] messages;

	public boolean inBossFight;

	private byte idleCounter = 0;

	/**
	 * Reports the outcome in slot.count: -1 means gold is below cost, -2 means the 80% roll
	 * failed, otherwise it is the item count. Example: gold 300, cost 100, extra 88 gives
	 * (300-100)/88 = 2 extra items, so count 3 and the player pays 100+176 = 276.
	 */
	private void assignReward(int gold, int cost, int extra, int id, ItemSlot slot) {
		int extraCount = 0; // extra为每多得一个物品所需的金钱，为-1时只给一个
		if (gold >= cost) // 计算能否够购买
		{
			boolean existed = chance(80);
			if (existed) {
				slot.item = assets.getItem(id); // 1个
				slot.count = 1;

				if (extra == -1)
					// 不是累积购买的东西
					return;
				extraCount = (gold - cost) / extra;
				slot.count += extraCount; // 根据金币数量，再添加N个

				player.gold -= cost + extra * extraCount; // 损失的金钱
			} else
				slot.count = -2;
		} else
			slot.count = -1;
	}

	/**
	 * The result depends on the type byte (index 1) of both items. Both items are used up whenever
	 * reward.count is not -1, so a failed roll (-2) still costs the two items.
	 */
	private void resolveEncounter(ItemSlot first, ItemSlot second, int gold, ItemSlot reward) {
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
								// The index is 0 to 2, so the reward is item 13, 14 or 15.
								int index = Math.abs(new Random().nextInt()) % 3; // 顺利成功
								reward.item = assets.getItem(13 + index);
								reward.count = 1;
								int fee = 1666;
								// Example: gold 4500 gives (4500-1000)/1666 = 2 extra cards, so
								// count 3 and the player pays 1000+3332 = 4332.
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
								// The index is 0 to 2, so the reward is item 10, 11 or 12. Each
								// extra copy costs 1888.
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

		// Only -1 keeps the items; -2 still consumes both.
		if (reward.count != -1) {
			player.useOneItem(first.item); // 移除1张自己
			player.useOneItem(second.item); // 移除1张对方
		}
	}

	/**
	 * Runs the setup for the given state and then always records the state through
	 * ActionCodes.setState and asks for a redraw. Ids with no case here only get those last two
	 * steps.
	 */
	protected void enterState(int stateId) {
		switch (stateId) {
		case 1:
			phase = 0;
			break;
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
			storyProgress = 0;
			iceLevel = 0;
			bootCount = 0;
			earthLevel = 0;
			armorCount = 0;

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

			assets.preload(2);
			assets.preload(15);
			assets.preload(8);

			break;
		case 5: {
			actionHandler = new TextBox();
			actionHandler.marginTop = 0;
			actionHandler.marginLeft = 0;
			actionHandler.marginRight = 0;
			actionHandler.marginBottom = 0;
			String text = replaceChar(messages[1], '@', player.name);
			actionHandler.setContent(text, (short) 131, (short) 30);
			actionHandler.closed = false;
			actionHandler.pageIndex = 0;
			break;
		}
		case 6:
			player.updateDefense();
			player.updatePartnerBonus();
			renderToBuffer(true);
			bagItems.removeAllElements();
			player.setReady(true);
			player.actionDone = false;
			bagItems.addElement(player);

			// The opponent joins the party list only when columns is 2. The lines after this block
			// still reset icons and status on player.opponent, so it must not be null even when
			// columns is 1.
			if (columns == 2) {
				bagItems.addElement(player.opponent);
				player.opponent.setReady(true);
				player.opponent.actionDone = false;

				player.opponent.setPosition(80, 20);

				player.opponent.posX = 80;
				player.opponent.groundY = 20;

			}

			player.clearIcons();
			player.opponent.clearIcons();
			// 更新位置
			player.posX2 = player.getPosition().x;
			player.posY2 = player.getPosition().y;

			player.enterMap(background.viewport.x, background.viewport.y);

			currentScreen = player;
			activeUnit = currentScreen;
			sceneId = 0;

			player.resetStatus();
			player.opponent.resetStatus();

			player.opponent.state = 1;

			gamePhase = 2;

			enabled = true;

			player.finished = false;
			player.opponent.finished = false;
			animTimer = -1;

			break;
		case 10:
			inputHandler = new TextBox("\u6e38\u620f\u63cf\u8ff0\uff1a\n\u56fd\u4ea7\u795e\u8bdd\u7f51\u7edc\u6e38\u620f\u300a\u5c01\u795e\u699c\u300b\u60ca\u73b0\u624b\u673a\u5e73\u53f0\uff0c\u8ba9\u4f60\u79fb\u52a8\u5730\u9886\u7565\u8fd9\u4e2a\u53e6\u7c7b\u795e\u8bdd\u4e16\u754c\uff01\n\u6e38\u620f\u89c4\u5219\uff1a\n\u6839\u636e\u5267\u60c5\uff0c\u5b8c\u6210\u4efb\u52a1\uff0c\u63a5\u53d7\u4e00\u4e2a\u4e2a\u7684\u8003\u9a8c\uff01\n\u64cd\u4f5c\u6307\u5357\uff1a\n\u5efa\u8bae\u53cc\u624b\u63e1\u4f4f\u624b\u673a\uff01\n\u5411\u5de6\u4e0a\u884c\u8d70: 1\n\u5411\u53f3\u4e0a\u884c\u8d70: 3\n\u5411\u5de6\u4e0b\u884c\u8d70: 7\n\u5411\u53f3\u4e0b\u884c\u8d70: 9\n\u786e\u8ba4\u952e:  5/\u4e2d\u952e\n\u83dc\u5355:  \u5de6\u8f6f\u952e\n\u8fd4\u56de/\u9000\u51fa: \u53f3\u8f6f\u952e\n\u8c03\u4eba\u7269\u5c5e\u6027\u754c\u9762   *\u952e\n\u8c03\u7269\u54c1\u680f\u754c\u9762     #\u952e\n\u5bf9\u8bdd\u8fc7\u7a0b\u4e2d\u6309\u53f3\u8f6f\u952e\u7ed3\u675f\u5168\u90e8\u5bf9\u8bdd\n\u53ef\u5c06\u4eba\u7269\u5728\u4e0a\u96c6\u4e2d\u7684\u91d1\u94b1\u548c\u76f8\u5e94\u7684\u5c5e\u6027\u5e26\u5230\u672c\u96c6\u4e2d\n\u8f93\u5165\u5bc6\u7801\u8fdb\u5165\u6e38\u620f\u540e\u6309*\u952e\u5206\u914d\u4eba\u7269\u5c5e\u6027\n\u5173\u4e8e\uff1a\n\u793a\u4f8b\u5de5\u4f5c\u5ba4\n\u793a\u4f8b\u5de5\u4f5c\u5ba4\u79fb\u52a8\u7ec4\n\u4e2d\u56fd\u5730\u533a\u72ec\u5bb6\u53d1\u884c\nhttp://games.example/\n\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000\n\u90ae\u7bb1\uff1aservice@games.example",
					(short) screenWidth, (short) screenHeight);
			inputHandler.marginBottom = 23;
			break;
		case 11:
			performAction(pendingAction);
			break;
		case 13:
			renderToBuffer(false);
			counter = 0;
			break;
		case 14: {
			enabled = true;
			// 只按第一个类型在8~15之间的敌人累加计数
			boolean counted = false;
			// Stops at the first enemy whose type is 8 to 15. Types 8-11 and 12-15 feed the same
			// four counters, and later enemies are never counted.
			for (int i = 0; i < enemyList.size() && !counted; i++) {
				counted = true;
				switch (((Fighter) enemyList.elementAt(i)).info.getType()) {
				case 8:
				case 12:
					earthLevel++;
					break;
				case 9:
				case 13:
					armorCount++;
					break;
				case 10:
				case 14:
					iceLevel++;
					break;
				case 11:
				case 15:
					bootCount++;
					break;
				default:
					counted = false;
					break;
				}
			}
			break;
		}
		case 15:
			level = player.rollDamage();
			minMana = (byte) player.rollDefense();
			minStat = (short) (player.baseDef + player.defenseBonus);

			// menuMode is set only when magic points are above zero; otherwise it keeps its
			// earlier value.
			player.maxMagicPoints = player.magicPoints;
			if (player.maxMagicPoints > 0)
				menuMode = 0;

			player.updateDefense();
			player.updatePartnerBonus();
			break;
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
			actingUnit = activeUnit;
			selectedItem = null;
			scrollOffset = 0;
			refreshFilteredList();
			if (filtered.size() > 0)
				selectedItem = (ItemSlot) filtered.elementAt(0);
			selectedIndex = 0;
			break;
		case 23:
			// 初始化
			selectedItem = null;
			scrollOffset = 0;
			selectedIndex = 0;
			itemsForSale = buildItemList();
			if (itemsForSale.size() > 0)
				selectedItem = (ItemSlot) itemsForSale.elementAt(0);
			else
				selectedItem = null;
			break;
		case 24:
			scrollOffset = 0;
			selectedIndex = 0;
			inventory = buildTempList();
			if (inventory.size() > 0)
				selectedItem = (ItemSlot) inventory.elementAt(0);
			else
				selectedItem = null;
			break;
		case 26:
			animator = null;
			cursor = null;
			amount = 0;
			break;
		case 28:
			enabled = true;
			player.resetFlags();
			break;
		case 29:
			enabled = true;
			// The save code is built and saved only the first time; later entries into this state
			// keep the same code.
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

	/**
	 * Reuses one vector. It keeps only inventory entries whose type byte is 17 or lower.
	 */
	private void refreshFilteredList() {
		// 刷新合卡列表
		ItemSlot is = null;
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
		return Integer.parseInt(message);
	}

	// 返回队伍中actionDone为false的成员，没有则返回null
	public Fighter[] getAvailableMembers(int team) {
		// Team 1 reads bagItems and team 2 reads enemyList. Any other team value leaves number at
		// 0, so the method returns null.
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
			if (!fighter.actionDone) {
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

	/**
	 * Blocks the calling thread, running gc every 10 ms, until at least 40*1024 = 40960 bytes are
	 * free. The map then loads on a new thread, so loadStage must not assume it runs on the
	 * caller's thread.
	 */
	public void loadStageAsync(final int index, final Player2 role, final int x, final int y, final int forward) {
		this.loading = true;
		while (Runtime.getRuntime().freeMemory() < 40 * 1024) { // 需要不少于40K
			System.gc();
			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
		}
		inBossFight = false;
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
	 * inBossFight is false during the load and becomes true only after the event table for this
	 * map has been copied.
	 */
	public void loadStage(int mapIndex, Player2 role, int tx, int ty, int facing)
	{
		this.mapId = (byte) mapIndex;
		this.inBossFight = false;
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
		// The static tables are copied so that triggerEvent can mark entries as used without
		// changing them. The width comes from the first row; every table has 3 columns: x, y and
		// tag.
		activeEvents = new short[positions.length][positions[0].length];
		for (int i = 0; i < positions.length; i++)
			for (int j = 0; j < positions[0].length; j++) {
				activeEvents[i][j] = positions[i][j];
			}

		inBossFight = true;
	}

	/**
	 * Probes the spot in front of the player: y moves down 20, then each axis moves by 10
	 * according to facing. Example: facing 0 at (180,110) probes (190,120). The coordinates must
	 * match an event exactly. Returns -1 when there is no event, 0 when the box is empty, and the
	 * tag otherwise.
	 */
	public int triggerEvent(int px, int py, int facing) {
		// 根据玩家的方向计算正前方的位置，如果有机关，就触发
		py += 20;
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
		if (tag != -1) {
			consumeKey();

			Random random = new Random();
			// 有50%几率是空的
			int value = Math.abs(random.nextInt()) % 101;

			if (value < 50) {
				showMessage("悲剧！空的！", -1, true);
				return 0;
			} else {
				int number = 0;
				switch (tag) {
				case 1:
					if (value < 60) {
						showMessage("箱子爆炸", -1, true);
						// Integer math. Example: hp 95 loses 95*30/100 = 28.
						player.hp -= player.hp * 30 / 100;// 扣30%的血
					} else if (value < 63) {
						int index = Math.abs(random.nextInt()) % 15;
						ContainerTable regTable;
						player.addItem(regTable = assets.getItem(20 + index));
						showMessage("得到" + regTable.getString(2), -1, true);

					} else {
						number = Math.abs(random.nextInt()) % 301 + 50;
						showMessage("得到" + number + "金钱", -1, true);

					}
					break;
				case 2:
					ContainerTable regTable;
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

	/**
	 * Code layout: 2 hex digits, then 2 hex checksum digits, then gold in hex with no fixed
	 * length. Codes shorter than 5 characters, or any parse failure, return -1.
	 */
	public int loadPasscode(String code) {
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

			// The checksum here always uses the constant 4.
			int random = 4;
			byte checkSum = (byte) ((varInts[0] - random) & (varInts[2] - random));
			if (checkSum != varInts[1])
				return -1;

			player.setLevel(varInts[1]);

			// 设置金钱
			player.gold = varInts[2];

		} catch (Exception e) {
			return -1;
		}

		return result;
	}

	/**
	 * Layout: level as 2 hex digits, then the checksum as 2 hex digits, then gold in hex. Example:
	 * level 10, gold 300, random 5 gives checksum 5 & 295 = 5, so the code is "0a05" + "12c" =
	 * "0a0512c".
	 */
	public String buildSaveCode(int random) {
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
	 * Draws eight copies offset by one pixel in foreColor, then one copy at (x,y) in borderColor.
	 * The second color must be drawn last so it sits on top.
	 */
	public static void drawOutlinedText(Graphics g, String text, int foreColor, int borderColor, int x, int y,
			int anchor) {
		g.setColor(foreColor);// 第一步，绘制外轮廓
		g.drawString(text, x, y - 1, anchor);// 上层
		g.drawString(text, x - 1, y - 1, anchor);
		g.drawString(text, x + 1, y - 1, anchor);
		g.drawString(text, x - 1, y, anchor);// 左层
		g.drawString(text, x + 1, y, anchor);// 右层
		g.drawString(text, x, y + 1, anchor);// 下层
		g.drawString(text, x - 1, y + 1, anchor);
		g.drawString(text, x + 1, y + 1, anchor);
		g.setColor(borderColor);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Draws four 40x40 cells from image 5, taken at source x 200, 20, 80 and 140 on row 0.
	 */
	private void drawStatusIcons(Graphics g) {
		drawClipped(assets.getImage(5), g, 35, 95, 200, 0, 40, 40, Graphics.LEFT | Graphics.TOP);
		drawClipped(assets.getImage(5), g, 103, 99, 20, 0, 40, 40, Graphics.LEFT | Graphics.TOP);
		drawClipped(assets.getImage(5), g, 101, 138, 80, 0, 40, 40, Graphics.LEFT | Graphics.TOP);
		drawClipped(assets.getImage(5), g, 46, 144, 140, 0, 40, 40, Graphics.LEFT | Graphics.TOP);
	}
}
