public final class OptionMenu extends Screen
{
    private ScreenOwner parent;
    private MenuItem itemModel;
    private String title;
    private boolean okPressed;
    private boolean backPressed;
    private int flags;
    private int[] itemHandles;
    private int itemCount;
    private int selectedIndex;
    private int keyTwoTarget;
    private int keyOneTarget;
    private int leftIndex;
    private int rightIndex;
    private int frameCounter;

    // -----------------------------------------------------------------------
    // Input
    // -----------------------------------------------------------------------

    public final void onShow(int phase) {
    }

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

        if (command == 4) {
            if (this.leftIndex == -1) {
                return;
            }
            command = 1;
        }
        if (command == 3) {
            if (this.rightIndex == -1) {
                return;
            }
            command = 2;
        }
        if (command == 1 && this.itemHandles[this.selectedIndex + 1] >= 0) {
            command = 11;
        }
        if (command == 2) {
            if (this.keyTwoTarget != 0) {
                this.parent.pending = true;
                this.parent.setMode(this.keyTwoTarget);
            }
        } else if (command == 1) {
            if (this.keyOneTarget != 0) {
                this.parent.setMode(this.keyOneTarget);
            }
        } else if (command == 12 && this.itemModel.leftMode != 0) {
            this.parent.setMode(this.itemModel.leftMode);
        } else if (command == 13 && this.itemModel.rightMode != 0) {
            this.parent.setMode(this.itemModel.rightMode);
        } else if (command == 10) {
            this.okPressed = true;
            this.canvas.requestTick();
        } else if (command == 11) {
            this.backPressed = true;
            this.canvas.requestTick();
        }
    }

    // -----------------------------------------------------------------------
    // Render
    // -----------------------------------------------------------------------

    private void addItem(int index, boolean selected, boolean focused, int itemHeight) {
        int rowX;
        int rowY;
        int rowWidth;
        int rowHeight;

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

        int maxWidth = 20;
        if ((this.flags & 0x8000) != 0) {
            maxWidth = 17;
            rowX += rowWidth >> 1;
        }

        this.itemHandles[index + 1] = this.canvas.drawWrappedText(selected, this.title, rowX, rowY, rowWidth, rowHeight, 0, 0, 4, 0, maxWidth, this.itemHandles[index]);
    }

    public final void render() {
        if (this.frameCounter++ == 1) {
            this.parent.load(this.parent.mode);
        }

        int itemHeight = this.canvas.drawItem(this.itemModel, this.itemModel.itemFlags);

        if ((this.flags & 0x2000) != 0) {
            this.canvas.setColor(0x215C89);
            this.canvas.fillRectangle(0, 0, 176, 204);
        } else {
            this.canvas.drawBackground();
        }
        this.canvas.bitmapFont.selectCachedColor(0, 0xFFFF00);

        if (this.selectedIndex < 0) {
            this.itemCount = 0;
            do {
                addItem(this.itemCount++, false, true, itemHeight);
            } while (this.itemHandles[this.itemCount] >= 0);
            this.selectedIndex = 0;
        } else {
            if (this.okPressed) {
                if (this.selectedIndex > 0) {
                    this.selectedIndex--;
                }
                this.okPressed = false;
            }
            if (this.backPressed) {
                if (this.itemHandles[this.selectedIndex + 1] >= 0) {
                    this.selectedIndex++;
                }
                this.backPressed = false;
            }
        }

        this.canvas.bitmapFont.selectCachedColor(0, 0xFFFF00);
        addItem(this.selectedIndex, true, this.itemCount > 1, itemHeight);

        this.canvas.drawMenuSymbols(0x775F1E, 0, this.rightIndex, this.leftIndex, 0);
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
        this.canvas.drawListRow(this.itemCount, this.selectedIndex, 1, this.selectedIndex, rowX, rowY + 0, rowWidth - 0, 0, 0xF05858, 0xD1AB2A, 0xD1AB2A, 0);

        this.canvas.scheduleTick(100L, true);
    }

    // -----------------------------------------------------------------------
    // OptionMenu
    // -----------------------------------------------------------------------

    public OptionMenu(gs60dex canvas, ScreenOwner parent, String title, String text, int mode12, int rightIndex, int mode13, int leftIndex, int flags) {
        super(canvas);
        this.itemHandles = new int[64];
        this.flags = flags;
        this.parent = parent;
        this.itemModel = new MenuItem(null, title, 0, 0, 0,   this.flags | 0x1000);
        this.title = text;
        this.keyTwoTarget = mode12;
        this.keyOneTarget = mode13;

        this.itemHandles[0] = 0;
        this.selectedIndex = -1;
        this.okPressed = false;
        this.backPressed = false;

        this.leftIndex = leftIndex;
        this.rightIndex = rightIndex;

        this.frameCounter = 0;
    }
}
