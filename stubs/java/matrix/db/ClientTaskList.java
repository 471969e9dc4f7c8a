// Stand-in for the host platform's list of client messages.
package matrix.db;

import java.util.ArrayList;

public class ClientTaskList extends ArrayList<ClientTask> {
	private static final long serialVersionUID = 1L;
}
