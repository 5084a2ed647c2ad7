/*
 * Paints run-length coded, palette-indexed bitmaps into an 8-bit index buffer, then turns that
 * buffer into a PNG-backed Image. setSize must run first: it allocates the pixel and error buffers
 * and seeds a palette whose entry 1 fills the canvas. fillColor and decodeRegion then write
 * palette indices or, in error mode, add signed shade offsets to the error buffer. createImage
 * diffuses the accumulated error into new shaded palette entries, shifts every index down by one
 * and hands the palette and rows to PngEncoder. Palette entry 0 is never emitted, and in indexMap
 * it marks a pixel to leave unchanged.
 */
import javax.microedition.lcdui.Image;

public final class IndexedImageDecoder {
   /**
    * Width in pixels, rounded up to an even count by setSize; also the row stride of both pixels
    * and errors.
    */
   private int width;
   private int height;
   /**
    * Next free palette slot; slot 0 is never a colour, so the valid entries run from 1 to
    * paletteCount - 1.
    */
   private int paletteCount;
   private byte[] paletteR;
   private byte[] paletteG;
   private byte[] paletteB;
   /**
    * Per-decode translation from a bitmap's local colour numbers to palette entries, or to signed
    * shade offsets in error mode; 0 means the pixel is left as it is.
    */
   private byte[] indexMap;
   /**
    * One palette index per pixel, row-major with stride width.
    */
   private byte[] pixels;
   /**
    * Accumulated brightness error per pixel, with the same layout as pixels.
    */
   private short[] errors;

   public IndexedImageDecoder() {
      this.paletteR = new byte[256];
      this.paletteG = new byte[256];
      this.paletteB = new byte[256];
      this.indexMap = new byte[256];
      this.pixels = null;
      this.errors = null;
   }

   public final void setSize(int width, int height) {
      this.clear();
      // Rounds up to even: 7 becomes 8, while 8 stays 8.
      this.width = width + 1 & -2;
      this.height = height;
      this.paletteCount = 2;
      // palette entry 1 is the magenta key colour
      this.paletteR[1] = -1;
      this.paletteG[1] = 0;
      this.paletteB[1] = -1;
      this.pixels = new byte[this.width * this.height];
      this.errors = new short[this.width * this.height];

      // Every pixel starts at entry 1, the key colour, with zero error.
      for(int index = this.width * this.height - 1; index >= 0; --index) {
         this.pixels[index] = 1;
         this.errors[index] = 0;
      }

   }

   public final void clear() {
      this.pixels = null;
      this.errors = null;
   }

   /**
    * Pixel indices are decremented in place, so afterwards the buffer holds PNG indices and must
    * be repainted before another call. The palette written has paletteCount - 1 entries starting
    * at entry 1, which becomes PNG index 0.
    */
   public final Image createImage(gs60dex midlet, Image image, boolean transparent) {
      this.diffuseError(transparent);
      PngEncoder encoder = new PngEncoder();
      encoder.configure(this.width, this.height, this.paletteCount - 1, transparent);
      // Palette triples go right after the encoder's header.
      int offset = encoder.getHeaderLength();

      for(int entry = 1; entry < this.paletteCount; ++entry) {
         encoder.buffer[offset++] = this.paletteR[entry];
         encoder.buffer[offset++] = this.paletteG[entry];
         encoder.buffer[offset++] = this.paletteB[entry];
      }

      // The checksum follows the palette bytes and comes before the pixel rows.
      encoder.writeChecksum();
      int index = 0;

      for(int row = 0; row < this.height; ++row) {
         offset = encoder.getRowOffset(row);

         for(int column = 0; column < this.width; ++column) {
            // Shift the index down by one so palette entry 1 maps to PNG index 0.
            --this.pixels[index];
            encoder.buffer[offset++] = this.pixels[index++];
         }
      }

      encoder.finish();
      return Image.createImage(encoder.buffer, 0, encoder.length);
   }

