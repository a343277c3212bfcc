/*
 * Draws a vertically centred column of boxed labels under an optional title and keeps a selection
 * that wraps at both ends; up and down move it, and fire passes its index to the canvas. Every key
 * ends in a repaint. Until setColors is called, every colour field is 0, so everything is drawn in
 * black.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A list of items drawn on the SudokuCanvas, with an optional title; up and down move the
 * selection, fire hands its index to the canvas.
 */
public final class Menu {
    private final String[] items;
    private final String title;
    private final Font itemFont;
    private final Font titleFont;
    private final int width;
    private final int height;
    /**
     * Starts at 0, and the modular arithmetic in handleKey keeps it within 0 to items.length-1.
     */
    private int selected;

    private int backgroundColor, fontColor, selectColor, boxColor, borderColor;

    public Menu(String[] items, String title, Font itemFont, Font titleFont, int width, int height) {
        this.items = items;
        this.title = title;
        this.itemFont = itemFont;
        this.titleFont = titleFont;
        this.width = width;
        this.height = height;
    }

    public Menu(String[] items, Font itemFont, int width, int height) {
        this(items, null, itemFont, itemFont, width, height);
    }

    public final void setColors(int background, int font, int select, int box, int border) {
        backgroundColor = background;
        fontColor = font;
        selectColor = select;
        boxColor = box;
        borderColor = border;
    }

    public final void paint(Graphics g) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, width, height);

        // Four pixels of padding per row; the title gets six.
        int rowHeight = itemFont.getHeight() + 4;
        int titleHeight = (title == null) ? 0 : titleFont.getHeight() + 6;
        // For example, with height 176, rows of 18, a title of 22 and 4 items, y = (176 - 22 - 72)
        // / 2 = 41.
        int y = (height - titleHeight - items.length * rowHeight) / 2;
        if (title != null) {
            g.setFont(titleFont);
            g.setColor(fontColor);
            g.drawString(title, width / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += titleHeight;
        }

        g.setFont(itemFont);
        // Boxes are three quarters of the width and centred.
        int boxWidth = width * 3 / 4;
        for (int i = 0; i < items.length; i++) {
            g.setColor((i == selected) ? selectColor : boxColor);
            // drawRect covers one pixel more than its size, so a rect of height rowHeight-1 fills
            // exactly rowHeight rows and adjoining boxes share no pixel.
            g.fillRect((width - boxWidth) / 2, y, boxWidth, rowHeight - 1);
            g.setColor(borderColor);
            g.drawRect((width - boxWidth) / 2, y, boxWidth, rowHeight - 1);
            g.setColor(fontColor);
            g.drawString(items[i], width / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
            y += rowHeight;
        }
    }

    public final void handleKey(SudokuCanvas canvas, int action) {
        if (action == Canvas.UP) {
            // Adding length-1 instead of subtracting 1 keeps the value non-negative; with 5 items,
            // 0 moves to 4.
            selected = (selected + items.length - 1) % items.length;
        } else if (action == Canvas.DOWN) {
            selected = (selected + 1) % items.length;
        } else if (action == Canvas.FIRE) {
            canvas.onMenuSelect(selected);
        }
        // Repaints after every key, including keys that change nothing.
        canvas.repaint();
    }
}
