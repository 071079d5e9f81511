// Replacement for Fast Android Networking's HttpLoggingInterceptor (not served):
// an okhttp3 interceptor that logs the request line at any level but NONE.
package com.androidnetworking.interceptors;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class HttpLoggingInterceptor implements Interceptor {
	public enum Level {
		NONE, BASIC, HEADERS, BODY
	}

	public interface Logger {
		void log(String message);
	}

	private final Logger myLogger;
	private volatile Level myLevel = Level.NONE;

	public HttpLoggingInterceptor(Logger logger) {
		myLogger = logger;
	}

	public HttpLoggingInterceptor setLevel(Level level) {
		myLevel = level;
		return this;
	}

	/**
	 * Logs just the request line unless the level is NONE; the library's HEADERS and BODY levels
	 * log more.
	 */
	public Response intercept(Chain chain) throws IOException {
		if (myLevel != Level.NONE) myLogger.log("--> " + chain.request().method() + " " + chain.request().url());
		return chain.proceed(chain.request());
	}
}
