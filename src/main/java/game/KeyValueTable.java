package game;

import java.util.Hashtable;

/**
 * Keys are narrowed to byte, so keys differing by 256, such as 1 and 257, share one entry. Bytes
 * and strings use the same key space.
 */
public class KeyValueTable
{
    private Hashtable table;
    
    public KeyValueTable() {
        this.table = new Hashtable();
    }
    
    public void putByte(final int n, final byte b) {
        this.table.put(new Byte((byte)n), new Byte(b));
    }
    
    public void putString(final int n, final String s) {
        this.table.put(new Byte((byte)n), s);
    }
    
    /**
     * The key must be present, since toString on a missing entry throws NullPointerException.
     */
    public String getString(final int n) {
        return this.table.get(new Byte((byte)n)).toString();
    }
    
    /**
     * Returns 0 for a missing key. A key holding a String throws ClassCastException.
     */
    public byte getByte(final int n) {
        if (this.table.get(new Byte((byte)n)) == null) {
            return 0;
        }
        return (Byte)this.table.get(new Byte((byte)n));
    }
}
