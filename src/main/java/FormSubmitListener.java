import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * Listener that performs a form submit with the form fields it holds.
 */
public final class FormSubmitListener extends Vector implements ItemCommandListener {
    private final Browser browser;
    private final String method;
    private final String actionUrl;

    /**
     * Creates the listener and sets up configuration
     *
     * @param browser The browser
     * @param method The HTTP method used for the form submission
     * @param actionUrl The url of the CGI to post forms to
     */
    public FormSubmitListener(final Browser browser, final String method, final String actionUrl) {
        super();
        this.browser = browser;
        this.method = method;
        this.actionUrl = actionUrl;
    }

    /**
     * When triggered, will perform form submission according to the HTTP method
     * and action URL passed into the listener in the constructor.
     *
     * @param c The command
     * @param item The item which triggered the submission
     */
    public final void commandAction(final Command c, final Item item) {
        final StringBuffer sb = new StringBuffer();

        for(int i = 0; i < size(); i++) {
            final Object o = elementAt(i);
            if (o instanceof FormField) {
                final FormField field = (FormField)o;
                // Parameters are appended in the order the fields were added.
                Browser.appendParameter(sb, field.getName(), field.getValue());
            }
        }

        browser.deleteAll();
        browser.append("Please wait.");

        // The method name is matched without regard to case; anything other than "post", including
        // null, sends a GET.
        if (method != null && method.toLowerCase().equals("post")) {
            browser.post(actionUrl, sb.toString());
        }
        else {
            // A "?" is always appended, even when there are no parameters; an address that
            // already has a query gets "&" instead.
            browser.load(new StringBuffer().append(actionUrl).append(String.valueOf(actionUrl).indexOf('?') < 0 ? "?" : "&").append(sb.toString()).toString());
        }
    }
}
