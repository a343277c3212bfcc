import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * Listener for renderer link objects.
 * 
 */
public final class LinkListener implements ItemCommandListener {
    private final Browser browser;
    private final String url;
    private final String linkTarget;

    /**
     * Creates the listener.
     * 
     * @param browser The main browser
     * @param url The url associated with the link that this object will listen
     *        for
     * @param linkTarget The target associated with that link.
     */
    public LinkListener(final Browser browser, final String url, final String linkTarget) {
        this.browser = browser;
        this.url = url;
        this.linkTarget = linkTarget;
    }

    /**
     * Opens the configured url with its target.
     */
    public final void commandAction(final Command cmd, final Item item) {
        // The command and item are ignored; every activation opens the same address and target.
        browser.openLink(url, linkTarget);
    }
}
