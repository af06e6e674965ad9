/*
 * Holds the hero's level, exp, stats, equipment and stacked inventory, plus a partner whose stats
 * are rebuilt from a stage table. Items flow through useItem, which refreshes set bonuses, finds
 * the stacked slot by id, applies healing, buffs or equipment, and drops the slot once its count
 * reaches zero. Attack and defence rolls combine base values, gear values from item key 10 or 11
 * and set bonuses, scaled while slow or poison timers run. Map movement, facing and battle entry
 * adjust the inherited Fighter position, image and state.
 */
package game;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Hero fighter. The partner's stats come from stageTable. Its equipment and set bonuses are
 * static, so every Player2 instance shares them.
 */
public class Player2 extends Fighter
{
  public String playerName = "名字";

  public int expRequired = 1500;

  public byte level = 10;

  public short maxHp = 510;

  public short baseSpirit = 26;
  public short baseAtk = 26;

  public short baseDefense = 26;

  public int gold = 1000;

  public static byte sharedFlag = 0;

  public short spiritBonus = 0;
  public short attackBonus2 = 0;

  public boolean guarding = false;
  public boolean inescapable = false;

  public byte actionPoints = 5;

  public boolean lostBattle = false;

  /**
   * Row index is level - 10, so the 18 rows cover levels 10..27, and the columns are the exp
   * threshold and max hp. gainExp checks the next row, so at level 10 it compares against 2100.
   */
  public int[][] levelTable = { 
    {1500, 510}, 
    {2100, 580}, 
    {2900, 650}, 
    {3900, 730}, 
    {5000, 810}, 
    {6600, 890}, 
    {8400, 980}, 
    {10500, 1070}, 
    {13000, 1160}, 
    {16000, 1250}, 
    {19500, 1350}, 
    {23400, 1450}, 
    {28000, 1550}, 
    {33100, 1660}, 
    {39100, 1770}, 
    {45700, 1880}, 
    {53100, 2190}, 
    {61500, 2310} };

  public byte[][] rangeTable = { 
    { 60, 40 }, 
    { 80, 50 } };

  public byte[] stepTable = { 13, 18, 25 };

  public byte[][] itemIdTable = { 
    {35, 37, 39, 41}, 
    {30} };

  public short magicPoints;
  public short maxMagicPoints;

  public short posX2;

  public short posY2;

  public short targetX;

  public short targetY;

  /**
   * Hero gear slots are filled by useItem with useType 0, and a piece being replaced goes back
   * into the inventory through addItem.
   */
  public KeyValueTable helmet;

  public KeyValueTable armor;

  public KeyValueTable boots; 
  public KeyValueTable accessory; 
  public KeyValueTable ring;
  public KeyValueTable weapon;

  public short extraHp = 0;
  public short extraMp = 0;

  public Vector inventory = new Vector(16);
  private static final byte defaultStep = 5;
  private static final byte defaultRange = 5;
  public static final byte ACTION_0 = 0;
  public static final byte ACTION_2 = 2;
  public static final byte ACTION_3 = 3;
  public static final byte ACTION_1 =1;
  /**
   * Holds values 0..3, set by handleDirectionKey and setDirection, which maps facing 0, 1, 2, 3 to
   * animFrame 2, 1, 0, 3.
   */
  public byte facing;
  public byte animFrame;
  /**
   * Set to 0 when a direction key matches the current facing, in place of turning.
   */
  public int repeatCount = -1;
  public int stepKey;
  public Fighter partner;
  public String[] skillNames = { "三昧真火", "雷动九天", "冰封万里", "天崩地裂" };

  public String[] spellNames = { "单体攻击", "补血咒", "乱七八糟" };

  /**
   * Row index is stage - 15, so the rows cover stages 15..25. The columns are exp threshold,
   * partner max hp (key 5), attack (key 3) and defence (key 4).
   */
  public int[][] stageTable = { 
    {6600, 890, 39, 39}, 
    {8800, 970, 42, 41}, 
    {11000, 1050, 42, 46}, 
    {13500, 1150, 45, 48}, 
    {16100, 1240, 50, 48}, 
    {19600, 1350, 51, 52}, 
    {23400, 1450, 55, 53}, 
    {28000, 1540, 58, 55}, 
    {33100, 1660, 60, 58}, 
    {39300, 1750, 61, 62}, 
    {45900, 2580, 64, 64} };

