// Stand-in for the host platform's client message queued on a context.
package matrix.db;

public class ClientTask {
	private final String taskData;

	public ClientTask(String taskData) {
		this.taskData = taskData;
	}

	public String getTaskData() {
		return taskData;
	}
}
