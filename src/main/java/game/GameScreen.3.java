package game;

import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends FullCanvas implements Runnable {
   public static final short PHASE_START = 1;
   private boolean needsRedraw = false;
   protected GameWorld background;
   protected int screenWidth;
   protected int screenHeight;
   public Player2 player;
   private boolean bonusGiven = false;
   public short gamePhase = -1;
   private int maxAmount;
   public static long frameCount2;
   private Vector bagItems;
   private Vector enemyList;
   private Vector elements = new Vector();
   private static final byte MODE_HELP = 7;
   private byte animTimer = -1;
   private Fighter activeUnit;
   private static final byte MODE_SAVE = 10;
   private Fighter currentScreen;
   private byte sceneId;
   public static boolean enabled = true;
   private ItemSlot selectedItem;
   private short selectedIndex;
   private short scrollOffset;
   private byte menuIndex = -1;
   private boolean approaching = false;
   private byte phase;
   private int score;
   private int bonusCount;
   private int endY;
   private int stepX = 1;
   private int slope = 1;
   private boolean levelUpPending;
   private short messageElapsed;
   private byte choice2;
   public boolean inBossFight;
   private byte idleCounter = 0;
   private boolean exitRequested = false;
   private short[] actionCodes;
   private boolean elementOverflow;
   private boolean hasMissingStone;
   private String itemName;
   private short pendingAction;
   private short pendingLevel;
   private boolean dialogOpen;
   private short facing;
   private byte cursorCol = 0;

   private void drawFighter(Graphics graphics, Fighter fighter, boolean highlight) {
   }

   private void refresh() {
   }

   /**
    * This draws a dark outer border and a light inner border with cut corners, then fills only the
    * 106x101 interior, so the fill never covers the border lines.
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

   private Vector getStoneItems() {
      Vector vector = new Vector();

      for(int i = 0; i < this.player.items.size(); ++i) {
         ItemSlot slot = (ItemSlot)this.player.items.elementAt(i);
         byte type = slot.item.getAttribute(1);
         // Both ranges are inclusive, and the result keeps the order of player.items.
         if(type >= 35 && type <= 44 || type >= 48 && type <= 52) {
            vector.addElement(slot);
         }
      }

      return vector;
   }

   private Vector getConsumableItems() {
      Vector vector = new Vector();

      for(int i = 0; i < this.player.items.size(); ++i) {
         ItemSlot slot = (ItemSlot)this.player.items.elementAt(i);
         byte type = slot.item.getAttribute(1);
         if(type >= 1 && type <= 5 || type >= 20 && type <= 34) {
            vector.addElement(slot);
         }
      }

      return vector;
   }

   // keyCode -6 and -7 are the left and right soft keys; action 8 is FIRE
   private void handleItemMenuKey(int keyCode, int action, Vector items) {
      // FIRE is handled as the left soft key. The right soft key returns to state 4 without moving
      // the cursor.
      this.needsRedraw = true;
      if(action == 8) {
         keyCode = -6;
      }

      if(keyCode == -6) {
         if(this.selectedItem == null) {
            this.showMessage("\u4f60\u73b0\u5728\u6ca1\u6709\u7269\u54c1\u53ef\u4ee5\u4f7f\u7528", -1, true);
            return;
         }

         // After state 20, the selection is re-read because the list may have shrunk. The index
         // steps back one, and if it is still out of range the selection becomes null.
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
            // The list window shows four rows, so it scrolls once the cursor is more than 3 rows
            // below scrollOffset.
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
      // A null or empty name is invalid. Only characters above 0x80 count double, so "ab" plus two
      // such characters gives 6.
      if(this.player.name != null && !this.player.name.equals("")) {
         char[] chars = this.player.name.toCharArray();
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
      // This counter is static, so it is shared by every instance.
      ++frameCount2;
      switch(ActionCodes.getState()) {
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
      case 4:
         if(this.levelUpPending) {
            this.showMessage("\u5341\u5a18\u5347\u5230" + this.player.level + "\u7ea7\u4e86", -1, true);
            this.levelUpPending = false;
         } else if(this.elementOverflow) {
            this.elementOverflow = false;
            boolean levels1 = true;
            int[] items = new int[5];

            // This checks item ids 35 to 39. Only when all five are held with a count of at least
            // 7 is action 15 queued.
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
            if(!this.dialogOpen) {
               this.dialogOpen = true;
               this.showMessage("\u5f97\u5230" + this.itemName, -1, true);
            } else {
               this.hasMissingStone = false;
               this.endTurn();
               if(this.choice2 == 1) {
                  this.pendingAction = 12;
               } else if(this.choice2 == 4) {
                  this.pendingAction = 13;
                  this.actionCodes[0] = 12;
               }

               this.enterState(11);
            }
         }

         // showSpecial is recomputed every tick from actionCodes[0], so it never outlives that
         // code.
         if(this.actionCodes[0] == 4) {
            this.background.showSpecial = true;
         } else {
            this.background.showSpecial = false;
         }

         this.processTurnState();
         if(!this.approaching) {
            this.centerCameraOnTarget();
         } else {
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
         if(this.actionCodes[0] == 2) {
            this.background.animating = true;
            this.needsRedraw = true;
            this.background.markCell(70, 70, -120);
         }

         if(this.player.lostBattle) {
            this.player.lostBattle = false;
            this.pendingAction = 11;
            this.enterState(11);
         }
         break;
      case 6:
         this.needsRedraw = true;

         Fighter[] members;
         int member1;
         Fighter unit1;
         for(member1 = 0; member1 < this.bagItems.size(); ++member1) {
            unit1 = (Fighter)this.bagItems.elementAt(member1);
            unit1.update();
         }

         for(member1 = 0; member1 < this.enemyList.size(); ++member1) {
            unit1 = (Fighter)this.enemyList.elementAt(member1);
            unit1.update();
         }

         if(this.activeUnit != null && this.activeUnit.finished && this.gamePhase != 4) {
            enabled = true;
            this.gamePhase = 2;
            members = this.getAvailableMembers(1);
            if(members != null) {
               // Adding the list length before the modulo keeps the result in range even when
               // sceneId starts at -1. With 3 members, sceneId 2 gives (2+1+3)%3 = 0, and -1 gives
               // 0.
               this.sceneId = (byte)((this.sceneId + 1 + members.length) % members.length);
               this.currentScreen = this.getAvailableMembers(1)[this.sceneId];
               this.activeUnit = this.currentScreen;
            }
         }

         try {
            members = this.getAvailableMembers(1);
            Fighter[] enemies;
            // animTimer -1 means no handover is counting down, and bit 8 of gamePhase marks the
            // enemy side's turn. A new round is checked only when neither is set.
            if(this.animTimer == -1 && (this.gamePhase & 8) == 0) {
               boolean allFinished = true;

               for(member1 = 0; member1 < members.length; ++member1) {
                  allFinished = allFinished && members[member1].finished;
               }

               // Once every member has acted, their flags are cleared and input is disabled until
               // advanceAnimTimer hands the turn to the enemies ten ticks later.
               if(allFinished) {
                  for(member1 = 0; member1 < members.length; ++member1) {
                     members[member1].finished = false;
                  }

                  this.animTimer = 0;
                  enabled = false;

                  for(member1 = 0; member1 < members.length; ++member1) {
                     members[member1].tickTimers();
                  }

                  // While guarding, each round costs one action point. A round that starts at zero
                  // or below marks the battle lost instead.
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
            if((this.gamePhase & 8) != 0) {
               enemies = this.getAvailableMembers(2);
               // cursorCol counts the enemies that have finished and is also the index of the next
               // enemy to attack, so enemies act in list order.
               this.cursorCol = 0;

               for(member1 = 0; member1 < enemies.length; ++member1) {
                  if(enemies[member1].finished) {
                     ++this.cursorCol;
                  }
               }

               // All enemies are done, so the turn returns to the first member and the enemy
               // timers advance once.
               if(this.cursorCol == enemies.length) {
                  enabled = true;
                  this.gamePhase = 2;
                  this.currentScreen = members[0];
                  this.animTimer = -1;

                  for(member1 = 0; member1 < enemies.length; ++member1) {
                     enemies[member1].tickTimers();
                  }

                  // On a lost battle, fallen party members come back with 1 hp before the map is
                  // reloaded. The early return skips the win and loss checks below.
                  if(this.player.lostBattle) {
                     this.player.stage = 0;

                     Fighter fighter1;
                     for(member1 = 0; member1 < this.bagItems.size(); ++member1) {
                        fighter1 = (Fighter)this.bagItems.elementAt(member1);
                        if(fighter1.hp <= 0) {
                           fighter1.hp = 1;
                           fighter1.setAlive(true);
                           fighter1.actionDone = false;
                        }
                     }

                     ActionCodes.setState(4);
                     this.player.loadMap();
                     this.background.setViewport(this.player.targetX, this.player.targetY, this.screenWidth, this.screenHeight);
                     this.actionCodes[0] = 13;
                     this.needsRedraw = true;
                     return;
                  }

                  for(member1 = 0; member1 < enemies.length; ++member1) {
                     enemies[member1].finished = false;
                  }
               } else {
                  if(this.getAvailableMembers(1) == null) {
                     if(!this.player.escaping && !this.player.guarding) {
                        this.enterState(17);
                     } else {
                        this.enterState(28);
                     }

                     this.needsRedraw = true;
                     return;
                  }

                  // The target is always the first available member.
                  enemies[this.cursorCol].startAttack(members[0]);
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         this.needsRedraw = true;
         if(this.getAvailableMembers(1) == null) {
            if(!this.player.escaping && !this.player.guarding) {
               this.enterState(17);
            } else {
               this.enterState(28);
            }

            this.needsRedraw = true;
            return;
         } else if(this.getAvailableMembers(2) == null) {
            if(!this.player.escaping && !this.player.guarding) {
               this.computeElementTotals();
               this.enterState(14);

               Fighter fighter;
               for(int i = 0; i < this.bagItems.size(); ++i) {
                  fighter = (Fighter)this.bagItems.elementAt(i);
                  if(fighter.hp <= 0) {
                     fighter.hp = 1;
                     fighter.setAlive(true);
                     fighter.actionDone = false;
                  }
               }

               this.needsRedraw = true;
               return;
            }

            this.enterState(29);
            this.needsRedraw = true;
            return;
         }
      // If both sides still have members, case 6 falls through to here and ends the tick.
      default:
         break;
      case 7:
         this.needsRedraw = true;
         break;
      case 8:
         this.needsRedraw = true;
         // The message timeout runs only while pendingLevel is positive. Once messageElapsed
         // exceeds it, the previous state is restored and both values become -1.
         if(this.pendingLevel > 0) {
            if(this.messageElapsed > this.pendingLevel) {
               this.pendingLevel = -1;
               ActionCodes.setState(ActionCodes.getPreviousState());
               this.needsRedraw = true;
               this.messageElapsed = -1;
            } else {
               ++this.messageElapsed;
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
      case 18:
         // In a boss fight, this state exits to state 4 after more than 5 ticks.
         if(this.inBossFight && this.idleCounter > 5) {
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

   private void centerCameraOnTarget() {
      Rect target = this.player.getPosition();
      this.clampCamera(target.left, target.top);
   }

   /**
    * The target's top-left is offset by 10 and 30 to get the centre. The viewport leaves out 16
    * pixels of screen height and is kept inside 0..390 on both axes. For example, vw 176 and x 300
    * give cellX 310; 310 + 88 > 390, so cameraX = 214.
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
    * After ten ticks, the enemies' turn begins (gamePhase 8), and cursorCol is reset so the first
    * enemy acts first.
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

}
