// Stand-in for the Facebook SDK entry point (facebook-core, not served here): nothing to set up.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
