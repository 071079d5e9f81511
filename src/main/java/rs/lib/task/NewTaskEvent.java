/*
 * A "newTask" task event whose getTask returns the task given at construction.
 */
package rs.lib.task;

public class NewTaskEvent extends TaskEvent {

	private BaseTask task;
	
	public NewTaskEvent (BaseTask task) {
		super("newTask");
		this.task = task;
	}
	
	@Override
	public BaseTask getTask () {
		return task;
	}
}
