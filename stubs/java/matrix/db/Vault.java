// Stand-in for the host platform's vault (the store holds one).
package matrix.db;

public class Vault {
	private final String name;

	public Vault(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
