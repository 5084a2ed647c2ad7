/*
 * Base for objects that run a series of screens keyed by an integer mode. Subclasses supply
 * painting, item choice and adjustment, screen creation, loading and text commit. Screens call
 * back into it, and setMode turns a mode change into an exit request or a queued scene on the
 * shared canvas.
 */
import javax.microedition.lcdui.Image;

public abstract class ScreenOwner {
    public gs60dex canvas;
    public Image icon;
    public Image overlay;
    public int mode;
    public boolean pending;

    public abstract void paint(int mode);

    public abstract void chooseItem(int mode, int selected, int itemCount, int firstVisible, int index, int id, boolean confirmed);

    /**
     * Default extent is 0; subclasses may override it.
     */
    public int getExtent(int id, boolean maxslider, int index, int yPos, int xMin, int xMax, int maxchars) {
        return 0;
    }

    public abstract void adjustItem(MenuItem item, int mode, int selected, int itemCount, int firstVisible, int index, int id, int slide);

    public abstract Screen createScreen(int mode);

    public abstract void load(int mode);

    public abstract void commitText(int mode, StringBuffer text);

    public ScreenOwner(gs60dex gameMidlet) {
        canvas = gameMidlet;
        pending = false;
    }

    /**
     * Mode -1 clears pending and asks the canvas to exit. Mode 0 only records the mode. Any other
     * mode asks createScreen for a Screen and queues it only if it is non-null. pending ends up
     * false on every path.
     */
    public final void setMode(int mode) {
        this.mode = mode;
        if (this.mode == -1) {
            pending = false;
            canvas.requestExit();
        } else if (this.mode != 0) {
            Screen scene = createScreen(this.mode);
            if (scene != null) {
                canvas.setPendingScene(scene);
            }
        }
        if (pending) {
            pending = false;
        }
    }
}
