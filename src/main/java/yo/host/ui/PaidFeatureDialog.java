/*
 * Shows a dialog that offers a locked feature and the ways to reach it. These are opening the
 * upgrade screen, a trial while days remain, or, in the free edition, a rewarded video. Callers
 * set the image, locales, trial days, product id and ad owners before show, which reads them once
 * while building the view. Unlocking runs the Runnable given to show, either directly from a Try
 * button or from the video controller's finish event. The controller is disposed when the dialog
 * is dismissed or the video ends.
 */
package yo.host.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import rs.lib.ScreenInfo;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.util.TextUtil;

import yo.app.R;
import yo.app.view.ads.InterstitialOwner;
import yo.app.view.ads.RewardedVideoOwner;
import yo.app.view.ads.RewardedVideoWithFallbackController;

public class PaidFeatureDialog {
    private final Activity activity;
    private String title;
    private String summary;
    /**
     * Non-null only from setAdOwners until a video finishes or the dialog is dismissed. show reads
     * it to decide whether a video can be offered.
     */
    private RewardedVideoWithFallbackController rewardedVideo;
    private Runnable onUnlock;
    /**
     * Controls the full-version notice and the reward box. The app-name box is shown only when
     * this is false.
     */
    public boolean isFree = true;
    private int productId = 0;
    /**
     * -1 means no image resource; the image view then stays hidden.
     */
    private int imageResId = -1;
    private String imageBaseUrl;
    private String imageLocales;
    private int trialDaysLeft;
    private Dialog dialog;

    /**
     * Android dismisses a dialog after cancel as well, so this runs on every close path. It frees
     * the video controller even when no video was watched.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (rewardedVideo != null) {
                rewardedVideo.dispose();
                rewardedVideo = null;
            }
        }
    };

    public PaidFeatureDialog(Activity activity, String title, String summary) {
        this.activity = activity;
        this.title = title;
        this.summary = summary;
    }

    public void setAdOwners(RewardedVideoOwner rewardedVideoAdOwner, InterstitialOwner adOwner) {
        // Must run before show for the watch button to play a video instead of unlocking directly.
        rewardedVideo = new RewardedVideoWithFallbackController(activity, rewardedVideoAdOwner, adOwner);
        rewardedVideo.onFinish.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                RewardedVideoWithFallbackController.FinishEvent event = (RewardedVideoWithFallbackController.FinishEvent)e;
                onRewardFinished(event.success);
            }
        });
    }

    /**
     * imageBaseUrl in form "https://site.example/image_name_part"
     * @param onUnlock
     */
    public void show(final Runnable onUnlock) {
        this.onUnlock = onUnlock;
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.paid_feature_dialog_layout, null);

        View yoWindowBox = dialogView.findViewById(R.id.yowindow_box);
        yoWindowBox.setVisibility(this.isFree ? View.GONE : View.VISIBLE);
        if (!this.isFree) {
            String appName = RsLocale.localize("YoWindow Weather");
            TextView textView = (TextView)dialogView.findViewById(R.id.app_name);
            textView.setText(appName);
        }

        TextView textView = (TextView)dialogView.findViewById(R.id.title);
        textView.setText(title);

        textView = (TextView)dialogView.findViewById(R.id.summary);
        textView.setVisibility(summary == null ? View.GONE : View.VISIBLE);
        if (summary != null) {
            textView.setText(summary);
        }

