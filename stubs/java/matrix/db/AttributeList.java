// Stand-in for the host platform's list of attribute values.
package matrix.db;

import java.util.ArrayList;

public class AttributeList extends ArrayList<Attribute> {
	private static final long serialVersionUID = 1L;
}
