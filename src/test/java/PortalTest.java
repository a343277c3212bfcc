/*
 * Drives the MIDlet's portal screens end to end. Each test starts the shared host and the local
 * server, then works the main menu, the Browser it holds privately, and the community CommandMenu,
 * stepping through Host.run and polling until the wanted screen shows. Helpers fire a page's
 * buttons by label and flatten its items to text for assertions. Later tests call the Browser's
 * renderer and encoders, and the CommandMenu's config loader, directly. One test stops the server
 * to get the error page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;

/** The portal's features, through MainMenu, the Browser and the stand-in server on loopback. */
public class PortalTest {
    private Sudoku midlet;
    private MainMenu menu;
    private Browser browser;

    @Before
    public void start() throws Exception {
        midlet = Host.start();
        Host.startServer();
        menu = midlet.mainMenu;
        // browser is private in MainMenu, so it is read by reflection.
        browser = (Browser)Host.get(menu, "browser");
        // All tests share the one MIDlet that Host.start keeps, so each begins with the same five
        // presses of '2' on the menu; the key sequences below count from the selection this
        // leaves.
        for (int i = 0; i < 5; i++) {
            Host.run(() -> menu.keyPressed('2'));
        }
    }

    /** Waits until the Browser shows the page and no request of its runs, so the page is whole. */
    private void waitForPage(final String title) throws Exception {
        Host.waitFor(() -> Host.current() == browser && title.equals(browser.getTitle()) && !Host.loading());
    }

    /** Fires the page's link or submit button with this label, as the host's fire key does. */
    private void press(String label) throws Exception {
        // Links and submit buttons are taken to be ChoiceGroups labelled by their first entry; the
        // first match in page order is the one fired.
        for (int i = 0; i < browser.size(); i++) {
            final Item item = browser.get(i);
            if (item instanceof ChoiceGroup && label.equals(((ChoiceGroup)item).getString(0))) {
                Host.run(() -> browser.itemStateChanged(item));
                return;
            }
        }
        throw new AssertionError("no " + label);
    }

