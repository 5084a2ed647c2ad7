/*
 * Full-screen splash that fills a 176x204 area with a colour and draws a centred PNG, or lets the
 * owner paint when flag 65536 is set. render is its self-rescheduling timer. It marks the owner's
 * mode as canvas.pendingAnim once, then moves to nextMode after period has passed and pendingAnim
 * is back to 0. Key commands can jump to backMode, nextMode or keyMode once duration has passed,
 * under the same conditions. The image is loaded on show and released on hide.
 */
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Screen {

    private ScreenOwner owner;
    private Image image;
    private int color;
    private long duration;
    private int backMode;
    private int keyMode;
    private String imagePath;
    private int nextMode;
    private int imageX;
    private int imageY;
    private int frameCount;
    private int flags;
    private long startTime;
    private long period;
    private long elapsed;
    private boolean expired;
    private boolean armed;
    private boolean painted;
    private boolean imageHidden;

    public final void onShow(int phase) {
        // Only phase 1 loads the image, and owner-painted splashes skip loading entirely.
        if (phase != 1 || (flags & 65536) != 0) {
            return;
        }
        int imgW = 0, imgH = 0;
        if (imagePath.endsWith(".png")) {
            try {
                image = Image.createImage(imagePath);
            } catch (Exception _ex) {
            }
            imgW = image.getWidth();
            imgH = image.getHeight();
            imageHidden = false;
        }
        // Subtraction binds before the shift, so a 100-pixel-wide image gets (176-100)>>1 = 38.
        imageX = 176 - imgW >> 1;
        // With flag 256, an image taller than the 204-pixel area is pinned to the top instead of
        // getting a negative offset.
        if ((flags & 256) != 0 && 204 < imgH) {
            imageY = 0;
        } else {
            imageY = 204 - imgH >> 1;
        }
    }

    public final void onHide(int phase) {
        // imageHidden stays true when no PNG was loaded, so only a loaded image is dropped on
        // hide.
        if (phase != 0 && !imageHidden) {
            image = null;
        }
    }

    public final void onCommand(int command) {
        painted = true;
        // Keys act only after duration since startTime, after expired is set, and once the canvas
        // has cleared pendingAnim.
        boolean canProceed = System.currentTimeMillis() - startTime > duration && expired && canvas.pendingAnim == 0;
        if (command == 2) {
            // A back target of -1 means exit, which is allowed at once without waiting.
            if (canProceed || backMode == -1) {
                owner.pending = true;
                owner.setMode(backMode);
            }
        } else if (command == 1) {
            if (canProceed) {
                owner.setMode(nextMode);
            }
        } else if (canProceed) {
            owner.setMode(keyMode);
        }
    }

    public final void render() {
        // A key that was refused after duration pulls startTime back by period, so elapsed grows
        // by period and the auto-advance below can fire on this frame.
        if (painted && elapsed >= duration) {
            startTime -= period;
            painted = false;
        }
        boolean ready;
        // Flag 512 arms the splash once elapsed passes period. Otherwise it arms on the second
        // render, because frameCount is 1 only before its second increment.
        if ((flags & 512) != 0) {
            ready = elapsed > period;
        } else {
            ready = frameCount++ == 1;
            armed = true;
        }
        if (ready && !expired && armed) {
            canvas.pendingAnim = owner.mode;
            expired = true;
        }
        if ((flags & 0x10000) != 0) {
            owner.paint(owner.mode);
        } else {
            canvas.setColor(color);
            canvas.fillRectangle(0, 0, 176, 204);
            if (!imageHidden) {
                canvas.graphics.drawImage(image, imageX, imageY, 0x14);
            }
        }
        // A zero startTime marks the first render, which starts the clock.
        if (startTime == 0L) {
            startTime = System.currentTimeMillis();
        }
        elapsed = System.currentTimeMillis() - startTime;
        if (elapsed > period && expired && canvas.pendingAnim == 0) {
            owner.setMode(nextMode);
            return;
        }
        // While waiting, the splash redraws every 200 ms.
        canvas.scheduleTick(200L, true);
    }

    public SplashScreen(gs60dex gameMidlet, ScreenOwner _owner, int _color, long _duration, long _period, int _backMode, int _nextMode, int _keyMode, String _imagePath, int _flags) {
        super(gameMidlet);
        owner = _owner;
        color = _color;
        duration = _duration;
        period = _period;
        backMode = _backMode;
        nextMode = _nextMode;
        keyMode = _keyMode;
        imagePath = _imagePath;
        imageHidden = true;
        flags = _flags;
        startTime = 0L;
        elapsed = 0L;
        painted = false;
        armed = false;
        frameCount = 0;
        expired = false;
    }
}
