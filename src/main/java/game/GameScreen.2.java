package game;

import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import galdevia.KFSMIDlet;

public class GameScreen extends FullCanvas implements Runnable {

	/**
	 * Returned by consumeKey when no key is pending.
	 */
	public static final int KEY_NONE = -100;

	private int defaultAction = -50;

	private boolean inputLocked;

	protected GameWorld background;

	private TextBox inputHandler;

	private TextBox actionHandler;

	private static final short KEY_UP_MASK = 131;

	private boolean battleStarted = false;

	private short eventCode;

	private short iceLevel;

	private byte choice2;

	private boolean dialogOpen;

	public boolean exitRequested = false;
	
	protected Display display;

	protected KFSMIDlet midlet;

	private short[] actionCodes;

	private boolean[] flags;

	private static final byte MODE_TITLE = 1;

	private static final byte MODE_BATTLE = 3;

	private static final byte MODE_MENU = 4;

	private static final byte MODE_SHOP = 7;

	public short gamePhase = -1;

	private Vector bagItems;

	private Vector enemyList;

	private byte animTimer = -1;

	private byte cursorCol = 0;

	public ResourceLoader assets;

	private static final byte MODE_SAVE = 10;

	private Fighter selectedMember;

	private Fighter activeUnit;

	public static boolean enabled = true;

	private Vector filtered;

	private ItemSlot selectedItem;

	private short scrollOffset;

	private boolean needsRedraw = false;

	private byte menuMode = -1;

	private short level;

	private byte minMana;

	private short minStat;

	private byte column = 0;

	private byte columns = 2;

	private byte materialIndex;

	private int amount;

	public Player2 player;

	private ItemSlot cursor;

	private Vector itemsForSale;

	private ItemSlot animator;

	private Vector inventory;

	private ItemSlot craftResult;

	private byte choice;

	public static final byte MODE_HOME = 3;

	private boolean soundEnabled = true;

	private int frameIndex;

	private byte stageIndex;

	private MusicPlayer soundPlayer;

	private boolean forceAdvance;

	private boolean approaching = false;

	private int maxAmount;

	private String inputText;

	private int frameCount = 0;

	private int action = 0;

	private boolean encountered = false;

	private String dialogText;

	private short cooldown;

	private Vector mana = new Vector();

	/**
	 * Forms hand the display back to this canvas through this reference.
	 */
	protected static GameScreen instance;
	public boolean inBossFight;

