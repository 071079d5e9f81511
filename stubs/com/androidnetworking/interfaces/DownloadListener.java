// Replacement for Fast Android Networking's DownloadListener (not served; the code named it com.a.g.d_2).
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface DownloadListener {
	void onDownloadComplete();

	void onError(ANError error);
}
