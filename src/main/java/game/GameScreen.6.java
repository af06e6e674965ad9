package game;

import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable {

   public Resources assets;

   protected Background background;

   protected MonsterFactory monsterFactory;

   public Player2 player;

   protected int screenWidth;
   protected int screenHeight;

   private boolean needsRedraw = false;

   private boolean battleStarted = false;

   private short iceLevel;

   private short armorCount;

   private short bootCount;

   private short earthLevel;

   private byte difficulty = 1;

   private short pendingAction;

   private short[] actionCodes;
   private short bonus;
   private Rect hitBox = new Rect(140, 90, 90, 50);

   public short gamePhase = -1;

   private Vector enemyList;

   /**
    * 静态场景
    */
   private Image backBuffer;

   private Fighter currentScreen;

   private boolean showMenu;

   private byte menuMode = -1;

   private ItemSlot animator;

   private byte mapId;

   private boolean forceAdvance;

   private boolean approaching = false;

   private int score;

   private int maxAmount;

   private int bonusCount;

   private int endY;

   private int slope = 1;

   private int frameCount = 0;
   private boolean encountered = false;

   private short[][] spawnPositions = {{40, 320}, {270, 30}, {50, 190}, {50, 170}, {110, 50}, {80, 280}, {290, 210},
           {220, 40}, {160, 200}, {180, 120}, {180, 120}};

   private boolean moveRequested;

   private byte forwardStep;

   private TextBox dialogBox;

   private boolean dialogVisible;

   private String dialogText;

   private byte choiceIndex;

   private byte choiceCount;

   public void drawLabels(Graphics g, String leftText, String rightText, byte slotFlags) {
      int oldX = g.getTranslateX();
      int oldY = g.getTranslateY();
      int oldClipX = g.getClipX();
      int oldClipY = g.getClipY();
      int oldClipW = g.getClipWidth();
      int oldClipH = g.getClipHeight();
      // Translating by the negative of the current offset puts drawing at absolute screen
      // coordinates. Translation and clip are put back at the end, so callers keep their own.
      g.translate(0 - oldX, 0 - oldY);
      // Drawing is limited to the 28-pixel band from y 180 to 208. Bit 1 draws the left label and
      // bit 2 draws the right one.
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
      int oldX = g.getTranslateX();
      int oldY = g.getTranslateY();
      int oldClipX = g.getClipX();
      int oldClipY = g.getClipY();
      int oldClipW = g.getClipWidth();
      int oldClipH = g.getClipHeight();
      g.translate(0 - oldX, 0 - oldY);
      g.setClip(0, 0, screenWidth, screenHeight);
      if ((buttonMask & 1) == 1) {
         // 20 is Graphics.TOP | Graphics.LEFT (16 + 4).
         drawClipped(Resources.getInstance().getImage(1), g, 82, 185, 64, 78, 12, 8, 20);
      }
      if ((buttonMask & 2) == 2) {
         drawClipped(Resources.getInstance().getImage(1), g, 82, 194, 76, 78, 12, 8, 20);
      }
      g.translate(oldX - g.getTranslateX(), oldY - g.getTranslateY());
      g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
   }

   private void drawPanel(Graphics g, int x, int y) {
      int oldX = g.getTranslateX();
      int oldY = g.getTranslateY();
      g.translate(x - oldX, y - oldY);
      g.setColor(0, 35, 170);
      // The outer frame lines stop 2 pixels short of each corner, and the single pixels fill the
      // diagonal, which gives rounded corners on a 114 x 44 panel.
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
      // The fill covers the 110 x 40 interior inside the two border rings.
      g.fillRect(2, 2, 110, 40);

      g.translate(oldX - g.getTranslateX(), oldY - g.getTranslateY());
   }

   private void processTurnState() {
      // repeatCount drives the walk cycle: -1 is idle, 0 starts a step, 1 continues it, and 2
      // decides whether to chain another. The animation index is animFrame * 3 plus 0, 1 or 2 for
      // the step frame.
      switch (player.repeatCount) {
         case -1: // 静止：重置动画
            player.setAnimation(player.animFrame * 3 + 1);
            break;
         case 0: // 决策：记录时间戳，发起移动
            player.frameCount3 = frameCount;
            // handleTap can set repeatCount below zero (off-grid or blocked), so it is checked
            // before the counter advances.
            handleTap(player.getPosition().left, player.getPosition().top, player.facing);

            if (player.repeatCount < 0) {
               endTurn();
               break;
            }

            player.setAnimation(player.animFrame * 3);
            player.repeatCount++;
            player.handleMoveCommand(player.facing);
            needsRedraw = true;
            break;
         case 1: // 移动：持续移动并刷新动画
            player.setAnimation(player.animFrame * 3 + 2);
            player.repeatCount++;
            player.handleMoveCommand(player.facing);
            needsRedraw = true;
            break;
         case 2: // 动画：检查是否允许移动
         {
            int clockMs = frameCount;
            // A step is chained only if frameCount is unchanged since the timestamp taken in state
            // 0, or if forceAdvance is set. A frameCount of -100 never matches.
            if (clockMs != -100 && player.frameCount3 == clockMs || forceAdvance) {
               handleTap(player.getPosition().left, player.getPosition().top, player.facing);
               if (player.repeatCount < 0) {
                  break;
               }
               player.setAnimation(player.animFrame * 3);
               player.repeatCount = 1;
               player.handleMoveCommand(player.facing);
            } else {
               player.setAnimation(player.animFrame * 3 + 1);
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
   public void handleTap(int cellX, int cellY, int pressed) {
      // Tile events are resolved in this order: the trigger hook, then the hit-box check, then the
      // walk-grid tile. A result other than -1 from triggerEvent consumes the tap, and nothing
      // else runs. The hit-box branch does not return, so the tile under the player is still
      // processed afterwards.
      String message = "";
      if (triggerEvent(cellX, cellY, pressed) != -1) {
         return;
      }

      if (actionCodes[0] == 4 && hitBox.intersects(cellX, cellY, 20, 40)) {
         pendingAction = 1;
         endTurn();
         enterState(11);
      }

      this.encountered = false;
      this.moveRequested = false;
      // Both flags are cleared on every tap, so an encounter or map change from an earlier tap
      // never carries over.
      byte[] tileOffset = background.toCellOffset(cellX, cellY, pressed);
      // walkGrid is indexed [row][column], so offset[0] is checked against the row length and
      // offset[1] against the row count. A cell outside the grid stops the walk and switches to
      // the idle frame.
      if (tileOffset[0] >= background.walkGrid[0].length || tileOffset[1] >= background.walkGrid.length
              || tileOffset[0] < 0 || tileOffset[1] < 0) {
         player.repeatCount = -1;
         player.setAnimation(player.animFrame * 3 + 1);
         return;
      }

      // A value of -1 ends the turn and 0 does nothing. Positive values are map objects. Other
      // negative values are events, exits or encounter zones.
      byte tileID = this.background.walkGrid[tileOffset[1]][tileOffset[0]];
      if (tileID == -1) {
         this.endTurn();
      } else if (tileID > 0) {
         switch (tileID) {
            case 120:
               if (actionCodes[0] == 2) {
                  actionCodes[0] = 3;
                  this.background.animating = false;
                  this.approaching = true;
                  this.score = player.getPosition().left;
                  this.maxAmount = player.getPosition().top;
                  this.bonusCount = 180;
                  this.endY = 80;
                  // This uses integer division, so the step is truncated toward zero. For example,
                  // with the player at (100, 160) it is (80 - 160) / (180 - 100) = -1.
                  int slopeStep = (endY - maxAmount) / (bonusCount - score);
                  slope = slope * slopeStep;
               }
               break;
         }
      } else if (tileID < 0) {
         int enemyKind = 1;
         switch (tileID) {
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
            case -62:
               moveRequested = true;
               forwardStep = 2;
               mapId = 2;
               break;
            case -61:
               moveRequested = true;
               forwardStep = 2;
               mapId = 2;
               break;
            case -60:
               moveRequested = true;
               forwardStep = 1;
               mapId = 2;
               break;
            case -59:
               moveRequested = true;
               forwardStep = 1;
               mapId = 2;
               break;
            case -58:
               moveRequested = true;
               forwardStep = 3;
               mapId = 2;
               break;
            case -57:
               moveRequested = true;
               forwardStep = 1;
               mapId = 3;
               break;
            case -56:
               moveRequested = true;
               forwardStep = 1;
               mapId = 3;
               break;
            case -55:
               moveRequested = true;
               forwardStep = 1;
               mapId = 3;
               break;
            case -54:
               moveRequested = true;
               forwardStep = 0;
               mapId = 4;
               break;
            case -53:
               moveRequested = true;
               forwardStep = 1;
               mapId = 1;
               break;
            case -52:
               // This exit stays blocked until actionCodes[0] is greater than 4.
               if (actionCodes[0] <= 4) {
                  this.endTurn();
                  showMessage("没有师傅的命令不许下山", -1, true);
                  break;
               }
               moveRequested = true;
               mapId = 2;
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
                  // The king variant replaces the normal bird only when the matching counter is
                  // exactly 28.
                  enemyKind = 9;
                  if (this.armorCount == 28) {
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
                  if (this.earthLevel == 28) {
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
                  if (this.iceLevel == 28) {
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
                  if (this.bootCount == 28) {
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
                  // If difficulty is not 1, 2 or 3, enemyKind keeps its default of 1 while the
                  // message still shows the difficulty number.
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

         if (this.encountered) {
            this.endTurn();
            this.enemyList.removeAllElements();
            // Only kinds 1, 7 and 16 can come in pairs, decided by the parity of the clock, so
            // roughly half the time. Every other kind is forced to an odd seed and always appears
            // alone.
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

         if (moveRequested) {
            this.endTurn();
            // Exit tiles -52 to -62 map to spawnPositions indexes 0 to 10, so the table needs one
            // entry per exit tile. For example, -57 gives index 5, which is (80, 280).
            int spawnIndex = Math.abs(tileID) - 52;
            loadStageAsync(mapId, player, this.spawnPositions[spawnIndex][0], this.spawnPositions[spawnIndex][1], this.forwardStep);
         }
      }
   }

   private void drawDialog(Graphics g) {
      int oldClipX = g.getClipX();
      int oldClipY = g.getClipY();
      int oldClipWidth = g.getClipWidth();
      int oldClipHeight = g.getClipHeight();
      int oldTranslateX = g.getTranslateX();
      int oldTranslateY = g.getTranslateY();
      // The dialog origin is (31, 55). drawPanel translates relative to the current offset, so the
      // panel also lands at absolute (31, 55).
      g.translate(31 - oldTranslateX, 55 - oldTranslateY);
      // The text box is created once and reused. Its margins and line gap are zeroed so the 100 x
      // 40 text area fits inside the panel.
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
      // Without the panel, the text is drawn in white directly over the scene.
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
      g.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      int startY = 0;
      // This makes 86 passes of a 176 x 2 strip from image 1, tiling rows 0 to 171 over the static
      // scene.
      for (int i = 0; i < 172 / 2; i++) {
         drawClipped(this.assets.getImage(1), g, 0, startY + i * 2, 0, 34, 176, 2, Graphics.TOP | Graphics.LEFT);
      }

      // The marker and health bar appear only when one of the phase bits 1, 2, 4 or 0x40 is set.
      if ((this.gamePhase & 1) != 0
              || (this.gamePhase & 2) != 0
              || (this.gamePhase & 4) != 0
              || (this.gamePhase & 0x40) != 0) {
         drawClipped(this.assets.getImage(1), g, currentScreen.getPosition().left + 3, currentScreen.getPosition().top - 13, 88, 78, 14, 8, Graphics.TOP | Graphics.LEFT);
         // 生命条
         g.setColor(0xff, 0, 0);
         if (!currentScreen.facingLeft) {
            // The bar is at most 20 pixels wide and uses integer division. For example, 30 of 120
            // HP gives 5 pixels.
            g.fillRect(currentScreen.getPosition().left, currentScreen.getPosition().top + 42, currentScreen.hp * 20 / currentScreen.stats.getMaxHp(), 2);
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

      if (showMenu) {
         String[] menuList = new String[3];
         // Entry 0 comes from skillNames. Entries 1 and 2 come from spellNames[1] and [2], so
         // spellNames[0] is not shown.
         menuList[0] = player.skillNames[Player2.sharedFlag];
         for (int i = 1; i < menuList.length; i++) {
            menuList[i] = player.spellNames[i];
         }
         // The checks are nested, so the locks accumulate. Below level 25 the last entry is
         // locked, below 18 the last two are locked, and below 13 all three are locked.
         if (player.level < 25) { // 25级啟用
            menuList[menuList.length - 1] = "未习得";
            if (player.level < 18) { // 18级啟用
               menuList[menuList.length - 2] = "未习得";
               if (player.level < 13) { // 13级啟用
                  menuList[menuList.length - 3] = "未习得";
               }
            }
         }
         // choiceCount is kept equal to the number of rows drawn, so the selection range matches
         // the menu.
         choiceCount = (byte) menuList.length;
         drawMenu(0 + 21, 168 + 21 - 36, menuList, g);
      }

   }

   private void drawMenu(int x, int y, String[] menuList, Graphics g) {

      Image img = this.assets.getImage(1);

      for (int i = 0; i < menuList.length; i++) {
         // Rows are 17 pixels apart over a 16-pixel background, leaving a 1-pixel gap. The
         // selected row gets white text.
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
      // Recovery is drawn green with "+", and damage red with "-". The previous color is restored
      // afterwards.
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
   private void renderToBuffer(boolean synchronous) {
      // The buffer is allocated once at the screen size and then reused on every call.
      if (this.backBuffer == null) {
         backBuffer = Image.createImage(screenWidth, screenHeight);
      }

      Graphics g = this.backBuffer.getGraphics();

      if (synchronous) {
         // drawItems is turned off only for a synchronous render and is set back to true after
         // every render.
         background.drawItems = false;
      }

      // 绘制背景到缓冲区
      drawBackground(g);

      // 恢复设置
      background.drawItems = true;
   }

}
