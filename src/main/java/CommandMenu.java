import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that lists menu items by priority; nothing shows until a non-digit,
 * non-navigation key opens the list.
 */
public final class CommandMenu extends javax.microedition.lcdui.Canvas
	implements MenuLoader
{
	private Vector commands = new Vector();
	private CommandListener commandListener;
	private boolean menuOpen;
	private Image backgroundImage;
	private String title;
	private int selectedIndex;

	public CommandMenu(final Browser browser) {
		super();
		super.setFullScreenMode(true);
	}

	/**
	 * Adds a command to the menu, ordered by priority.  Commands that are not
	 * menu items are ignored.
	 *
	 * @param cmd The command to be added.
	 */
	public final void addCommand(final Command cmd) {
		// Only MenuItem is kept, so every element of commands may be cast to MenuItem without a
		// check.
		if (cmd instanceof MenuItem) {
			final MenuItem newCmd = (MenuItem)cmd;

			for (int i = 0; i < this.commands.size(); i++) {
				final MenuItem existingCmd = (MenuItem)this.commands.elementAt(i);

				// Strict comparison keeps items of equal priority in arrival order, each new one
				// going after the existing ones.
				if (existingCmd.getPriority() > newCmd.getPriority()) {
					this.commands.insertElementAt(newCmd, i);
					return;
				}
			}

			this.commands.addElement(newCmd);
		}
	}

	private void executeCommand(final int index) {
		// Keys act only while the list is open, and never without a listener to receive the
		// command.
		if (this.menuOpen && this.commandListener != null) {
			if (index >= 0 && index < this.commands.size()) {
				final MenuItem item = (MenuItem)this.commands.elementAt(index);
				this.commandListener.commandAction(item, this);
				// Running a command closes the list again, so the next key starts from the "Menu"
				// hint.
				this.menuOpen = false;
				super.repaint();
			}
		}
	}

	/**
	 * Loads the configuration for the menu
	 *
	 * @param config The configuration properties
	 * @param contentType The content type of the config response
	 * @param contentLength The content length of the config response
	 * @param in The input stream from where the config data can be read
	 */
	public final void loadConfig(final Hashtable config, final String contentType, final long contentLength,
		final InputStream in)
	{
		// Entries are read only for an image response, because the same stream also carries the
		// background image.
		if(contentType.startsWith("image")) {
			String text;

			// Read the menu entries out of the configuration
			for (int i = 0; i < 10; i++)
			{
				// Entries are numbered Text0 to Text9; the first index missing either Text or Uri
				// ends the list, so later entries are never read.
				text = (String) config.get("Text" + i);
				final String uri = (String)config.get("Uri" + i);

				if(text != null && uri != null)
				{
					int type = Browser.parseInt((String)config.get("Type" + i), -1);
					// A missing, unparsable or out-of-range Type becomes 8, keeping every type
					// within 1 to 8.
					if(type <= 0 || type > 8)
						type = 8;

					addCommand(new MenuItem(null, type, Browser.parseInt((String)config.get("Priority" + i),
							0), uri, (String)config.get("Target" + i), text));
				} else
					break;
			}

			// The title is set before the image is read, so it is kept even if decoding fails.
			this.setTitle((String)config.get("Title"));
			try {
				backgroundImage = Image.createImage(in);
			}
			catch (java.lang.Exception e) {
				//ignore image loading exceptions
			}
		}
	}

	public final void onShow() {
	}

	public final void onHide() {
	}

	protected final void keyPressed(final int keyCode) {
		if (this.menuOpen) {
			// Digit keys pick an item directly by its number on screen: '1' selects index 0, and
			// '9' reaches only the ninth item.
			if (keyCode >= '1' && keyCode <= '9') {
				int n = keyCode - '0';
				n--;
				if (n >= 0 && n < this.commands.size()) {
					this.executeCommand(n);
					return;
				}
			}
		}
		// Game actions are checked before the open/close toggle, so arrow keys and fire never open
		// or close the list.
		switch(this.getGameAction(keyCode)) {
			case UP:
				this.selectedIndex--;
				if (this.selectedIndex < 0) {
					this.selectedIndex = 0;
				}
				super.repaint();
				return;
			case LEFT:
			case RIGHT:
				return;
			case DOWN:
				this.selectedIndex++;
				// With an empty list this leaves selectedIndex at -1; executeCommand rejects that
				// index.
				if (this.selectedIndex >= this.commands.size()) {
					this.selectedIndex = this.commands.size() - 1;
				}
				super.repaint();
				return;
			case FIRE:
				this.executeCommand(this.selectedIndex);
				return;
		}
		// Digit keys that found no matching item are swallowed here so they do not toggle the
		// list.
		switch (keyCode) {
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				return;
		}
		this.menuOpen = !this.menuOpen;
		super.repaint();
	}

	protected final void paint(final Graphics g) {
		final int width = this.getWidth();
		final int height = this.getHeight();
		final Font currentFont = g.getFont();
		// The bar height is the font height plus 3 pixels above and below the text.
		final int titleHeight = currentFont.getHeight() + 6;

		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);

		if (backgroundImage != null)
			g.drawImage(backgroundImage,(width - backgroundImage.getWidth())/2, (height - backgroundImage.getHeight())/2, Graphics.LEFT|Graphics.TOP);

		if (title != null) {
			// Draw the title bar
			g.setColor(0x333333);
			g.fillRect(0, 0, width, titleHeight);

			// Draw the title text
			final int stringWidth = currentFont.stringWidth(title);
			g.setColor(0xffffff);
			g.drawString(title, (width - stringWidth)/2, 3, Graphics.LEFT|Graphics.TOP);
		}

		// If the menu has not been opened yet, draw the "menu" hint
		// at the bottom of the screen
		if (!this.menuOpen) {
			// Darken background
			g.setColor(0x000000);
			// The hint bar is cleared in black first so the background image does not show through
			// behind the tab.
			g.fillRect(0, height-titleHeight, width, titleHeight);

			final int menuWidth = currentFont.stringWidth("Menu");
			g.setColor(0x333333);
			g.fillRect(0, height-titleHeight, menuWidth+10, titleHeight);
			// The triangle gives the tab a slanted right edge 20 pixels wide.
			g.fillTriangle(menuWidth+10, height-titleHeight, menuWidth+10, height, menuWidth+30, height);
			g.setColor(0xffffff);
			g.drawString("Menu", 5, height-titleHeight+3, Graphics.LEFT|Graphics.TOP);
		} else {
			// Determine the width of the widest command
			int commandWidth = 0;
			// Each row uses the same 3-pixel padding as the title bar.
			int lineHeight = currentFont.getHeight() + 6;
			for (int i = 0; i < this.commands.size(); i++)
			{
				final MenuItem cmd = (MenuItem)this.commands.elementAt(i);
				// The width is measured on the same "n.  label" text that is drawn, so every row
				// box fits the longest label.
				final int w = currentFont.stringWidth(new StringBuffer().append(i + 1).append(".  ").append(cmd.getLabel()).toString());
				if (w > commandWidth) {
					commandWidth = w;
				}
			}

			// Rows are stacked up from the bottom edge; a long list starts above the top of the
			// screen.
			int y = height - this.commands.size() * lineHeight;
			for (int i = 0; i < this.commands.size(); i++) {
				final MenuItem cmd = (MenuItem)this.commands.elementAt(i);
				final String label = new StringBuffer().append(i + 1).append(".  ").append(cmd.getLabel()).toString();
				if (this.selectedIndex == i) {
					g.setColor(0xdddddd);
				}
				else {
					g.setColor(0xffffff);
				}
				g.fillRect(0, y, commandWidth + 10, lineHeight);
				if (this.selectedIndex == i) {
					g.setColor(0xff0000);
				}
				else {
					g.setColor(0x888888);
				}
				g.drawRect(0, y, commandWidth + 10, lineHeight - 1);
				g.setColor(0x000000);
				g.drawString(label, 5, y + 3, Graphics.LEFT | Graphics.TOP);
				y += lineHeight;
			}
		}
	}

	public final void setCommandListener(final CommandListener l) {
		// The listener is also kept locally because executeCommand calls it directly rather than
		// through the platform.
		super.setCommandListener(l);
		this.commandListener = l;
	}

	/**
	 * Sets the title of the command menu
	 *
	 * @param title The title to set
	 */
	public final void setTitle(final String title) {
		this.title = title;
		// The platform title is cleared so a full-screen canvas never shows a system title bar;
		// this class draws its own.
		super.setTitle(null);
	}
}
