// Replacement for Fast Android Networking's AndroidNetworking (com.androidnetworking, not served):
// a small working version on okhttp3.
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.OkHttpClient;

public class AndroidNetworking {
	private static OkHttpClient ourClient;

	public static void initialize(Context context, OkHttpClient client) {
		ourClient = client;
	}

	public static synchronized OkHttpClient getClient() {
		if (ourClient == null) ourClient = new OkHttpClient();
		return ourClient;
	}

	public static ANRequest.GetRequestBuilder get(String url) {
		return new ANRequest.GetRequestBuilder(url);
	}

	public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
		return new ANRequest.DownloadBuilder(url, dirPath, fileName);
	}

	public static void cancelAll() {
		ANRequest.cancelAllRequests();
	}
}
