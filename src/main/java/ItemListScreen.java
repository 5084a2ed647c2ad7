/*
 * Shows a vertical, scrollable list of MenuItem entries under a title, tracks the selected and
 * first visible rows, and forwards choices to its ScreenOwner. onShow(1) must run before render or
 * onCommand, because it takes itemCount from items, sizes the rows and picks the starting
 * selection. onCommand moves the selection or calls the owner. render lays the list out once, then
 * draws the visible window, markers, adjust arrows and scrollbar. Items whose flags contain 131072
 * are skipped whenever the selection moves.
 */
import java.util.Vector;

public final class ItemListScreen extends Screen {
   private ScreenOwner owner;
   /**
    * Items in display order; itemCount is refreshed from this only in onShow(1).
    */
   public Vector items = new Vector();
   /**
    * Mode the owner switches to on the back keys; 0 disables them, and -1 also sets flag 524288,
    * which changes the soft-key symbol drawn.
    */
   private int backCommand;
   private int visibleRows;
   private MenuItem titleItem;
   private int style;
   public int itemCount;
   private int listTop;
   /**
    * Left x of the text column; -1 marks the layout as not yet measured by render.
    */
   private int contentTop;
   private boolean hasScrollbar;
   private int flags;
   public int selected;
   /**
    * Index selected when the screen is shown; flagged items after it are skipped.
    */
   public int startIndex;
   /**
    * First list index drawn; -1 asks onShow to centre the window on the selection.
    */
   public int firstVisible;
   private long lastInputTime;
   /**
    * Index found by selectItemById, drawn with a filled marker, or -1.
    */
   private int highlighted;
   /**
    * Row pitch in pixels, including any spare spacing once the rows overflow.
    */
   private int rowHeight;
   /**
    * Row height before spare spacing, used to centre markers and arrows vertically.
    */
   private int cellHeight;
   private int maxRowWidth;
   private int extraWidth;
   /**
    * Vertical offset that centres text in rows taller than the font.
    */
   private int scrollShift;
   private int contentWidth;
   private int trailingPad;
   /**
    * Smallest horizontal span between the adjust arrows.
    */
   public int minWidth;

   public ItemListScreen(gs60dex midlet, ScreenOwner owner, String title, int backCommand, int style, int flags) {
      super(midlet);
      this.flags = flags;
      this.owner = owner;
      this.backCommand = backCommand;
      this.style = style;
      this.highlighted = 0;
      this.startIndex = 0;
      this.firstVisible = -1;
      this.titleItem = new MenuItem(null, title, 0, 0, 0, this.flags | 4096);
      this.minWidth = 88;
   }

   /**
    * Only phase 1 recomputes the layout; the back flag is applied on every phase.
    */
   public final void onShow(int phase) {
      if(phase == 1) {
         this.itemCount = this.items.size();
         this.canvas.drawItem(this.titleItem, this.titleItem.itemFlags);
         this.rowHeight = this.canvas.getFontHeightOf(this.canvas.bitmapFont) + 2;
         this.contentWidth = this.rowHeight - 2;
         // the upper half carries the extra width, the lower half the tallest row
         int extent = this.owner.getExtent(this.owner.mode, false, 0, 0, 0, this.contentWidth, 136 / this.rowHeight);
         this.extraWidth = (short)(extent >> 16);
         this.maxRowWidth = (short)extent;
         // Rows grow to fit the tallest entry, and the text is pushed down to centre it. Font
         // height 10 gives rowHeight 12; a 20-pixel entry then gives scrollShift (8 >> 1) + 1 = 5
         // and rowHeight 22.
         if(this.maxRowWidth > this.rowHeight - 2) {
            this.scrollShift = (this.maxRowWidth - this.rowHeight >> 1) + 1;
            this.rowHeight = this.maxRowWidth + 2;
         } else {
            this.scrollShift = 0;
         }

         if(this.extraWidth != 0) {
            this.extraWidth += 2;
         }

         // With rowHeight 22, 136 / 22 gives 6 rows; a list of at most that many is shown whole,
         // without a scrollbar.
         this.visibleRows = 136 / this.rowHeight;
         this.hasScrollbar = true;
         if(this.visibleRows >= this.itemCount) {
            this.visibleRows = this.itemCount;
            this.hasScrollbar = false;
         }

         this.cellHeight = this.rowHeight;
         // When the list scrolls, the leftover height is shared out as extra spacing: 136 - 6*22 =
         // 4 spread over 7 gaps adds 0.
         if(this.visibleRows < this.itemCount) {
            int spare = 136 - this.visibleRows * this.rowHeight;
            this.rowHeight += spare / (this.visibleRows + 1);
         }

         // Centre the block of rows vertically below offset 43.
         this.listTop = 43 + (136 - this.visibleRows * this.rowHeight >> 1);
         this.listTop += 0;
         this.contentTop = -1;
         this.selected = this.startIndex;

         // Advance past items flagged 131072, wrapping at the end; the list must hold at least one
         // unflagged item.
         while((((MenuItem)this.items.elementAt(this.selected)).itemFlags & 131072) != 0) {
            this.selected = (this.selected + 1) % this.itemCount;
         }

         if(this.firstVisible < 0) {
            // Put the selection in the middle of the window, then pull the window back so it does
            // not run past the end. Selected 7 with 5 rows gives 5, and with 9 items it moves back
            // to 4.
            this.firstVisible = this.selected - (this.visibleRows - 1 >> 1);

            while(this.firstVisible + this.visibleRows > this.itemCount) {
               --this.firstVisible;
            }

            if(this.firstVisible < 0) {
               this.firstVisible = 0;
            }
         }

         // Restarts the delay before the selected text begins to scroll.
         this.lastInputTime = System.currentTimeMillis();
      }

      if(this.backCommand == -1) {
         this.flags |= 524288;
      }

   }

