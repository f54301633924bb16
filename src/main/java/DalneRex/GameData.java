/*
 * Loads the game's static tables from /misc.dat and /color.dat, keeps /shops.dat on the instance,
 * and reads several message texts. It also answers keyed lookups over misc.dat. load fills the
 * static tables and caches the misc.dat bytes in miscData. getRecord and findRecords re-walk
 * misc.dat sections on every call, reading the file themselves only when miscData is null. They
 * report side results through matchCount, recordCount and recordShorts. Sections are located
 * through 2-byte offsets stored in a header at the start of misc.dat. readSequence returns 0 until
 * load has stored shopData.
 */
package DalneRex;

public final class GameData {
  /**
   * Filled by load from message 11, split at %Q or %N markers.
   */
  public static String[] nameList;
  /**
   * Filled by load from message 3, one entry per %Q marker.
   */
  public static String[] questTexts;

  public static String caption;

  public static String labelText;

  /**
   * Raw section offset from header offset 4; load stores it but does not parse that section.
   */
  public static int actorRecordBase = 0;

  /**
   * Raw section offset from header offset 6, stored unparsed.
   */
  public static int boundsRecordBase = 0;

  /**
   * Raw section offset from header offset 10, stored unparsed.
   */
  public static int regionRecordBase = 0;

  /**
   * Cached misc.dat bytes, shared by load, getRecord and findRecords.
   */
  public static byte[] miscData;

  public static byte[][] stageBonuses;

  public static byte[][] stageTable;

  public static short[][] itemTable;

  public static short[][] effectTable;

  public static int[][] backdropImages;

  public static short[][] threeShortTable;

  public static int[] rankThresholds;

  public static int[] backdropColors;

  public static int[][] parallaxDivisors;

  /**
   * Fifteen shorts read through the pointer stored at header offset 0.
   */
  public static int[] startItemIds;

  /**
   * Output of the last findRecords call: three shorts per match, recordCount matches.
   */
  public static short[] recordShorts;

  public byte[] shopData;

  public static int recordCount = 0;

  /**
   * Set by getRecord to the number of records matching its key; it holds 1 until the first call.
   */
  public static int matchCount = 1;

  /**
   * Number of stage records declared in misc.dat, including slots left null by a tag mismatch.
   */
  public static int sectionCount = 0;

  /**
   * Twenty tables of [entry][2] packed colours from color.dat; a table marked absent stays null.
   */
  public static int[][][] colorTable;

  public static int gameId = 80066;

