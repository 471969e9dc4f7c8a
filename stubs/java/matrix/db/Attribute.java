// Stand-in for the host platform's attribute value: one value or several.
package matrix.db;

import matrix.util.StringList;

public class Attribute {
	private final AttributeType type;
	private final StringList values;

	public Attribute(AttributeType type, String value) {
		this.type = type;
		this.values = new StringList(new String[] { value });
	}

	public Attribute(AttributeType type, StringList values) {
		this.type = type;
		this.values = values;
	}

	public String getName() {
		return type.getName();
	}

	/** The value; several values are joined by the BEL separator, as selects read them. */
	public String getValue() {
		return String.join(Store.SEPARATOR, values);
	}
}
