/*
 * Holds one actor's values in a Hashtable keyed by Byte and reads them through fixed keys; the
 * getters cast each key to Byte, Short or short[], while buildItems, rollExp and rollGold draw
 * random amounts from stored min/max arrays and build ItemSlot lists through ResourceLoader.
 */
package game;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * One actor's data from ais.aix, by key.
 */
public final class GameParams {
		public Hashtable /*Byte, Object*/ values = new Hashtable();

		public short getId() 
		{
			// A key holding another type throws ClassCastException, and a missing key yields null,
			// which throws NullPointerException on unboxing; the same holds for each getter here.
			return (short)((Byte) values.get(new Byte((byte)1))).byteValue();
		}

		
		public short getMaxHp() 
		{
			return ((Short) values.get(new Byte((byte)5))).shortValue();
		}
		
		public String getName() 
		{
			return values.get(new Byte((byte)2)).toString();
		}

		public short getAttackMin()
		{
				short[] bounds = (short[]) values.get(new Byte((byte)3));
				return bounds[0];
		}

		public short getAttackMax()
		{
				short[] bounds = (short[]) values.get(new Byte((byte)3));
				return bounds[1];
		}
		
		public byte getColumn() 
		{
			return ((Byte) values.get(new Byte((byte)18))).byteValue();
		}
				
		public byte getDefense()
		{
			return ((Byte) values.get(new Byte((byte)4))).byteValue();
		}
		
		public Vector buildItems()
		{
			long shiftv = 0;
			Vector items = new Vector();
			ResourceLoader rl = ResourceLoader.getInstance();
			ItemSlot itemSlot = null;
			Random rnd = new Random();
			byte[] minmax;
			
			// keys 7..12 hold the min/max amount of each item kind
			for (int itemtype =	7;
																					itemtype <= 12;
																					itemtype++)
			{
				if ((minmax = (byte[]) values.get(new Byte((byte)itemtype))) != null)
				{
					// Adding the clock to a running sum gives each item kind a different seed,
					// even when the loop runs within one millisecond.
					rnd.setSeed(shiftv += System.currentTimeMillis());
					// Picks a value from min to max inclusive: with min 2 and max 5 the remainder
					// is 0..3, plus 2 gives 2..5.
					int itemv = Math.abs(rnd.nextInt()) % (minmax[1] - minmax[0] + 1) + minmax[0];
					switch (itemtype)
					{
						case 7:
							itemSlot = new ItemSlot(rl.getItem(1), (short)itemv);
							break;
						case 8:
							itemSlot = new ItemSlot(rl.getItem(2), (short)itemv);
							break;
						case 9:
							itemSlot = new ItemSlot(rl.getItem(3), (short)itemv);
							break;
						case 10:
							itemSlot = new ItemSlot(rl.getItem(4), (short)itemv);
							break;
						case 11:
							itemSlot = new ItemSlot(rl.getItem(5), (short)itemv);
							break;
						case 12:
							itemSlot = new ItemSlot(rl.getItem(6), (short)itemv);
							break;
						default:
					}
					// A roll of zero adds no slot.
					if (itemv > 0) items.addElement(itemSlot);
			  }	
			}
			
			// targetzones: pairs of (item id, chance)
			short[] targets = (short[]) values.get(new Byte((byte)14));
			// Elements are read in pairs, so an odd trailing element is skipped by length / 2.
			if (targets != null) {
				for (int t_i = 0; t_i < targets.length / 2; t_i++)
					{
							if (GameScreen.chance(targets[t_i * 2 + 1]))
							{
									items.addElement(new ItemSlot(rl.getItem(targets[t_i * 2]), (short)1));
							}
					}
			}

			Random zodiacRnd = new Random();
			for (int zodiac_i = 0; zodiac_i < 3; zodiac_i++)
			{
				Object zodiac = values.get(new Byte((byte)(zodiac_i + 15)));
				if (zodiac != null)
				{
					if (GameScreen.chance(5))
					{
						// The item id is 20 + p + 5 * zodiac_i, so key 16 (zodiac_i 1) with p 3
						// gives item 28, and ids span 20..34.
						byte p	= (byte)(Math.abs(zodiacRnd.nextInt()) % 5);
						items.addElement(new ItemSlot(
								rl.getItem(
								20 + p + zodiac_i * 5), (short)1));
					}
				}
			}
			return items;
		}

		public short rollExp()
		{
				Random rolla = new Random();
				short[] values_ = (short[])values.get(new Byte((byte)6));
				// With a stored range of 10 and 14 the spread is 4, and the result falls in
				// 10..14.
				int spreading = values_[1] - values_[0];
				return (short)(values_[0] + Math.abs(rolla.nextInt()) % (spreading+1));
		}

		public short rollGold()
		{
				Random rolld = new Random();
				short[] values_ = (short[])values.get(new Byte((byte)13));
				int spreading = values_[1] - values_[0];
				return (short)(values_[0] + Math.abs(rolld.nextInt()) % (spreading+1));
		}
	}
