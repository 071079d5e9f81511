// Stand-in for the app's DeskClock fork (com.android.deskclock, no artifact exists): the analytics
// sink, sendEvent(category, action, label).
package com.android.deskclock;

public interface AnalyticsSink {
    void sendEvent(String category, String action, String label);
}
