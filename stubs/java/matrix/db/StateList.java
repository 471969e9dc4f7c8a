// Stand-in for the host platform's list of lifecycle states, in policy order.
package matrix.db;

import java.util.ArrayList;

public class StateList extends ArrayList<State> {
	private static final long serialVersionUID = 1L;
}
