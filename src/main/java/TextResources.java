/**
 * Loads Huffman-coded string tables for the current language and reads single strings from them on
 * demand. init must run first, then setLanguage, which loads the shared code data into the midlet.
 * loadTable builds a bit offset and a length for each entry; getString and appendString move the
 * one shared reader there and hand decoding to the midlet. Only one table slot exists.
 */
public final class TextResources {
   private gs60dex midlet;
   private BitReader reader = new BitReader();
   private String[] tableNames;
   public String language;
   private short[] entryCounts;
   private short[][] stringLengths;
   private int[][] stringOffsets;
   private byte[][] tableData;

   public final void init(gs60dex midlet) {
      this.midlet = midlet;
      this.entryCounts = new short[1];
      this.stringOffsets = new int[1][];
      this.stringLengths = new short[1][];
      this.tableData = new byte[1][];
      this.tableNames = new String[1];

      for(int table = 0; table < 1; ++table) {
         this.entryCounts[table] = 0;
         this.stringOffsets[table] = null;
         this.stringLengths[table] = null;
         this.tableData[table] = null;
      }

   }

   /**
    * Must run before loadTable, whose file name includes the language.
    */
   public final void setLanguage(String language) {
      this.language = language;
      if(this.midlet.huffmanData != null) {
         this.midlet.huffmanData = null;
      }

      this.midlet.huffmanData = this.midlet.readResource("/huffman_data_" + this.language + ".dat", 0);
      this.midlet.stringReader.setData(this.midlet.huffmanData);

      // reload the tables that were already loaded, now in the new language
      for(int table = 0; table < 1; ++table) {
         if(this.tableData[table] != null) {
            this.loadTable(table, this.tableNames[table]);
         }
      }

   }

   public final void loadTable(int table, String name) {
      this.clearTable(table);
      this.tableNames[table] = name;
      this.tableData[table] = this.midlet.readResource("/text_" + name + "_" + this.language + ".dat", 0);
      this.reader.setData(this.tableData[table]);
      this.entryCounts[table] = (short)this.reader.readBits(16);
      this.stringOffsets[table] = new int[this.entryCounts[table]];
      this.stringLengths[table] = new short[this.entryCounts[table]];
      int offsetBits = this.reader.readBits(16);
      int lengthBits = this.reader.readBits(16);
      // The header holds a 16-bit count and two 16-bit field widths, followed by count pairs of
      // length and offset step; the string data starts right after this index. For example, 3
      // entries with 12-bit offsets and 8-bit lengths start at bit 48 + 20 * 3 = 108.
      int offset = this.reader.bitPosition() + (offsetBits + lengthBits) * this.entryCounts[table];

      for(int entry = 0; entry < this.entryCounts[table]; ++entry) {
         this.stringOffsets[table][entry] = offset;
         this.stringLengths[table][entry] = (short)this.reader.readBits(lengthBits);
         // Each entry's step is the distance from its string to the next one.
         offset += this.reader.readBits(offsetBits);
      }

   }

   public final void clearTable(int table) {
      this.entryCounts[table] = 0;
      this.stringOffsets[table] = null;
      this.stringLengths[table] = null;
      this.tableData[table] = null;
   }

   /**
    * The table must be loaded first; the shared reader is moved, so these calls must not
    * interleave with other reads from it.
    */
   public final String getString(int table, int entry) {
      this.reader.setData(this.tableData[table]);
      this.reader.seekBit(this.stringOffsets[table][entry]);
      return this.midlet.readCompressedString(this.reader, this.stringLengths[table][entry]);
   }

   /**
    * Like getString, but appends to buffer and does not pass the stored length.
    */
   public final void appendString(StringBuffer buffer, int table, int entry) {
      this.reader.setData(this.tableData[table]);
      this.reader.seekBit(this.stringOffsets[table][entry]);
      this.midlet.readCompressedInto(buffer, this.reader);
   }
}
