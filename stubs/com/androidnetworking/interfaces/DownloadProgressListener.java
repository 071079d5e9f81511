// Replacement for Fast Android Networking's DownloadProgressListener (not served).
package com.androidnetworking.interfaces;

public interface DownloadProgressListener {
	void onProgress(long bytesDownloaded, long totalBytes);
}
