import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.midlet.MIDlet;

/**
 * The portal's page screen. Every request goes to the server that the Server application
 * property names, with the address it is for in the Url header (see ConnectionTask); the answer
 * is either a page, rendered into this form, or, for the "menu" target, a menu for the
 * CommandMenu.
 * <p>
 * A page is a small HTML subset: title, text, br, a (href, target), form (method, action),
 * select (name) with its option (value) elements, and input type="submit" (value). A login
 * answer names the user in the User-name, User-id and User-session headers.
 */
public final class Browser extends Form implements CommandListener, ItemStateListener {
    /**
     * Passed as the command when a button's single entry is selected.
     */
    private static final Command selectCommand = new Command("Select", Command.ITEM, 1);

    private final MIDlet midlet;
    private CommandMenu commandMenu;
    /**
     * Keyed by MenuItem, and commandAction looks it up with the Command it receives, so a failing
     * item reports through its own attachment.
     */
    private final Hashtable attachments = new Hashtable();
    private final Hashtable buttons = new Hashtable();
    private String contentType;

    public Browser(MIDlet midlet, MenuItem[] items) {
        // No title here; each page sets its own from its title tag.
        super(null);
        this.midlet = midlet;
        for (int i = 0; i < items.length; i++) {
            Attachment attachment = new CommandAttachment(this, items[i]);
            attachments.put(items[i], attachment);
            attachment.attach();
        }
        setCommandListener(this);
        setItemStateListener(this);
        // Created here so fetch can call onHide on it before the first menu answer arrives.
        commandMenu = new CommandMenu(this);
        commandMenu.setCommandListener(this);
    }

    public final MIDlet getMidlet() {
        return midlet;
    }

    static MIDlet midletOf(Browser browser) {
        return browser.midlet;
    }

    /** The content type of the last answer, sent back in the Content-Type-Hack header. */
    static String contentTypeOf(Browser browser) {
        return browser.contentType;
    }

    public final void commandAction(Command c, Displayable d) {
        try {
            // Every command reaching this listener must be a MenuItem. Only errors raised on this
            // thread reach the catch; a server request fails later on its own thread and shows its
            // error through fetch.
            executeMenuItem((MenuItem)c);
        } catch (Exception e) {
            Attachment attachment = (Attachment)attachments.get(c);
            if (attachment != null) {
                attachment.onError(e);
            } else {
                showError(e);
            }
        }
    }

    /** Runs the program's own cmd: addresses; anything else goes to the server. */
    public final void executeMenuItem(MenuItem item) {
        // The cast runs before the address is tested, so the MIDlet must be a Sudoku even for
        // server links.
        Sudoku sudoku = (Sudoku)midlet;
        String uri = item.getUri();
        if ("cmd:start".equals(uri)) {
            Display.getDisplay(midlet).setCurrent(sudoku.canvas);
        } else if ("cmd:help".equals(uri)) {
            sudoku.showHelp();
        } else if ("cmd:exit".equals(uri)) {
            sudoku.exit();
        } else {
            openLink(uri, item.getTarget());
        }
    }

    public final void openLink(String url, String target) {
        // Only the exact target "menu" fills the menu; null or any other target renders into this
        // form.
        request(url, HttpConnection.GET, null, "menu".equals(target) ? 1 : 0);
    }

    public final void load(String url) {
        request(url, HttpConnection.GET, null, 0);
    }

    public final void post(String url, String body) {
        request(url, HttpConnection.POST, body, 0);
    }

    /** Sends the request off the UI thread; mode 1 loads the answer into the CommandMenu. */
    private void request(String url, String method, String body, int mode) {
        final ConnectionTask task = new ConnectionTask();
        task.browser = this;
        task.url = url;
        task.method = method;
        task.postBody = body;
        task.mode = mode;
        // Each request gets a new thread, so the connection never blocks the thread that called
        // in.
        new Thread() {
            public void run() {
                fetch(task);
            }
        }.start();
    }