  /**
   * Valid range is 15..25, since every stageTable lookup uses stage - 15.
   */
  public byte stage = 15;

  public int stageExp = 6600;

  /**
   * Partner gear is filled by useItem with useType 1, and updatePartnerBonus derives
   * partnerAtkBonus and partnerDefBonus from it.
   */
  public static KeyValueTable partnerHelmet;

  public static KeyValueTable partnerArmor;

  public static KeyValueTable partnerRing;

  public static KeyValueTable partnerBoots; 
  public static KeyValueTable partnerWeapon;
  public static short partnerDefBonus;
  public static short partnerAtkBonus;
  public static boolean mapLoaded;

  public Player2(Image img, int x, int y)
  {
    super(img, 20, 40);
    // Uses the row for the current level, 10 by default, so maxHp and expRequired start at row 0's
    // 510 and 1500.
    this.maxHp = ((short) this.levelTable[(this.level - 10)][1]);
    this.expRequired = this.levelTable[(this.level - 10)][0];
    // Level is 10 here by default, so the magic pool starts at 0.
    this.magicPoints = (this.maxMagicPoints = (short)(byte)(5 * (this.level - 10)));
    this.hp = this.maxHp;
    // spirit holds the current spirit pool, capped at baseSpirit + spiritBonus.
    this.spirit = ((short) this.baseSpirit);
  }

  /**
   * Levels below 10 are raised to 10. Attack and defence are reset to 10.
   */
  public void setLevel(int level)
  {
    // Levels above 27 have no levelTable row, so the lookups below throw
    // ArrayIndexOutOfBoundsException.
    this.level = ((byte) (level < 10 ? 10 : level));
    this.maxHp = ((short) this.levelTable[(this.level - 10)][1]);
    this.expRequired = this.levelTable[(this.level - 10)][0];
    // Magic here is level * 5, so level 12 gives 60.
    this.magicPoints = (this.maxMagicPoints = (short)(this.level * 5));
    this.hp = this.maxHp;
    this.spirit = ((short) this.baseSpirit);
    this.baseAtk = 10;
    this.baseDefense = 10;
  }

  /**
   * Replaces the partner's stats object with values from the current stage row. stageExp is reset
   * to that row's threshold, so any progress past it is lost.
   */
  public void prepareBattleData()
  {
    // partner must already be set, and stage must be 15..25 or the row lookup throws.
    this.partner.stats = new GameParams();
    this.partner.stats.values = new Hashtable(3);
    // Keys 4 and 1 go in as Byte, key 5 as Short, and key 3 as a two-element short array holding
    // the attack value twice.
    this.partner.stats.values.put(new Byte((byte) 4), new Byte((byte) this.stageTable[(this.stage - 15)][3]));
    this.partner.stats.values.put(new Byte((byte) 5), new Short((short) this.stageTable[(this.stage - 15)][1]));
    this.partner.stats.values.put(new Byte((byte) 1), new Byte((byte) -1));
    this.partner.stats.values.put(new Byte((byte) 3), new short[] { (short) this.stageTable[(this.stage - 15)][2], (short) this.stageTable[(this.stage - 15)][2] });
    this.stageExp = this.stageTable[(this.stage - 15)][0];
    this.partner.isAlly = true;
  }

  public void handleDirectionKey(int keyCode, int keyGroup)
  {
    // First remaps the code by keyGroup: group 1 turns any code but 50 into 51, group 2 any code
    // but 52 into 49, group 5 any code but 54 into 57, and group 6 any code but 56 into 55, while
    // groups 3 and 4 keep the code.
    switch (keyGroup) {
    case 1:
      if (keyCode != 50)
        keyCode = 51;
      break;
    case 2:
      if (keyCode != 52)
        keyCode = 49;
      break;
    case 5:
      if (keyCode != 54)
        keyCode = 57;
      break;
    case 6:
      if (keyCode != 56)
        keyCode = 55;
      break;
    case 3:
      break;
    case 4:
    }
    // Codes 55, 57, 51 and 49 pick facing 2, 1, 0 and 3. Pressing the facing already held only
    // zeroes repeatCount and returns, and any other code, such as a 50 kept by group 1, reaches
    // setDirection with the facing unchanged.
    switch (keyCode)
    {
    case 55:
      if (this.facing == 2) {
        this.repeatCount = 0;
        return;
      }
      this.facing = 2;
      break;
    case 57:
      if (this.facing == 1) {
        this.repeatCount = 0;
        return;
      }
      this.facing = 1;
      break;
    case 51:
      if (this.facing == 0) {
        this.repeatCount = 0;
        return;
      }
      this.facing = 0;
      break;
    case 49:
      if (this.facing == 3) {
        this.repeatCount = 0;
        return;
      }
      this.facing = 3;
      break;
    case 52:
    case 53:
    case 54:
    case 56:
    }
    setDirection(this.facing);
  }

