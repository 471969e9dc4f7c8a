// Stand-in for the host platform's attribute type (its name).
package matrix.db;

public class AttributeType {
	private final String name;

	public AttributeType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