   public final void onHide(int phase) {
   }

   public final void onCommand(int key) {
      // number keys 8, 2, 5, 4 and 6 act as down, up, select, left and right
      if(key == 56) {
         key = 11;
      }

      if(key == 50) {
         key = 10;
      }

      if(key == 53) {
         key = 1;
      }

      if(key == 52) {
         key = 12;
      }

      if(key == 54) {
         key = 13;
      }

      MenuItem item = (MenuItem)this.items.elementAt(this.selected);
      item.resetTicker();
      // Select acts only when the item's blinkShift is set: the owner is told of the choice and,
      // if the item names a target mode, the screen mode changes.
      if(key == 1 || key == 4) {
         if(item.blinkShift) {
            this.owner.chooseItem(this.owner.mode, this.selected, this.itemCount, this.firstVisible, item.value, item.id, true);
            if(item.targetMode != 0) {
               this.owner.setMode(item.targetMode);
            }
         }

      } else if((key == 12 || key == 13 || key == 1 || key == 4) && (item.itemFlags & 262144) != 0 && item.blinkShift) {
         // On an adjustable item (flag 262144), left passes a step of -1 and right +1 to the
         // owner.
         this.owner.adjustItem(item, this.owner.mode, this.selected, this.itemCount, this.firstVisible, item.value, item.id, key == 12?-1:(key == 13?1:0));
      } else if(this.backCommand != 0 && (key == 2 || key == 3)) {
         // Back keys mark the owner pending before switching to backCommand.
         this.owner.pending = true;
         this.owner.setMode(this.backCommand);
      } else if(key == 12 && this.titleItem.leftMode != 0) {
         this.owner.setMode(this.titleItem.leftMode);
      } else if(key == 13 && this.titleItem.rightMode != 0) {
         this.owner.setMode(this.titleItem.rightMode);
      } else if(key == 10 || key == 11) {
         // Repeat the step until a selectable item is reached, wrapping at both ends.
         do {
            // Moving up scrolls once the selection reaches the top visible row; wrapping from the
            // top to the bottom shows the last page.
            if(key == 10) {
               --this.selected;
               if(this.selected < 0) {
                  this.selected = this.itemCount - 1;
                  this.firstVisible = this.itemCount - this.visibleRows;
               } else {
                  if(this.selected <= this.firstVisible) {
                     --this.firstVisible;
                  }

                  if(this.firstVisible < 0) {
                     this.firstVisible = 0;
                  }
               }
            } else {
               // Moving down scrolls when the selection reaches the second-to-last visible row,
               // keeping one row of look-ahead; the last item undoes that step so the window stays
               // flush with the end. With 10 items and 5 rows showing 4..8, moving to 8 shifts the
               // window to 5..9, and moving to 9 shifts it to 6, then back to 5.
               ++this.selected;
               if(this.selected >= this.itemCount) {
                  this.selected = 0;
                  this.firstVisible = 0;
               } else {
                  if(this.selected >= this.firstVisible + this.visibleRows - 1) {
                     ++this.firstVisible;
                  }

                  if(this.selected == this.itemCount - 1) {
                     --this.firstVisible;
                  }
               }
            }
         } while((((MenuItem)this.items.elementAt(this.selected)).itemFlags & 131072) != 0);

         // The new selection shows plain truncated text until 500 ms pass, then scrolls from its
         // start.
         this.lastInputTime = System.currentTimeMillis();
         ((MenuItem)this.items.elementAt(this.selected)).scrollStartTime = 0L;
      }

   }

