/*
 * Routes users to upgrade or store pages. When the billing model is available, upgrades open a
 * purchase screen built by IntentFactory; otherwise the rating URL from HostConfig opens in a
 * browser. openUrl falls back to the Play Store listing when no app can handle the first link, and
 * logs a click event to analytics in either case. A dialog also asks users who have both editions
 * installed to uninstall the free one.
 */
package yo.host.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import rs.lib.App;
import rs.lib.locale.RsLocale;

import yo.activity.intent.IntentFactory;
import yo.host.Host;
import yo.host.build.HostConfig;
import yo.host.build.settings.GeneralSettings;

/**
 * Full version upgrade offer
 */
public class StoreNavigator {

    public static void showUninstallFreeDialog(final Activity activity) {
        if (!GeneralSettings.isShowUnlimitedVsFreeAlert()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String title = RsLocale.localize("Uninstall \"YoWindow Free\"");
        String message = RsLocale.localize("You have both Full and Free editions of YoWindow installed.") +
                "\n" +
                RsLocale.localize("Please, uninstall YoWindow Free, to avoid the confusion.");
        builder
            .setMessage(message)
            .setCancelable(false)
            .setTitle(title)
            .setPositiveButton(RsLocale.localize("Uninstall \"YoWindow Free\""), new DialogInterface.OnClickListener() {
            // The dialog cannot be cancelled, so this button is its only exit. It starts the
            // system uninstall screen for the free package and finishes the calling activity.
            public void onClick(DialogInterface dialog, int id) {
                Uri packageUri = Uri.fromParts("package", "yo.app.free", null);
                Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
                activity.startActivity(intent);
                activity.finish();
            }
        });
        builder.create().show();
    }

    public static Intent getUpgradeIntent(Context context, int productId) {
        // Without billing there is no purchase screen, so the website intent is returned and
        // productId is ignored.
        if (!Host.getInstance().getModel().getBillingModel().isAvailable()) {
            return getWebsiteIntent(context);
        } else {
            return getFullVersionIntent(context, productId);
        }
    }

    public static Intent getFullVersionIntent(Context context, int productId) {
        // The false flag here and the true flag in openUpgradeOrStore are passed straight to
        // IntentFactory, which defines what they change.
        return IntentFactory.newIntentWithOption(context, productId, false);
    }

    public static void openUpgrade(Context context, int productId) {
        Intent intent = getUpgradeIntent(context, productId);
        context.startActivity(intent);
    }

    public static void openUpgradeOrStore(Context context) {
        if (Host.getInstance().getModel().getBillingModel().isAvailable()) {
            Intent intent = IntentFactory.newIntentWithOption(context, 0, true);
            context.startActivity(intent);
        }
        else {
            openWebsite(context);
        }
    }

    public static void openPlayStore(Context context) {
        openUrl(context, "https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free");
    }

    public static void openWebsite(Context context) {
        openUrl(context, HostConfig.getRatingUrl());
    }

    public static void openUrl(Context context, String url) {
        Intent intent = createViewIntent(context, url);
        try {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
            playStoreIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            playStoreIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"));
            context.startActivity(playStoreIntent);
        }
        // Both analytics events are logged whichever intent was started and whatever URL was
        // passed.
        App.getInstance().analytics.logEvent("click_open_unlimited_in_store", new Bundle());
        Host.getInstance().facebookLogger.logEvent("click_open_unlimited_in_store");
    }

    private static Intent getWebsiteIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a non-activity context such as an
        // application or a service.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(HostConfig.getRatingUrl()));
        return intent;
    }

    private static Intent createViewIntent(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));
        return intent;
    }

    /**
     * Navigate to URI
     */
    public static void openUri(Activity context, Uri uri) {
        // Unlike openUrl, there is no fallback here, so a missing handler throws
        // ActivityNotFoundException to the caller.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}
