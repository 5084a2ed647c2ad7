/**
 * Writes a whole PNG into one preallocated buffer: signature, header chunk, a palette chunk whose
 * entries the user fills, an optional one-byte transparency chunk, a zlib stream made of stored
 * deflate blocks of whole rows, and a closing empty chunk. configure sizes the buffer and calls
 * writeHeader, which lays out every fixed field and zero filter byte. Palette bytes go at
 * getHeaderLength() and pixels at getRowOffset(y). writeChecksum then seals the palette chunk, and
 * finish writes the Adler-32 and the data chunk's CRC, so both must run after all bytes are in
 * place.
 */
public final class PngEncoder
{
    // Builds an indexed-colour PNG image in memory; pixel rows are stored uncompressed.

    private int width;
    private int height;
    /**
     * Palette entry count; the palette chunk data takes 3 bytes per entry.
     */
    public int paletteSize;
    private boolean hasExtraChunk;
    public byte buffer[];
    /**
     * Total byte size of the finished PNG, also the size of buffer.
     */
    public int length;
    /**
     * Offset of the first row's filter byte, just after the first stored block's header.
     */
    private int dataStart;

    /**
     * Big-endian, as PNG and zlib require; returns the offset just past the value.
     */
    private int writeInt(int offset, int value) {
        this.buffer[offset + 0] = (byte)(value >> 24);
        this.buffer[offset + 1] = (byte)(value >> 16);
        this.buffer[offset + 2] = (byte)(value >>  8);
        this.buffer[offset + 3] = (byte)(value >>  0);
        return offset + 4;
    }

    private int writeShort(int offset, int value) {
        this.buffer[offset + 0] = (byte)(value >> 8);
        this.buffer[offset + 1] = (byte)(value >> 0);
        return offset + 2;
    }

    // a stored deflate block holds at most 65535 bytes: each holds whole rows, after a 5-byte header
    private int rowsPerBlock(int width) {
        // For example width 175 gives 65535 / 176 = 372 rows per block.
        return 65535 / (width + 1);
    }

    // ---------------------------------------

    public final void configure(int width, int height, int paletteSize, boolean hasExtraChunk) {
        this.hasExtraChunk = hasExtraChunk;
        this.width = width;
        this.height = height;
        this.paletteSize = paletteSize;
        // Rows with a filter byte each, 5 bytes for each block header after the first, the
        // palette, 80 fixed bytes (signature, header chunk, chunk overheads, zlib header, first
        // block header, Adler-32, closing chunk) and 13 for the transparency chunk.
        this.length = (width + 1) * height + 5 * ((height - 1) / this.rowsPerBlock(width)) + 3 * paletteSize + 80 + (this.hasExtraChunk ? 13 : 0);
        this.buffer = new byte[this.length];
        this.writeHeader(this.width, this.height);
    }

