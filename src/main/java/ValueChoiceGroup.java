/*
 * A popup choice list whose items each carry a separate string value, stored in a Vector at the
 * item's index. getValue returns the selected item's value, or an empty string when nothing is
 * selected.
 */
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;

public final class ValueChoiceGroup extends ChoiceGroup
	implements FormField
{
	private final String name;
	private final Vector values = new Vector();

	public ValueChoiceGroup(String name)
	{
		super(null, POPUP);
		this.name = name;
	}

	public final int append(String label, Image image)
	{
		return appendWithValue(label, image, label);
	}

	public final int appendWithValue(String label, Image image, String value)
	{
		values.addElement(value);
		return super.append(label, image);
	}

	public final String getValue()
	{
		int index = getSelectedIndex();
		if(index == -1)
			return "";
		else
			return values.elementAt(index).toString();
	}

	public final String getName()
	{
		return name;
	}
}
