/*
 * Pairs a queued task with an optional name and a cancelled flag. The deferrer checks that flag so
 * an entry already taken into a running batch can still be skipped.
 */
package rs.lib.app;

class DeferredEntry {
    private final Runnable task;
    public final String name;

    private boolean cancelled = false;

    DeferredEntry(Runnable task, String name) {
        this.task = task;
        this.name = name;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean value) {
        cancelled = value;
    }

    public Runnable getTask() { return task; }
}
