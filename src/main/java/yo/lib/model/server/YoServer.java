/*
 * Keeps the address of the main server and builds its request URLs. One instance is created by
 * instantiate() and reached through geti(); extra query parameters are held in an InsertionQueue
 * and appended to world requests, along with the protocol version and, from version 2, the
 * language. It also turns an "error" object in a server reply into an Exception.
 */
package yo.lib.model.server;

import org.json.JSONObject;

import rs.lib.InsertionQueue;
import rs.lib.json.JsonUtil;
import rs.lib.locale.RsLocale;

public class YoServer {

    public static final String CITEM_TV_APP = "tvApp";
    public static final String CITEM_WIDGET = "widget";
    public static final String CITEM_WALLPAPER = "wallpaper";
    public static final String CITEM_DAYDREAM = "daydream";
    public static final String CITEM_NOTIFICATION = "notification";
    public static final String CITEM_GEO_JOB = "geoJob";
    public static final String CITEM_PROGRESS_WAIT_PAGE = "progressWaitPage";
    public static final String CITEM_SKY_ERASER_PREVIEW = "skyEraserPreview";
    public static final String CITEM_APP = "app";
    private static String SCRIPT_PATH = "/cgi-bin/wimo/server/index.pl";
    private static final String TEST_SERVER_URL = "http://he2.appserver.example";
    private static YoServer ourInstance = null;
    private String myServerUrl;
    public int version = 0;
    public String locationServerUrl;
    private InsertionQueue myParams;

    public static YoServer instantiate(String serverUrl) {
        // A second call throws, so the stored instance is never replaced; the public constructor
        // does not register what it builds.
        if (ourInstance != null) {
            throw new Error("Singleton can only be accessed through Singleton.getInstance()");
        }
        ourInstance = new YoServer(serverUrl);
        return ourInstance;
    }

    /**
     * Returns null when the reply has no "error" key; otherwise the message is "id=" plus the
     * error's id, then its "$t" text.
     */
    public static Exception findServerSideError(JSONObject json) {
        Exception result = null;
        if (json.has("error")) {
            JSONObject error = JsonUtil.getJSONObject(json, "error");
            String text = JsonUtil.getString(error, "$t");
            String id = JsonUtil.getString(error, "id");
            String message = "id=" + id + ", " + text;
            result = new Exception(message);
        }

        return result;
    }

    public String getServerUrl() {
        return myServerUrl;
    }

    public void setServerUrl(String serverUrl) {
        myServerUrl = serverUrl;
    }

    public String getServerName() {
        String ourUrl = myServerUrl;
        int i = ourUrl.indexOf(".appserver.example");
        if (i != -1) ourUrl = ourUrl.substring(0, i);

        i = ourUrl.indexOf("http://");
        if (i != -1) ourUrl = ourUrl.substring(7);
        return ourUrl;
    }

    public YoServer(String serverUrl) {
        myServerUrl = serverUrl;
        // A null URL falls back to the test server.
        if (myServerUrl == null) {
            myServerUrl = TEST_SERVER_URL;
        }

        myParams = new InsertionQueue();
    }

    public StringBuilder formatBaseUrlForWorldRequest() {
        StringBuilder b = new StringBuilder();
        b.append(getServerScriptUrl());
        b.append("?");
        b.append("request=world");

        // Reads version from the registered singleton rather than from this object, so
        // instantiate() must have run; 0 means no version parameter.
        int version = YoServer.geti().version;
        if (version == 0) {
        } else {
            b.append("&version=" + version);
        }

        // Parameters are appended in the queue's key order, without encoding.
        for (Object key : myParams.keys()) {
            b.append("&");
            b.append(key);
            b.append("=");
            b.append(myParams.get(key));
        }

        if (version >= 2) {
            String language = RsLocale.toLanguageCode(RsLocale.getLocale());
            if (language != null) {
                b.append("&lang=" + language);
            }
        }

        // Returned as a builder so callers can add request-specific parameters. Example: version
        // 2, one param a=1 and language en give the script URL +
        // "?request=world&version=2&a=1&lang=en".
        return b;
    }

    public String getServerScriptUrl() {
        return myServerUrl + SCRIPT_PATH;
    }

    /**
     * The live queue is returned, so changes show up in every later world URL.
     */
    public InsertionQueue getParams() {
        return myParams;
    }

    public static YoServer geti() {
        return ourInstance;
    }

}
