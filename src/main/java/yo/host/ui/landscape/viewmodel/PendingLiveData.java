/*
 * Wraps each observer so it forwards a value only when setValue ran after the last delivery to it.
 * Per-observer flags are keyed by observer.toString(), so two observers with equal strings share
 * one flag.
 */
package yo.host.ui.landscape.viewmodel;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Observers receive only values set after they subscribed, each value once.
 */
public class PendingLiveData<T> extends MutableLiveData<T> {
    private Map<String, Boolean> pendingFlags = new HashMap<>();


    @MainThread
    @Override
    public void observe(@NonNull LifecycleOwner owner, @NonNull final Observer<T> observer) {
        hasActiveObservers();

        // Starting false suppresses the current value LiveData replays on subscription.
        pendingFlags.put(observer.toString(), false);
        super.observe(owner, new Observer<T>() {
            @Override
            public void onChanged(@Nullable T value) {
                String key = observer.toString();
                boolean isPending = pendingFlags.containsKey(key) && pendingFlags.get(key);
                if (isPending) {
                    pendingFlags.put(key, false);
                    observer.onChanged(value);
                }
            }
        });
    }

    @MainThread
    @Override
    public void setValue(@Nullable T value) {
        // Every registered observer is marked pending before dispatch, so each wrapper forwards
        // this value once and clears its flag.
        for (String key: pendingFlags.keySet()) {
            pendingFlags.put(key, true);
        }
        super.setValue(value);
    }
}
