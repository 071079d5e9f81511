/*
 * Shows an about page by loading an HTML template from the app's assets and filling its
 * placeholders with the installed version name and locale-dependent text. The page is rendered in
 * a WebView with JavaScript on. A progress dialog stays up until the WebView reports full
 * progress. A bridge registered as "javaApi" lets the page toggle the debug setting and close the
 * activity, and the WebView is destroyed before the activity goes away.
 */
package yo.host.ui.options;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.io.InputStream;

import rs.lib.App;
import rs.lib.locale.RsLocale;
import rs.lib.ui.ActivityViews;
import rs.lib.util.CoreUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.build.settings.DebugSettings;
import yo.lib.android.BaseYoActivity;

@SuppressLint("SetJavaScriptEnabled")
public class AboutActivity extends BaseYoActivity {
    private ProgressDialog progressDialog;
    private boolean destroyed;

    public AboutActivity() {
        super(Host.getInstance().loaderCallback);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        // Reports a screen view named "About" to the analytics tracker each time the content is
        // built.
        Tracker t = Host.getInstance().getTracker();
        t.setScreenName("About");
        t.send(new HitBuilders.AppViewBuilder().build());
        // If inflating the layout throws UnsatisfiedLinkError, the activity finishes and returns
        // before any view lookup or page setup runs.
        try {
            setContentView(R.layout.about_activity);
        } catch (UnsatisfiedLinkError e) {
            finish();
            return;
        }
        ActivityViews.setupRootView(this, findViewById(R.id.about_layout));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(RsLocale.localize("About"));


        WebView welcomeWindow = (WebView)findViewById(R.id.web_content);

        InputStream in = null;
        try {
            in = getAssets().open("about/about.html");
        } catch (IOException e) {
            e.printStackTrace();
        }
        String buildNumber="";

        String htmlPage = CoreUtil.readStreamAsString(in);
        // The version name replaces the buildNumber placeholder; if the package lookup fails, the
        // placeholder is left in the page as it is.
        try {
            buildNumber = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            htmlPage = htmlPage.replace("<?=buildNumber?>", buildNumber);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Russian and Ukrainian locales get a Russian credit line in place of the placeholder, and
        // all other locales get an English one.
        htmlPage = htmlPage.replace("<?=madeInRussia?>", RsLocale.isRussianOrUkrainian() ? "Сделано в России, с любовью." : "Made in Russia with Love.");

        // Only Russian and Ukrainian locales get a feedback prompt with a forum link; for every
        // other locale the placeholder is replaced with nothing.
        if(RsLocale.isRussianOrUkrainian()) {
            String link = "<a href=\"http://4pda.ru/forum/index.php?showtopic=566120\" target=\"_blank\">Погода YoWindow на 4PDA</a><br/>\n<br/>\n";
            htmlPage = htmlPage.replace("<?=4pda?>", "Задайте нам вопрос или сообщите о проблеме.\n" + link);
        } else {
            htmlPage = htmlPage.replace("<?=4pda?>", "");
        }
        
        ProgressChromeClient chromeClient = new ProgressChromeClient();
        welcomeWindow.setWebChromeClient(chromeClient);
        WebSettings settings = welcomeWindow.getSettings();

        // The application context is passed in, but the JsBridge constructor ignores it.
        Object bridge = new JsBridge(getApplicationContext());

        // JavaScript has to be on for the page's script to call the object registered under the
        // name javaApi.
        settings.setJavaScriptEnabled(true);
        welcomeWindow.addJavascriptInterface(bridge, "javaApi");

        // The dialog is shown before loading starts and is dismissed by ProgressChromeClient once
        // progress reaches 100.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(RsLocale.localize("Please wait..."));
        progressDialog.setProgress(0);
        progressDialog.show();

        // Using the template's own asset URL as the base lets relative references in the page
        // resolve against the about asset folder.
        welcomeWindow.loadDataWithBaseURL("file:///android_asset/about/about.html", htmlPage, "text/html", "utf-8", null);
    }

    @Override
    protected void onPreDestroy() {
        destroyed = true;
        WebView web = (WebView)findViewById(R.id.web_content);
        // findViewById can return null here, so the WebView is destroyed only when it is found.
        if(web!= null) web.destroy();
    }

    private final class JsBridge {
        public JsBridge(Context context) {
        }
        
        @JavascriptInterface
        public void enableDebug() {
            // The debug flag is flipped in a task posted to the app's thread controller, not on
            // the calling thread, and the activity finishes right away without waiting for that
            // task.
            App.getInstance().threadController.post(new Runnable() {
                @Override
                public void run() {
                    DebugSettings.setOn(!DebugSettings.getOn());
                }
            });
            finish();
        }
    }

    /**
     * Copies page load progress, from 0 to 100, into the dialog; the dialog is dismissed only when
     * progress equals exactly 100.
     */
    private final class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressDialog.setProgress(newProgress);
            if(newProgress == 100) progressDialog.dismiss();
            super.onProgressChanged(view, newProgress);
        }
    }
}
