/*
 * Forwards each line from the HTTP logging interceptor to the app Logger with a request prefix.
 */
package rs.lib.net;

import rs.lib.Logger;

final class RequestLogger implements com.androidnetworking.interceptors.HttpLoggingInterceptor.Logger {
    public static final RequestLogger instance = new RequestLogger();

    @Override
    public final void log(String message) {
        Logger.log(String.format("OkHttpClient::request %s", message));
    }
}
