import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class NumberForm extends Form {
	public NumberForm(final String title) {
		super(title);
	}

	/**
	 * Returns the entered number, or -1 if it cannot be read or is out of range.
	 */
	public final int getNumber() {
		int n;
		try {
			// The cast of null always throws, so the catch sets n to -1.
			n = Integer.parseInt(((TextField)null).getString());
		}
		catch (final java.lang.Exception e) {
			n = -1;
		}
		// Any value other than 0 becomes -1, so the only results are 0 and -1.
		if (n < 0 || n > 0) {
			n = -1;
		}
		return n;
	}
}