  // Each section of misc.dat: a count byte at base + 2, then tagged fixed-size records.
  final void load(nokia20.LzRecordStore loader, MessageBox messageBox) {
    // Clearing the cache first means a failing read leaves nothing stale for getRecord and
    // findRecords.
    miscData = null;
    byte[] miscBytes = loader.readResource("/misc.dat");
    miscData = miscBytes;

    // The pointed-to list starts with 2 skipped bytes, so with pointerBase 100 the 15 shorts come
    // from bytes 102 to 131.
    short pointerBase = nokia20.LzRecordStore.readShort(miscBytes, 0); // pointer table base
    int offset = 2;
    startItemIds = new int[15];
    for (int index = 0; index < 15; index++) {
      startItemIds[index] = nokia20.LzRecordStore.readShort(miscBytes, pointerBase + offset);
      offset += 2;
    }
    short base = nokia20.LzRecordStore.readShort(miscBytes, 2); // stageTable base
    offset = 0;
    // Stage records start 3 bytes into the section and are 14 bytes each: tag 1, then 12 raw
    // bytes.
    int count = sectionCount = nokia20.LzRecordStore.toUnsignedByte(miscBytes[base + 2]);
    offset += 3;
    stageTable = new byte[count][];
    for (int index = 0; index < count; index++) {
      short tag = nokia20.LzRecordStore.readShort(miscBytes, base + offset);
      offset += 2;
      // An unexpected tag ends the section early. This slot and every later slot stay null, and
      // the same pattern applies to each tagged section below.
      if (tag != 1)
        break;
      stageTable[index] = new byte[12];
      stageTable[index][0] = miscBytes[base + offset + 0];
      stageTable[index][1] = miscBytes[base + offset + 1];
      stageTable[index][2] = miscBytes[base + offset + 2];
      stageTable[index][3] = miscBytes[base + offset + 3];
      stageTable[index][4] = miscBytes[base + offset + 4];
      stageTable[index][5] = miscBytes[base + offset + 5];
      stageTable[index][6] = miscBytes[base + offset + 6];
      stageTable[index][7] = miscBytes[base + offset + 7];
      stageTable[index][8] = miscBytes[base + offset + 8];
      stageTable[index][9] = miscBytes[base + offset + 9];
      stageTable[index][10] = miscBytes[base + offset + 10];
      stageTable[index][11] = miscBytes[base + offset + 11];
      offset += 12;
    }
    // These bases are kept as raw offsets and not parsed here.
    actorRecordBase = nokia20.LzRecordStore.readShort(miscBytes, 4);
    boundsRecordBase = nokia20.LzRecordStore.readShort(miscBytes, 6);

    // Bonus records are 4 bytes: tag 90, then two raw signed bytes.
    base = nokia20.LzRecordStore.readShort(miscBytes, 26); // stageBonuses base
    offset = 0;
    count = nokia20.LzRecordStore.toUnsignedByte(miscBytes[base + 2]);
    offset += 3;
    stageBonuses = new byte[count][];
    for (int index = 0; index < count; index++) {
      short tag = nokia20.LzRecordStore.readShort(miscBytes, base + offset);
      offset += 2;
      if (tag != 90)
        break;
      stageBonuses[index] = new byte[2];
      for (int m = 0; m < 2; m++) {
        stageBonuses[index][m] = miscBytes[base + offset];
        offset++;
      }
    }
    // Item records are 18 bytes: tag 20, then eight shorts.
    base = nokia20.LzRecordStore.readShort(miscBytes, 8); // itemTable base
    offset = 0;
    count = nokia20.LzRecordStore.toUnsignedByte(miscBytes[base + 2]);
    offset += 3;
    itemTable = new short[count][];
    for (int index = 0; index < count; index++) {
      short tag = nokia20.LzRecordStore.readShort(miscBytes, base + offset);
      offset += 2;
      if (tag != 20)
        break;
      itemTable[index] = new short[8];
      for (int m = 0; m < 8; m++) {
        itemTable[index][m] = nokia20.LzRecordStore.readShort(miscBytes, base + offset);
        offset += 2;
      }
    }
    // Effect records are 8 bytes: tag 30, then three shorts.
    base = nokia20.LzRecordStore.readShort(miscBytes, 12); // effectTable base
    offset = 0;
    count = nokia20.LzRecordStore.toUnsignedByte(miscBytes[base + 2]);
    offset += 3;
    effectTable = new short[count][];
    for (int index = 0; index < count; index++) {
      short tag = nokia20.LzRecordStore.readShort(miscBytes, base + offset);
      offset += 2;
      if (tag != 30)
        break;
      effectTable[index] = new short[3];
      for (int m = 0; m < 3; m++) {
        effectTable[index][m] = nokia20.LzRecordStore.readShort(miscBytes, base + offset);
        offset += 2;
      }
    }
    regionRecordBase = nokia20.LzRecordStore.readShort(miscBytes, 10);
    // This section is read without checking tags. Each 10-byte record's tag and key are skipped,
    // and its three shorts are kept. It uses the same layout that findRecords searches by key.
    base = nokia20.LzRecordStore.readShort(miscBytes, 14); // threeShortTable base
    offset = 0;
    count = nokia20.LzRecordStore.toUnsignedByte(miscBytes[base + 2]);
    offset += 3;
    threeShortTable = new short[count][];
    for (int index = 0; index < count; index++) {
      offset += 2;
      offset += 2;
      threeShortTable[index] = new short[3];
      threeShortTable[index][0] = nokia20.LzRecordStore.readShort(miscBytes, base + offset);
      threeShortTable[index][1] = nokia20.LzRecordStore.readShort(miscBytes, base + offset + 2);
      threeShortTable[index][2] = nokia20.LzRecordStore.readShort(miscBytes, base + offset + 4);
      offset += 6;
    }
    // Rank records are 6 bytes: an unchecked tag, then a 4-byte int.
    base = nokia20.LzRecordStore.readShort(miscBytes, 16); // rankThresholds base
    offset = 0;
    count = nokia20.LzRecordStore.toUnsignedByte(miscBytes[base + 2]);
    offset += 3;
    rankThresholds = new int[count];
    for (int index = 0; index < count; index++) {
      offset += 2;
      rankThresholds[index] = nokia20.LzRecordStore.readInt(miscBytes, base + offset);
      offset += 4;
    }
    base = nokia20.LzRecordStore.readShort(miscBytes, 20); // backdropImages base
    offset = 0;
    count = nokia20.LzRecordStore.toUnsignedByte(miscBytes[base + 2]);
    offset += 3;
    // Rows are allocated up front, so rows past an early break read as ten zeros rather than null.
    // Each record is tag 70 plus ten shorts, 22 bytes in all.
    backdropImages = new int[count][10];
    for (int index = 0; index < count; index++) {
      short tag = nokia20.LzRecordStore.readShort(miscBytes, base + offset);
      offset += 2;
      if (tag != 70)
        break;
      for (int m = 0; m < 10; m++) {
        backdropImages[index][m] = nokia20.LzRecordStore.readShort(miscBytes, base + offset);
        offset += 2;
      }
    }
    base = nokia20.LzRecordStore.readShort(miscBytes, 22); // backdropColors base
    offset = 0;
    count = nokia20.LzRecordStore.toUnsignedByte(miscBytes[base + 2]);
    offset += 3;
    backdropColors = new int[count];
    for (int index = 0; index < count; index++) {
      short tag = nokia20.LzRecordStore.readShort(miscBytes, base + offset);
      offset += 2;
      if (tag != 75)
        break;
      // Three shorts are packed into one colour, e.g. 255, 128, 0 gives 0xFF8000.
      backdropColors[index] = packRgb(nokia20.LzRecordStore.readShort(miscBytes, base + offset), nokia20.LzRecordStore.readShort(miscBytes, base + offset + 2), nokia20.LzRecordStore.readShort(miscBytes, base + offset + 4));
      offset += 6;
    }
    base = nokia20.LzRecordStore.readShort(miscBytes, 24); // parallaxDivisors base
    offset = 0;
    count = nokia20.LzRecordStore.toUnsignedByte(miscBytes[base + 2]);
    offset += 3;
    parallaxDivisors = new int[count][2];
    for (int index = 0; index < count; index++) {
      short tag = nokia20.LzRecordStore.readShort(miscBytes, base + offset);
      offset += 2;
      if (tag != 76)
        break;
      // Values are raw signed bytes, so a stored 0xF0 reads as -16.
      parallaxDivisors[index][0] = miscBytes[base + offset];
      offset++;
      parallaxDivisors[index][1] = miscBytes[base + offset];
      offset++;
    }
    // Kept per instance; readSequence returns 0 until this is set.
    this.shopData = loader.readResource("/shops.dat");

    byte[] colorData = loader.readResource("/color.dat");
    // color.dat begins with 20 short offsets, one per table, and a table whose first short is
    // Short.MAX_VALUE is left null.
    colorTable = new int[20][][];
    for (int table = 0; table < 20; table++) {
      int pos = 0;
      short entryBase = nokia20.LzRecordStore.readShort(colorData, table * 2);
      if (nokia20.LzRecordStore.readShort(colorData, entryBase) != Short.MAX_VALUE) {
        // Entries are 8 bytes: tag 10, then two unsigned RGB triples stored as [entry][0] and
        // [entry][1].
        short entries = nokia20.LzRecordStore.readShort(colorData, entryBase + 2);
        colorTable[table] = new int[entries][2];
        pos += 4;
        for (int entry = 0; entry < entries; entry++) {
          short tag = nokia20.LzRecordStore.readShort(colorData, entryBase + pos);
          pos += 2;
          if (tag != 10)
            break;
          colorTable[table][entry][0] = packRgb(
              nokia20.LzRecordStore.toUnsignedByte(colorData[entryBase + pos + 0]),
              nokia20.LzRecordStore.toUnsignedByte(colorData[entryBase + pos + 1]),
              nokia20.LzRecordStore.toUnsignedByte(colorData[entryBase + pos + 2]));
          colorTable[table][entry][1] = packRgb(
              nokia20.LzRecordStore.toUnsignedByte(colorData[entryBase + pos + 3]),
              nokia20.LzRecordStore.toUnsignedByte(colorData[entryBase + pos + 4]),
              nokia20.LzRecordStore.toUnsignedByte(colorData[entryBase + pos + 5]));
          pos += 6;
        }
      }
    }
    // Quest texts are separated by "%Q" markers.
    String questSource;
    // The first pass counts markers to size the array, and the second cuts the text before each
    // marker. Text after the last marker is dropped, and a '%' as the final character ends the
    // scan. For example, "Go north%QFind key%Qtail" gives "Go north" and "Find key". A null
    // message leaves questTexts unchanged.
    if ((questSource = messageBox.getMessage(3)) != null) {
      char[] chars = questSource.toCharArray();
      int m = 0;
      for (int pos = 0; pos < chars.length; pos++) {
        if (chars[pos] == '%') {
          if (pos + 1 >= chars.length)
            break;
          if (chars[pos + 1] == 'Q') {
            m++;
            pos++;
          }
        }
      }
      if (m >= 0) {
        questTexts = new String[m];
        int slot = 0;
        int start = 0;
        for (int pos = 0; pos < chars.length; pos++) {
          if (chars[pos] == '%') {
            if (pos + 1 >= chars.length)
              break;
            if (chars[pos + 1] == 'Q') {
              questTexts[slot] = questSource.substring(start, pos);
              slot++;
              pos++;
              // start skips both marker characters, so the next text begins right after the 'Q'.
              start = pos + 1;
            }
          }
        }
      }
    }
    labelText = messageBox.getMessage(5);
    caption = messageBox.getMessage(2);
    String nameSource;
    int m;
    // With no marker, or a null message, nameList keeps its previous value.
    if ((m = countTokens(nameSource = messageBox.getMessage(11))) > 0) {
      nameList = new String[m];
      for (int index = 0; index < m; index++) {
        nameList[index] = getToken(nameSource, index);
      }
    }
  }