    private void fetch(ConnectionTask task) {
        ConnectionThread closer = new ConnectionThread();
        try {
            // Always opens the Server property; url travels in the task, not in the address
            // opened.
            task.connection = closer.connection =
                (HttpConnection)Connector.open(midlet.getAppProperty("Server"));
            int code = task.getResponseCode();
            // closer gets the connection and streams as they are obtained, and finally starts it
            // on success and on error alike.
            closer.outputStream = task.outputStream;
            Hashtable headers = new Hashtable();
            String key;
            // Keys are read until getHeaderFieldKey returns null. A repeated header keeps its last
            // value, and the lookups below match the header name's exact case.
            for (int i = 0; (key = task.connection.getHeaderFieldKey(i)) != null; i++) {
                headers.put(key, task.connection.getHeaderField(i));
            }
            InputStream in = closer.inputStream = task.connection.openInputStream();
            ExposedByteStream body = new ExposedByteStream(1024);
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
            // The body is read before the status test, and a non-200 answer reports only its code,
            // e.g. "HTTP 404".
            if (code != HttpConnection.HTTP_OK) {
                throw new Exception("HTTP " + code);
            }
            // Set only for an OK answer, so an error leaves the previous content type in place.
            contentType = task.connection.getType();
            // User-name alone marks a login; a missing User-id or User-session is stored as null.
            if (headers.get("User-name") != null) {
                Session.setUserInfo(new String[] { (String)headers.get("User-name"),
                    (String)headers.get("User-id"), (String)headers.get("User-session") });
            }
            if (task.mode == 1) {
                // each menu answer fills a new menu, since loadConfig adds to the items it holds
                commandMenu = new CommandMenu(this);
                commandMenu.setCommandListener(this);
                // Only the first getCount bytes of the buffer hold the body.
                commandMenu.loadConfig(headers, contentType, body.getCount(),
                    new ByteArrayInputStream(body.getBuffer(), 0, body.getCount()));
                commandMenu.onShow();
                Display.getDisplay(midlet).setCurrent(commandMenu);
            } else {
                commandMenu.onHide();
                // Decoded as UTF-8 whatever charset the content type names.
                render(new String(body.getBuffer(), 0, body.getCount(), "UTF-8"));
                Display.getDisplay(midlet).setCurrent(this);
            }
        } catch (Exception e) {
            showError(e);
        } finally {
            closer.start();
        }
    }

    public final void showError(Exception e) {
        deleteAll();
        setTitle("Error");
        // An exception without a message shows its toString instead.
        append(e.getMessage() != null ? e.getMessage() : e.toString());
        Display.getDisplay(midlet).setCurrent(this);
    }

    /** Value of the attribute in the text of a tag, or null. */
    private static String attribute(String tag, String name) {
        // Finds only a double-quoted value, matching the name case-sensitively; e.g. tag a
        // href="x" gives start 8 and value x. A value with no closing quote makes substring throw.
        int start = tag.indexOf(name + "=\"");
        if (start < 0) {
            return null;
        }
        start += name.length() + 2;
        return tag.substring(start, tag.indexOf('"', start));
    }

    private static String tagName(String tag) {
        int end = tag.indexOf(' ');
        // The name ends at the first space and is lowercased, so BR matches br; e.g. a href="x"
        // gives a.
        return (end < 0 ? tag : tag.substring(0, end)).toLowerCase();
    }

    /**
     * Links and submit buttons are one-entry choice groups whose selection runs their listener,
     * since the host lets only such fields take the focus and passes no item commands on.
     */
    private void appendButton(String label, ItemCommandListener listener) {
        Item item = new ChoiceGroup(null, Choice.EXCLUSIVE, new String[] { label }, null);
        buttons.put(item, listener);
        append(item);
    }

    public final void itemStateChanged(Item item) {
        ItemCommandListener listener = (ItemCommandListener)buttons.get(item);
        // Only buttons have listeners; a change to a select is ignored here.
        if (listener != null) {
            listener.commandAction(selectCommand, item);
        }
    }

