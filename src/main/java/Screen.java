/**
 * Base class for screens: keeps the owning canvas and offers empty show, hide, command, action and
 * render hooks for subclasses to override. The private constructor means every screen is built
 * with a canvas.
 */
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

    public void onShow(int phase) {
    }

    public void onHide(int phase) {
    }

    public void onCommand(int command) {
    }

    public void onAction(int action) {
    }

    // -----------------------------------------------------------------------------

    public void render() {
    }
}
