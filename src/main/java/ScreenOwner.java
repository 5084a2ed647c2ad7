import javax.microedition.lcdui.Image;

public abstract class ScreenOwner {
    public gs60dex canvas;
    public Image icon;
    public Image overlay;
    public int mode;
    public boolean pending;

    public abstract void paint(int mode);

    public abstract void paintArea(int x, int y, int width, int height, int originX, int originY, boolean lastPass);

    public int getExtent(int index, boolean kind, int mode, int twoNdx, int x, int y, int _x) {
        return 0;
    }

    public abstract void paintPart(MenuItem menu, int x, int y, int width, int eY, int height, int length, int mode);

    public abstract Screen createScreen(int mode);

    public abstract void onExit(int mode);

    public abstract void commitText(int offset, StringBuffer text);

    public ScreenOwner(gs60dex gameMidlet) {
        canvas = gameMidlet;
        pending = false;
    }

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
