/*
 * Provides static drawing helpers that share one small bold font and the screen size stored by
 * init. init must run before any drawing, because every box and band is placed from that width and
 * height. drawBox sizes a white bordered box to its widest line and centres it. drawMessage draws
 * over whatever is already painted, while drawHelp and drawAbout first fill the whole screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Drawing helpers for the game's message boxes, status line, help and about screens, sized to
 * the canvas by init.
 */
public final class Screens {
    private static int width, height;

    private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
            Font.SIZE_SMALL);

    public static void init(Canvas canvas) {
        width = canvas.getWidth();
        height = canvas.getHeight();
    }

    public static void fillArea(Graphics g, int color, int x, int y, int w, int h) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /** Draws the lines centered in a bordered box in the middle of the screen. */
    private static void drawBox(Graphics g, String[] lines) {
        int lineHeight = font.getHeight();
        // Adds 4 pixels of margin above and below, which matches the y + 4 used for the first
        // line.
        int boxHeight = lines.length * lineHeight + 8;
        int boxWidth = 0;
        for (int i = 0; i < lines.length; i++) {
            // Adds 6 pixels on each side; a widest line of 100 gives a box 112 wide.
            boxWidth = Math.max(boxWidth, font.stringWidth(lines[i]) + 12);
        }
        int x = (width - boxWidth) / 2;
        int y = (height - boxHeight) / 2;
        fillArea(g, 0xFFFFFF, x, y, boxWidth, boxHeight);
        g.setColor(0x000000);
        // drawRect draws one pixel wider and taller than its size, hence the -1 to stay inside the
        // filled area.
        g.drawRect(x, y, boxWidth - 1, boxHeight - 1);
        g.setFont(font);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], width / 2, y + 4 + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public static void drawMessage(Graphics g, String line) {
        drawBox(g, new String[] { line });
    }

    public static void drawMessage(Graphics g, String line1, String line2) {
        drawBox(g, new String[] { line1, line2 });
    }

    public static void drawHelp(Graphics g, String line1, String line2, String line3) {
        fillArea(g, 0xFFFF66, 0, 0, width, height);
        drawBox(g, new String[] { line1, line2, line3 });
    }

    /** Draws the text in a band along the bottom of the screen. */
    public static void drawStatus(Graphics g, String text) {
        // The band is the font height plus 4 pixels, and the text is anchored by its bottom 2
        // pixels above the screen's edge.
        fillArea(g, 0x000000, 0, height - font.getHeight() - 4, width, font.getHeight() + 4);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString(text, width / 2, height - 2, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public static void drawAbout(Graphics g) {
        fillArea(g, 0xFFFF66, 0, 0, width, height);
        drawBox(g, new String[] { "Killer Sudoku", "Generator and solver", "Press any key" });
    }
}
