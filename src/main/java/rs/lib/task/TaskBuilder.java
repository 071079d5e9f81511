/*
 * Builds a task on demand; ThreadSwitchTask calls it on the target thread.
 */
package rs.lib.task;

public interface TaskBuilder {
	BaseTask build();
}
