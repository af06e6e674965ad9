/*
 * Maps small integer keys to byte or string values in one Hashtable, with keys narrowed to byte,
 * so 0 and 256 share an entry.
 */
package game;

import java.util.Hashtable;

public class KeyValueTable
{
    private Hashtable table;
    
    public KeyValueTable() {
        this.table = new Hashtable();
    }
    
    public void putByte(final int key, final byte value) {
        this.table.put(new Byte((byte)key), new Byte(value));
    }
    
    public void putString(final int key, final String value) {
        this.table.put(new Byte((byte)key), value);
    }
    
    /**
     * A missing key throws NullPointerException from toString, unlike getByte, which returns 0.
     */
    public String getString(final int key) {
        return this.table.get(new Byte((byte)key)).toString();
    }
    
    public byte getByte(final int key) {
        if (this.table.get(new Byte((byte)key)) == null) {
            return 0;
        }
        return (Byte)this.table.get(new Byte((byte)key));
    }
}