  public void tickTimers()
  {
    super.tickTimers();
  }

  public void resetFlags()
  {
    // Restores the per-turn defaults: guard and inescapable are cleared and action points go back
    // to five.
    this.guarding = false;
    this.inescapable = false;
    this.actionPoints = 5;
  }

  public void handleMoveCommand(int direction)
  {
    // Each direction moves 5 on both axes diagonally: 0 is (+5,-5), 1 is (+5,+5), 2 is (-5,+5) and
    // 3 is (-5,-5), and other values do nothing.
    switch (direction) {
    case 0:
      moveBy(5, -5);
      break;
    case 1:
      moveBy(5, 5);
      break;
    case 2:
      moveBy(-5, 5);
      break;
    case 3:
      moveBy(-5, -5);
    }
  }

  /**
   * Switches to state 1 with image 5. returnToMap reverses this and returns to the stored
   * posX2/posY2.
   */
  public void enterBattle(int mapX, int mapY)
  {
    // posX2 and posY2 are not recorded here, so returnToMap uses whatever those fields already
    // hold.
    this.state = 1;
    this.image = ResourceLoader.getInstance().getImage(5);
    initialize(4, 20, 20);
    this.targetX = (short)mapX;
    this.targetY = (short)mapY;
    this.isAlly = true;
  }

  public void returnToMap()
  {
    this.state = 0;
    this.image = ResourceLoader.getInstance().getImage(4);
    setPosition(this.posX2, this.posY2);
  }

  public void setDirection(byte dir)
  {
    this.facing = dir;
    // Values outside 0..3 store the facing but leave animFrame unchanged.
    switch (dir) {
    case 0:
      this.animFrame = 2;
      break;
    case 1:
      this.animFrame = 1;
      break;
    case 2:
      this.animFrame = 0;
      break;
    case 3:
      this.animFrame = 3;
    }
  }

  public boolean gainStageExp(short amount)
  {
    // Stage 25 uses the last stageTable row, so there is no next threshold to compare. The cap
    // 45900 is that last threshold, so stageExp never exceeds it.
    if (this.stage == 25) return false;
    this.stageExp += amount;
    if (this.stageExp > 45900)
      this.stageExp = 45900;
    boolean levelUp = false;

    // Only one stage is gained per call: from stage 15 at 6600, gaining 5000 gives 11600, which
    // passes both 8800 and 11000 but only reaches stage 16.
    if (this.stageExp >= this.stageTable[(this.stage - 15 + 1)][0])
    {
      this.stage = ((byte)(this.stage + 1));
      // prepareBattleData resets stageExp to the new row's threshold, so the gained value is kept.
      int exp = this.stageExp;
      prepareBattleData();
      this.stageExp = exp;
      // The partner's hp is refilled to the new row's max hp once prepareBattleData has rebuilt
      // its stats.
      this.partner.hp = this.partner.getMaxHp();
      levelUp = true;
    }

    return levelUp;
  }

  public boolean isHero()
  {
    return true;
  }

  /**
   * expRequired serves as the accumulated exp. Level 27 and 61500 mark the last row. Only one
   * level is gained per call, and hp and spirit are refilled on level-up.
   */
  public boolean gainExp(short amount)
  {
    if (this.level == 27) return false;
    this.expRequired += amount;
    if (this.expRequired > 61500)
      this.expRequired = 61500;
    boolean levelUp = false;

    // Example: at level 10 with 1500, gaining 700 gives 2200, which passes 2100, so the hero
    // becomes level 11 with 580 max hp.
    if (this.expRequired >= this.levelTable[(this.level - 10 + 1)][0])
    {
      this.level = ((byte)(this.level + 1));
      this.maxHp = ((short) this.levelTable[(this.level - 10)][1]);
      this.hp = this.maxHp;

      // updateDefense runs before the spirit refill, so the refill uses the spiritBonus of the
      // gear currently worn.
      updateDefense();
      this.spirit = ((short)(this.baseSpirit + this.spiritBonus));
      levelUp = true;
    }

    return levelUp;
  }

