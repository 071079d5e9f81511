/*
 * Opens a blocking stream on a URI's body with HttpLoader's shared client. It returns null instead
 * of throwing when the URL is malformed, an IO error occurs, internet access is locked or the
 * status is unsuccessful.
 */
package rs.lib.net;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rs.lib.Logger;

public class OkHttpUtil {
    public static InputStream openStream(Uri uri) {
        log("fromOKHttp: uri=%s", uri);
        try {
            OkHttpClient client = HttpLoader.getSharedClient();
            URL url = new URL(uri.toString());
            Request request = new Request.Builder().url(url).build();
            // The URL is parsed before the lock check, so a malformed URI is still logged while
            // access is locked.
            if (InternetAccessLock.isAccessLocked()) return null;
            Response response = client.newCall(request).execute();
            if (response == null) {
                log("fromOKHttp: response null");
                return null;
            }
            if (!response.isSuccessful()) {
                log("fromOKHttp: response code=%d, success=%b", response.code(), response.isSuccessful());
                response.close();
                return null;
            }
            // The caller owns this stream and must close it to release the response.
            return response.body().byteStream();
        } catch (MalformedURLException e) {
            Logger.logException(e);
        } catch (IOException e) {
            Logger.logException(e);
        }
        return null;
    }

    private static void log(String message, Object... args) {
        // The prefix is joined before formatting, so a percent sign in the prefix would be read as
        // a format specifier.
        Logger.log(String.format("OkHttpUtil: " + message, args));
    }
}
