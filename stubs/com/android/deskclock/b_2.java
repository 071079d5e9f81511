// Stand-in for the app's DeskClock fork (com.android.deskclock, obfuscated, no artifact exists):
// the loader hook b. The host gives the alarm code a loader whose a(Runnable) runs the callback
// once the host has loaded. Only what Host.onCreate wires is here; the alarm engine is a later part.
package com.android.deskclock;

public interface b_2 {
    void a(Runnable callback);
}
