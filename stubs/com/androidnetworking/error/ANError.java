// Replacement for Fast Android Networking's ANError (not served).
package com.androidnetworking.error;

import okhttp3.Response;

public class ANError extends Exception {
	private final String myErrorDetail;
	private final int myErrorCode;
	private final Response myResponse;

	public ANError(String errorDetail, int errorCode, Response response) {
		super(errorDetail);
		myErrorDetail = errorDetail;
		myErrorCode = errorCode;
		myResponse = response;
	}

	public Response getResponse() {
		return myResponse;
	}

	public String getErrorDetail() {
		return myErrorDetail;
	}

	public int getErrorCode() {
		return myErrorCode;
	}
}
