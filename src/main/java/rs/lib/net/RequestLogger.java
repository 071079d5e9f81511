package rs.lib.net;

import rs.lib.Logger;

final class RequestLogger implements com.a.f.a_2.b_2 {
    public static final RequestLogger instance = new RequestLogger();

    @Override
    public final void a(String message) {
        // Every message from the client's request logger is prefixed here and sent to the shared
        // app log.
        Logger.log(String.format("OkHttpClient::request %s", message));
    }
}
