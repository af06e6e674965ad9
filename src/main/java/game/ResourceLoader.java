/*
 * Loads images, map streams, text scripts and two binary tables from the /res/ resource folder
 * through one lazily created instance. Images are cached per id. The item and actor tables are
 * each parsed whole on their first request into arrays indexed by id - 1, so later calls only read
 * those arrays. Load errors are printed and yield null or empty results instead of exceptions.
 */
package game;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResourceLoader
{
  /**
   * Slots are indexed id - 1, so image ids run 1..16.
   */
  private Image[] imageCache = new Image[16];

  private GameParams[] actorCache;
  private KeyValueTable[] itemCache;
  private static ResourceLoader instance;
  /**
   * Collects one key@value line for each actor field that getActorData parses.
   */
  public String dataLog = "";

  private ResourceLoader()
  {
  }

  public static ResourceLoader getInstance()
  {
    // Creates the single instance lazily, with no synchronisation.
    if (instance == null)
      instance = new ResourceLoader();
    return instance;
  }

  public Image getImage(int id)
  {
    Image image = null;
    // A failed load leaves the slot empty and returns null, so the next call retries.
    if (this.imageCache[(id - 1)] != null)
      return this.imageCache[(id - 1)];
    try
    {
      image = Image.createImage("/res/" + id + ".png");
      this.imageCache[(id - 1)] = image;
    }
    catch (Exception e) {
      e.printStackTrace();
    }return image;
  }

  public void releaseImage(int id)
  {
    // The next getImage call for this id reloads it from the resource file.
    this.imageCache[(id - 1)] = null;
  }

  public InputStream openMapStream(int mapId) {
    // Stays null when the map resource does not exist, since getResourceAsStream returns null.
    InputStream is = null;
    try {
      is = getClass().getResourceAsStream(new StringBuffer().append("/res/").append("map").append(mapId).append(".res").toString());
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return is;
  }

  public Vector loadTextLines(int scriptId)
  {
    Vector lines = new Vector();
    StringBuffer sb;
    try {
      // A missing script leaves is null, and the resulting NullPointerException is caught so an
      // empty Vector is returned.
      InputStream is = getClass().getResourceAsStream(new StringBuffer().append("/res/").append(scriptId).append(".sc").toString());
      int ch = 0;
       sb = new StringBuffer();
      byte[] crlf = new byte[2];

      int[] codes = new int[2];
      // skip the two-byte byte order mark, then read big-endian 16-bit characters
      is.read();
      is.read();
      while ((codes[0] = is.read()) != -1) {
        codes[1] = is.read();
        ch = codes[0] << 8 & 0xFF00 | codes[1] & 0xFF;
        if (ch == 13) {
          // a CR ends the line; the following LF character is skipped
          is.read(crlf, 0, 2);
          // Empty lines are skipped, so blank lines never appear in the result.
          if (sb.length() == 0) continue;
          // Elements are StringBuffer objects, not String.
          lines.addElement(sb);
          sb = new StringBuffer(); continue;
        }
        sb.append((char)ch);
      }

      if (sb.length() > 0) {
        lines.addElement(sb);
      }
      is.close();
    }
    catch (Exception e) {
      e.printStackTrace();
    }return lines;
  }

  public KeyValueTable getItem(int id) {
    byte key = 0;
    byte value = 0;
    KeyValueTable kvt = null;
    if (this.itemCache != null) {
      return this.itemCache[(id - 1)];
    }
    try
    {
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/res/items.itemx"));
      // item count is stored little-endian
      int totalCount = in.readByte();
      totalCount = (short)(in.readByte() << 8 & 0xFF00 | totalCount & 0xFF);
      // If parsing fails partway, the array stays allocated, so later calls return null for
      // records never filled.
      this.itemCache = new KeyValueTable[totalCount];
      // Each record is an entry count followed by key-value pairs. Keys 2 and 3 carry a length
      // byte, read unsigned so up to 255, followed by UTF-8 text, and other keys carry one byte.
      for (int i = 0; i < totalCount; i++)
      {
        kvt = new KeyValueTable();
        int count = in.readByte();
        for (int j = 0; j < count; j++) {
          key = in.readByte();
          if ((key == 2) || (key == 3))
          {
            byte[] stBytes = new byte[in.readByte() & 0xFF];
            in.read(stBytes, 0, stBytes.length);
            kvt.putString(key, new String(stBytes, "UTF-8"));
          }
          else {
            value = in.readByte();
            kvt.putByte(key, value);
            // Key 1 is the item id and files the record at index id - 1, so records may appear in
            // any order.
            if (key == 1)
              this.itemCache[(value - 1)] = kvt;
          }
        }
      }
      in.close();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return this.itemCache[(id - 1)];
  }

  public GameParams getActorData(int id)
  {
    byte key = 0;
    if (this.actorCache != null)
      return this.actorCache[(id - 1)];
    try
    {
      byte value = 0;
      String keyStr = null;
      short[] shortParams = null;
      byte[] byteParams = null;
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/res/ais.aix"));
      int totalCount = in.readByte();
      // The entry count is little-endian like the item file's, so bytes 44 and 1 give 1 * 256 + 44
      // = 300.
      short count = (short)(in.readByte() << 8 & 0xFF00 | totalCount & 0xFF);

      this.actorCache = new GameParams[count];
      for (int i = 0; i < count; i++)
      {
        GameParams param = new GameParams();
        int dataCount = in.readByte();
        for (int j = 0; j < dataCount; j++) {
          key = in.readByte();
          // The key decides the value's width: 2 is a length-prefixed UTF-8 string, 1, 4 and
          // 15..18 are one byte, 5 is a big-endian short, 3, 6 and 13 are two shorts, 7..12 are
          // two bytes, and 14 is a count byte then twice that many shorts. Other keys read nothing
          // further.
          switch (key)
          {
          case 2:
            byte[] stBytes = new byte[in.readByte() & 0xFF];
            in.read(stBytes, 0, stBytes.length);
            keyStr = new String(stBytes, "UTF-8");
            param.values.put(new Byte(key), keyStr);
            this.dataLog = (this.dataLog + key + "@" + keyStr + "\n");
            break;
          case 1:
          case 4:
          case 15:
          case 16:
          case 17:
          case 18:
            value = in.readByte();

            param.values.put(new Byte(key), new Byte(value));
            // Key 1 is the actor id and files the record at index id - 1.
            if (key == 1)
              this.actorCache[(value - 1)] = param;
            this.dataLog = (this.dataLog + key + "@" + value + "\n");
            break;
          case 5:
            short outPutValue = in.readShort();
            param.values.put(new Byte(key), new Short(outPutValue));
            this.dataLog = (this.dataLog + key + "@" + outPutValue + "\n");
            break;
          case 3:
          case 6:
          case 13:
            shortParams = new short[2];
            shortParams[0] = in.readShort();
            shortParams[1] = in.readShort();
            param.values.put(new Byte(key), shortParams);
            this.dataLog = (this.dataLog + key + "@" + shortParams[0] + ":" + shortParams[1] + "\n");
            break;
          case 7:
          case 8:
          case 9:
          case 10:
          case 11:
          case 12:
            byteParams = new byte[2];
            byteParams[0] = in.readByte();
            byteParams[1] = in.readByte();
            param.values.put(new Byte(key), byteParams);
            this.dataLog = (this.dataLog + key + "@" + byteParams[0] + ":" + byteParams[1] + "\n");
            break;
          case 14:
            byte shortValueCount = in.readByte();
            short[] shortValues = new short[shortValueCount << 1];
            for (int k = 0; k < shortValueCount << 1; k++)
            {
              shortValues[k] = in.readShort();
            }
            param.values.put(new Byte(key), shortValues);
            // Only the first pair is logged, or nothing when the count is 0.
            this.dataLog = (this.dataLog + key + "@" + (shortValueCount > 0 ? shortValues[0] + ":" + shortValues[1] : "") + "\n");
          }
        }
      }
      in.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return this.actorCache[(id - 1)];
  }
}
