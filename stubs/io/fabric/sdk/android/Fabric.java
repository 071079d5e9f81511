// Stand-in for Fabric (io.fabric.sdk.android, not served; the code named it b.a.a.a.c_2): crash
// reporting set-up is a service. Only remembers that with() was called.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
	private static boolean ourInitialized;

	public static boolean isInitialized() {
		return ourInitialized;
	}

	public static void with(Context context, Kit... kits) {
		ourInitialized = true;
	}
}
