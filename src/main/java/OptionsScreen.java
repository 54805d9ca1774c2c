import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Options screen: displays a sound ON/OFF toggle and a back item.
// Rendered as a box centered in the 130x130 drawing area.
public final class OptionsScreen extends ThreadedScreen {

    // UI colors for the options screen.
    public int bgColor = 0x030382;            // background fill
    public int borderColor = 0x534bff;        // border rectangle
    public int normalColor = 0x9d9d9d;        // normal text / unselected item
    public int selectedColor = 0xffff00;      // highlighted (selected) item text

    // Font for option labels.
    private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * At least 13 px so the 12 px checkbox keeps a 1 px gap to the next row.
     */
    private static final int lineHeight = Math.max(font.getHeight() + 2, 13);

    // Labels for menu items (localized at runtime).
    private static final String[] labels = {"SOUND", "BACK"};
    private String[] labelTexts;

    // Overlay geometry computed from label widths.
    private int top;
    private int left;
    private int width;
    private int height;
    private int selected;

    public OptionsScreen() {
        this.layout();
    }

    // Computes the overlay box dimensions based on localized label widths.
    // Centers the box within the 130x130 active screen region.
    private void layout() {
        this.width = 0;
        this.labelTexts = new String[labels.length];
        for (int i = 0; i < labels.length; ++i) {
            this.labelTexts[i] = Localizer.translate(labels[i]);
            this.width = Math.max(this.width, font.stringWidth(this.labelTexts[i]));
        }

        // 18 px ahead of the text (5 margin, 12 checkbox, 1 gap) plus a 5 px right margin.
        this.width += 23;
        // Shift binds looser than minus, so this is (130 - width) / 2 rounded down; width 83 gives
        // left 23.
        this.left = 130 - this.width >> 1;
        // Two rows, a half-row gap between SOUND and BACK, and 5 px above and below. With
        // lineHeight 13: 26 + 6 + 10 = 42, so top is 44.
        this.height = labels.length * lineHeight + (lineHeight >> 1) + 10;
        this.top = 130 - this.height >> 1;
    }

    // Renders the options screen: background, border and each menu item.
    public final void paint(final Graphics g) {
        g.setClip(0, 0, 130, 130);
        // Intersects with the 130x130 clip, so nothing spills outside the box.
        g.clipRect(this.left, this.top, this.width, this.height);

        // Background + border rectangle.
        g.setColor(this.bgColor);
        g.fillRect(this.left, this.top, this.width, this.height);
        g.setColor(this.borderColor);
        // One less on each side because drawRect covers width + 1 by height + 1 pixels.
        g.drawRect(this.left, this.top, this.width - 1, this.height - 1);

        int y = this.top + 5;

        // Draw "SOUND" menu item with its ON/OFF checkbox indicator.
        g.setColor(this.selected == 0 ? this.selectedColor : this.normalColor);
        drawItem(g, this.labelTexts[0], SoundPlayer.soundEnabled, this.left + 5, y);

        // Draw "BACK" menu item.
        g.setColor(this.selected == 1 ? this.selectedColor : this.normalColor);
        // One and a half rows below SOUND, matching the half-row gap counted in height.
        g.drawString(this.labelTexts[1], this.left + 5, y + lineHeight + (lineHeight >> 1), Graphics.TOP | Graphics.LEFT);
    }

    // Draws a single option item with a 12x12 checkbox taken from the sprite sheet:
    // the left frame when checked, the frame to its right when not.
    private void drawItem(final Graphics g, final String label, final boolean checked, final int x, final int y) {
        // The 12x12 clip shows a single frame of the sheet; drawing 12 px further left brings the
        // next frame into the window.
        g.setClip(x, y, 12, 12);
        if (checked) g.drawImage(ResourceLoader.loadImage(14, 0), x, y, Graphics.TOP | Graphics.LEFT); else
        g.drawImage(ResourceLoader.loadImage(14, 0), x - 12, y, Graphics.TOP | Graphics.LEFT);
        // Restores the box clip, not the full 130x130 one, so the label is still cut at the box
        // edge.
        g.setClip(this.left, this.top, this.width, this.height);
        g.drawString(label, x + 13, y, Graphics.TOP | Graphics.LEFT);
    }

    // Handles keypad input for menu navigation.
    // -60 or KEY_8 (56): next item; -59 or KEY_2 (50): previous item.
    // -26 or KEY_5 (53): confirm selection on current item.
    //   SOUND item: toggle SoundPlayer.soundEnabled. If turning off, stop music.
    //   BACK item: GameMIDlet.handleCommand(6, 1).
    public final void onKey(final int keyCode) {
        switch (keyCode) {
            case -60:
            case Canvas.KEY_NUM8: {
                this.selected = (this.selected + 1) % labels.length;
                break;
            }
            case -59:
            case Canvas.KEY_NUM2: {
                // Adding the length keeps the operand non-negative, since Java's % keeps the
                // dividend's sign; from 0 this gives 1.
                this.selected = (this.selected - 1 + labels.length) % labels.length;
                break;
            }
            case -26:
            case Canvas.KEY_NUM5: {
                // Confirm action on the currently selected menu item.
                switch (this.selected) {
                    case 0: {
                        // Toggle sound ON/OFF. Stop music immediately when turning off.
                        SoundPlayer.soundEnabled = !SoundPlayer.soundEnabled;
                        if (!SoundPlayer.soundEnabled) {
                            // Turning sound on does not restart music here.
                            GameMIDlet.soundPlayer.stopTrack();
                        }
                        this.refresh();
                        return;
                    }
                    case 1: {
                        GameMIDlet.instance.handleCommand(6, 1);
                        this.refresh();
                        return;
                    }
                    default: {
                        this.refresh();
                        return;
                    }
                }
                
            }
        }
        // Every key, handled or not, ends in exactly one refresh; the confirm branches refresh and
        // return early.
        this.refresh();
    }
}
