/*
 * Renders text with either a system Font or a bit-packed bitmap font read from a resource. load
 * parses the header and per-glyph metric tables; cacheGlyphs then decodes one full set of glyph
 * images for each primary/secondary colour pair, and it needs the raw data, so it must run before
 * release or releaseData. selectCachedColor picks the cached set nearest to a wanted colour pair
 * and stores its slot in cacheCount, which drawString then uses to choose images.
 * getSubstringWidth and drawString both walk the text through indexOf and the same advance table,
 * so measured widths match drawn widths.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
    public gs60dex host;
    public boolean systemFont;
    public Font font;
    /**
     * Number of colour pairs that can have their own decoded glyph image set.
     */
    private int cacheSize;
    /**
     * Secondary colour each cache slot was decoded with; selectCachedColor weights it twice as
     * heavily as the primary colour.
     */
    private int[] cachedSecondary;
    private int[] cachedPrimary;
    /**
     * Holds cacheSize blocks of framesPerGlyph images each; slot s starts at index s *
     * framesPerGlyph.
     */
    private Image[] glyphImages;

    public int lineHeight;
    /**
     * Pixels added to every drawn y when load has to push the baseline down; zero otherwise.
     */
    private int ascentOffset;

    private int spacing;
    private int framesPerGlyph;

    private int firstChar, lastChar;
    /**
     * Per glyph, which image within a colour set holds it; drawString adds it to the set's base
     * index.
     */
    private byte[] glyphIndex;
    private byte[] glyphLeft, glyphTop;
    private byte[] glyphAdvance, glyphHeight, glyphYOffset;
    /**
     * Counts the filled slots while cacheGlyphs runs, but selectCachedColor overwrites it with the
     * chosen slot, so a cacheGlyphs call made after that writes into the chosen slot.
     */
    private int cacheCount;
    /**
     * Bit position in data where glyph image data starts, recorded once load has read all the
     * tables.
     */
    private int dataOffset;
    private byte[] data;

    /**
     * extraBase is the first table slot after the contiguous range, so extra character i lives at
     * extraBase + i.
     */
    private int extraCount, extraBase;
    private char[] extraChars;

    /**
     * Maps a character to its table slot: for example, with firstChar 32, 'A' (65) maps to 33.
     * Characters outside the range and not in the extra list fall back to slot 0.
     */
    private int indexOf(char ch) {
        if (ch >= this.firstChar && ch <= this.lastChar) {
            return ch - this.firstChar;
        }

        for (int i = 0; i < this.extraCount; i++) {
            if (this.extraChars[i] == ch) {
                return i + this.extraBase;
            }
        }

        return 0;
    }

    // -----------------------------------------------------------------------

    public final void load(gs60dex host, String resource, Font font, int cacheSize, int unused) {
        this.host = host;
        this.font = font;
        this.systemFont = false;
        this.cacheSize = cacheSize;

        this.data = this.host.readResource(resource, 0);

        BitReader reader = new BitReader();
        reader.setData(this.data);

        // Header: five 8-bit fields, then five 4-bit widths that set how many bits each per-glyph
        // metric takes below.
        int mode = reader.readBits(8);
        this.lineHeight = reader.readBits(8);
        int refHeight = reader.readBits(8);
        int baseline = reader.readBits(8);
        this.framesPerGlyph = reader.readBits(8);

        int leftWidth = reader.readBits(4);
        int topWidth = reader.readBits(4);
        int advanceWidth = reader.readBits(4);
        int heightWidth = reader.readBits(4);
        int yOffsetWidth = reader.readBits(4);
        this.spacing = 1;

        int indexBits = BitReader.bitsNeeded(this.framesPerGlyph);

        this.firstChar = reader.readBits(8);
        this.lastChar = reader.readBits(8);
        // Contiguous range size, for example firstChar 32 and lastChar 126 give 95 slots.
        int glyphs = this.lastChar - this.firstChar + 1;
        // Mode 2 adds a list of characters outside the range: a 10-bit count, a 5-bit width, then
        // one code of that width per character.
        if (mode == 2) {
            this.extraCount = reader.readBits(10);
            int extraBits = reader.readBits(5);
            this.extraChars = new char[this.extraCount];
            for (int i = 0; i < this.extraCount; i++) {
                this.extraChars[i] = (char) reader.readBits(extraBits);
            }
            this.extraBase = glyphs;
            glyphs += this.extraCount;
        }

        this.glyphIndex = new byte[glyphs];
        this.glyphLeft = new byte[glyphs];
        this.glyphTop = new byte[glyphs];
        this.glyphAdvance = new byte[glyphs];
        this.glyphHeight = new byte[glyphs];
        this.glyphYOffset = new byte[glyphs];

        // Cache arrays are sized for the full cacheSize now, but slots are only filled later by
        // cacheGlyphs.
        this.cachedSecondary = new int[this.cacheSize];
        this.cachedPrimary = new int[this.cacheSize];
        this.glyphImages = new Image[this.cacheSize * this.framesPerGlyph];

        // Each glyph record starts with a 1-bit active flag; only active glyphs carry the six
        // metric fields.
        for (int i = 0; i < glyphs; i++) {
            // is active
            if (reader.readBits(1) != 0) {
                this.glyphIndex[i] = (byte) reader.readBits(indexBits);
                this.glyphLeft[i] = (byte) reader.readBits(leftWidth);
                this.glyphTop[i] = (byte) reader.readBits(topWidth);
                this.glyphAdvance[i] = (byte) reader.readBits(advanceWidth);
                this.glyphHeight[i] = (byte) reader.readBits(heightWidth);
                this.glyphYOffset[i] = (byte) reader.readBits(yOffsetWidth);
            } else {
                // A zero advance marks the glyph as absent: drawString skips its image and
                // getSubstringWidth adds nothing for it beyond spacing.
                this.glyphAdvance[i] = 0;
            }
        }

        // Pushes a low baseline down to three quarters of refHeight. For example, refHeight 12 and
        // baseline 6 give a new baseline of 9, ascentOffset 3 and lineHeight 3 taller.
        if (baseline < refHeight * 3 / 4) {
            int newBaseline = refHeight * 3 / 4;
            this.ascentOffset = newBaseline - baseline;
            this.lineHeight += this.ascentOffset;
            baseline = newBaseline;
        }

        // If refHeight is under three quarters of the baseline, the line grows by the difference:
        // refHeight 8 and baseline 16 add 4 to lineHeight.
        if (refHeight < baseline * 3 / 4) {
            int newRef = baseline * 3 / 4;
            this.lineHeight += newRef - refHeight;
        }

        // Image data starts on a byte boundary, so the reader is aligned before its position is
        // saved.
        reader.alignToByte();
        this.dataOffset = reader.bitPosition();
    }

    public final void loadSystem(gs60dex host, Font font, int unused) {
        this.host = host;
        this.systemFont = true;
        this.font = font;
        // No glyph tables are built here; every drawing and measuring method tests systemFont
        // first and hands off to the Font.
        this.lineHeight = font.getHeight();
    }

    public final void release() {
        this.cachedSecondary = null;
        this.cachedPrimary = null;
        this.extraChars = null;
        this.glyphIndex = null;
        this.glyphLeft = null;
        this.glyphTop = null;
        this.glyphAdvance = null;
        this.glyphHeight = null;
        this.glyphYOffset = null;

        if (this.glyphImages != null) {
            for (int i = 0; i < this.framesPerGlyph * this.cacheSize; i++) {
                this.glyphImages[i] = null;
            }
        }
        this.glyphImages = null;

        // Dropping data as well means load must run again before any further cacheGlyphs call.
        this.releaseData();
    }

    // -----------------------------------------------------------------------

    public final void cacheGlyphs(int primary, int secondary) {
        // Once all cacheSize slots are filled, further colour pairs are ignored.
        if (this.cacheCount < this.cacheSize) {
            int index = this.cacheCount++;
            this.cachedSecondary[index] = secondary;
            this.cachedPrimary[index] = primary;

            BitReader reader = new BitReader();
            reader.setData(this.data);
            // Every call decodes from the start of the image data, so each slot holds the same
            // frames recoloured with its own primary and secondary colours.
            reader.seekBit(this.dataOffset);

            int offset = index * this.framesPerGlyph;
            IndexedImageDecoder decoder = new IndexedImageDecoder();
            for (int i = 0; i < this.framesPerGlyph; i++) {
                int index2 = offset + i;
                this.glyphImages[index2] = null;

                reader.alignToByte();

                // Frame sizes are read straight from the byte array, one byte past the aligned
                // reader position; a zero byte is an escape for a 16-bit big-endian value, so
                // bytes 00 01 2C give 300.
                int dataOffset = (reader.bitPosition() >> 3) + 1;
                int width = this.data[dataOffset++] & 0xFF;
                if (width == 0) {
                    width = (this.data[dataOffset++] & 0xFF) << 8;
                    width |= this.data[dataOffset++] & 0xFF;
                }
                int height = this.data[dataOffset++] & 0xFF;
                if (height == 0) {
                    height = (this.data[dataOffset++] & 0xFF) << 8;
                    height |= this.data[dataOffset++] & 0xFF;
                }

                decoder.setSize(width, height);
                // The frame is filled with 0xFF00FF before decoding, so pixels the decoder leaves
                // alone have a known colour.
                decoder.fillColor(0xFF00FF);
                        decoder.decodeRegion(reader, 0, 0, primary, secondary, 0x21);
                this.glyphImages[index2] = decoder.createImage(this.host, this.glyphImages[index2], true);
            }
        }
    }

    public final void releaseData() {
        if (this.data != null) {
            this.data = null;
        }
    }

    public final void selectCachedColor(int primary, int secondary) {
        // Registers this font as the host's current font before any colour choice.
        this.host.font = this;
        if (this.systemFont) {
            this.host.graphics.setFont(this.font);
            this.host.setColor(secondary);
            return;
        }

        // Without a closer match, slot 0 is chosen. Slots not yet filled by cacheGlyphs still hold
        // 0 and take part in the search.
        int index = 0;
        int bestScore = 999999999;
        int secondaryR = (secondary >> 16) & 0xFF;
        int secondaryG = (secondary >> 8) & 0xFF;
        int secondaryB = secondary & 0xFF;
        int primaryR = (primary >> 16) & 0xFF;
        int primaryG = (primary >> 8) & 0xFF;
        int primaryB = primary & 0xFF;

        for (int i = 0; i < this.cacheSize; i++) {
            int score = 0;
            score += Math.abs(((this.cachedSecondary[i] >> 16) & 0xFF) - secondaryR);
            score += Math.abs(((this.cachedSecondary[i] >> 8) & 0xFF) - secondaryG);
            score += Math.abs((this.cachedSecondary[i] & 0xFF) - secondaryB);
            // Secondary-colour distance is doubled before the primary distance is added. For a
            // target of (0, 0xFFFF00), a slot holding (0x101010, 0xFFFF00) scores 0 * 2 + 48 = 48.
            score <<= 1;
            score += Math.abs(((this.cachedPrimary[i] >> 16) & 0xFF) - primaryR);
            score += Math.abs(((this.cachedPrimary[i] >> 8) & 0xFF) - primaryG);
            score += Math.abs((this.cachedPrimary[i] & 0xFF) - primaryB);
            // The strict comparison keeps the earliest slot on ties.
            if (score < bestScore) {
                bestScore = score;
                index = i;
            }
        }
        // The chosen slot goes into cacheCount, which drawString reads as its image set.
        this.cacheCount = index;
    }

    // -----------------------------------------------------------------------

    public final int getSubstringWidth(String text, int offset, int length) {
        if (this.systemFont) {
            // Uses the font currently set on the graphics, which selectCachedColor set to this
            // font.
            return this.host.graphics.getFont().substringWidth(text, offset, length);
        }

        int width = 0;
        for (int i = offset; i < offset + length; i++) {
            width += this.glyphAdvance[this.indexOf(text.charAt(i))];
        }

        // One spacing per gap between characters: advances 5 and 6 for "ab" with spacing 1 give
        // 12, and length 0 gives 0.
        if (length > 1) {
            width += (length - 1) * this.spacing;
        }

        return width;
    }

    public final int getStringWidth(String text) {
        return this.getSubstringWidth(text, 0, text.length());
    }

    // -----------------------------------------------------------------------

    public final void drawString(String text, int start, int length, int x, int y, int height, int wordWrap) {
        if (this.systemFont) {
            this.host.graphics.drawSubstring(text, start, length, x, y + 0, 20);
            return;
        }

        // The vertical clip range is saved so each glyph can be trimmed against it and the clip
        // restored afterwards.
        int clipBottom = this.host.graphics.getClipY() + this.host.graphics.getClipHeight();
        int clipTop = this.host.graphics.getClipY();
        // Base index of the image set chosen by the last selectCachedColor call.
        int index = this.cacheCount * this.framesPerGlyph;
        // Applies the baseline shift worked out in load.
        y += this.ascentOffset;

        for (int i = start; i < start + length; i++) {
            int image = this.indexOf(text.charAt(i));
            if (this.glyphAdvance[image] > 0) {
                int imageY = y + this.glyphYOffset[image];
                int clipH = this.glyphHeight[image];
                // Trims the glyph cell to the saved clip: clipTop 20, imageY 15 and height 10 give
                // a cut of 5, so imageY becomes 20 and clipH 5.
                if (clipTop >= 0) {
                    if (clipTop > imageY) {
                        int cut = clipTop - imageY;
                        imageY += cut;
                        clipH -= cut;
                    }

                    if (clipBottom < imageY + clipH) {
                        clipH = clipBottom - imageY;
                    }
                }
                if (clipH > 0) {
                    // The clip is one advance wide and covers the trimmed cell. The image is drawn
                    // offset by glyphLeft and glyphTop, anchored top-left (20), so only this
                    // glyph's part of the frame shows.
                    this.host.setClip(x, imageY, this.glyphAdvance[image], clipH);
                    this.host.graphics.drawImage(this.glyphImages[index + this.glyphIndex[image]], x - this.glyphLeft[image], y - this.glyphTop[image] + this.glyphYOffset[image], 20);
                    this.host.resetClip();
                    // Restores a full 176-pixel-wide clip with the saved vertical range before the
                    // next glyph.
                    this.host.setClip(0, clipTop, 176, clipBottom - clipTop);
                }
                x += this.glyphAdvance[image];
            }
            // Spacing is added even for absent glyphs, in the same way getSubstringWidth counts
            // it.
            x += this.spacing;
        }
    }
}
