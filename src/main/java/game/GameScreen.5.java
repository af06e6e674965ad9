package game;

import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable
{	
	public static long frameCount2;
	
	public boolean running = false;
	private boolean needsRedraw = false;
	private boolean blinkOn;
	
	public static short[][] slotPositions = new short[][]{ {190, 270, 1}, {40, 300, 1}, {330, 30, 1}, {300, 280, 1}, {370, 270, 1}};
	
	public ResourceLoader assets;
	protected GameWorld background;
	public Player2 player;
	protected int screenWidth;
	protected int screenHeight;
	
	private int action = 0;
	
	private final static byte MODE_BATTLE = 3;
	private byte choice2;
	private Vector elements = new Vector();
	private short baseValue;
	private short cameraY;
	
	public static boolean enabled = true;
	
	private Vector filtered;
	private ItemSlot selectedItem;
	private short selectedIndex;
	private short scrollOffset;
	private TextBox itemInfo;
	private byte menuMode = -1;
	private boolean skillLearned;
	
	private byte column = 0;
	private byte columns = 2;
	private byte materialIndex;
	private int amount;
	private ItemSlot cursor;
	private Vector itemsForSale;
	private ItemSlot animator;
	private Vector inventory;
	private boolean soundEnabled = true;
	private int counter;
	private int frameIndex;
	private boolean approaching = false;
	private short cursor2;
	private short refineLoss;
	private boolean levelUpPending;
	
	/**
	 * Draws one row as two outlined boxes: a label cell spanning x 13 to 49 and a value cell
	 * spanning x 53 to 162, each 19 pixels tall starting at y.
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
	
	private void drawMaterialPanel(Graphics g) {
		drawFrame(g);
		drawLabels(g, "炼符", "离开", (byte)3);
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
			var2 = cursor.item.getLabel(2);
		}

		g.drawString(var2, 57, 18, 20);
		String var3 = "请选择材料";
		if (animator != null) {
			var3 = animator.item.getLabel(2);
		}

		g.drawString(var3, 57, 52, 20);
		g.drawString("" + amount, 57, 85, 20);
		
		g.setColor(225, 140, 0);
		// Redraws the label of the active row in orange over the black copy drawn above, so
		// materialIndex 0, 1 and 2 highlight the rows at y 18, 52 and 86. Any other value leaves
		// every label black.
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
		drawMaterialPanel(g);
		// The panel offset of 0 here and 34 in drawInventoryScreen matches the 34 pixel spacing of
		// the slot rows at 15, 49 and 83.
		drawPanelFrame(g, 0);
		drawItemList(g, 58, 16, 5, (int)scrollOffset, (int)selectedIndex, itemsForSale);
	}
	
	private void drawItemList(final Graphics g, int x, int y, int rows, int scrollPos, int selectedIndex, Vector itemList) {
		int origTx = g.getTranslateX();
		int origTy = g.getTranslateY();
		
		// Translating by the difference from the current translation puts the origin at absolute
		// (x, y), whatever translation the caller had. The matching translate below only restores
		// it if nothing else translates in between.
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
			// Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), the same anchor used for the
			// text throughout this class.
			g.drawString(slot.item.getLabel(2), 2, 3 + (rowCount * 18), 20);
			endIndex++;
			rowCount++;
		}
		
		g.translate(origTx - x, origTy - y); // move to origin
	}

	/**
	 * Action codes 1 and 2 move the selection up and 5 and 6 move it down. The index never leaves
	 * 0 to size-1. A redraw is requested even when the selection did not move.
	 */
	private void moveSelection(Vector list) {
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
				// Keeps at most four rows, scrollOffset to scrollOffset+3, in view. For example,
				// with scrollOffset 0, moving to index 4 gives 4 - 0 > 3, so the view scrolls to
				// 1.
				if (selectedIndex-scrollOffset > canvasItemsShown) 
					++scrollOffset;

			}
			break;
		}

		needsRedraw = true;
	}
	
	private void drawInventoryScreen(Graphics g) {
		drawMaterialPanel(g);
		drawPanelFrame(g, 34);
		drawItemList(g, 58, 50, 5, (int)this.scrollOffset, (int)this.selectedIndex, this.inventory);
	}
	
	private void drawConfirmDialog(Graphics g) {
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
		Vector itemsToShow = null;

		if (use) {
			// The filtered list is rebuilt on every paint, so it always reflects the current
			// inventory.
			refreshFilteredList();
			itemsToShow = this.filtered;
		} else {
			itemsToShow = this.player.inventory;
		}

		drawFrame(g);
		drawButtons(g, MODE_BATTLE);
		drawFrameBox(g, 12, 10, 150, 76);
		drawLabels(g, "使用", "返回", (byte)MODE_BATTLE);
		drawButtons(g, MODE_BATTLE);
		if (this.selectedItem != null) {
			if (itemInfo == null) {
				itemInfo = new TextBox();
			}
			
			itemInfo.marginBottom = itemInfo.marginTop = itemInfo.marginRight = itemInfo.marginLeft = 0;
			itemInfo.centered = false;
			itemInfo.showHint = false;
			itemInfo.setText(selectedItem.item.getLabel(3), (short)150, (short)59);
			itemInfo.paint(g, 15, 14);
		} else {
			g.drawString("你还没有任何物品呢", 15, 14, 20);
		}
		
		//draw item names
		int rowsShown = 0;

		// Skipped kinds do not advance rowsShown, so later items move up into the free rows. In
		// use mode the loop can therefore walk past more than four entries.
		for (int i = scrollOffset; i < itemsToShow.size() && rowsShown < 4; i++) {
			ItemSlot slot = (ItemSlot) itemsToShow.elementAt(i);
			short count = slot.count;
			byte kind = slot.item.getKind(1);
			
			// when using, skip kinds above 17
			if (use && kind > 17) {
				continue;
			} 

			// color special items in different ways
			if (i == selectedIndex) {
				g.setColor(225, 140, 0);
			} else {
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
			g.drawString(this.assets.getItem(kind).getLabel(2) + ":", 13, 96 + 18*rowsShown, 20);
			String countStr = ""+count;
			g.drawString(countStr, 104, 96 + 18*rowsShown, 20); 
			rowsShown++;
		}
	}
	
	private void drawMenu(Graphics g, int menuMode)
	{		
		drawFrame(g);
		
		if(menuMode == 1)
			drawLabels(g, "查看", "返回", (byte)3);
		
		if(menuMode == 2)
			drawLabels(g, "确定", "返回", (byte)3);
		
		drawFrameBox(g, 13, 20, 150, 45);
		drawClipped(this.assets.getImage(1), g, 20, 10 + column * 55, 88, 78, 14, 8, 20);
		drawClipped(this.assets.getImage(3), g, 16, 26 , 252, 0, 28, 28, 20);

		g.drawString(player.playerName + " " + player.level + "级", 47, 22,20);

		g.drawString("玉虚宫优秀弟子", 47, 40, 20);

		// Multiplying before dividing keeps the fraction. For example, hp 50 of power 100 gives 50
		// * 29 / 100 = 14 pixels inside the 30 pixel outline. getPower() must not be zero.
		int hpBarWidth = player.hp * 29 / player.getPower();
		g.setColor(255, 0, 0);
		g.fillRect(17, 55, hpBarWidth, 2);
		g.setColor(0);
		g.drawRect(16, 54, 30, 3);
		g.setColor(0);

		int mpBarWidth = player.defense * 29 / (player.baseDef + player.defenseBonus);
		g.setColor(0, 0, 255);
		g.fillRect(17, 60, mpBarWidth, 2);
		g.setColor(0);
		g.drawRect(16, 59, 30, 3);
		g.setColor(0);
		
		if(columns == 2)
		{	
			drawFrameBox(g, 13, 75, 150, 40);
			drawClipped(this.assets.getImage(3), g, 16, 81, 0, 0, 28, 28, 20);
			g.drawString("十娘 " + player.stage + "级", 47, 77, 20);
			g.drawString("哪咤的母亲", 47, 95, 20);

			int enemyHpWidth = player.opponent.hp * 29 / player.opponent.getPower();
			g.setColor(255, 0, 0);
			g.fillRect(17, 110, enemyHpWidth, 2);
			g.setColor(0);
			g.drawRect(16, 109, 30, 3);
		}
	}
	
	private void drawTriangle(Graphics g, int x, int y, int x1, int y1, int x2, int y2) {
		g.drawLine(x, y, x1, y1);
		g.drawLine(x, y, x2, y2);
		g.drawLine(x1, y1, x2, y2);
	}
	
	private void drawQuad(Graphics g, int x, int y, int x1, int y1, int x2, int y2, int x3, int y3) {
		g.drawLine(x, y, x1, y1);
		g.drawLine(x1, y1, x2, y2);
		g.drawLine(x2, y2, x3, y3);
		g.drawLine(x3, y3, x, y);
	}
	
	private void drawBackground(Graphics g)
	{
		g.fillRect(0, 0, 176, 208);
		this.background.paint(g, 0, 0);
	}
	
	
	private void applyRefine(int slot, int stage) {
		levelUpPending = false;
		// Stage 8 always takes the -7 path, whatever slot was passed in.
		if ( stage == 8) {
			slot = -7;
		}

		if (slot == -6 || slot == -7) {
			if (columns == 2) {
				// Splits baseValue between the player and the stage in proportion to stage /
				// (level + stage). For example, baseValue 100, stage 10, level 30 gives cursor2 =
				// 25 to the player and refineLoss = 75 to the stage.
				cursor2 = (short)(baseValue * this.player.stage / (this.player.level + this.player.stage));
				refineLoss = (short)(baseValue - cursor2);
				levelUpPending = this.player.gainStageExp(refineLoss);
			} else {				
				cursor2 = baseValue;
			}
			
			boolean levelUp = this.player.gainExp(cursor2);
			if (levelUp) {
				this.player.magicPoints += 5;
				// The maximum is reset to the new total, so a level-up also refills magicPoints to
				// full.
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
				player.loadMap();
				showMessage(text, -1, true);
			} else {

				player.state = 0;
				ActionCodes.setState(4);
				player.loadMap();
				background.setViewport(player.targetX, player.targetY, screenWidth, screenHeight);
				needsRedraw = true;
			}

			// The collected slots and the cameraY gold are granted on both the level-up and the
			// normal path.
			for (int i = 0; i < this.elements.size(); i++) {
				this.player.addItemSlot((ItemSlot) elements.elementAt(i));
			}

			this.player.gold += cameraY;
		}
	}
	
	private void drawOptionMenu(Graphics g, String[] items, int start, int x, int y, int delay) {
		if (soundEnabled) {
			// This writes the sound label into the caller's array, so it also replaces whatever
			// entry was at items[start].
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
		// The clip starts at -12 so the blinking arrow drawn at y -10 or -12 above the first item
		// stays visible.
		g.setClip(0, -12, screenWidth, itemHeight * items.length + 50);
		g.setColor(0);
		// Opening animation: counter grows by 3 per paint. Item 1 slides down to y 17 (counter 0
		// to 15), then item 2 slides to y 34 (counter 18 to 33). Once counter reaches 36, the
		// static rotating menu is drawn instead.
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

			// Toggles the arrows every delay frames; delay must be nonzero.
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

			for (int i = 0; i < 3; i++) {
				if (i == 0) {
					g.setColor(225, 140, 0);
				} else {
					g.setColor(0, 0, 0);
				}
				// Rotates the list so entry frameIndex sits in the top, highlighted row and the
				// others wrap around modulo items.length.
				drawButton(this.assets.getImage(1), 0, 0 + itemHeight * i, items[(frameIndex + i) % items.length], g);
			}
		}

		// Undoing the current translation rather than the one applied above restores the caller's
		// origin even if a nested draw moved it.
		g.translate(origTx - g.getTranslateX(), origTy - g.getTranslateY());//move to origin 
		g.setClip(origClipX, origClipY, origClipW, origClipH);
	}
	
	private void drawButton(Image image, int x, int y, String text, Graphics g) {
		drawClipped(image, g, x, y, 0, 94, 66, 16, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x + 8, y + 2, 20);
	}
	
	private void drawScrollBar(int x, Graphics g)
	{		
		// The caller's color is restored on exit.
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
	
	/**
	 * Saves and restores translation, clip and color so that callers can draw it in the middle of
	 * their own drawing. The border coordinates are fixed to a 176 by 208 layout, while the fill
	 * uses screenWidth and screenHeight.
	 */
	public void drawFrame(final Graphics g) {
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
}
