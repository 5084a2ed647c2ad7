/**
 * Screen that shows a titled item above a long text split into pages, moves between pages on up
 * and down input, and switches the parent's mode on back, ok and side commands. onCommand only
 * maps keys and sets flags; render applies the moves. pageStarts holds the text offset where each
 * page begins: drawPage fills the next entry from drawWrappedText, and a negative entry ends the
 * list. The first render runs a pass that draws nothing, to count pages into itemCount, before any
 * page is drawn.
 */
public final class OptionMenu extends Screen
{
    private ScreenOwner parent;
    private MenuItem itemModel;
    private String text;
    private boolean upPressed;
    private boolean downPressed;
    private int flags;
    /**
     * pageStarts[p] is the text offset of page p; pageStarts[p + 1] is written when page p is laid
     * out.
     */
    private int[] pageStarts;
    private int itemCount;
    /**
     * Current page; -1 until the first render has counted the pages.
     */
    private int selectedIndex;
    private int backMode;
    private int okMode;
    private int rightSymbol;
    private int leftSymbol;
    /**
     * Counts render calls so the parent's load runs exactly once, on the second render.
     */
    private int frameCounter;

    // -----------------------------------------------------------------------
    // Input
    // -----------------------------------------------------------------------

    public final void onShow(int phase) {
    }

    /**
     * Maps raw codes onto the menu's own commands: 56 to down (11), 50 to up (10), 53 to ok (1),
     * 52 to left (12), 54 to right (13).
     */
    public final void onCommand(int command) {
        if (command == 56) {
            command = 11;
        }
        if (command == 50) {
            command = 10;
        }
        if (command == 53) {
            command = 1;
        }
        if (command == 52) {
            command = 12;
        }
        if (command == 54) {
            command = 13;
        }

        // Soft keys 4 and 3 act as ok and back only when their symbol is shown (not -1); otherwise
        // they are swallowed.
        if (command == 4) {
            if (this.rightSymbol == -1) {
                return;
            }
            command = 1;
        }
        if (command == 3) {
            if (this.leftSymbol == -1) {
                return;
            }
            command = 2;
        }
        // While another page follows, ok turns into down, so okMode only fires on the last page.
        if (command == 1 && this.pageStarts[this.selectedIndex + 1] >= 0) {
            command = 11;
        }
        if (command == 2) {
            if (this.backMode != 0) {
                // pending is set on the parent before its mode changes.
                this.parent.pending = true;
                this.parent.setMode(this.backMode);
            }
        } else if (command == 1) {
            if (this.okMode != 0) {
                this.parent.setMode(this.okMode);
            }
        } else if (command == 12 && this.itemModel.leftMode != 0) {
            this.parent.setMode(this.itemModel.leftMode);
        } else if (command == 13 && this.itemModel.rightMode != 0) {
            this.parent.setMode(this.itemModel.rightMode);
        } else if (command == 10) {
            // Only a flag is set here; render moves the page and clears it on the next tick.
            this.upPressed = true;
            this.canvas.requestTick();
        } else if (command == 11) {
            this.downPressed = true;
            this.canvas.requestTick();
        }
    }

    // -----------------------------------------------------------------------
    // Render
    // -----------------------------------------------------------------------

    private void drawPage(int page, boolean draw, boolean focused, int itemHeight) {
        int rowX;
        int rowY;
        int rowWidth;
        int rowHeight;

        // Flag 0x2000 places the text below the title item on a full-screen panel; otherwise a
        // fixed box offset by the canvas menu and title sizes is used.
        if ((this.flags & 0x2000) != 0) {
            rowX = 3;
    rowY = 0 + itemHeight + 2;
            rowWidth = 170;
    rowHeight = 204 - itemHeight - this.canvas.symbolRowHeight - 2;
        } else {
            rowX = 7 + this.canvas.menuOffsetX;
            rowY = 43 + this.canvas.titleHeight;
            rowWidth = 162;
            rowHeight = 136;
        }

        this.canvas.pendingWrap = true;

        int anchor = 20;
        // Flag 0x8000 centres the text: anchor 17 (top and horizontal centre) with x moved to the
        // middle of the box.
        if ((this.flags & 0x8000) != 0) {
            anchor = 17;
            rowX += rowWidth >> 1;
        }

        // Lays out from this page's start and stores where the next page begins; draw false only
        // measures.
        this.pageStarts[page + 1] = this.canvas.drawWrappedText(draw, this.text, rowX, rowY, rowWidth, rowHeight, 0, 0, 4, 0, anchor, this.pageStarts[page]);
    }

