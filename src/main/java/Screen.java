public class Screen
{

    // -----------------------------------------------------------------------------

    public gs60dex canvas;

    private Screen() {
    }

    public Screen(gs60dex canvas) {
        this.canvas = canvas;
    }

    // -----------------------------------------------------------------------------

    public void onKeyDown(int key) {
    }

    public void onKeyUp(int key) {
    }

    public void onCommand(int command) {
    }

    public void onAction(int action) {
    }

    // -----------------------------------------------------------------------------

    public void render() {
    }
}