  /**
   * Returns 1 if the item is not in the inventory, -1 if the level or stage is too low or nothing
   * happened, -2 for spirit items on the partner, and 0 when the item was applied.
   */
  public int useItem(Fighter target, ItemSlot slot, byte useType)
  {
    // Stays -1 for cases that set nothing, including blinding items 16 and 17 even though a unit
    // is spent, and ids 35..50 apart from a 46 held with count 1.
    int result = -1;

    // Set bonuses are refreshed first, so the spirit cap and later rolls match the gear currently
    // worn.
    updateDefense();
    updatePartnerBonus();

    // The item's key 1 is both its inventory id and the type switched on below, so each case lists
    // item ids.
    ItemSlot itemSlot = findItemSlot(slot.item.getByte(1));
    if (itemSlot == null) {
      System.out.println("item not exist");
      return 1;
    }
    short count = itemSlot.count;

    short requiredLevel = slot.item.getByte(4);

    byte type = slot.item.getByte(1);

    // useType 0 targets the hero and checks key 4 against level, while 1 targets the partner and
    // checks it against stage. Other useTypes skip both checks.
    if ((useType == 0) && (requiredLevel > this.level))
      return -1;

    if ((useType == 1) && (requiredLevel > this.stage)) {
      return -1;
    }
    switch (type) {
    case 7:
    case 9:
    case 1:
    case 3:
      short hp = 0;
      if (useType == 0) {
        // Key 12 is a percentage of max hp: with maxHp 510 and key 12 = 30, the hero gains 30 *
        // 510 / 100 = 153, capped at 510.
        hp = (short)(this.hp + slot.item.getByte(12) * this.maxHp / 100);
        this.hp = (hp > this.maxHp ? this.maxHp : hp);
      }
      else if (useType == 1) {
        this.partner.hp = ((short)(this.partner.hp + slot.item.getByte(12) * this.partner.getMaxHp() / 100));
        this.partner.hp = (this.partner.hp > this.partner.getMaxHp() ? this.partner.getMaxHp() : this.partner.hp);
      }

      // The unit is spent for every useType, including 2, which changes no hp.
      itemSlot.count = ((short)(itemSlot.count - 1));
      result = 0;
      break;
    case 8:
    case 4:
    case 2:
    case 6:
      short spirit;
      // Returns before the count drops, so nothing is spent.
      if (useType == 1) return -2;
       // Key 5 is a percentage of the spirit cap baseSpirit + spiritBonus.
       spirit =  (short)(this.spirit + slot.item.getByte(5) * 
        (this.baseSpirit + this.spiritBonus) / 100);

      this.spirit = (spirit > this.baseSpirit + this.spiritBonus ? (short)(this.baseSpirit + this.spiritBonus) : spirit);
      itemSlot.count = ((short)(itemSlot.count - 1));
      result = 0;
      break;
    case 5:
      if (useType == 0) {
        this.hp = ((short)(this.hp + slot.item.getByte(12) * this.maxHp / 100));
        this.hp = (this.hp > this.maxHp ? this.maxHp : this.hp);

        this.spirit = ((short)(this.spirit + slot.item.getByte(5) * 
          (this.baseSpirit + this.spiritBonus) / 100));
        this.spirit = (this.spirit > this.baseSpirit + this.spiritBonus ? (short)(this.baseSpirit + this.spiritBonus) : this.spirit);
      }
      else if (useType == 1) {
        this.partner.hp = ((short)(this.partner.hp + slot.item.getByte(12) * this.partner.getMaxHp() / 100));
        this.partner.hp = (this.partner.hp > this.partner.getMaxHp() ? this.partner.getMaxHp() : this.partner.hp);
      }

      itemSlot.count = ((short)(itemSlot.count - 1));
      result = 0;
      break;
    case 10:
    case 11:
    case 12:
      // Key 6 is added to a base of 100 percent, and rollDamage applies the scale while slowTimer
      // is above 0. Example: key 6 = 20 gives 120, so a base of 26 with no weapon deals 26 * 120 /
      // 100 = 31.
      target.attackScale = (short)(slot.item.getByte(6) + 100);
      itemSlot.count = ((short)(itemSlot.count - 1));
      target.slowTimer = 4;
      result = 0;
      break;
    case 14:
    case 13:
    case 15:
      // Applies the same 100 plus key 6 scale to defence, which rollDefense uses while poisonTimer
      // is above 0.
      target.defenseScale = (short)(slot.item.getByte(6) + 100);
      itemSlot.count = ((short)(itemSlot.count - 1));
      result = 0;
      target.poisonTimer = 4;
      break;
    case 17:
    case 16:
      // Math.abs(nextInt()) % 101 yields 0..100, and 51 of those 101 values pass, so blinding
      // lands about half the time and only for useType 2.
      boolean canBlind = (useType == 2) && 
        (Math.abs(new Random().nextInt()) % 101 >= 50);

      itemSlot.count = ((short)(itemSlot.count - 1));
      if (canBlind) {
        target.blindTimer = slot.item.getByte(8);
      }
      break;
    case 19:
    case 18:
      // Key 9 is added with no cap against maxMagicPoints.
      this.magicPoints = ((short)(this.magicPoints + slot.item.getByte(9)));
      itemSlot.count = ((short)(itemSlot.count - 1));
      result = 0;
      break;
    case 30:
    case 25:
    case 20:
      // The count drops before the old piece is returned. Swapping a piece for one with the same
      // id therefore leaves that stack's count unchanged, and the slot is not dropped.
      itemSlot.count = ((short)(itemSlot.count - 1));
      if (useType == 0) {
        if (this.helmet != null)
          addItem(this.helmet);
        this.helmet = slot.item;
      }
      else if (useType == 1) {
        // Partner slots are static, so this equips the partner of every Player2.
        if (partnerHelmet != null)
          addItem(partnerHelmet);
        partnerHelmet = slot.item;
      }
      result = 0;
      break;
    case 26:
    case 31:
    case 21:
      itemSlot.count = ((short)(itemSlot.count - 1));
      if (useType == 0) {
        if (this.armor != null)
          addItem(this.armor);
        this.armor = slot.item;
      }
      else if (useType == 1) {
        if (partnerArmor != null)
          addItem(partnerArmor);
        partnerArmor = slot.item;
      }
      result = 0;
      break;
    case 32:
    case 27:
    case 22:
      itemSlot.count = ((short)(itemSlot.count - 1));
      if (useType == 0) {
        if (this.ring != null)
          addItem(this.ring);
        this.ring = slot.item;
      }
      else if (useType == 1) {
        if (partnerRing != null)
          addItem(partnerRing);
        partnerRing = slot.item;
      }
      result = 0;
      break;
    case 33:
    case 28:
    case 23:
      itemSlot.count = ((short)(itemSlot.count - 1));
      if (useType == 0) {
        if (this.weapon != null)
          addItem(this.weapon);
        this.weapon = slot.item;
      }
      else if (useType == 1) {
        if (partnerWeapon != null)
          addItem(partnerWeapon);
        partnerWeapon = slot.item;
      }
      result = 0;
      break;
    case 34:
    case 29:
    case 24:
      itemSlot.count = ((short)(itemSlot.count - 1));
      if (useType == 0) {
        if (this.boots != null)
          addItem(this.boots);
        this.boots = slot.item;
      }
      else if (useType == 1) {
        if (partnerBoots != null)
          addItem(partnerBoots);
        partnerBoots = slot.item;
      }

      result = 0;
      break;
    case 46:
      // Consumed only when exactly one is held, and then it falls through to cases that do
      // nothing.
      if (itemSlot.count == 1) {
        itemSlot.count = ((short)(itemSlot.count - 1));
        result = 0;
      }
    case 47:
    case 48:
    case 49:
    case 50:
    case 35:
    case 36:
    case 37:
    case 38:
    case 39:
    case 40:
    case 41:
    case 42:
    case 43:
    case 44:
    case 45:
    }
    // Drops the whole slot by id once the stack is empty, for example after the last unit is used.
    if (itemSlot.count <= 0) {
      dropItem(itemSlot.item);
    }

    return result;
  }