  /**
   * Channels are ORed without masking, so each must be 0 to 255 for a plain 0xRRGGBB result, e.g.
   * 0x12, 0x34, 0x56 gives 0x123456.
   */
  private static int packRgb(int red, int green, int blue) {
    return red << 16 | green << 8 | blue;
  }

  /**
   * Returns the seven shorts of the matchIndex-th (zero-based) record whose key equals key,
   * from the section at header offset 18. It also sets matchCount to the number of matching
   * records, even when returning null. It returns null only when matchIndex is not below the total
   * record count. An index past the matches but below that count gives all zeros.
   */
  public static short[] getRecord(nokia20.LzRecordStore loader, int key, int matchIndex) {
    byte[] data;
    // A reload is cached too, so later calls reuse it.
    if ((data = miscData) == null) {
      data = miscData = loader.readResource("/misc.dat");
    }
    short base = nokia20.LzRecordStore.readShort(data, 18);
    int offset = 0;
    // Records follow a 3-byte head and are 18 bytes each: tag, key, then seven shorts.
    int total = nokia20.LzRecordStore.toUnsignedByte(data[base + 2]);
    offset += 3;
    matchCount = 0;
    if (matchIndex >= total)
      return null;
    // The first pass only counts matches: it skips the tag, reads the key, and jumps the remaining
    // 16 bytes.
    for (int entry = 0; entry < total; entry++) {
      offset += 2;
      if (key == nokia20.LzRecordStore.readShort(data, base + offset))
        matchCount++;
      offset += 16;
    }
    short[] record = new short[7];
    int pos = 3;
    int matchNo = 0;
    // The second pass walks the same records, with pos starting at 3 like offset. For keys 5, 3, 5
    // with key 5 and matchIndex 1, it reaches the third record at base + 39 and reads its shorts
    // from base + 43.
    for (int entry = 0; entry < total; entry++) {
      pos += 2;
      if (key == nokia20.LzRecordStore.readShort(data, base + pos)) {
        pos += 2;
        if (matchIndex == matchNo) {
          record[0] = nokia20.LzRecordStore.readShort(data, base + pos);
          record[1] = nokia20.LzRecordStore.readShort(data, base + pos + 2);
          record[2] = nokia20.LzRecordStore.readShort(data, base + pos + 4);
          record[3] = nokia20.LzRecordStore.readShort(data, base + pos + 6);
          record[4] = nokia20.LzRecordStore.readShort(data, base + pos + 8);
          record[5] = nokia20.LzRecordStore.readShort(data, base + pos + 10);
          record[6] = nokia20.LzRecordStore.readShort(data, base + pos + 12);
        }
        // Both branches advance 16 bytes past the tag, keeping pos on record boundaries.
        pos += 14;
        matchNo++;
      } else {
        pos += 16;
      }
    }
    return record;
  }