        textView = (TextView)dialogView.findViewById(R.id.full_version_notice);
        textView.setVisibility(isFree ? View.VISIBLE : View.GONE);
        if (isFree) {
            String text = RsLocale.localize("Available in Full Version");
            textView.setText(text);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Kept in a field so that onRewardFinished, which runs from the video event rather than a
        // click, can close the dialog.
        final Dialog localDialog = builder.setView(dialogView).setCancelable(true).create();
        this.dialog = localDialog;
        localDialog.setOnDismissListener(dismissListener);
        Button addButton = (Button)dialogView.findViewById(R.id.add_button);
        addButton.setText(RsLocale.localize("Get Full Version"));
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button upgrades with the configured productId, whereas the image click
                // below always passes 0.
                StoreNavigator.openUpgrade(activity, productId);
                localDialog.dismiss();
            }
        });

        ImageView imageView = (ImageView)dialogView.findViewById(R.id.image);
        if (imageResId != -1) {
            Drawable drawable = activity.getResources().getDrawable(imageResId);
            imageView.setImageDrawable(drawable);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StoreNavigator.openUpgrade(activity, 0);
                    localDialog.dismiss();
                }
            });
        }
        boolean portraitScreen = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // The image appears only when a resource is set and the screen is portrait or not a phone.
        // A phone in landscape hides it.
        boolean showImage = imageResId != -1 && (portraitScreen || !ScreenInfo.isPhone);
        imageView.setVisibility(showImage ? View.VISIBLE : View.GONE);

        String localeCode = RsLocale.toLanguageCode(RsLocale.getLocale());
        // Ukrainian users are given the Russian image.
        if ("uk".equals(localeCode)) {
            localeCode = "ru";
        }
        String supportedLocale = null;
        // imageLocales is a comma list such as "en,ru". The current language is used if it is
        // listed, else en if listed. For de with "en,ru" the result is en. With no match, no
        // remote image is loaded.
        if (imageLocales != null) {
            String[] locales = imageLocales.split(",");
            if (TextUtil.containsString(locales, localeCode)) {
                supportedLocale = localeCode;
            }
            if (supportedLocale == null && TextUtil.containsString(locales, "en")) {
                supportedLocale = "en";
            }
        }

        if (supportedLocale != null) {
            String url = imageBaseUrl + "/" + supportedLocale + ".jpg";
            PicassoImageLoader.loadImage(activity, url ,imageResId, imageView);
        }

        // Any nonzero count, negative included, shows the trial box; only zero hides it.
        boolean showTrial = trialDaysLeft != 0;

        dialogView.findViewById(R.id.trial_box).setVisibility(showTrial ? View.VISIBLE : View.GONE);
        if (showTrial) {
            textView = (TextView)dialogView.findViewById(R.id.trial_days_left_notice);
            textView.setText(RsLocale.format("{0} days left", new String[]{"" + trialDaysLeft}));

            Button tryButton = (Button)dialogView.findViewById(R.id.try_button);
            tryButton.setText(RsLocale.localize("Try"));
            tryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onUnlock.run();
                    localDialog.cancel();
                }
            });
        }

        View rewardBox = dialogView.findViewById(R.id.reward_box);
        rewardBox.setVisibility(isFree ? View.VISIBLE : View.GONE);
        if(isFree) {
            // In the free edition the reward box gives way to the trial box, so at most one of the
            // two is visible.
            rewardBox.setVisibility(!showTrial ? View.VISIBLE : View.GONE);
            boolean showReward = !showTrial;
            if (showReward) {
                textView = (TextView)dialogView.findViewById(R.id.watch_reward_text);
                textView.setText(RsLocale.localize("Watch a short video to unlock the feature"));
                // "Ready" only means a controller exists. Without one, the button reads Try and
                // unlocks at once, like the trial button.
                boolean ready = rewardedVideo != null;
                textView.setVisibility(ready ? View.VISIBLE : View.GONE);
                Button watchButton = (Button)dialogView.findViewById(R.id.watch_reward_video);
                watchButton.setText(RsLocale.localize(ready ? "Watch now" : "Try"));
                // Captured at build time, so a later setAdOwners call or disposal does not change
                // what this button does.
                final boolean videoReady = ready;
                watchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (videoReady) {
                            showRewardedVideo();
                            return;
                        }
                        PaidFeatureDialog.this.onUnlock.run();
                        localDialog.cancel();
                    }
                });
            }
        }

        localDialog.setCanceledOnTouchOutside(true);
        localDialog.show();
    }

    private void showRewardedVideo() {
        rewardedVideo.show();
    }

    /**
     * Reached through the onFinish event. The feature unlocks only on success, but the controller
     * is freed and the dialog closed in either case.
     */
    private void onRewardFinished(boolean success) {
        if (success) {
            onUnlock.run();
        }
        rewardedVideo.dispose();
        rewardedVideo = null;
        // cancel then runs dismissListener, which finds rewardedVideo already null.
        dialog.cancel();
    }

    public void setImageResId(int resId) {
        this.imageResId = resId;
    }

    public void setImageSource(String baseUrl, String locales) {
        this.imageBaseUrl = baseUrl;
        this.imageLocales = locales;
    }

    public void setTrialDaysLeft(int daysLeft) {
        this.trialDaysLeft = daysLeft;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }
}