    /** Renders a page into the form. */
    final void render(String page) {
        deleteAll();
        buttons.clear();
        setTitle(null);
        StringBuffer text = new StringBuffer();
        // href and target last from an a tag to its /a, optionValue from option to /option.
        String href = null, target = null, optionValue = null;
        // Stays null until a form tag, so a select or submit button before any form has none to
        // join.
        FormSubmitListener form = null;
        ValueChoiceGroup select = null;
        int pos = 0;
        while (pos < page.length()) {
            int open = page.indexOf('<', pos);
            if (open < 0) {
                open = page.length();
            }
            text.append(page.substring(pos, open));
            if (open == page.length()) {
                break;
            }
            // Every '<' needs a later '>'; otherwise close is -1 and substring throws.
            int close = page.indexOf('>', open);
            String tag = page.substring(open + 1, close);
            pos = close + 1;
            String name = tagName(tag);
            String content = text.toString().trim();
            if (name.equals("br")) {
                // br adds a line break and keeps gathering, so text on both sides becomes one
                // item; trim then drops breaks at its ends.
                text.append('\n');
                continue;
            }
            if (name.equals("/title")) {
                setTitle(content);
            } else if (name.equals("/a")) {
                appendButton(content, new LinkListener(this, href, target));
            } else if (name.equals("/option")) {
                select.appendWithValue(content, null, optionValue);
            } else if (content.length() > 0) {
                append(content);
            }
            // Cleared after every other tag, known or not, so an unknown tag still splits text
            // into separate items.
            text.setLength(0);
            if (name.equals("a")) {
                href = attribute(tag, "href");
                target = attribute(tag, "target");
            } else if (name.equals("form")) {
                // Each form tag starts a new form; later selects and buttons join the newest,
                // since /form is not handled.
                form = new FormSubmitListener(this, attribute(tag, "method"), attribute(tag, "action"));
            } else if (name.equals("select")) {
                select = new ValueChoiceGroup(attribute(tag, "name"));
                form.addElement(select);
                append(select);
            } else if (name.equals("option")) {
                optionValue = attribute(tag, "value");
            } else if (name.equals("input") && "submit".equals(attribute(tag, "type"))) {
                // Only type submit inputs are shown, labelled by their value attribute.
                appendButton(attribute(tag, "value"), form);
            }
        }
        String content = text.toString().trim();
        if (content.length() > 0) {
            append(content);
        }
    }

    static int parseInt(String value, int defaultValue) {
        try {
            // trim on null throws into the catch, so null, blank or non-numeric input gives
            // defaultValue; " 42 " gives 42.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    static boolean parseBoolean(String value, boolean defaultValue) {
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        return "false".equalsIgnoreCase(value) ? false : defaultValue;
    }

    /** Appends name=value, form-encoded, with an ampersand before all but the first. */
    static void appendParameter(StringBuffer sb, String name, String value) {
        // E.g. an empty sb with name "a b" and value "x&y" gives a+b=x%26y.
        if (sb.length() > 0) {
            sb.append('&');
        }
        encode(name, sb, true);
        sb.append('=');
        encode(value, sb, true);
    }

    /** Escapes the characters that may not stand in an address, keeping its delimiters. */
    static void encodeUrl(String url, StringBuffer sb) {
        encode(url, sb, false);
    }

    /** UTF-8 percent-encoding of all but letters, digits and the characters kept; a form value
     * keeps fewer, and its spaces become '+'. */
    private static void encode(String s, StringBuffer sb, boolean form) {
        // The address set keeps its delimiters and '%', so an escaped address is not escaped
        // again; e.g. "/a b?x=1" becomes /a%20b?x=1, while a form value turns the space into '+'.
        String kept = form ? "-_.*" : "-_.*~:/?#[]@!$&'()+,;=%";
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (Exception e) {
            // Falls back to the platform's default encoding if UTF-8 is not supported.
            bytes = s.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            // Masks off the sign so bytes 0x80 and up stay positive and are escaped; e.g. é is
            // UTF-8 C3 A9 and so %C3%A9.
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || (b < 0x80 && kept.indexOf(b) >= 0)) {
                sb.append((char)b);
            } else if (b == ' ' && form) {
                sb.append('+');
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(b >> 4))
                    .append("0123456789ABCDEF".charAt(b & 15));
            }
        }
    }

    static void closeConnection(HttpConnection connection) {
        try {
            // A null argument throws inside the try too, so these close helpers accept null.
            connection.close();
        } catch (Exception e) {
            // nothing open
        }
    }

    static void closeOutput(OutputStream out) {
        try {
            out.close();
        } catch (Exception e) {
            // nothing open
        }
    }

    static void closeInput(InputStream in) {
        try {
            in.close();
        } catch (Exception e) {
            // nothing open
        }
    }
}