  /**
   * Copies the three shorts of each record in section 14 whose key equals key into
   * recordShorts, three per match, and returns the match count. The array is sized for every
   * record, but only the first recordCount * 3 slots are set.
   */
  static int findRecords(nokia20.LzRecordStore loader, int key) {
    byte[] data;
    if ((data = miscData) == null) {
      data = miscData = loader.readResource("/misc.dat");
    }
    // This is the section threeShortTable is read from, so both loops depend on the same 10-byte
    // record layout.
    short base = nokia20.LzRecordStore.readShort(data, 14);
    int offset = 0;
    int count = nokia20.LzRecordStore.toUnsignedByte(data[base + 2]);
    offset += 3;
    recordCount = 0;
    // A new array on each call replaces the previous results.
    recordShorts = new short[count * 3];
    for (int entry = 0; entry < count; entry++) {
      offset += 2;
      short recordKey = nokia20.LzRecordStore.readShort(data, base + offset);
      offset += 2;
      if (key == recordKey) {
        recordShorts[recordCount * 3] = nokia20.LzRecordStore.readShort(data, base + offset);
        recordShorts[recordCount * 3 + 1] = nokia20.LzRecordStore.readShort(data, base + offset + 2);
        recordShorts[recordCount * 3 + 2] = nokia20.LzRecordStore.readShort(data, base + offset + 4);
        recordCount++;
      }
      // The 6 data bytes are skipped whether or not the key matched.
      offset += 6;
    }
    return recordCount;
  }

