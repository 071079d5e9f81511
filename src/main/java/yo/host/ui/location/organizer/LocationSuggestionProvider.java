/*
 * Serves search suggestions for locations. The query text comes from the last segment of the URI
 * and is sent to a location search server over HTTP. The server answers with a JSON array, and
 * each entry becomes one row in the SearchManager suggestion columns. The server URL and the
 * language are read once, on the first query, and kept in fields for later queries. Short non-CJK
 * queries, failures and empty results return either an empty cursor or a single error row,
 * depending on whether the authority marks a TV client.
 */
package yo.host.ui.location.organizer;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.App;
import rs.lib.LoadError;
import rs.lib.Logger;
import rs.lib.json.JsonUtil;
import rs.lib.locale.RsLocale;
import rs.lib.net.InternetAccessLock;
import rs.lib.util.TextUtil;

import yo.app.R;
import yo.lib.model.server.LocationServer;
import yo.lib.model.server.YoServer;

public class LocationSuggestionProvider extends ContentProvider {

    /**
     * Language code of the current locale, captured on the first query and not refreshed
     * afterwards.
     */
    private String myLanguage;

    /**
     * Null until the first query, so it also serves as the flag for initialising both fields
     * together.
     */
    private String myServerUrl;

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Logger.log("LocationSuggestionProvider.query()");

        if (myServerUrl == null) {
            myServerUrl = YoServer.geti().locationServerUrl;
            myLanguage = RsLocale.toLanguageCode(RsLocale.getLocale());
        }

        // Every row added below must follow this column order: id, title, subtitle, intent data,
        // icon, card image and content type.
        String[] cols = new String[] {
                "_id",
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA,
                SearchManager.SUGGEST_COLUMN_ICON_1,
                SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
                SearchManager.SUGGEST_COLUMN_CONTENT_TYPE
        };

        MatrixCursor cursor = new MatrixCursor(cols);

        // When the path ends with the generic query segment, nothing was typed, so the search text
        // becomes empty.
        String params = uri.getLastPathSegment().toLowerCase(Locale.getDefault());
        if (SearchManager.SUGGEST_URI_PATH_QUERY.equals(params)) {
            params = "";
        }

        // An authority containing ".tv" turns off the error rows and the "not found" row; those
        // cases return an empty cursor instead.
        boolean tv = uri.getAuthority().indexOf(".tv") != -1;

