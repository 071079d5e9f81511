package rs.lib.task;

/**
 * Dispatched on onNewTaskSignal when a pool child has actually been started.
 */
public class NewTaskEvent extends TaskEvent {

	private FinishCallbacks task;
	
	public NewTaskEvent (FinishCallbacks task) {
		super("newTask");
		this.task = task;
	}
	
	@Override
	public FinishCallbacks getTask () {
		return task;
	}
}