    public final void writeHeader(int width, int height) {
        int rows = this.rowsPerBlock(width);
        this.length = (width + 1) * height + 5 * ((height - 1) / rows) + 3 * this.paletteSize + 80 + (this.hasExtraChunk ? 13 : 0);

        int nc;
        // Picks the zlib window-size field from the pixel count; larger images get a larger
        // declared window.
        int count = width * height;
        if (count <= 256) {
            nc = 1;
        } else if (count <= 512) {
            nc = 2;
        } else if (count <= 1024) {
            nc = 3;
        } else if (count <= 2048) {
            nc = 4;
        } else if (count <= 4096) {
            nc = 5;
        } else if (count <= 8192) {
            nc = 6;
        } else {
            nc = 7;
        }
        this.width = width;
        this.height = height;
        // PNG signature
        this.writeInt(0, -1991225785);
        this.writeInt(4, 218765834);
        // IHDR: 13
        this.writeInt(8, 13);
        // IHDR chunk type
        this.writeInt(12, 1229472850);
        this.writeInt(16, this.width);
        this.writeInt(20, this.height);
        // Bit depth 8, colour type 3 (palette indexed), then compression, filter and interlace all
        // 0.
        this.buffer[24] = 8;
        this.buffer[25] = 3;
        this.buffer[26] = 0;
        this.buffer[27] = 0;
        this.buffer[28] =0;
        // IHDR checksum
        this.writeInt(29, this.crc32(29, 12));
        // PLTE length
        int length = 3 * this.paletteSize;
        // Palette chunk: length at 33, type at 37, entries from 41 and CRC at 41 + 3 *
        // paletteSize, filled later by writeChecksum.
        int offset = 33;
        this.writeInt(offset, length);     offset += 4;
        // PLTE chunk type
        this.writeInt(offset, 1347179589); offset += 4;
        // Skips past the palette entries and their CRC slot.
        offset = 45 + 3 * this.paletteSize;

        // tRNS
        if (this.hasExtraChunk) {
            // The CRC covers the 4 type bytes and the 1 data byte, hence offset - 5.
            this.writeInt(offset, 1); offset += 4;
            // tRNS chunk type
            this.writeInt(offset, 1951551059); offset += 4;
            // palette entry 0 is fully transparent
            this.buffer[offset++] = 0;
            // CRC32
            writeInt(offset, this.crc32(offset, offset - 5));
            offset += 4;
        }

        // Data chunk length is the rows plus extra block headers plus 11 (2 zlib header, 5 first
        // block header, 4 Adler-32). The zlib header puts the window field in the high nibble over
        // 0x08C0 and rounds up to a multiple of 31: for nc 1, 6336 % 31 = 12, giving 6355 =
        // 0x18D3.
        offset = this.writeShort(this.writeInt(this.writeInt(offset, 11 + (this.width + 1) * this.height + 5 * ((this.height - 1) / rows)), 1229209940), (2240 + (nc << 12) + 31 - (2240 + (nc << 12)) % 31));

        // The y == 0 test emits one block even when height is 0.
        for (int y = 0; y == 0 || y < height; y += rows) {
            // Block header byte 1 marks the final stored block, 0 a non-final one.
            this.buffer[offset++] = (byte) (y + rows < height ? 0 : 1);

            int len = Math.min(rows, height - y) * (width + 1);

            // Swapping the bytes makes writeShort emit LEN little-endian, then its complement
            // NLEN: len 300 (0x012C) gives 2C 01 D3 FE.
            offset = this.writeShort(this.writeShort(offset, (len >> 8) + (len << 8)), ((len >> 8) + (len << 8)) ^ 0xFFFF);
            if (y == 0) {
                this.dataStart = offset;
            }
            offset += len;
        }

        // Filter type 0 before every row means pixel bytes are stored as-is.
        for (int y = this.height - 1; y >= 0; y--) {
            this.buffer[this.getRowOffset(y) - 1] = 0;
        }

        // Skips the 8 bytes finish fills (Adler-32 and data chunk CRC), then writes an empty
        // closing chunk with its fixed CRC.
        this.writeInt(
           this.writeInt(
                this.writeInt(offset + 8, 0),
                1229278788
            ),
            -1371381630
        );
    }

    public final int getHeaderLength() {
        // Start of the palette entries: 8 signature + 25 header chunk + 8 palette length and type.
        return 41;
    }

    public final int getRowOffset(int row) {
        // Skips the row's filter byte and one 5-byte block header for each full block above the
        // row.
        return this.dataStart + (width + 1) * row + 5 * (row / this.rowsPerBlock(width)) + 1;
    }

    public final void writeChecksum() {
        // CRC over the palette type and entries, so palette bytes must be written first.
        this.writeInt(41 + 3 * this.paletteSize, this.crc32(41 + 3 * this.paletteSize, 37));
    }

    public final void finish() {
        // the data ends before the Adler-32, IDAT's CRC and IEND
        int offset = this.length - 20;
        long adler = 1;
        int rows = this.rowsPerBlock(width);
        // Each block starts at a row that is a multiple of rows. Its bytes from the first filter
        // byte onward are summed and chained through adler, skipping the block headers in between.
        for (int y = 0; y < height; y += rows) {
            adler = this.adler32(this.getRowOffset(y) - 1, Math.min(rows, height - y) * (width + 1), adler);
        }
        this.writeInt(offset, (int) adler);
        offset += 4;
        // dataStart minus 11 is the data chunk's type field, so the CRC covers type, zlib data and
        // the Adler-32 just written.
        this.writeInt(offset, this.crc32(offset, this.dataStart - 8 - 3));
    }

    // ---------------------------------------

    static public int[] crcTable = new int[256];
    /**
     * Set once the shared table is filled; crc32 builds it on first use.
     */
    static public boolean crcTableReady = false;

    static public final void buildCrcTable() {
        for (int index = 0; index < 256; index++) {
            int crc = index;
            for (int z = 0; z < 8; z++) {
                if ((crc & 1) != 0) {
                    // Reflected CRC-32 polynomial; masking after the signed shift gives the effect
                    // of an unsigned shift.
                    crc = 0xEDB88320 ^ ((crc >> 1) & 0x7FFFFFFF);
                } else {
                    crc = (crc >> 1) & 0x7FFFFFFF;
                }
            }
            crcTable[index] = crc;
        }
        crcTableReady = true;
    }