  public void addItem(KeyValueTable item)
  {
    // A new id gets a slot with count 1, and an existing stack grows by one up to 99.
    ItemSlot slot = findItemSlot(item.getByte(1));
    if (slot == null) {
      this.inventory.addElement(new ItemSlot(item, (short)1));
    }
    else {
      slot.count = ((short)(slot.count + 1));
      slot.count = (short)(slot.count >= 99 ? 99 : slot.count);
    }
  }

  public void addItemSlot(ItemSlot itemSlot)
  {
    // A new id stores the passed ItemSlot object itself in the inventory, capped at 99. Otherwise
    // its count is merged into the existing stack, again capped at 99.
    ItemSlot slot = findItemSlot(itemSlot.item.getByte(1));
    if (slot == null) {
      this.inventory.addElement(itemSlot);
      itemSlot.count = (short)(itemSlot.count >= 99 ? 99 : itemSlot.count);
    } else {
      slot.count = ((short)(slot.count + itemSlot.count));
      slot.count = (short)(slot.count >= 99 ? 99 : slot.count);
    }
  }

  public ItemSlot findItemSlot(int itemId) {
    // Scans in order and returns the first slot whose item key 1 matches, or null.
    ItemSlot itemSlot = null;
    for (int i = 0; i < this.inventory.size(); i++) {
      itemSlot = (ItemSlot)this.inventory.elementAt(i);
      if (itemId == itemSlot.item.getByte(1)) {
        return itemSlot;
      }
    }
    return null;
  }

