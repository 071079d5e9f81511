// Replacement for Fast Android Networking's DownloadProgressListener (not served; the code named it com.a.g.e_2).
package com.androidnetworking.interfaces;

public interface DownloadProgressListener {
	void onProgress(long bytesDownloaded, long totalBytes);
}