    // CRC-32 of buffer[offset .. end)
    public final int crc32(int end, int offset) {
        // Starts at all ones and is inverted on return, as CRC-32 requires.
        int crc = 0xFFFFFFFF;

        if (!crcTableReady) {
            PngEncoder.buildCrcTable();
        }

        // Arguments are end then start; len mod 16 bytes go first, then the rest is done 16 bytes
        // per unrolled pass.
        int len = end - offset;

        int n = len >> 4;
        int k = len - (n << 4);

        for (int i = k - 1; i >= 0; i--) {
            crc = (PngEncoder.crcTable[(crc ^ buffer[offset++]) & 0xFF] ^ ((crc >> 8) & 0xFFFFFF));
        }

        for (int i = n - 1; i >= 0; i--) {
            crc  = (PngEncoder.crcTable[(crc ^ buffer[offset++]) & 0xFF] ^ ((crc >> 8) & 0xFFFFFF));
            crc  = (PngEncoder.crcTable[(crc ^ buffer[offset++]) & 0xFF] ^ ((crc >> 8) & 0xFFFFFF));
            crc  = (PngEncoder.crcTable[(crc ^ buffer[offset++]) & 0xFF] ^ ((crc >> 8) & 0xFFFFFF));
            crc  = (PngEncoder.crcTable[(crc ^ buffer[offset++]) & 0xFF] ^ ((crc >> 8) & 0xFFFFFF));
            crc  = (PngEncoder.crcTable[(crc ^ buffer[offset++]) & 0xFF] ^ ((crc >> 8) & 0xFFFFFF));
            crc  = (PngEncoder.crcTable[(crc ^ buffer[offset++]) & 0xFF] ^ ((crc >> 8) & 0xFFFFFF));
            crc  = (PngEncoder.crcTable[(crc ^ buffer[offset++]) & 0xFF] ^ ((crc >> 8) & 0xFFFFFF));
            crc  = (PngEncoder.crcTable[(crc ^ buffer[offset++]) & 0xFF] ^ ((crc >> 8) & 0xFFFFFF));
            crc  = (PngEncoder.crcTable[(crc ^ buffer[offset++]) & 0xFF] ^ ((crc >> 8) & 0xFFFFFF));
            crc  = (PngEncoder.crcTable[(crc ^ buffer[offset++]) & 0xFF] ^ ((crc >> 8) & 0xFFFFFF));
            crc  = (PngEncoder.crcTable[(crc ^ buffer[offset++]) & 0xFF] ^ ((crc >> 8) & 0xFFFFFF));
            crc  = (PngEncoder.crcTable[(crc ^ buffer[offset++]) & 0xFF] ^ ((crc >> 8) & 0xFFFFFF));
            crc  = (PngEncoder.crcTable[(crc ^ buffer[offset++]) & 0xFF] ^ ((crc >> 8) & 0xFFFFFF));
            crc  = (PngEncoder.crcTable[(crc ^ buffer[offset++]) & 0xFF] ^ ((crc >> 8) & 0xFFFFFF));
            crc  = (PngEncoder.crcTable[(crc ^ buffer[offset++]) & 0xFF] ^ ((crc >> 8) & 0xFFFFFF));
            crc  = (PngEncoder.crcTable[(crc ^ buffer[offset++]) & 0xFF] ^ ((crc >> 8) & 0xFFFFFF));
        }

        return crc ^ -1;
    }

    private long adler32(int offset, int length, long adler) {
      // Splits a running value so blocks can be chained; the first call passes 1.
      long s1 = adler & 0xFFFF;
      long s2 = adler >> 16;
      while (length > 0) {

        int k = length;
        int n;
        // At most 5552 bytes (347 passes of 16) go in between reductions, which keeps the sums
        // bounded before the modulo.
        if (k < 5552) {
            n = k >> 4;
            k = k - (n << 4); // bytes left over after the 16-byte blocks
            length = 0;
        } else {
            k = 0;
            n = 347;
            length -= 5552;
        }

        while (k > 0) {
            s1 += buffer[offset++] & 0xff;
            s2 += s1;
            k--;
        }

        while (n > 0) {
            s1 += buffer[offset++] & 0xff;
            s2 += s1;
            s1 += buffer[offset++] & 0xff;
            s2 += s1;
            s1 += buffer[offset++] & 0xff;
            s2 += s1;
            s1 += buffer[offset++] & 0xff;
            s2 += s1;
            s1 += buffer[offset++] & 0xff;
            s2 += s1;
            s1 += buffer[offset++] & 0xff;
            s2 += s1;
            s1 += buffer[offset++] & 0xff;
            s2 += s1;
            s1 += buffer[offset++] & 0xff;
            s2 += s1;
            s1 += buffer[offset++] & 0xff;
            s2 += s1;
            s1 += buffer[offset++] & 0xff;
            s2 += s1;
            s1 += buffer[offset++] & 0xff;
            s2 += s1;
            s1 += buffer[offset++] & 0xff;
            s2 += s1;
            s1 += buffer[offset++] & 0xff;
            s2 += s1;
            s1 += buffer[offset++] & 0xff;
            s2 += s1;
            s1 += buffer[offset++] & 0xff;
            s2 += s1;
            s1 += buffer[offset++] & 0xff;
            s2 += s1;
            n--;
        }
          // 65521 is the Adler-32 modulus.
          s1 %= 65521;
          s2 %= 65521;
      }
      return (s2 << 16) | s1;
    }
}
