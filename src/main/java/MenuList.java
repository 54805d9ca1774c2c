/*
 * Shows a vertical menu on a 130-pixel-square screen and runs it from a worker thread. The
 * thread's loop animates scrolling and finally calls handleCommand on the chosen item's target.
 * Call layout first to translate labels and size the box; paint then draws from the fields that
 * layout and run keep updated. onKey only records a pending input code in the animated mode (1 up,
 * 2 down, 3 select, 4 back) for run to consume; in the clamped mode it moves or dispatches at
 * once.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuList
extends ThreadedScreen {
    public int paddingX = 5;
    public int paddingY = 5;
    public int visibleRows = 3;
    public int rowOffset = 1;
    public Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public int focusColor = 0x30382;
    public int selectionColor = 0;
    public int borderColor = 0x534bff;
    public int textColor = 0xffffff;
    public int selectedTextColor = 0xffff00;
    public int itemColor = 0x9d9d9d;
    public int selectedItemColor = 0x9d9d9d;
    public int titleTextColor = 0x40c8fa;
    public int titleBgColor = 0x443ed2;
    public Image backgroundImage;
    public Image overlayImage;
    public boolean centerHorizontally = true;
    public boolean centerVertically = true;
    public int top;
    public int left;
    /**
     * Y of the first item row, in screen coordinates once layout adds top; it includes the title
     * row when a title is set.
     */
    private int contentTop;
    private int contentWidth;
    private int contentHeight;
    /**
     * Y of the next row to draw. paint advances it row by row, so run or paint must reset it
     * before each frame.
     */
    private int drawY;
    /**
     * Pixel offset of the animated scroll: plus or minus rowHeight when a move starts, then eased
     * toward 0.
     */
    private int scrollOffset;
    /**
     * Index of the item drawn in the first row; in scrollMode 0 it wraps modulo the item count.
     */
    private int firstVisible;
    private int rowHeight;
    public String title;
    public String localTitle;
    public String[] items;
    private String[] localItems;
    public GameMIDlet[] targets;
    public int[][] targetArgs;
    public boolean[] selectable;
    public int selectedIndex;
    /**
     * 0 waits for a first key, 1 accepts input, 2 animates a scroll, 3 means a choice ended the
     * loop.
     */
    public int state;
    private int pendingInput;
    /**
     * 0 gives the animated wrap-around carousel driven by run; 1 gives a clamped list moved
     * directly in onKey.
     */
    public int scrollMode;
    private int returnCommand = 0;
    private int returnParameter = 0;
    private GameMIDlet owner = null;
    public boolean inline = false;

    /**
     * All four arrays must have at least labels.length entries, and each itemArgs row at least
     * two, because two ints per item are copied.
     */
    public MenuList(String title, String[] labels, GameMIDlet[] itemTargets, int[][] itemArgs, boolean[] enabled) {
        this.title = title;
        this.state = 0;
        this.items = new String[labels.length];
        this.localItems = new String[labels.length];
        this.targets = new GameMIDlet[labels.length];
        this.targetArgs = new int[labels.length][2];
        this.selectable = new boolean[labels.length];
        this.selectedIndex = 0;
        for (int i = 0; i < labels.length; ++i) {
            this.items[i] = labels[i];
            this.targets[i] = itemTargets[i];
            this.targetArgs[i][0] = itemArgs[i][0];
            this.targetArgs[i][1] = itemArgs[i][1];
            this.selectable[i] = enabled[i];
        }
    }

    public final void setOwner(GameMIDlet owner, int returnCommand, int returnParameter) {
        this.owner = owner;
        this.returnCommand = returnCommand;
        this.returnParameter = returnParameter;
    }

    public final void layout() {
        // Example: a 12-pixel font gives rowHeight 14. With a title, visibleRows 3 and paddingY 5,
        // contentHeight = 14 + 42 + 10 - 2 = 64.
        this.rowHeight = this.font.getHeight() + 2;
        this.contentWidth = 0;
        for (int i = 0; i < this.items.length; ++i) {
            this.localItems[i] = Localizer.translate(this.items[i]);
            this.contentWidth = Math.max(this.font.stringWidth(this.localItems[i]), this.contentWidth);
        }
        if (this.title != null) {
            this.localTitle = Localizer.translate(this.title);
            this.contentWidth = Math.max(this.font.stringWidth(this.localTitle), this.contentWidth);
            this.contentTop = this.rowHeight;
        } else {
            this.contentTop = 0;
        }
        this.contentWidth += this.paddingX << 1;
        this.contentHeight = this.contentTop + this.rowHeight * this.visibleRows + (this.paddingY << 1) - 2;
        if (this.centerVertically) {
            // Shift binds looser than minus, so this is (130 - 64) >> 1 = 33.
            this.top = 130 - this.contentHeight >> 1;
        }
        if (this.centerHorizontally) {
            this.left = 130 - this.contentWidth >> 1;
        }
        if (!this.inline) {
            // The popup form ignores centering: flush against the right edge and 13 pixels above
            // the bottom, so top = 130 - 64 - 13 = 53.
            this.left = 130 - this.contentWidth;
            this.top = 130 - this.contentHeight - 13;
        }
        // Done last so contentTop uses the final top; with top 53 and a title, 14 becomes 67.
        this.contentTop += this.top;
    }

    public final void paint(Graphics graphics) {
        if (this.scrollMode == 1) {
            // Keeps the selection at least one row below the first visible row and at most
            // visibleRows - 2 rows down. Example: 5 items, 3 rows, selectedIndex 4 gives
            // firstVisible 3, then clamped to 5 - 3 = 2.
            this.drawY = this.contentTop + this.paddingY + 1;
            int offset = this.selectedIndex - this.firstVisible;
            if (offset < 1) {
                this.firstVisible = this.selectedIndex - 1;
                if (this.firstVisible < 0) {
                    this.firstVisible = 0;
                }
            } else if (offset > this.visibleRows - 2) {
                this.firstVisible = this.selectedIndex - (this.visibleRows - 2);
                if (this.firstVisible + this.visibleRows > this.items.length) {
                    this.firstVisible = this.items.length - this.visibleRows;
                }
            }
        }
        if (this.backgroundImage != null) {
            graphics.setClip(0, 0, 130, 130);
            // Tiles the background horizontally across the 130-pixel width.
            for (int i = 0; i < 130; i += this.backgroundImage.getWidth()) {
                graphics.drawImage(this.backgroundImage, i, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (this.overlayImage != null) {
            graphics.setClip(0, 0, 130, 130);
            graphics.drawImage(this.overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (this.state != 0) {
            if (!this.inline) {
                // The popup clip is 15 pixels wider than the box.
                graphics.setClip(this.left, this.top, this.contentWidth + 15, this.contentHeight);
            } else {
                graphics.setClip(this.left, this.top, this.contentWidth, this.contentHeight);
            }
            graphics.setFont(this.font);
            if (this.inline) {
                graphics.setColor(this.focusColor);
                graphics.fillRect(this.left, this.top, this.contentWidth, this.contentHeight);
            }
            int textX = this.left + (this.contentWidth >> 1);
            if (!this.inline) {
                // The popup form right-aligns text 7 pixels inside the box's right edge, leaving
                // room for the selection marker.
                textX = this.left + this.contentWidth - 7;
            }
            int i = this.firstVisible;
            // Draws rows until drawY reaches the bottom padding. During a scroll drawY starts a
            // row higher, so one extra row is drawn; the clip hides overflow.
            while (this.drawY < this.top + this.contentHeight - (this.paddingY << 1)) {
                if (this.selectable[i]) {
                    if (i == this.selectedIndex) {
                        if (!this.inline) {
                            graphics.setColor(this.selectedTextColor);
                            // The popup marks the selection with a 5-pixel bar at the right edge
                            // and a line under the row, instead of a filled row.
                            graphics.fillRect(this.left + this.contentWidth - 5, this.drawY - 1, 5, this.rowHeight - 2);
                            graphics.drawLine(this.left + this.contentWidth - 15, this.drawY + this.rowHeight - 3, this.left + this.contentWidth, this.drawY + this.rowHeight - 3);
                        } else {
                            graphics.setColor(this.selectionColor);
                            graphics.fillRect(this.left, this.drawY - 1, this.contentWidth, this.rowHeight);
                            graphics.setColor(this.selectedTextColor);
                        }
                    } else {
                        graphics.setColor(this.textColor);
                    }
                } else if (i == this.selectedIndex) {
                    if (!this.inline) {
                        graphics.setColor(this.selectedItemColor);
                        graphics.fillRect(this.left + this.contentWidth - 5, this.drawY - 1, 5, this.rowHeight - 2);
                        graphics.drawLine(this.left + this.contentWidth - 15, this.drawY + this.rowHeight - 3, this.left + this.contentWidth, this.drawY + this.rowHeight - 3);
                    } else {
                        graphics.setColor(this.selectionColor);
                        graphics.fillRect(this.left, this.drawY - 1, this.contentWidth, this.rowHeight);
                        graphics.setColor(this.selectedItemColor);
                    }
                } else {
                    graphics.setColor(this.itemColor);
                }
                int anchor = this.inline ? Graphics.HCENTER : Graphics.RIGHT;
                graphics.drawString(this.localItems[i], textX, this.drawY, Graphics.TOP | anchor);
                // Wraps to item 0 after the last, which gives the carousel its repeat.
                i = (i + 1) % this.items.length;
                this.drawY += this.rowHeight;
            }
            // Drawn after the rows, so the title band covers any row that has scrolled up into it.
            if (this.title != null) {
                graphics.setColor(this.titleBgColor);
                graphics.fillRect(this.left, this.top, 130, this.rowHeight);
                graphics.setColor(this.titleTextColor);
                graphics.drawString(this.localTitle, textX, this.top + 1, Graphics.TOP | Graphics.HCENTER);
            }
            if (this.inline) {
                graphics.setColor(this.borderColor);
                graphics.drawRect(this.left, this.top, this.contentWidth - 1, this.contentHeight - 1);
            }
        }
    }

    public final void run() {
        long delay;
        boolean running = true;
        // The intro wait ends once delay is no longer positive. The hold time here is zero, so the
        // first pass already gives delay <= 0.
        Thread.yield();
        long startTime = System.currentTimeMillis();
        this.pendingInput = 0;
        while (running) {
            this.manager.waitWhilePaused();
            long frameStart = System.currentTimeMillis();
            // In scrollMode 1 the loop leaves on its first tick: state becomes 1 and all further
            // input is handled in onKey.
            if (this.scrollMode == 1) {
                delay = 0L - (System.currentTimeMillis() - startTime);
                if (delay <= 0L) {
                    this.state = 1;
                    running = false;
                    this.refresh();
                }
            } else {
                switch (this.state) {
                    case 0: {
                        // In the carousel, any key pressed during state 0 only ends the wait;
                        // onKey queues code 2 for it, and the code is cleared here without moving.
                        if (this.pendingInput != 0) {
                            this.state = 1;
                            this.pendingInput = 0;
                        }
                        delay = 0L - (System.currentTimeMillis() - startTime);
                        if (delay > 0L) break;
                        this.state = 1;
                        break;
                    }
                    case 1: {
                        switch (this.pendingInput) {
                            case 2: {
                                // Moving down wraps modulo the count. Example: with 5 items, index
                                // 4 goes to 0; scrollOffset +rowHeight starts the upward slide.
                                this.selectedIndex = (this.selectedIndex + 1) % this.items.length;
                                this.scrollOffset = this.rowHeight;
                                this.pendingInput = 0;
                                this.state = 2;
                                break;
                            }
                            case 1: {
                                this.selectedIndex = (this.selectedIndex - 1 + this.items.length) % this.items.length;
                                this.scrollOffset = -this.rowHeight;
                                this.pendingInput = 0;
                                this.state = 2;
                                break;
                            }
                            case 3: {
                                // A non-selectable item swallows the select key and the menu stays
                                // open.
                                if (this.selectable[this.selectedIndex]) {
                                    running = false;
                                    this.state = 3;
                                }
                                this.pendingInput = 0;
                                break;
                            }
                            case 4: {
                                // pendingInput stays 4 here so the code after the loop can tell a
                                // back press from a selection. Without an owner the key is
                                // dropped.
                                if (this.owner != null) {
                                    running = false;
                                    this.state = 3;
                                } else {
                                    this.pendingInput = 0;
                                }
                            }
                        }
                        break;
                    }
                    case 2: {
                        // Eases the offset 4 pixels per frame and snaps to 0 within 2. Example
                        // with rowHeight 14: 14, 10, 6, 2, then 0 and back to state 1.
                        if (this.scrollOffset <= 2 && this.scrollOffset >= -2) {
                            this.scrollOffset = 0;
                            this.state = 1;
                            break;
                        }
                        if (this.scrollOffset > 0) {
                            this.scrollOffset -= 4;
                            break;
                        }
                        this.scrollOffset += 4;
                    }
                }
                if (this.scrollMode == 0) {
                    if (this.scrollOffset == 0) {
                        this.drawY = this.contentTop + this.paddingY + 1;
                        // With rowOffset 1 the selection sits on the second row. Example: 5 items,
                        // selectedIndex 0 gives firstVisible 4.
                        this.firstVisible = (this.selectedIndex - this.rowOffset + this.items.length) % this.items.length;
                    } else {
                        // Starts a row higher and one item earlier, then slides by scrollOffset.
                        // Example: a down move from 2 to 3 with offset 14 draws items 1, 2, 3
                        // where they were before, and as the offset falls to 0 they rise one row.
                        this.drawY = this.contentTop + this.paddingY + 1 - this.rowHeight + this.scrollOffset;
                        this.firstVisible = (this.selectedIndex - this.rowOffset + this.items.length - 1) % this.items.length;
                    }
                } else {
                    this.drawY = this.contentTop + this.paddingY + 1;
                    int offset = this.selectedIndex - this.firstVisible;
                    if (offset < 1) {
                        this.firstVisible = this.selectedIndex - 1;
                        if (this.firstVisible < 0) {
                            this.firstVisible = 0;
                        }
                    } else if (offset > this.visibleRows - 2) {
                        this.firstVisible = this.selectedIndex - (this.visibleRows - 2);
                        if (this.firstVisible + this.visibleRows > this.items.length) {
                            this.firstVisible = this.items.length - this.visibleRows;
                        }
                    }
                }
                this.renderRegion();
            }
            // Paces frames at about 50 ms: the sleep is 50 minus the time this frame took, and it
            // is skipped when the frame overran or the loop is ending.
            if (!running || (delay = 50L - (System.currentTimeMillis() - frameStart)) < 0L) continue;
            try {
                Thread.sleep(delay);
                continue;
            }
            catch (Exception exception) {
                continue;
            }
        }
        this.state = 1;
        // Dispatches only in carousel mode: a back press goes to the owner with its stored
        // command, otherwise the selected item's target gets its two stored ints.
        if (this.scrollMode == 0) {
            if (this.pendingInput == 4) {
                this.owner.handleCommand(this.returnCommand, this.returnParameter);
            } else {
                this.targets[this.selectedIndex].handleCommand(this.targetArgs[this.selectedIndex][0], this.targetArgs[this.selectedIndex][1]);
            }
        }
    }

    public final void onKey(int keyCode) {
        if (this.scrollMode == 0) {
            // Queues a code for run rather than acting, so input is applied only between animation
            // frames.
            if (this.state == 0) {
                this.pendingInput = 2;
            } else {
                switch (keyCode) {
                    case Canvas.KEY_NUM2: 
                    case -59: {
                        this.pendingInput = 1;
                        break;
                    }
                    case Canvas.KEY_NUM8: 
                    case -60: {
                        this.pendingInput = 2;
                        break;
                    }
                    case Canvas.KEY_NUM5: 
                    case -26: {
                        this.pendingInput = 3;
                        break;
                    }
                    case -12: {
                        this.pendingInput = 4;
                    }
                }
            }
        } else if (this.state == 0) {
            // In the clamped list, any key during state 0 only makes the list active.
            this.state = 1;
        } else {
            switch (keyCode) {
                case Canvas.KEY_NUM2: 
                case -59: {
                    // Moves stop at the first and last items instead of wrapping; paint then
                    // recomputes firstVisible from selectedIndex.
                    if (this.selectedIndex <= 0) break;
                    --this.selectedIndex;
                    this.scrollOffset = 0;
                    this.pendingInput = 0;
                    break;
                }
                case Canvas.KEY_NUM8: 
                case -60: {
                    if (this.selectedIndex >= this.items.length - 1) break;
                    ++this.selectedIndex;
                    this.scrollOffset = 0;
                    this.pendingInput = 0;
                    break;
                }
                case Canvas.KEY_NUM5: 
                case -26: {
                    if (!this.selectable[this.selectedIndex]) break;
                    this.targets[this.selectedIndex].handleCommand(this.targetArgs[this.selectedIndex][0], this.targetArgs[this.selectedIndex][1]);
                    break;
                }
                case -12: {
                    this.owner.handleCommand(this.returnCommand, this.returnParameter);
                }
            }
            // Needed because the run thread has stopped in this mode, so nothing else redraws
            // after a key.
            this.refresh();
        }
    }
}