   /**
    * Walks the pixels in row order, applying each pixel's accumulated error and passing the
    * remainder right and down. Because error only moves forward, a pixel's error is complete by
    * the time it is reached.
    */
   private void diffuseError(boolean transparent) {
      int index = 0;

      for(int row = 0; row < this.height; ++row) {
         for(int column = 0; column < this.width; ++column) {
            // round the accumulated error to steps of 16 and pass the rest on
            int shade = this.errors[index] + 8 & -16;
            // Example: error 23 gives shade (31 & -16) = 16 and rest 7; error -9 gives shade -16
            // and rest 7.
            int rest = this.errors[index] - shade;
            byte color = this.pixels[index];
            int entry = color & 255;
            // With transparency on, magenta-key pixels neither take their error nor pass any on.
            if(!transparent || this.paletteR[entry] != -1 || this.paletteG[entry] != 0 || this.paletteB[entry] != -1) {
               // Half the rest, rounded toward negative infinity, goes right and the remainder
               // goes down: rest 7 sends 3 right and 4 down, and rest -7 sends -4 right and -3
               // down.
               int right = rest >> 1;
               int below = rest - right;
               // The last column and the last row drop their share instead of wrapping.
               if(column < this.width - 1) {
                  this.errors[index + 1] += right;
               }

               if(row < this.height - 1) {
                  this.errors[index + this.width] += below;
               }

               // A zero shade keeps the pixel's original entry.
               if(shade != 0) {
                  this.pixels[index] = this.findOrAddShadedColor(this.paletteR[entry], this.paletteG[entry], this.paletteB[entry], shade);
               }
            }

            ++index;
         }
      }

   }

   /**
    * Searches linearly from entry 1 for an exact RGB match, else appends. Once all 255 usable
    * slots are taken, paletteCount is pulled back to 255, so the new colour replaces entry 255.
    * The returned byte is signed (entry 200 reads as -56), which is why readers mask it with &
    * 255.
    */
   private byte findOrAddColor(byte red, byte green, byte blue) {
      for(int entry = 1; entry < this.paletteCount; ++entry) {
         if(this.paletteR[entry] == red && this.paletteG[entry] == green && this.paletteB[entry] == blue) {
            return (byte)entry;
         }
      }

      if(this.paletteCount >= 256) {
         this.paletteCount = 255;
      }

      this.paletteR[this.paletteCount] = red;
      this.paletteG[this.paletteCount] = green;
      this.paletteB[this.paletteCount] = blue;
      return (byte)this.paletteCount++;
   }

   /**
    * Same lookup as findOrAddColor, after adding shade to each channel and clamping to 0..255. For
    * example, red 250 plus shade 16 gives 266 and is stored as 255 (byte -1), while 8 minus 16
    * gives 0.
    */
   private byte findOrAddShadedColor(byte red, byte green, byte blue, int shade) {
      if(shade != 0) {
         int newRed = shade + (red & 255);
         int newGreen = shade + (green & 255);
         int newBlue = shade + (blue & 255);
         if(newRed < 0) {
            red = 0;
         } else if(newRed > 255) {
            red = -1;
         } else {
            red = (byte)newRed;
         }

         if(newGreen < 0) {
            green = 0;
         } else if(newGreen > 255) {
            green = -1;
         } else {
            green = (byte)newGreen;
         }

         if(newBlue < 0) {
            blue = 0;
         } else if(newBlue > 255) {
            blue = -1;
         } else {
            blue = (byte)newBlue;
         }
      }

      for(int entry = 1; entry < this.paletteCount; ++entry) {
         if(this.paletteR[entry] == red && this.paletteG[entry] == green && this.paletteB[entry] == blue) {
            return (byte)entry;
         }
      }

      if(this.paletteCount >= 256) {
         this.paletteCount = 255;
      }

      this.paletteR[this.paletteCount] = red;
      this.paletteG[this.paletteCount] = green;
      this.paletteB[this.paletteCount] = blue;
      return (byte)this.paletteCount++;
   }

   /**
    * Requires setSize first; sets every pixel to the entry for the low 24 bits of rgb and leaves
    * the errors untouched.
    */
   public final void fillColor(int rgb) {
      byte entry = this.findOrAddColor((byte)(rgb >> 16 & 255), (byte)(rgb >> 8 & 255), (byte)(rgb & 255));

      for(int index = this.width * this.height - 1; index >= 0; --index) {
         this.pixels[index] = entry;
      }

   }

   /**
    * Wraps data in a fresh BitReader and decodes one bitmap from its start.
    */
   public final void drawCompressed(byte[] data, int x, int y, int fromColor, int toColor, int mode) {
      BitReader bits = new BitReader();
      bits.setData(data);
      this.decodeRegion(bits, x, y, fromColor, toColor, mode);
   }

