// Stand-in for Play services tasks' Tasks (play-services-tasks, not served here).
package com.google.android.gms.tasks;

public final class Tasks {
    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }
}