    public final void render() {
        // Post-increment makes this true on the second call only.
        if (this.frameCounter++ == 1) {
            this.parent.load(this.parent.mode);
        }

        // The returned height drives the layout below; the item is drawn again with 0x4000 added
        // after the page text.
        int itemHeight = this.canvas.drawItem(this.itemModel, this.itemModel.itemFlags);

        if ((this.flags & 0x2000) != 0) {
            this.canvas.setColor(0x215C89);
            this.canvas.fillRectangle(0, 0, 176, 204);
        } else {
            this.canvas.drawBackground();
        }
        this.canvas.bitmapFont.selectCachedColor(0, 0xFFFF00);

        // Counting pass: lays out pages without drawing until a negative start appears, leaving
        // itemCount as the page count.
        if (this.selectedIndex < 0) {
            this.itemCount = 0;
            do {
                drawPage(this.itemCount++, false, true, itemHeight);
            } while (this.pageStarts[this.itemCount] >= 0);
            this.selectedIndex = 0;
        } else {
            if (this.upPressed) {
                if (this.selectedIndex > 0) {
                    this.selectedIndex--;
                }
                this.upPressed = false;
            }
            if (this.downPressed) {
                // Down only advances when the next page has a valid start, so the last page is
                // never passed.
                if (this.pageStarts[this.selectedIndex + 1] >= 0) {
                    this.selectedIndex++;
                }
                this.downPressed = false;
            }
        }

        this.canvas.bitmapFont.selectCachedColor(0, 0xFFFF00);
        drawPage(this.selectedIndex, true, this.itemCount > 1, itemHeight);

        this.canvas.drawMenuSymbols(0x775F1E, 0, this.leftSymbol, this.rightSymbol, 0);
        this.canvas.drawItem(this.itemModel, this.itemModel.itemFlags | 0x4000);

        int rowX;
        int rowY;
        int rowWidth;

        if ((this.flags & 0x2000) != 0) {
            rowX = 88;
            rowY = itemHeight + 1;
            rowWidth = 204 - this.canvas.symbolRowHeight - itemHeight - 2;
        } else {
            rowX = 88 + this.canvas.menuOffsetX;
            rowY = 42 + this.canvas.titleHeight;
            rowWidth = 138;
        }
        // The page count and current page go to the list-row drawing, at a position matching the
        // active layout.
        this.canvas.drawListRow(this.itemCount, this.selectedIndex, 1, this.selectedIndex, rowX, rowY + 0, rowWidth - 0, 0, 0xF05858, 0xD1AB2A, 0xD1AB2A, 0);

        this.canvas.scheduleTick(100L, true);
    }

    // -----------------------------------------------------------------------
    // OptionMenu
    // -----------------------------------------------------------------------

    public OptionMenu(gs60dex canvas, ScreenOwner parent, String title, String text, int backMode, int leftSymbol, int okMode, int rightSymbol, int flags) {
        super(canvas);
        // 64 entries bound how many page starts can be recorded.
        this.pageStarts = new int[64];
        this.flags = flags;
        this.parent = parent;
        // Flag 0x1000 is always added to the title item's flags on top of the menu flags.
        this.itemModel = new MenuItem(null, title, 0, 0, 0,   this.flags | 0x1000);
        this.text = text;
        this.backMode = backMode;
        this.okMode = okMode;

        this.pageStarts[0] = 0;
        // -1 makes the first render run the page-counting pass.
        this.selectedIndex = -1;
        this.upPressed = false;
        this.downPressed = false;

        this.rightSymbol = rightSymbol;
        this.leftSymbol = leftSymbol;

        this.frameCounter = 0;
    }
}