   /**
    * Decodes one bitmap from reader with its origin at (x, y). Mode bits: 1 transparency, 2 and 4
    * centre on x and y, 8 treats magenta as clear, 16 adds shade offsets to errors instead of
    * writing pixels, 32 maps colours through a gradient from fromColor to toColor. A partly
    * clipped bitmap is read to its end; a fully clipped one returns before its palette is read.
    */
   public final void decodeRegion(BitReader reader, int x, int y, int fromColor, int toColor, int mode) {
      boolean errorMode = (mode & 16) != 0;
      boolean keyMagenta = (mode & 8) != 0;
      boolean gradient = (mode & 32) != 0;
      boolean transparent = (mode & 1) != 0;
      int baseR = fromColor >> 16 & 255;
      int baseG = fromColor >> 8 & 255;
      int baseB = fromColor & 255;
      int deltaR = (toColor >> 16 & 255) - (fromColor >> 16 & 255);
      int deltaG = (toColor >> 8 & 255) - (fromColor >> 8 & 255);
      int deltaB = (toColor & 255) - (fromColor & 255);
      // The first header byte is read and ignored.
      reader.readBits(8);
      int visibleWidth;
      // Width and height take one byte each, with 0 escaping to a 16-bit value.
      if((visibleWidth = reader.readBits(8)) == 0) {
         visibleWidth = reader.readBits(16);
      }

      // rowLength and skipRowLength keep the unclipped width, because every encoded row holds that
      // many pixels.
      int rowLength = visibleWidth;
      int visibleHeight;
      if((visibleHeight = reader.readBits(8)) == 0) {
         visibleHeight = reader.readBits(16);
      }

      int skipRowLength = visibleWidth;
      int skipLeft = 0;
      int skipTop = 0;
      int destX = x - ((mode & 2) != 0?visibleWidth >> 1:0);
      int destY;
      // Clip at the top: rows above 0 are read and dropped later through skipTop. For example,
      // destY -3 with height 10 leaves 7 visible rows and skipTop 3.
      if((destY = y - ((mode & 4) != 0?visibleHeight >> 1:0)) < 0) {
         visibleHeight += destY;
         skipTop = -destY;
         destY = 0;
         if(visibleHeight <= 0) {
            return;
         }
      }

      if(visibleHeight + destY > this.height) {
         visibleHeight = this.height - destY;
      }

      if(visibleHeight <= 0) {
         return;
      }

      // Clip at the left: the first skipLeft pixels of each row are read without drawing.
      if(destX < 0) {
         visibleWidth += destX;
         skipLeft = -destX;
         destX = 0;
         if(visibleWidth < 0) {
            return;
         }
      }

      if(visibleWidth + destX > this.width) {
         visibleWidth = this.width - destX;
      }

      if(visibleWidth <= 0) {
         return;
      }

      int colorCount;
      // The colour count is 8 bits; the bits per index come from BitReader.bitsNeeded of that
      // count, and componentBits sets the precision of each channel.
      int indexBits = BitReader.bitsNeeded(colorCount = reader.readBits(8));
      int componentBits = reader.readBits(4);

      for(int entry = 0; entry < colorCount; ++entry) {
         // Channels are shifted up to 8 bits: with componentBits 5, value 31 becomes 248.
         int red = reader.readBits(componentBits) << 8 - componentBits;
         int green = reader.readBits(componentBits) << 8 - componentBits;
         int blue = reader.readBits(componentBits) << 8 - componentBits;
         if(errorMode) {
            // in error mode the map holds signed shade offsets
            this.indexMap[entry] = (byte)(red - 128);
         } else {
            boolean clear = false;
            // In gradient mode the blue channel is the blend factor t from 0 to 255. With a red
            // distance of 200 between the two colours, t 128 adds 200*128/255 = 100 to the base.
            // When transparent, t 0 is clear.
            if(gradient) {
               if(blue == 0 && transparent) {
                  clear = true;
               } else {
                  red = baseR + deltaR * (blue & 255) / 255;
                  green = baseG + deltaG * (blue & 255) / 255;
                  blue = baseB + deltaB * (blue & 255) / 255;
               }
            }

            // Magenta is tested after the gradient, so a gradient colour can also come out clear.
            if(keyMagenta && transparent && red == 255 && blue == 255 && green == 0) {
               clear = true;
            }

            if(clear) {
               this.indexMap[entry] = 0;
            } else {
               this.indexMap[entry] = this.findOrAddColor((byte)red, (byte)green, (byte)blue);
            }
         }
      }

      // Run counts and literal counts have their own bit widths, from 0 to 7 bits each.
      int runBits = reader.readBits(3);
      int literalBits = reader.readBits(3);

      // skip the rows above the visible area
      for(; skipTop > 0; --skipTop) {
         int count;
         // Each run starts with a flag bit: 1 means a count and one index repeated, 0 means a
         // count followed by that many indices.
         for(int done = 0; done < skipRowLength; done += count) {
            if(reader.readBits(1) != 0) {
               count = reader.readBits(runBits);
               reader.skipBits(indexBits);
            } else {
               count = reader.readBits(literalBits);
               reader.skipBits(count * indexBits);
            }
         }
      }

      // errorRow and pixelRow are the same offset, since both buffers share one layout; each
      // advances by the full stride per row.
      int errorRow = destY * this.width + destX;
      int pixelRow = destY * this.width + destX;
      int stride = this.width;

      for(; visibleHeight > 0; --visibleHeight) {
         int errorPos = errorRow;
         errorRow += stride;
         int pixelPos = pixelRow;
         pixelRow += stride;
         // remaining counts this row's encoded pixels not yet read, so the tail loop can finish
         // the row exactly.
         int remaining = rowLength;
         int toSkip = skipLeft;
         int runFlag;
         int runLength;

         // consume the runs left of the visible area
         while(true) {
            if((runFlag = reader.readBits(1)) != 0) {
               int count = reader.readBits(runBits);
               remaining -= count;
               // Whole runs inside the left clip are skipped. The first run that crosses the clip
               // keeps count - toSkip pixels, and a literal also skips its clipped indices.
               if(count <= toSkip) {
                  toSkip -= count;
                  reader.skipBits(indexBits);
                  continue;
               }

               runLength = count - toSkip;
            } else {
               int count = reader.readBits(literalBits);
               remaining -= count;
               if(count <= toSkip) {
                  toSkip -= count;
                  reader.skipBits(indexBits * count);
                  continue;
               }

               runLength = count - toSkip;
               reader.skipBits(indexBits * toSkip);
            }

            break;
         }

         // left is the number of visible pixels still to write in this row.
         int left = visibleWidth;
         if(errorMode) {
            while(true) {
               if(runFlag == 0) {
                  // A literal that fits is written in full; one that reaches the right edge writes
                  // left pixels and skips the indices past it.
                  if(runLength < left) {
                     left -= runLength;

                     while(runLength-- != 0) {
                        this.errors[errorPos++] += this.indexMap[reader.readBits(indexBits)];
                     }
                  } else {
                     int rest = runLength - left;

                     while(left-- != 0) {
                        this.errors[errorPos++] += this.indexMap[reader.readBits(indexBits)];
                     }

                     reader.skipBits(rest * indexBits);
                     break;
                  }
               } else {
                  // A run whose shade is 0 only advances the position.
                  short shade = this.indexMap[reader.readBits(indexBits)];
                  // A run that reaches the right edge fills the remaining visible pixels; its
                  // overhang was already taken off remaining.
                  if(runLength >= left) {
                     if(shade != 0) {
                        while(left-- != 0) {
                           this.errors[errorPos++] += shade;
                        }
                     }

                     break;
                  }

                  left -= runLength;
                  if(shade != 0) {
                     while(runLength-- != 0) {
                        this.errors[errorPos++] += shade;
                     }
                  } else {
                     errorPos += runLength;
                  }
               }

               // Read the next run header; its count is taken off remaining before it is drawn.
               runFlag = reader.readBits(1);
               runLength = reader.readBits(runFlag != 0?runBits:literalBits);
               remaining -= runLength;
            }
         } else {
            while(true) {
               if(runFlag == 0) {
                  if(runLength < left) {
                     left -= runLength;

                     while(runLength-- != 0) {
                        byte color;
                        // Index 0 in indexMap leaves the underlying pixel visible.
                        if((color = this.indexMap[reader.readBits(indexBits)]) != 0) {
                           this.pixels[pixelPos] = color;
                        }

                        ++pixelPos;
                     }
                  } else {
                     int rest = runLength - left;

                     while(left-- != 0) {
                        byte color;
                        if((color = this.indexMap[reader.readBits(indexBits)]) != 0) {
                           this.pixels[pixelPos] = color;
                        }

                        ++pixelPos;
                     }

                     reader.skipBits(rest * indexBits);
                     break;
                  }
               } else {
                  byte color = this.indexMap[reader.readBits(indexBits)];
                  if(runLength >= left) {
                     if(color != 0) {
                        while(left-- != 0) {
                           this.pixels[pixelPos++] = color;
                        }
                     }

                     break;
                  }

                  left -= runLength;
                  if(color != 0) {
                     while(runLength-- != 0) {
                        this.pixels[pixelPos++] = color;
                     }
                  } else {
                     pixelPos += runLength;
                  }
               }

               runFlag = reader.readBits(1);
               runLength = reader.readBits(runFlag != 0?runBits:literalBits);
               remaining -= runLength;
            }
         }

         // skip the runs right of the visible area
         int count;
         // Read and discard the runs right of the visible area until the row's encoded width is
         // used up; the runs must add up to exactly rowLength.
         for(; remaining != 0; remaining -= count) {
            if(reader.readBits(1) != 0) {
               count = reader.readBits(runBits);
               reader.skipBits(indexBits);
            } else {
               count = reader.readBits(literalBits);
               reader.skipBits(indexBits * count);
            }
         }
      }

   }
}
