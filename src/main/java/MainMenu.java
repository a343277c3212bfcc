import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Main menu screen
 * 
 */
public final class MainMenu extends Canvas {
    // Fonts
    private final Font smallFont;
    private final Font titleFont;

    private final int itemHeight;
    private final int titleHeight;

    // Configuration values from App Properties
    private final int titleBackgroundColor;
    private final int titleBorderColor;
    private final int titleFontColor;

    private final int backgroundColor;
    private final int fontColor;
    private final int selectFontColor;
    private final int selectBackgroundColor;
    private final int selectBorderColor;

    private final boolean showUser;
    private final boolean centerLogo;

    private final Image logoImage;
    private Image titleImage;
    private Image iconImage;
    private Image itemsImage;
    private int iconSize;
    private int scrollOffset;
    private final MenuItem[] items;
    private int selectedIndex;
    private final Browser browser;

    private static Image loadImage(final String path) {
        try {
            return Image.createImage(path);
        }
        catch (final Exception e) {
            return null;
        }
    }

    /**
     * Creates the menu screen
     */
    public MainMenu(final Browser browser, final MenuItem[] items) {
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        setTitle(Strings.MENU_TITLE);
        super.setFullScreenMode(true);

        final MIDlet midlet = browser.getMidlet();
        this.browser = browser;
        this.items = items;

        // Title font
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        titleHeight = titleFont.getHeight();

        // Get various properties
        titleBackgroundColor = Browser.parseInt(midlet.getAppProperty("MenuTitleBackgroundColor"), 0x282828);
        titleBorderColor = Browser.parseInt(midlet.getAppProperty("MenuTitleBorderColor"), 0x3b3b3b);
        titleFontColor = Browser.parseInt(midlet.getAppProperty("MenuTitleFontColor"), 0xff9905);

        backgroundColor = Browser.parseInt(midlet.getAppProperty("MenuBackgroundColor"), 0x000000);
        fontColor = Browser.parseInt(midlet.getAppProperty("MenuFontColor"), 0x499bd5);
        selectFontColor = Browser.parseInt(midlet.getAppProperty("MenuSelectFontColor"), 0x499bd5);
        selectBackgroundColor = Browser.parseInt(midlet.getAppProperty("MenuSelectBackgroundColor"), 0x0e283a);
        selectBorderColor = Browser.parseInt(midlet.getAppProperty("MenuSelectBorderColor"), 0x323232);

        showUser = Browser.parseBoolean(midlet.getAppProperty("MenuShowUser"), true);
        centerLogo = Browser.parseBoolean(midlet.getAppProperty("MenuCenterLogo"), true);

        // Load in the logo and static images
        logoImage = loadImage("/hovr/hovr.png");
        iconImage = loadImage("/hovr/icon.png");
        if (iconImage != null) {
            iconSize = iconImage.getHeight();
        }

        // Each row fits the taller of the title font and the icon, plus 2 pixels above and below.
        itemHeight = ((titleHeight > iconSize) ? titleHeight : iconSize) + 2 + 2;
    }

