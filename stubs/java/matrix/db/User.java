// Stand-in for the host platform's user, as the owner of an object.
package matrix.db;

public class User {
	private final String name;

	public User(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
