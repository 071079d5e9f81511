/*
 * Builds URLs for a location suggestion search service. init() creates the single instance,
 * storing the app's version name and a provider of the client id; geti() returns null until then.
 * composeLocationSearchUrl() adds the encoded term and optional parameters to the given server
 * URL.
 */
package yo.lib.model.server;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import rs.lib.Logger;
import rs.lib.util.TextUtil;

public class LocationServer {

    private static LocationServer ourInstance;

    private String myBuild;
    private ParamsProvider myParamsProvider;

    public static LocationServer geti() {
        return ourInstance;
    }

    public static void init(Context context, ParamsProvider paramsProvider) {
        ourInstance = new LocationServer();
        try {
            ourInstance.myBuild = context.getPackageManager().getPackageInfo(context.getPackageName(),  0).versionName;
        }

        catch (PackageManager.NameNotFoundException e) {
            // With no version name, the build parameter is left out of search URLs.
            ourInstance.myBuild = null;
        }

        ourInstance.myParamsProvider = paramsProvider;
    }

    private LocationServer() {
    }


    @Nullable
    public String composeLocationSearchUrl(String serverUrl, String term, final String lang, int maxResponseCount, String citem) {
        String encodedTerm = term;

        try {
            // The term is the only value URL-encoded; lang, build, client id and citem are
            // appended as given.
            encodedTerm = URLEncoder.encode(encodedTerm, "utf-8");
        }
        catch (UnsupportedEncodingException e) {
            Logger.error(e);
            return null;
        }

        // -1 means the parameter is omitted; terms containing CJK characters ask for a minimum
        // length of 1.
        int minTermLength = TextUtil.containsCjk(term) ? 1 : -1;

        StringBuilder builder = new StringBuilder();
        builder.append(serverUrl);
        builder.append("/cgi-bin/location_suggestion_search/index.pl/autocomplete?term=");
        builder.append(encodedTerm);
        builder.append("&max_response_count=");
        builder.append(maxResponseCount);

        if (minTermLength != -1) {
            builder.append("&min_term_length=");
            builder.append(minTermLength);
        }

        if (lang != null) {
            builder.append("&lang=");
            builder.append(lang);
        }

        if (!TextUtils.isEmpty(myBuild)) {
            builder.append("&build=");
            builder.append(myBuild);
        }

        // Requires init() with a non-null provider, as the provider is called for each URL.
        String clientId = myParamsProvider.getClientId();
        if (!TextUtils.isEmpty(clientId)) {
            builder.append("&uid=");
            builder.append(clientId);
        }

        if (!TextUtils.isEmpty(citem)) {
            builder.append("&citem=");
            builder.append(citem);
        }

        // Example: term "new york", max 5, lang "en", and no build, id or citem gives serverUrl +
        // "/cgi-bin/location_suggestion_search/index.pl/autocomplete?term=new+york&max_response_count=5&lang=en".
        return builder.toString();
    }

    public interface ParamsProvider {

        public String getClientId();
    }
}
