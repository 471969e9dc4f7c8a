// Stand-in for the host platform's command object; commands run against the in-memory Store.
package matrix.db;

public class MQLCommand {
	private String result = "";

	public boolean executeCommand(Context context, String command, String... args) throws Exception {
		result = Mql.execute(context, command, args);
		return true;
	}

	public String getResult() {
		return result;
	}
}
