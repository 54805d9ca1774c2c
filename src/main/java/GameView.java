import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// The GameCanvas-based main display.
// Draws the active screen into the canvas' off-screen buffer and flushes it.
public final class GameView extends GameCanvas {

    // Two rows of 130 ARGB pixels used to overlay the screen.
    private static final int[] pixels = new int[130 * 2];

    // Current active screen to render.  null = nothing is drawn.
    private ThreadedScreen screen = null;

    // Guard flag preventing re-entrant rendering calls while paint/flushGraphics are in progress.
    // When true, renderRegion() returns immediately.
    private volatile boolean painting = false;

    // Cached Graphics object used across all rendering calls.
    private Graphics graphics;

    // True while the canvas is hidden; the game thread waits in waitWhilePaused().
    private volatile boolean paused = false;

    // Fills the pixel buffer with 0x80000000: half-transparent black.
    static {
        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = Integer.MIN_VALUE;
        }
    }

    public GameView() {
        // false keeps key events flowing to keyPressed and keyReleased instead of suppressing
        // them.
        super(false);
        this.painting = false;
        this.setFullScreenMode(true);
        // Fetched once because each getGraphics call returns a new Graphics object; every paint
        // and overlay here draws through this one into the off-screen buffer.
        this.graphics = this.getGraphics();
    }

    // Sets the active screen and performs an initial full render.
    // If screen is null, the view goes blank.
    public final void setScreen(final ThreadedScreen screen) {
        if (screen != null) {
            screen.setManager(this);
            this.screen = screen;
            this.painting = false;
            this.renderFull();
        } else {
            this.screen = null;
        }
    }

    // Paints the active screen and flushes the 130x130 region.
    // Skipped while another paint is in progress.
    public final void renderRegion() {
        // A call arriving while renderFull or another renderRegion is running is dropped, not
        // queued.
        if (this.painting) {
            return;
        }
        this.painting = true;
        if (this.screen != null) {
            try {
                // Exceptions from paint or flush are swallowed so the flag below is always
                // cleared; otherwise every later renderRegion would return early.
                this.screen.paint(this.graphics);
                // Only the top-left 130x130 rectangle is pushed to the display; buffer content
                // outside it stays unshown.
                this.flushGraphics(0, 0, 130, 130);
            } catch (Exception ex) {
            }
        }
        this.painting = false;
    }

    // Overlays the 130x130 area with the pixel buffer in 2-row strips.
    public final void darkenScreen() {
        this.graphics.setClip(0, 0, 130, 130);
        // 65 strips of two rows cover rows 0-129; the 260-entry buffer holds exactly one strip,
        // and processAlpha=true blends it instead of overwriting.
        for (int n = 0; n < 130; n += 2) {
            this.graphics.drawRGB(pixels, 0, 130, 0, n, 130, 2, true);
        }
    }

    // Forces a full screen repaint of the active screen.
    // Called after setScreen() to ensure the first frame is drawn.
    public final void renderFull() {
        // Ignores the guard, so it always paints, and flushes the whole buffer rather than the
        // 130x130 region.
        this.painting = true;
        if (this.screen != null) {
            try {
                this.screen.paint(this.graphics);
                this.flushGraphics();
            } catch (Exception ex) {
            }
        }
        this.painting = false;
    }

    // Key press event — forwarded to the active screen's key-press handler.
    protected final void keyPressed(final int keyCode) {
        if (this.screen != null) {
            this.screen.onKeyPress(keyCode);
        }
    }

    // Key release event — forwarded to the active screen's key handler.
    protected final void keyReleased(final int keyCode) {
        if (this.screen != null) {
            this.screen.onKey(keyCode);
        }
    }

    // Blocks (polls every 500ms) while the canvas is hidden.
    protected final void waitWhilePaused() {
        // paused is volatile so a change made by showNotify on the event thread is seen here;
        // resuming lags by up to 500 ms.
        while (this.paused) {
            try {
                Thread.sleep(500L);
            } catch (Exception ex) {
            }
        }
    }

    // Canvas shown again — clears the paused flag so waitWhilePaused() returns.
    protected final synchronized void showNotify() {
        this.paused = false;
    }

    // Canvas hidden — sets the paused flag so the game thread
    // blocks at waitWhilePaused().
    protected final synchronized void hideNotify() {
        this.paused = true;
    }
}
