// Replacement for Fast Android Networking's BitmapRequestListener (not served).
package com.androidnetworking.interfaces;

import android.graphics.Bitmap;

import com.androidnetworking.error.ANError;

public interface BitmapRequestListener {
	void onResponse(Bitmap response);

	void onError(ANError error);
}