  public void removeItem(int itemId) {
    ItemSlot itemSlot;
    for (int i = 0; i < this.inventory.size(); i++) {
      itemSlot = (ItemSlot)this.inventory.elementAt(i);
      if (itemId == itemSlot.item.getByte(1)) {
        this.inventory.removeElementAt(i);
      }
    }
  }

  public void dropItem(KeyValueTable item) {
    removeItem(item.getByte(1));
  }

  public void useOneItem(KeyValueTable item) {
    // Expects the item to be held, because a missing slot leaves slot null and the decrement
    // throws NullPointerException. The slot is dropped only when the count reaches exactly 0.
    ItemSlot slot = findItemSlot(item.getByte(1));
    slot.count = ((short)(slot.count - 1));
    if (slot.count == 0)
      dropItem(item);
  }

  public void consumeItem(KeyValueTable item, int amount)
  {
    // Drops the slot once the count reaches 0 or below, for example holding 3 and consuming 5. A
    // missing item throws as in useOneItem.
    ItemSlot slot = findItemSlot(item.getByte(1));
    slot.count = ((short)(slot.count - amount));
    if (slot.count <= 0)
      dropItem(item);
  }

  public void reduceItemCount(int itemId, int amount)
  {
    // Unlike useOneItem and consumeItem, a missing id is ignored.
    ItemSlot slot = findItemSlot(itemId);
    if (slot != null) {
      slot.count = ((short)(slot.count - amount));
      if (slot.count <= 0)
        removeItem(itemId);
    }
  }

  private short getWeaponAttack() {
    if (this.weapon != null) {
      // Key 11 holds the weapon's attack value, and an empty slot adds 0.
      return (short)this.weapon.getByte(11);
    }
    return 0;
  }

  private short getPartnerWeaponAttack() {
    if (partnerWeapon != null) {
      return (short)partnerWeapon.getByte(11);
    }
    return 0;
  }

  public short getEquipDefense() {
    // Sums key 10 over armor, helmet, boots and ring, and the weapon adds no defence here.
    int totalDefense = 0;
    if (this.armor != null)
      totalDefense += this.armor.getByte(10);
    if (this.helmet != null)
      totalDefense += this.helmet.getByte(10);
    if (this.boots != null)
      totalDefense += this.boots.getByte(10);
    if (this.ring != null) {
      totalDefense += this.ring.getByte(10);
    }
    return (short)totalDefense;
  }

  public short getPartnerDefense() {
    int totalDefense = 0;
    if (partnerArmor != null)
      totalDefense += partnerArmor.getByte(10);
    if (partnerHelmet != null)
      totalDefense += partnerHelmet.getByte(10);
    if (partnerBoots != null)
      totalDefense += partnerBoots.getByte(10);
    if (partnerRing != null) {
      totalDefense += partnerRing.getByte(10);
    }
    return (short)totalDefense;
  }

  protected short rollDamage()
  {
    // updateDefense refreshes attackBonus2 first, and the bonus is added after scaling. Base 26,
    // weapon 10, scale 120 and bonus 25 give 36 * 120 / 100 + 25 = 68.
    updateDefense();
    if (this.slowTimer > 0) {
      return (short)((this.baseAtk + getWeaponAttack()) * this.attackScale / 100 + this.attackBonus2);
    }

    return (short)(this.baseAtk + getWeaponAttack() + this.attackBonus2);
  }

