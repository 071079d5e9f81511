/*
 * Adds to ThreadTask a doRun() hook that does nothing unless a subclass overrides it with its
 * work.
 */
package rs.lib.task;

/**
 * The task most callers extend: a ThreadTask whose work is doRun() on its own thread, finished
 * on the task's thread afterwards. Subclasses that do their work otherwise override doStart().
 */
public class Task<T> extends ThreadTask<T> {

	protected void doRun () {
	}
}
