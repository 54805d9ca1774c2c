/*
 * Draws a horizontal loading bar centred on a 130-pixel-square screen, with a localized label that
 * inverts colours where the filled part ends. Set maxProgress before painting, then call advance
 * or complete to move it and request redraws.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ProgressBar
extends ThreadedScreen {
    private static final Font defaultFont = Font.getDefaultFont();
    private long lastUpdate;
    public int progress = 0;
    public int maxProgress = 0;
    private int barY;
    private int barX;
    private int barWidth;
    private int barHeight = defaultFont.getHeight() + 2;

    public ProgressBar() {
        this.barWidth = 110;
        this.barY = 65;
        // (130 - 110) >> 1 = 10, centring the 110-pixel bar.
        this.barX = 130 - this.barWidth >> 1;
        this.lastUpdate = 0L;
    }

    public final void advance(int amount) {
        this.progress += amount;
        // Redraws at once when amount equals maxProgress; otherwise only when more than 100 ms
        // have passed since lastUpdate.
        if (amount == this.maxProgress) {
            this.refresh();
        } else {
            if (System.currentTimeMillis() - this.lastUpdate > 100L) {
                this.refresh();
            }
        }
    }

    public final void complete() {
        this.progress = this.maxProgress;
        this.refresh();
    }

    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, 130, 130);
        // maxProgress must be nonzero or this divides by zero. Example: progress 3 of 10 fills 33
        // pixels and leaves 77.
        int filledWidth = this.progress * this.barWidth / this.maxProgress;
        int remainingWidth = this.barWidth - filledWidth;
        graphics.setFont(defaultFont);
        graphics.setColor(0xe8f6df);
        // Each half is clipped to its own rectangle and the label is drawn twice, light on dark
        // and dark on light, so it changes colour at the fill boundary.
        graphics.setClip(this.barX, this.barY, filledWidth, this.barHeight);
        graphics.fillRect(this.barX, this.barY, filledWidth, this.barHeight);
        graphics.setColor(0x436632);
        graphics.drawString(Localizer.translate("LOADING"), 65, this.barY + 1, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0x436632);
        graphics.setClip(this.barX + filledWidth, this.barY, remainingWidth, this.barHeight);
        graphics.fillRect(this.barX + filledWidth, this.barY, remainingWidth, this.barHeight);
        graphics.setColor(0xe8f6df);
        graphics.drawString(Localizer.translate("LOADING"), 65, this.barY + 1, Graphics.TOP | Graphics.HCENTER);
    }
}
