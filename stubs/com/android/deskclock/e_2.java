// Stand-in for the app's DeskClock fork (com.android.deskclock, obfuscated): the analytics sink e,
// a(category, action, label).
package com.android.deskclock;

public interface e_2 {
    void a(String category, String action, String label);
}