	/**
	 * Reads the pending key into frameCount without taking it; each state calls consumeKey(true)
	 * itself, so a state that returns first leaves the key pending for the next call.
	 */
	protected void handleKeyAction() {
		if ((frameCount = consumeKey(false)) == KEY_NONE
				|| GameScreen.enabled == false) {
			return;
		}

		action = defaultAction;

		// States 1 and 2 lead to 3, and 3 to 7, on any key.
		switch (ActionCodes.getState()) {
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
		case 3:
			consumeKey(true);
			ActionCodes.setState(7);
			needsRedraw = true;
			break;
		case 4:
			if (this.approaching || this.forceAdvance) {
				return; // ignore input
			}

			// Keys are ignored until repeatCount is back to -1, the value state 12 resets it to.
			if (player.repeatCount != -1) {
				return;
			}

			player.handleDirectionKey(frameCount, action);
			needsRedraw = true;

			switch (frameCount) {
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
			if (inputLocked) {
				return;
			}
			actionHandler.handleKey(frameCount, action);
			// Leaving needs the text at its end unless -7 is pressed, which leaves at once and
			// sets battleStarted.
			if ((frameCount == -6 || action == 8)
					&& actionHandler.atEnd) {
				ActionCodes.setState(11);
			} else if (frameCount == -7) {
				battleStarted = true;
				ActionCodes.setState(11);
			}
			needsRedraw = true;
			break;
		case 6:
			consumeKey(true);
			handleKeyCommand(frameCount, action);
			needsRedraw = true;
			break;
		case 7:
			consumeKey(true);

			if (frameCount == KEY_NONE || inputLocked) {
				return;
			}

			// The -6 soft key is mapped to action 8 so it runs the same branch as select.
			if (frameCount == -6)
				action = 8;
			if (frameCount == -7)
				midlet.destroyApp(false);

			switch (action) {
			case 1:
				// Adding 5 before % keeps the result non-negative, since Java's % follows the sign
				// of the dividend: 0 wraps to 4.
				frameIndex = (byte) ((frameIndex - 1 + 5) % 5);
				break;
			case 6:
				frameIndex = (byte) ((frameIndex + 1) % 5);
				break;
			case 8:

				switch (frameIndex) {

				case 0: // 新游戏

					player = new Player2(assets.getImage(4), 20, 40);
					player.opponent = new Fighter(assets.getImage(5), 5, 0, 0);
					player.prepareBattleData();
					// The new opponent starts at full power.
					player.opponent.hp = player.opponent.getPower();
					player.setPosition(60, 40);
					enterState(9);
					break;
				case 1:
					background.hero = player;
					// Progress containers are replaced before loading so nothing from the previous
					// session remains.
					actionCodes = new short[16];
					flags = new boolean[14];
					bagItems = new Vector(3);
					enemyList = new Vector(3);
					player = new Player2(assets.getImage(4), 20, 40);
					player.opponent = new Fighter(assets.getImage(5), 5, 0, 0);
					player.prepareBattleData();
					// Assigned again because player now refers to a new object.
					background.hero = player;
					// -1 means no save, 0 resumes at the saved spawn, 1 goes to state 29.
					int result = loadGame();
					switch (result) {
					case -1:
						showMessage("没有存档", -1, true);
						break;
					case 0:
						player.prepareBattleData();
						loadStageAsync(stageIndex, player, player.spawn.x,
								player.spawn.y, player.facing);
						soundPlayer.play(6);
						break;
					case 1:
						enterState(29);
						break;
					}
					break;
				case 2: // 声音设置...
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
			if (frameCount != KEY_NONE && !inputLocked) {
				// Closing is accepted only once cooldown has gone below zero.
				if ((frameCount == -6 || -7 == frameCount || action == 8)
						&& this.cooldown < 0) {
					ActionCodes.setState(ActionCodes.getPreviousState());
				}
				needsRedraw = true;
			}
			break;
		case 9: // name entry
			consumeKey(true);
			// Select is mapped to key 53 ('5') so both confirm through one branch.
			if (action == 8) {
				frameCount = 53;
			}
			switch (frameCount) {
			case -7:
				enterState(7);
				break;
			case -6:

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
							// isNameValid takes no argument; the typed name is stored in
							// player.playerName first.
							if (isNameValid() == false) {
								Alert a = new Alert("输入无效",
										"你的输入无效，有效输入为5个汉字或10个英文字母",
										null, AlertType.ERROR);
								a.setTimeout(Alert.FOREVER);
								// The alert stays until dismissed, then the form returns for
								// another try.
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
		case 10:
			consumeKey(true);
			inputHandler.handleKey(frameCount, action);
			if (frameCount == -7) {
				ActionCodes.setState(ActionCodes.getPreviousState());
			}
			needsRedraw = true;
			break;
		case 12:
			ActionCodes.setState(11);
			if (actionCodes[0] == 4) {
				background.animating = false;
				player.setActive(true);
				player.setPosition(60, 40);
				player.setDirection((byte) 1);
				player.repeatCount = -1;
				centerCameraOnTarget();
			}
			needsRedraw = true;
			break;
		case 13:
			consumeKey(true);
			if (frameCount == -6) {
				action = 8;
			}
			if (frameCount == -7) {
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
			handleMenuKey(frameCount, action);
			break;
		case 15: // distribute attribute points
			if (frameCount == KEY_NONE) {
				return;
			}
			consumeKey(true);
			if (frameCount == -7 || frameCount == -6) {
				// Snapshot taken on leaving; the refund branch below lowers a stat only while it
				// stays above these values and only while magicPoints is below maxMagicPoints.
				player.maxMagicPoints = player.magicPoints;
				level = player.rollDamage();
				minMana = (byte) player.rollDefense();
				minStat = (byte) (player.baseDef + player.defenseBonus);
				player.turnState = 0;
				ActionCodes.setState(19);
				needsRedraw = true;
			}
			if (player.magicPoints > 0) {
				switch (action) {
				case 1:
					switch (menuMode) {
					case 0:
						player.baseAtk++;
						break;
					case 1:
						player.baseMagic++;
						break;
					case 2:
						player.baseDef++;
						break;
					}
					player.magicPoints--;
					if (player.magicPoints == 0) {
						// Once no points remain, the stat cursor is cleared.
						menuMode = -1;
					}
					break;
				case 2:
					// menuMode starts at -1 with no stat selected; adding 3 keeps the dividend
					// non-negative, so -1 steps up to 1 and down to 0.
					menuMode = (byte) ((menuMode - 1 + 3) % 3);
					break;
				case 5:
					menuMode = (byte) ((menuMode + 1) % 3);
					break;
				case 6:
					if (player.magicPoints < player.maxMagicPoints) {
						switch (menuMode) {
						case 0:
							if (player.baseAtk > level) {
								player.baseAtk--;
								player.magicPoints++;
							}
							break;
						case 1:
							if (player.baseMagic > minMana) {
								player.baseMagic--;
								player.magicPoints++;
							}
							break;
						case 2:
							if ((player.baseDef + player.defenseBonus) > minStat) {
								player.baseDef--;
								player.magicPoints++;
							}
							break;
						}
					}
					break;
				}
			}
			break;
		case 16:
			consumeKey(true);

			navigateItems(frameCount, action, player.items);
			break;
		case 17:
			consumeKey(true);
			if (frameCount != -7 && frameCount != -6 && action != 8) {
				return;
			}
			enterState(7);
			needsRedraw = true;
			break;
		case 18:
			consumeKey(true);
			break;
		case 19:
			consumeKey(true);
			if (frameCount == -6) {
				action = 8;
			}
			if (frameCount == -7) {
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
			needsRedraw = true;
			// The lock is checked before consumeKey(true) is called, unlike states 5 and 7, so a
			// key pressed while input is locked is left pending here.
			if (frameCount == KEY_NONE || inputLocked) {
				return;
			}
			consumeKey(true);
			if (frameCount == -6) {
				action = 8;
			}
			if (frameCount == -7) {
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
				// Column 0 targets the player and column 1 the opponent; the index passed to
				// useItem matches the column.
				Fighter ft = null;
				int i = 0;
				if(column == 0){
					ft = player;
					i = 0;
				}
				if(column == 1){
					ft = player.opponent;
					i = 1;
				}
				try {
					if(ft != null){
						byte itemType = selectedItem.item.getByte(1);
						int result = player.useItem(ft, selectedItem, (byte) i);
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
								// Gives one of items 41 to 43 with a count of 99.
								int rand = Math.abs(new Random().nextInt()) % 3;
								KeyValueTable template = assets.getItem(41 + rand);
								player.addItemSlot(new ItemSlot(template, (short) 99));
								showMessage(new StringBuffer("得到").append(template.getString(2)).toString(), -1, true);
								break;
							
							}
							// Leaves the action switch so the error messages below are shown only
							// for a nonzero result.
							break;
						}
						// -1 means unusable: equipment types 20 to 34 report the level from byte
						// 4, anything else is a treasure; -2 has its own message; any other
						// nonzero result means out of stock.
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
		case 22:
			if (frameCount == KEY_NONE || !enabled) {
				return;
			}
			needsRedraw = true;
			consumeKey(true);
			if (frameCount == -7) {
				ActionCodes.setState(6);
				return;
			}
			navigateItems(frameCount, action, filtered);
			if ((frameCount == -6 || action == 8) && selectedItem != null) {
				ActionCodes.setState(6);
				// Types up to 15 target the party; the loop overwrites on each living member, so
				// the last living one is chosen, and if all are dead the previous selection stays.
				if (selectedItem.item.getByte(1) <= 15) {
					gamePhase = 4;
					Fighter[] members = getFighters(1);
					for (int i = 0; i < members.length; i++) {
						if (!members[i].dead) {
							activeUnit = selectedMember = members[i];
						}
					}
				} else {
					gamePhase = 64;
					selectedMember = getFighters(2)[0];
				}
			}
			break;
		case 23:
			consumeKey(true);
			if (frameCount == KEY_NONE || inputLocked) {
				return;
			}
			if (frameCount == -7) {
				ActionCodes.setState(26);
			}
			moveSelection(itemsForSale);
			if (action == 8) {
				// cursor holds the item picked from itemsForSale; crafting needs it together with
				// animator.
				cursor = selectedItem;
				ActionCodes.setState(26);
			}
			needsRedraw = true;
			break;
		case 24:
			consumeKey(true);
			if (frameCount == KEY_NONE || inputLocked) {
				return;
			}
			if (frameCount == -7) {
				ActionCodes.setState(26);
			}
			needsRedraw = true;
			moveSelection(inventory);
			if (action == 8 || frameCount == -6) {
				this.animator = selectedItem;
				ActionCodes.setState(26);
			}
			break;
		case 25: // enter amount
			if (frameCount == KEY_NONE || inputLocked) {
				return;
			}
			consumeKey(true);
			if (frameCount == -7) {
				amount = 0;
				ActionCodes.setState(26);
			}
			// digit keys '0'..'9'
			if (frameCount >= 48 && frameCount <= 57) {
				// Builds the amount one decimal digit at a time and caps it at the player's gold,
				// e.g. gold 250 and keys 3, 0, 0 give 3, 30, then 300 capped to 250.
				amount = (amount * 10) + frameCount - 48;
				if (amount > player.gold) {
					amount = player.gold;
				}
			}
			// Key code 56 ('8') never confirms here, so it only adds a digit.
			if ((action == 8 && frameCount != 56)
					|| frameCount == -6) {
				ActionCodes.setState(26);
			}
			needsRedraw = true;
			break;
		case 26: // talisman crafting
			consumeKey(true);
			if (frameCount == KEY_NONE || inputLocked) {
				return;
			}
			if (frameCount == -6) {
				// Created before the material check; resolveEncounter marks a failed attempt with
				// a negative count.
				craftResult = new ItemSlot(new KeyValueTable(), (short) 0);

				if (cursor == null || animator == null) {
					showMessage("缺少炼符材料", -1, true);
					return;
				}
				this.resolveEncounter(cursor, animator, amount, craftResult); // 尝试制作
				// Materials and amount are cleared after every attempt, whether it succeeds or
				// fails.
				cursor = null;
				animator = null;
				amount = 0;
				if (craftResult.count < 0) {
					showMessage("炼符失败", -1, true);
				} else {
					player.addItemSlot(craftResult);
					showMessage("得到"+craftResult.item.getString(2)+craftResult.count, -1, true);
				}
			}
			if (frameCount == -7) {
				ActionCodes.setState(11);
			}
			// materialIndex 0, 1 and 2 open the shop list, the inventory and the amount entry.
			if (action == 6 && materialIndex < 2) {
				materialIndex++;
			}
			if (action == 1 && materialIndex > 0) {
				materialIndex--;
			}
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
		case 27:
			consumeKey(true);
			if (frameCount == -6 || action == 8) {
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
			if (frameCount == -7) {
				ActionCodes.setState(11);
			}
			needsRedraw = true;
			break;
		case 28:
			if (frameCount == KEY_NONE || inputLocked) {
				return;
			}
			consumeKey(true);
			if ((frameCount == -6) || (-7 == frameCount)
					|| (action == 8)) {
				enterState(7);
			}
			needsRedraw = true;
			break;
		case 29:
			consumeKey(true);
			if (frameCount == KEY_NONE || inputLocked) {
				return;
			}
			if ((frameCount == -6) || (-7 == frameCount)
					|| (action == 8)) {
				enterState(7);
			}
			needsRedraw = true;
			break;
		case 30: // password of the previous episode
			consumeKey(true);
			if (action == 8) {
				frameCount = 53;
			}
			switch (frameCount) {
			case -7:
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
					// Cleared so a later visit asks for the password again.
					inputText = null;
					return;
				}
				break;
			}
			// The password form opens on any key except -7 until loadPasscode accepts an entry; -7
			// skips it and starts stage 1 at (120, 140).
			if (inputText == null && frameCount != -7) {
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
}
