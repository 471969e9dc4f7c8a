// Stand-in for the host platform's list of strings.
package matrix.util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Imitates a string list as an ArrayList; firstElement throws when the list is empty.
 */
public class StringList extends ArrayList<String> {
	private static final long serialVersionUID = 1L;

	public StringList() {
	}

	public StringList(int initialCapacity) {
		super(initialCapacity);
	}

	public StringList(String[] values) {
		super(Arrays.asList(values));
	}

	public void addElement(String value) {
		add(value);
	}

	public String firstElement() {
		return get(0);
	}

	public String[] toStringArray() {
		return toArray(new String[0]);
	}
}