    /**
     * Draws the specified icon at the given location
     * 
     * @param g The graphics context
     * @param type The type of icon (0 for the title bar, 1-6 for menu items)
     * @param x The x location
     * @param y The y location
     */
    private void drawIcon(final Graphics g, final int type, final int x, final int y) {
        if (iconImage != null) {
            final int clipX = g.getClipX();
            final int clipY = g.getClipY();
            final int clipWidth = g.getClipWidth();
            final int clipHeight = g.getClipHeight();

            // The icon image is a horizontal strip of square frames; clipping to one square and
            // shifting left by type*iconSize shows frame 'type'.
            g.setClip(x, y, iconSize, iconSize);
            g.drawImage(iconImage, x - type*iconSize, y, Graphics.LEFT|Graphics.TOP);
            // The caller's clip is restored, since paint sets its own clip below the title.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Create an image with all of the items rendered in it.
     * 
     * @return The resulting image
     */
    private Image getItemsImage() {
        final int width = getWidth();
        // The cached image is rebuilt only when the screen width changes.
        if (itemsImage == null || itemsImage.getWidth() != width) {
            itemsImage = Image.createImage(width, items.length * itemHeight);

            final Graphics g = itemsImage.getGraphics();
            g.setFont(titleFont);
            for ( int i = 0 ; i < items.length ; i++ )
            {
                // Every row is drawn unselected; paint draws the selected row over it afterwards.
                drawItem(items[i], g, width, i, 0, backgroundColor, backgroundColor, fontColor);
            }
        }
        return itemsImage;
    }

    /**
     * Draws the given command item
     * 
     * @param item The item to draw
     * @param g The graphics context
     * @param width The width
     * @param n The position index to use
     * @param y The y offset to use
     * @param background The background color to use
     * @param border The border color to use
     * @param font The font color to use
     */
    private void drawItem(final MenuItem item, final Graphics g, final int width, final int n, final int y, final int background, final int border, final int font) {
        final int top = y + itemHeight * n;
        g.setColor(background);
        g.fillRect(0, top, width, itemHeight);

        g.setColor(border);
        g.drawRect(0, top, width, itemHeight);

        // The icon is chosen by the item's URI
        final String uri = item.getUri();

        int type;

        // The icon frame depends on the command address; any unknown address uses frame 3.
        if ("cmd:start".equals(uri)) {
            type = 1;
        }
        else if ("cmd:login".equals(uri)) {
            type = 2;
        }
        else if ("cmd:exit".equals(uri)) {
            type = 6;
        }
        else if ("cmd:help".equals(uri)) {
            type = 4;
        }
        else if ("cmd:community".equals(uri)) {
            type = 5;
        }
        else {
            type = 3;
        }
        drawIcon(g, type, 5, top + (itemHeight - iconSize) / 2);

        g.setColor(font);
        g.drawString(item.getLabel(), 10 + iconSize, top + (itemHeight - titleFont.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Gets the image containing the title bar
     * 
     * @return The image drawn
     */
    private Image getTitleImage() {
        if (getTitle() == null) {
            return null;
        }
        final int width = getWidth();
        if (titleImage == null || titleImage.getWidth() != width) {
            int height;
            // The bar fits the taller of icon and font, plus a 3-pixel margin above and below.
            if (iconSize > titleFont.getHeight()) {
                height = iconSize;
            }
            else {
                height = titleFont.getHeight();
            }
            height += 3 + 3;
            titleImage = Image.createImage(width, height);

            final Graphics g = titleImage.getGraphics();
            g.setColor(titleBackgroundColor);
            g.fillRect(0, 0, width, height);

            g.setColor(titleBorderColor);
            g.drawLine(0, height - 1, width, height - 1);

            drawIcon(g, 0, 4, 3);

            g.setFont(titleFont);
            g.setColor(titleFontColor);
            g.drawString(getTitle(), 8 + iconSize, (height - titleFont.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        }
        return titleImage;
    }

    protected final void paint(final Graphics g) {
        final int width = getWidth();
        final int height = getHeight();

        int y = 0;
        Image img;

        g.setColor(backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());

        // Title bar
        if ((img = getTitleImage()) != null) {
            g.drawImage(img, 0, 0, Graphics.LEFT | Graphics.TOP);
            y += img.getHeight();
            // Clipping below the title keeps scrolled content from drawing over the bar.
            g.setClip(0, img.getHeight(), width, getHeight() - img.getHeight());
        }

        // scrollOffset is 0 or negative, so this moves everything under the title upward.
        g.translate(0, scrollOffset);

        if (showUser) {
            final String[] userInfo = Session.getUserInfo();
            String userName = null;
            // The name is used only when the session info has exactly three entries.
            if (userInfo != null && userInfo.length == 3) {
                userName = userInfo[0];
            }

            g.setColor(fontColor);
            g.setFont(smallFont);
            String str = "Unregistered";
            if (userName != null) {
                str = "Welcome " + userName;
            }
            g.drawString(str, width - smallFont.stringWidth(str) - 5, y, Graphics.LEFT | Graphics.TOP);
            y += smallFont.getHeight();
        }

        if ((img = logoImage) != null) {
            g.drawImage(img, centerLogo ? (width - img.getWidth()) / 2 : 5, y, Graphics.LEFT | Graphics.TOP);
            y += img.getHeight();
        }

        // Draw items
        if ((img = getItemsImage()) != null) {
            g.drawImage(img, 0, y, Graphics.LEFT | Graphics.TOP);
            g.setFont(titleFont);
            // The selected row is drawn over the cached image at the same position, so the cache
            // never holds selection colours.
            drawItem(items[selectedIndex], g, width, selectedIndex, y, selectBackgroundColor, selectBorderColor, selectFontColor);
        }
    }

    protected final void keyPressed(final int keyCode) {
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
            case Canvas.LEFT:
                moveUp();
                return;
            case Canvas.DOWN:
            case Canvas.RIGHT:
                moveDown();
                return;
            case Canvas.FIRE:
                activateSelected();
                return;
        }
        // The 2, 8 and 5 keys copy up, down and fire for phones without game keys.
        switch (keyCode) {
            case '2':
                moveUp();
                return;
            case '8':
                moveDown();
                return;
            case '5':
                activateSelected();
                return;
        }
    }

    /**
     * Activates the selected item
     */
    private final void activateSelected() {
        // items is read here before its null check, so an empty or null items array fails at this
        // line.
        final MenuItem cmd = items[selectedIndex];
        if (items != null) {
            browser.executeMenuItem(cmd);
        }
    }

    /**
     * Moves the cursor down a row
     */
    private final void moveDown() {
        if (selectedIndex + 1 < items.length) {
            // When the next item is off-screen the list scrolls by one row and the selection
            // stays, so a later press moves it.
            if (isItemVisible(selectedIndex + 1)) {
                selectedIndex++;
            }
            else {
                scrollOffset -= itemHeight;
            }
            repaint();
        }
    }

    /**
     * Moves the cursor up a row
     */
    private final void moveUp() {
        if (selectedIndex - 1 >= 0) {
            if (isItemVisible(selectedIndex - 1)) {
                selectedIndex--;
            }
            else {
                scrollOffset += itemHeight;
                if (scrollOffset > 0) {
                    scrollOffset = 0;
                }
            }
        }
        else {
            // At the first item, up still scrolls toward the top, stopping at offset 0.
            scrollOffset += itemHeight;
            if (scrollOffset > 0) {
                scrollOffset = 0;
            }
        }
        repaint();
    }

    /**
     * Determines if the item at the given index will be visible
     * 
     * @param n The index of the item
     * @return True if visible; false otherwise
     */
    private boolean isItemVisible(final int n) {
        // Start at the top
        int y = scrollOffset;

        // Add the height of the user line, when paint shows it
        if (showUser) {
            y += smallFont.getHeight();
        }

        // Add the height of the title image
        Image img;
        if ((img = getTitleImage()) != null) {
            y += img.getHeight();
        }

        // Add the height of the logo
        if (logoImage != null) {
            y += logoImage.getHeight();
        }

        y += n * itemHeight;

        // Margin
        if (y < itemHeight) {
            return false;
        }

        if (y + (itemHeight << 1) > getHeight()) {
            return false;
        }

        return true;
    }

    protected final void showNotify() {
        // Full-screen mode is set again each time the screen is shown, since another screen may
        // have changed it.
        setFullScreenMode(true);
    }
}