  protected short getPartnerAttack()
  {
    updatePartnerBonus();

    if (this.partner.slowTimer > 0) {
      // Partner attack uses stageTable column 2 as its base, so stage 15 gives 39 plus weapon and
      // set bonus.
      return (short)((this.stageTable[(this.stage - 15)][2] + getPartnerWeaponAttack()) * this.partner.attackScale / 100 + partnerAtkBonus);
    }

    return (short)(this.stageTable[(this.stage - 15)][2] + getPartnerWeaponAttack() + partnerAtkBonus);
  }

  protected short rollDefense()
  {
    // Set bonuses do not add to defence: only base defence and worn gear count, scaled by
    // defenseScale while poisonTimer is above 0.
    if (this.poisonTimer > 0) {
      return (short)((this.baseDefense + getEquipDefense()) * this.defenseScale / 100);
    }
    return (short)(this.baseDefense + getEquipDefense());
  }

  protected short getPartnerMagic()
  {
    if (this.partner.poisonTimer > 0) {
      // Partner defence is stageTable column 3 plus partner gear from getPartnerDefense, scaled
      // the same way, and partnerDefBonus is not added.
      return (short)((this.stageTable[(this.stage - 15)][3] + getPartnerDefense()) * this.partner.defenseScale / 100);
    }

    return (short)(this.stageTable[(this.stage - 15)][3] + getPartnerDefense());
  }

  /**
   * Used as the hp cap when items heal the partner.
   */
  protected short getMaxHp()
  {
    return this.maxHp;
  }

  // full set of one equipment type grants attack and spirit bonuses
  public void updateDefense()
  {
    // Key 13 is the set type, and sets of type 3, 4 or 5 grant bonuses. A full matching set of
    // another type leaves both bonuses at their previous values.
    int equipTypeCount = 0;
    if ((this.helmet == null) || (this.armor == null) || (this.ring == null) || (this.boots == null) || (this.weapon == null))
    {
      this.attackBonus2 = 0;
      this.spiritBonus = 0;
    }
    else
    {
      byte itemType = this.helmet.getByte(13);
      if ((itemType != this.ring.getByte(13)) || (itemType != this.armor.getByte(13)) || (itemType != this.boots.getByte(13)) || (itemType != this.weapon.getByte(13)))
      {
        this.attackBonus2 = 0;
        this.spiritBonus = 0;
      }
      else
      {
        switch (itemType) {
        case 3:
          this.attackBonus2 = 25;
          this.spiritBonus = 25;
          break;
        case 4:
          this.attackBonus2 = 25;
          this.spiritBonus = 30;
          break;
        case 5:
          this.attackBonus2 = 30;
          this.spiritBonus = 30;
        }
      }
    }

    // A pool above the new cap drops to baseSpirit, not to the cap. Example: baseSpirit 26, bonus 0,
    // pool 40 becomes 26.
    this.spirit = ((short)(this.spirit > this.baseSpirit + this.spiritBonus ? this.baseSpirit : this.spirit));
  }

  public void updatePartnerBonus()
  {
    int equipTypeCount = 0;
    // Applies the same set test as updateDefense to the static partner gear, with partnerDefBonus
    // in place of spirit, and it clamps no pool.
    if ((partnerHelmet == null) || (partnerArmor == null) || (partnerRing == null) || (partnerBoots == null) || (partnerWeapon == null))
    {
      partnerAtkBonus = 0;
      partnerDefBonus = 0;
      return;
    }
    byte itemType = partnerHelmet.getByte(13);
    if ((itemType != partnerRing.getByte(13)) || (itemType != partnerArmor.getByte(13)) || (itemType != partnerBoots.getByte(13)) || (itemType != partnerWeapon.getByte(13)))
    {
      partnerAtkBonus = 0;
      partnerDefBonus = 0;
      return;
    }
    switch (itemType) {
    case 3:
      partnerAtkBonus = 25;
      partnerDefBonus = 25;
      break;
    case 4:
      partnerAtkBonus = 25;
      partnerDefBonus = 30;
      break;
    case 5:
      partnerAtkBonus = 30;
      partnerDefBonus = 30;
    }
  }
}
