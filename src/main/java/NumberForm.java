import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class NumberForm extends Form {
	private final TextField field = new TextField(null, null, 9, TextField.NUMERIC);

	public NumberForm(final String title) {
		super(title);
		append(field);
	}

	/**
	 * Returns the entered number, or -1 if it cannot be read or is out of range.
	 */
	public final int getNumber() {
		int n;
		try {
			n = Integer.parseInt(field.getString());
		}
		catch (final java.lang.Exception e) {
			n = -1;
		}
		if (n < 0) {
			n = -1;
		}
		return n;
	}
}