  /**
   * Copies one shops.dat sequence into values and returns how many values it wrote. A table of
   * unsigned 2-byte offsets, indexed at sequenceId * 2, gives the start. Entries are 4 bytes, tag
   * 1 plus a short, and Short.MAX_VALUE ends the sequence. Any other tag returns 0 even though
   * earlier values were already written. values must hold the whole sequence or the write throws.
   */
  public final int readSequence(int sequenceId, int[] values) {
    if (this.shopData == null || values == null) {
      return 0;
    }
    boolean reading;
    // Reading the offset unsigned keeps offsets above 32767 positive.
    int shopPos = nokia20.LzRecordStore.toUnsignedShort(nokia20.LzRecordStore.readShort(this.shopData, sequenceId << 1));
    int valueCount = 0;
    for (reading = true; reading; ) {
      switch (nokia20.LzRecordStore.readShort(this.shopData, shopPos)) {
        case Short.MAX_VALUE:
          reading = false;
          continue;
        case 1:
          values[valueCount++] = nokia20.LzRecordStore.readShort(this.shopData, shopPos + 2);
          shopPos += 4;
          continue;
        default:
          return 0;
      }
    }
    return valueCount;
  }

  // Returns the text before the given "%Q" or "%N" marker.
  private static String getToken(String text, int tokenNo) {
    // Returns null for null text, for tokenNo at or past the marker count, or when a '%' ends the
    // text. For example, "Ann%NBob%Q" with tokenNo 1 gives "Bob".
    if (text == null) {
      return null;
    }
    char[] chars = text.toCharArray();
    int current = 0;
    int start = 0;
    for (int pos = 0; pos < chars.length; pos++) {
      if (chars[pos] == '%') {
        if (pos + 1 >= chars.length) {
          return null;
        }
        if (chars[pos + 1] == 'Q' || chars[pos + 1] == 'N') {
          if (tokenNo == current) {
            return text.substring(start, pos);
          }
          current++;
          pos++;
          start = pos + 1;
        }
      }
    }
    return null;
  }

  /**
   * Counts %Q and %N markers, which is how many tokens getToken can return. A trailing lone '%'
   * stops the count, so "A%NB%QC%" gives 2.
   */
  private static int countTokens(String text) {
    if (text == null) {
      return 0;
    }
    char[] chars = text.toCharArray();
    int tokenCount = 0;
    for (int pos = 0; pos < chars.length; pos++) {
      if (chars[pos] == '%') {
        if (pos + 1 >= chars.length) {
          return tokenCount;
        }
        if (chars[pos + 1] == 'Q' || chars[pos + 1] == 'N') {
          tokenCount++;
          pos++;
        }
      }
    }
    return tokenCount;
  }
}
