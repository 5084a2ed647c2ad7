/**
 * Reads bit fields, most significant bit first, from a byte array, keeping the cursor as a byte
 * index plus a bit offset from 0 to 7. setData must come before any read and resets the cursor.
 * seekBit, skipBits and alignToByte move the cursor without reading.
 */
public final class BitReader {
   private byte[] data = null;
   private int bytePos;
   private int bitPos = 0;

   public BitReader() {
      this.bytePos = 0;
   }

   public final void setData(byte[] data) {
      this.data = data;
      this.bitPos = 0;
      this.bytePos = 0;
   }

   public static final int bitsNeeded(int count) {
      int bits;
      // Finds the smallest width of at least 1 whose range 1 << bits reaches count, so count 5
      // gives 3 and count 0 or 1 gives 1.
      for(bits = 1; 1 << bits < count; ++bits) {
         ;
      }

      return bits;
   }

   public final int bitPosition() {
      return (this.bytePos << 3) + this.bitPos;
   }

   public final void seekBit(int position) {
      this.bytePos = position >> 3;
      this.bitPos = position & 7;
   }

   public final void alignToByte() {
      if(this.bitPos != 0) {
         ++this.bytePos;
         this.bitPos = 0;
      }

   }

   public final void skipBits(int count) {
      this.bitPos += count;
      this.bytePos += this.bitPos >> 3;
      this.bitPos &= 7;
   }

   public final int readBits(int count) {
      int value;
      if(8 - this.bitPos >= count) {
         // The field lies inside the current byte, so it is shifted down to bit 0 and masked,
         // which also drops the byte's sign extension.
         value = this.data[this.bytePos] >> 8 - this.bitPos - count & (1 << count) - 1;
         this.bitPos += count;
         if(this.bitPos == 8) {
            ++this.bytePos;
            this.bitPos = 0;
         }
      } else {
         // A field that spans bytes takes the rest of this byte, then whole bytes, then the top
         // bits of the last byte. For example, bitPos 5 and count 6 give 3 bits plus 3 bits,
         // leaving bitPos at 3.
         value = this.data[this.bytePos] & (1 << 8 - this.bitPos) - 1;
         count -= 8 - this.bitPos;

         for(++this.bytePos; count > 7; count -= 8) {
            value = (value << 8) + (this.data[this.bytePos] & 255);
            ++this.bytePos;
         }

         value = (value << count) + (this.data[this.bytePos] >> 8 - count & (1 << count) - 1);
         this.bitPos = count;
      }

      return value;
   }
}
