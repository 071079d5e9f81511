// Stand-in for the app's DeskClock fork (com.android.deskclock, no artifact exists): the loader hook.
// The host gives the alarm code a loader whose whenLoaded(Runnable) runs the callback once the host
// has loaded.
package com.android.deskclock;

public interface HostLoader {
    void whenLoaded(Runnable callback);
}