    private String text() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < browser.size(); i++) {
            Item item = browser.get(i);
            // Any item that is not a ChoiceGroup must be a StringItem or the cast throws; a
            // ChoiceGroup adds only its first entry's text.
            sb.append(item instanceof ChoiceGroup ? ((ChoiceGroup)item).getString(0)
                : ((StringItem)item).getText()).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void mainMenuStartsTheGameAndTheGamesMainCommandReturns() throws Exception {
        assertEquals(Strings.MENU_TITLE, menu.getTitle());
        // items is MainMenu's private array; the expected URIs fix the menu's order.
        final MenuItem[] items = (MenuItem[])Host.get(menu, "items");
        String[] uris = { "cmd:start", "cmd:login", "cmd:community", "cmd:help", "cmd:exit" };
        for (int i = 0; i < uris.length; i++) {
            assertEquals(uris[i], items[i].getUri());
        }
        // The third entry, community, opens as a menu rather than as a page.
        assertEquals("menu", items[2].getTarget());
        // From the selection the @Before presses leave, these three keys must reach the game
        // canvas.
        Host.run(() -> menu.keyPressed('8'));
        Host.run(() -> menu.keyPressed('2'));
        Host.run(() -> menu.keyPressed('5'));
        Host.waitFor(() -> Host.current() == midlet.canvas);
        // returnToMenu runs first, then mainMenuCommand is delivered with the canvas as source, as
        // a user choosing that command would.
        Host.run(() -> midlet.canvas.returnToMenu());
        Host.run(() -> midlet.commandAction(midlet.mainMenuCommand, midlet.canvas));
        Host.waitFor(() -> Host.current() == menu);

        // Executing the fourth item, help, must show a Form titled Help; Back sent with that Form
        // as source must return to the menu.
        Host.run(() -> browser.executeMenuItem(items[3]));
        Host.waitFor(() -> Host.current() instanceof Form && "Help".equals(Host.current().getTitle()));
        Host.run(() -> midlet.commandAction(midlet.backCommand, Host.current()));
        Host.waitFor(() -> Host.current() == menu);
    }

    @Test
    public void loginPostsTheChosenUserWhomTheMenuThenGreets() throws Exception {
        Host.run(() -> menu.keyPressed('8'));
        // '8' and then the key code mapped to FIRE must open the login entry, which the Browser
        // fetches as the page titled Login.
        Host.run(() -> menu.keyPressed(menu.getKeyCode(Canvas.FIRE)));
        waitForPage("Login");
        // Item 0 is the page's text and item 1 the user select; of the server's three users, index
        // 1 is bob.
        final ValueChoiceGroup user = (ValueChoiceGroup)browser.get(1);
        assertEquals("user", user.getName());
        Host.run(() -> user.setSelectedIndex(1, true));
        press("Login");
        waitForPage("Welcome");
        assertTrue(text().contains("Logged in as bob."));
        // The server answers with User-Name, User-Id and User-Session headers; Session must keep
        // three entries with the name first.
        assertEquals("bob", Session.getUserInfo()[0]);
        assertEquals(3, Session.getUserInfo().length);
    }

    @Test
    public void communityMenuListsTheServersItemsOnceOnEachVisitAndADigitPicksOne() throws Exception {
        final MenuItem community = ((MenuItem[])Host.get(menu, "items"))[2];
        // Three visits check that reloading rebuilds the menu: each one must still hold exactly
        // the server's three items, not a growing list.
        for (int visit = 1; visit <= 3; visit++) {
            // The MenuItem is delivered as the command, as if chosen from the Browser's command
            // list.
            Host.run(() -> browser.commandAction(community, browser));
            Host.waitFor(() -> Host.current() instanceof CommandMenu && !Host.loading());
            final CommandMenu commandMenu = (CommandMenu)Host.current();
            assertEquals("Community", Host.get(commandMenu, "title"));
            // The server sends a PNG body, which must become the menu's background.
            assertTrue(Host.get(commandMenu, "backgroundImage") != null);
            assertEquals(3, ((Vector)Host.get(commandMenu, "commands")).size());
            // Star and then a digit pick an item: '2' opens Top players, whose page the server
            // titles page:top; on the last visit '3' picks Play Sudoku, which leads to the game
            // canvas.
            final int digit = (visit < 3) ? '2' : '3';
            Host.run(() -> commandMenu.keyPressed(Canvas.KEY_STAR));
            Host.run(() -> commandMenu.keyPressed(digit));
            if (visit < 3) {
                waitForPage("page:top");
            }
        }
        Host.waitFor(() -> Host.current() == midlet.canvas);
    }

    @Test
    public void pagesCarryTheirLinksAndGetFormsToTheServer() throws Exception {
        // With no target, openLink loads the page into the Browser; the server titles any other
        // address with the address itself.
        Host.run(() -> browser.openLink("page:start here", null));
        waitForPage("page:start here");
        press("Second news");
        waitForPage("page:news");
        // Second news links to page:news?n=2, so n=2 is echoed; Last type echoes the
        // Content-Type-Hack header, which must carry text/html after an HTML page.
        assertTrue(text().contains("Parameter n=2"));
        assertTrue(text().contains("Last type: text/html"));
        // The select sits just before the Search button; index 1 is normal, sent by the get form
        // as q=normal.
        Host.run(() -> ((ValueChoiceGroup)browser.get(browser.size() - 2)).setSelectedIndex(1, true));
        press("Search");
        waitForPage("page:search");
        assertTrue(text().contains("Parameter q=normal"));
    }

    @Test
    public void anUnreachableServerShowsTheError() throws Exception {
        // finally restarts the server, so later tests, which share it, still find it when this one
        // fails.
        Host.stopServer();
        try {
            // A load with nothing listening on the port must end on a page titled Error.
            Host.run(() -> browser.load("page:any"));
            waitForPage("Error");
        } finally {
            Host.startServer();
        }
    }

    @Test
    public void parametersAndAddressesAreEncoded() {
        StringBuffer sb = new StringBuffer();
        // "a b&c=d" becomes a+b%26c%3Dd: space to plus, with & and = escaped; é goes as its two
        // UTF-8 bytes, %C3%A9; pairs are joined by &.
        Browser.appendParameter(sb, "q", "a b&c=d");
        Browser.appendParameter(sb, "name", "\u00e9");
        assertEquals("q=a+b%26c%3Dd&name=%C3%A9", sb.toString());
        sb.setLength(0);
        // encodeUrl escapes only the space as %20 and keeps ?, &, = and the existing %20 as they
        // are.
        Browser.encodeUrl("page:x y?a=1&b=%20", sb);
        assertEquals("page:x%20y?a=1&b=%20", sb.toString());
    }

    @Test
    public void rendererMakesTitleTextLinksAndFormsWithTheirListeners() throws Exception {
        // The title becomes no item, so four are expected: the text with its break, the link, the
        // select and the submit button.
        Host.run(() -> browser.render("<title>T</title>Hello<br>there<a href=\"page:a\" target=\"menu\">A</a>"
            + "<form method=\"post\" action=\"page:f\"><select name=\"s\"><option value=\"v1\">One</option>"
            + "<option value=\"v2\">Two</option></select><input type=\"submit\" value=\"Go\"></form>"));
        assertEquals("T", browser.getTitle());
        assertEquals(4, browser.size());
        // buttons maps each clickable item to its listener.
        Hashtable buttons = (Hashtable)Host.get(browser, "buttons");
        LinkListener link = (LinkListener)buttons.get(browser.get(1));
        assertEquals("page:a", Host.get(link, "url"));
        assertEquals("menu", Host.get(link, "linkTarget"));
        final ValueChoiceGroup select = (ValueChoiceGroup)browser.get(2);
        Host.run(() -> select.setSelectedIndex(1, true));
        assertEquals("v2", select.getValue());
        FormSubmitListener form = (FormSubmitListener)buttons.get(browser.get(3));
        assertEquals("post", Host.get(form, "method"));
        assertEquals("page:f", Host.get(form, "actionUrl"));
        // The form's listener must hold the select as its first element, so a submit reads the
        // select's value.
        assertSame(select, form.elementAt(0));
    }

    @Test
    public void commandMenuOrdersItemsByPriorityAndStopsAtTheFirstGap() throws Exception {
        CommandMenu commandMenu = new CommandMenu(browser);
        Hashtable config = new Hashtable();
        // With no entry 3, loading stops after index 2 and E at index 4 is never read. Priorities
        // give the order B(1), C(2), A(3). Type 99 and the non-number x both come out as 8, while
        // 2 stays 2.
        String[][] entries = { { "A", "u:a", "3", "2" }, { "B", "u:b", "1", "99" }, { "C", "u:c", "2", "x" } };
        for (int i = 0; i < entries.length; i++) {
            config.put("Text" + i, entries[i][0]);
            config.put("Uri" + i, entries[i][1]);
            config.put("Priority" + i, entries[i][2]);
            config.put("Type" + i, entries[i][3]);
        }
        config.put("Text4", "E");
        config.put("Uri4", "u:e");
        commandMenu.loadConfig(config, "image/png", 0, new ByteArrayInputStream(new byte[0]));
        Vector commands = (Vector)Host.get(commandMenu, "commands");
        assertEquals(3, commands.size());
        assertEquals("B", ((MenuItem)commands.elementAt(0)).getLabel());
        assertEquals("C", ((MenuItem)commands.elementAt(1)).getLabel());
        assertEquals("A", ((MenuItem)commands.elementAt(2)).getLabel());
        assertEquals(8, ((MenuItem)commands.elementAt(0)).getCommandType());
        assertEquals(8, ((MenuItem)commands.elementAt(1)).getCommandType());
        assertEquals(2, ((MenuItem)commands.elementAt(2)).getCommandType());

        // Still three items after a second load, this time with a non-image type, so loading does
        // not append.
        commandMenu.loadConfig(config, "text/html", 0, new ByteArrayInputStream(new byte[0]));
        assertEquals(3, commands.size());
    }

    @Test
    public void numberFormReadsItsField() {
        // An empty field reads as -1; once 42 is typed it reads 42.
        NumberForm form = new NumberForm("n");
        assertEquals(-1, form.getNumber());
        ((javax.microedition.lcdui.TextField)form.get(0)).setString("42");
        assertEquals(42, form.getNumber());
    }
}