        try {
            URLEncoder.encode(params, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Logger.logException(e);
            return null;
        }

        // If the server still gave no URL after lazy initialisation, the query returns null
        // instead of a cursor.
        if (myServerUrl == null) {
            Logger.failWith("serverUrl is null");
            return null;
        }

        // For example, "ab" returns an empty cursor without any request, "abc" goes to the server,
        // and a single CJK character also goes to the server.
        boolean hasCjk = TextUtil.containsCjk(params);

        // short queries are skipped unless they contain CJK characters
        if (!hasCjk && params.length() <= 2) {
            return cursor;
        }

        // Asks for at most 20 results in "full_search" mode, in the cached language.
        String url = LocationServer.geti().composeLocationSearchUrl(myServerUrl, params, myLanguage, 20, "full_search");

        Exception error = null;
        JSONArray array = null;
        // Set only once the connectivity check passes, so the error row can tell a failed request
        // apart from a missing network.
        boolean isNetworkAvailable = false;
        BufferedInputStream in = null;
        ByteArrayOutputStream buffer = null;
        try {
            // Checks run in order: the access lock first, then network availability. Either
            // failure stores an error and skips the request.
            boolean isLocked = InternetAccessLock.isAccessLocked();
            Exception errorBox = isLocked ? new LoadError("internetAccessLocked", "No connection") : null;

            if (errorBox != null) {
                // fall through
            } else if (App.getInstance().isNetworkAvailable()) {
                isNetworkAvailable = true;
            } else {
                errorBox = new LoadError("noConnection", "No connection");
            }

            if (errorBox == null) {
                Logger.log("LocationSuggestionProvider.query(): urlString=" + url);

                OkHttpClient.Builder okClientBuilder = new OkHttpClient.Builder();
                // Timeouts of 2 s to connect and 5 s to read or write limit how long a suggestion
                // query can block.
                okClientBuilder.connectTimeout(2, TimeUnit.SECONDS);
                okClientBuilder.readTimeout(5, TimeUnit.SECONDS);
                okClientBuilder.writeTimeout(5, TimeUnit.SECONDS);
                OkHttpClient okClient = okClientBuilder.build();
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(url);
                Request.Builder r = requestBuilder;
                Request rq = r.build();
                // execute() is synchronous, so the request runs on the thread that called query.
                // An IOException is caught below and recorded as the error.
                Response response = okClient.newCall(rq).execute();
                if (response == null) {
                    Logger.log("LocationSuggestionProvider.query(): response null!");
                    errorBox = new Exception("response null!");
                } else {
                    Logger.log(String.format("LocationSuggestionProvider.query(): response code=%d, success=%b", response.code(), response.isSuccessful()));
                    // A response outside the 2xx range counts as an error, and the response is
                    // closed without its body being read.
                    if (!response.isSuccessful()) {
                        errorBox = new LoadError("httpError", "Http error " + response.code());
                        response.close();
                    } else {
                        in = new BufferedInputStream(response.body().byteStream());
                        buffer = new ByteArrayOutputStream();
                        // The whole body is buffered in memory before it is decoded as UTF-8 and
                        // parsed.
                        copy(in, buffer);
                        byte[] bytes = buffer.toByteArray();
                        Logger.log(String.format("LocationSuggestionProvider.query(): response bytes read %d", bytes.length));
                        try {
                            String text = new String(bytes, "UTF-8");
                            array = new JSONArray(text);
                        } catch (Exception e1) {
                            errorBox = e1;
                        }
                    }
                }
            }
            error = errorBox;
        } catch (IOException e) {
            error = e;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // On any error, a TV client gets the empty cursor. Other clients get one row with id "0",
        // intent data "error" and a localised message.
        if (error != null) {
            if (tv) return cursor;
            String text = RsLocale.localize("Network error");
            String description = isNetworkAvailable ? text : RsLocale.localize("Network not available");
            cursor.addRow(new Object[]{"0", description, "", "error", R.drawable.ic_action_about, R.drawable.ic_yowindow_card, "application/mime"});
            return cursor;
        }

        if (array.length() != 0) {
            int length = array.length();
            for (int i = 0; i < length; i++) {
                try {
                    JSONObject o = (JSONObject) array.get(i);
                    String id = o.getString("geoname_id");
                    String name = o.getString("name");
                    // In debug builds the geoname id is added to the title in quotes, so it shows
                    // in the list.
                    if (Logger.debugEnabled) {
                        name += " \"" + id + "\"";
                    }
                    String s = o.getString("value");
                    String label2 = "";
                    // The subtitle is whatever follows the first ", " in value. For example,
                    // "Paris, Ile-de-France, France" gives "Ile-de-France, France", and a value
                    // without that separator gives an empty subtitle.
                    int k = s.indexOf(", ");
                    if (k != -1) {
                        label2 = s.substring(k + 2);
                    }
                    // The whole JSON object goes into the intent data, so the selection handler
                    // gets the full location record.
                    String json = JsonUtil.toStringOrNull(o);

                    cursor.addRow(
                            new Object[]{
                                    id,
                                    name,
                                    label2,
                                    json,
                                    R.drawable.ic_empty,
                                    R.drawable.ic_yowindow_card,
                                    "application/mime"
                            }
                    );
                } catch (JSONException e) {
                    // A malformed entry ends the loop early, and only the rows added before it are
                    // returned.
                    Logger.logException(e);
                    return cursor;
                }
            }
            return cursor;
        }

        // The result array was empty. A TV client gets an empty cursor; others get a "Nothing was
        // found" row that quotes the query.
        if (tv) return cursor;

        cursor.addRow(
                new Object[]{
                        "0",
                        RsLocale.format("Nothing was found for \"{0}\"", new String[]{params}),
                        "",
                        "error",
                        R.drawable.ic_action_about,
                        R.drawable.ic_yowindow_card,
                        "application/mime"
                }
        );
        return cursor;
    }

    /**
     * Reads in 4 KB chunks until the end of the stream; it does not close either stream.
     */
    private void copy(InputStream in, OutputStream byteBuffer) throws IOException {
        byte[] buffer = new byte[0x1000]; // 4K
        for (int n = 0; (n = in.read(buffer)) != -1;)
            byteBuffer.write(buffer, 0, n);
    }


    /**
     * The provider is read-only: insert, update, delete and getType change nothing and return null
     * or 0.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
