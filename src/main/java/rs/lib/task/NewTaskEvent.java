package rs.lib.task;

/**
 * Dispatched on onNewTaskSignal when a pool child has actually been started.
 */
public class NewTaskEvent extends TaskEvent {

	private Task task;
	
	public NewTaskEvent (Task task) {
		super("newTask");
		this.task = task;
	}
	
	@Override
	public Task getTask () {
		return task;
	}
}