   /**
    * Draws the screen. The first call after onShow measures every item and fixes contentTop, and
    * later calls reuse that layout.
    */
   public final void render() {
      this.canvas.bitmapFont.selectCachedColor(0, 9868850);
      int markerSpace;
      // Style 1 reserves room for a round marker to the left of the text.
      if(this.style == 1) {
         markerSpace = this.canvas.getFontHeightOf(this.canvas.bitmapFont) - 2;
      } else {
         markerSpace = 0;
      }

      this.canvas.drawBackground();
      // The layout runs once per onShow, because contentTop is non-negative afterwards.
      if(this.contentTop < 0) {
         this.trailingPad = 0;
         int widest = 0;

         for(int index = 0; index < this.itemCount; ++index) {
            MenuItem item = (MenuItem)this.items.elementAt(index);
            int mainWidth;
            if((mainWidth = this.canvas.measureString(item.text)) > widest) {
               widest = mainWidth;
            }

            int subWidth;
            if((subWidth = this.canvas.measureString(item.subText)) > widest) {
               widest = subWidth;
            }

            // Each item caches the wider of its main text and sub text.
            item.maxWidth = subWidth > mainWidth?subWidth:mainWidth;
         }

         if(this.style != 1) {
            this.contentTop = 2;
         } else {
            // Style 1 centres the text column and its marker space in 168 pixels, but never lets
            // the column start closer to the edge than the marker needs.
            this.contentTop = 168 - widest + 4 + markerSpace + this.extraWidth + this.trailingPad >> 1;
            if(this.contentTop < 4 + markerSpace + this.extraWidth + this.trailingPad) {
               this.contentTop = 4 + markerSpace + this.extraWidth + this.trailingPad;
            }
         }

         // The title height and menu offset are added only here, inside the one-time block.
         this.listTop += this.canvas.titleHeight;
         this.contentTop += 4 + this.canvas.menuOffsetX;
      }

      this.canvas.bitmapFont.selectCachedColor(0, 9868850);
      int rowY = this.listTop;
      int fillColor = 0;
      int outlineColor = 0;
      int areaWidth;
      // Style 1 text runs from contentTop to the right edge; the other styles get a fixed width.
      if(this.style != 1) {
         areaWidth = 164;
      } else {
         areaWidth = 166 - (this.contentTop - 4 - this.canvas.menuOffsetX);
      }

      for(int index = this.firstVisible; index < this.firstVisible + this.visibleRows; ++index) {
         MenuItem item;
         // A negative maxWidth makes this row measure itself again.
         if((item = (MenuItem)this.items.elementAt(index)).maxWidth < 0) {
            int mainWidth = this.canvas.measureString(item.text);
            int subWidth = this.canvas.measureString(item.subText);
            item.maxWidth = subWidth > mainWidth?subWidth:mainWidth;
         }

         // Adjustable items keep 6 pixels free on each side for the arrows.
         int arrowInset = (item.itemFlags & 262144) != 0?6:0;
         int anchor = 17;
         int textX = this.contentTop;
         int drawWidth = areaWidth;
         // Text too wide for the space between the arrows is left-anchored (20, LEFT|TOP) after
         // the inset; otherwise it is centred (17, HCENTER|TOP) in the area.
         if(this.style != 1) {
            if(item.maxWidth > areaWidth - 2 * arrowInset) {
               textX += arrowInset;
               anchor = 20;
               drawWidth -= 2 * arrowInset;
            } else {
               textX += areaWidth >> 1;
            }
         }

         if(this.selected == index) {
            if(this.style != 0) {
               if(this.highlighted == index) {
                  fillColor = 16777215;
                  outlineColor = 16777215;
               } else {
                  fillColor = -1;
                  outlineColor = 16777215;
               }
            }

            this.canvas.bitmapFont.selectCachedColor(6884362, item.selectedColor);
            // the selected row starts scrolling its text after half a second
            if(System.currentTimeMillis() - this.lastInputTime > 500L) {
               // A zero scrollStartTime means scrolling has not started yet, so it starts now from
               // index 0.
               if(item.scrollStartTime == 0L) {
                  item.scrollStartTime = System.currentTimeMillis();
                  item.scrollIndex = 0;
               }

               if(this.style != 1) {
                  this.canvas.drawMenuItem(item, textX, rowY + 1 + this.scrollShift, drawWidth, anchor);
               } else {
                  this.canvas.drawMenuItem(item, this.contentTop, rowY + 1 + this.scrollShift, areaWidth, 20);
               }
            } else if(this.style != 1) {
               this.canvas.drawTruncatedText(item.text, textX, rowY + 1 + this.scrollShift, drawWidth, anchor);
            } else {
               this.canvas.drawTruncatedText(item.text, this.contentTop, rowY + 1 + this.scrollShift, areaWidth, 20);
            }
         } else {
            // A row that is not selected gets a filled marker only when it is highlighted; a fill
            // of -1 draws an empty ring.
            if(this.highlighted == index) {
               fillColor = 16777215;
               outlineColor = 16777215;
            } else {
               fillColor = -1;
               outlineColor = 16777215;
            }

            this.canvas.bitmapFont.selectCachedColor(0, item.normalColor);
            if(this.style != 1) {
               this.canvas.drawTruncatedText(item.text, textX, rowY + 1 + this.scrollShift, drawWidth, anchor);
            } else {
               this.canvas.drawTruncatedText(item.text, this.contentTop, rowY + 1 + this.scrollShift, areaWidth, 20);
            }
         }

         if(this.style == 1) {
            // The marker sits left of the text and is centred on the unspaced cell height.
            int markerX = this.contentTop - 2 - (markerSpace >> 1) - this.extraWidth;
            int markerY = rowY + (this.cellHeight >> 1);
            this.canvas.drawRing(markerX, markerY, (markerSpace >> 1) - 1, outlineColor, fillColor, fillColor != -1);
         }

         // left and right arrows around adjustable items
         if((item.itemFlags & 262144) != 0) {
            this.canvas.setColor(this.selected == index?item.selectedColor:item.normalColor);
            int arrowSpan;
            if((arrowSpan = item.maxWidth) > areaWidth - 2 * arrowInset) {
               arrowSpan = areaWidth - 2 * arrowInset;
            }

            if(arrowSpan < this.minWidth) {
               arrowSpan = this.minWidth;
            }

            int centerX = 88 + this.canvas.menuOffsetX;

            // Each arrow is four one-pixel columns of heights 7, 5, 3 and 1 stepping outward, so
            // the left arrow points left and the right one points right. The span is clamped to
            // the area but never drops below minWidth.
            for(int step = 0; step < 4; ++step) {
               this.canvas.fillRectangle(centerX - (arrowSpan >> 1) - 2 - 1 - step, rowY + (this.cellHeight >> 1) - (3 - step), 1, (4 - step << 1) - 1);
               this.canvas.fillRectangle(centerX + (arrowSpan >> 1) + 2 + 1 + step, rowY + (this.cellHeight >> 1) - (3 - step), 1, (4 - step << 1) - 1);
            }
         }

         rowY += this.rowHeight;
      }

      // Soft-key symbol: -1 without a back command, 2 when flag 524288 is set, else 1.
      int softkeyMode = -1;
      if(this.backCommand != 0) {
         softkeyMode = (this.flags & 524288) != 0?2:1;
      }

      this.canvas.drawMenuSymbols(7823134, 0, softkeyMode, 4, 0);
      this.canvas.drawItem(this.titleItem, this.titleItem.itemFlags | 16384);
      // The scrollbar is drawn only when the items outnumber the visible rows.
      if(this.hasScrollbar) {
         this.canvas.drawListRow(this.itemCount, this.firstVisible, this.visibleRows, this.selected, 88 + this.canvas.menuOffsetX, 42 + this.canvas.titleHeight, 138, 0, 15751256, 13740842, 13740842, 0);
      }

      this.canvas.scheduleTick(100L, true);
   }

   /**
    * Sets highlighted to the index of the first item with this id, or to -1 if none matches.
    */
   public final void selectItemById(int id) {
      this.highlighted = 0;

      while(this.highlighted < this.items.size()) {
         MenuItem item;
         if((item = (MenuItem)this.items.elementAt(this.highlighted)).id == id) {
            return;
         }

         ++this.highlighted;
      }

      this.highlighted = -1;
   }

   /**
    * Items added after onShow are not counted until the next onShow(1).
    */
   public final void addItem(MenuItem item) {
      this.items.addElement(item);
   }
}
