// Stand-in for the host platform's lifecycle state of an object.
package matrix.db;

public class State {
	private final String name;
	private final boolean current;

	public State(String name, boolean current) {
		this.name = name;
		this.current = current;
	}

	public String getName() {
		return name;
	}

	public boolean isCurrent() {
		return current;
	}
}
