/*
 * Pairs an item record with the stack count held in an inventory.
 */
package game;

public class ItemSlot
{
  public short count;
  public KeyValueTable item;

  public ItemSlot(KeyValueTable item, short count)
  {
    this.item = item;
    this.count = count;
  }
}
