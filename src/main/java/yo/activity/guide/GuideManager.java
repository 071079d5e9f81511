/*
 * Picks and runs at most one guide at a time for the main fragment, and hosts small dialogs that
 * some guides use. On launch, startFirstGuide() walks a priority chain: location search, time
 * swipe tutorial, inspector tutorial, egg hunt, new landscapes, landscape collection, storage
 * warning, rate, photo-landscape or sale offers, and a restart step. The tutorial guides are
 * chained through listeners: when a guide finishes without interruption, its listener stops it,
 * clears currentGuide and starts the next. startGuide() replaces any running guide and clears
 * currentGuide when the new guide finishes, and pause() stops whatever is current.
 */
package yo.activity.guide;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.annotation.MainThread;
import android.view.View;
import android.widget.CheckBox;

import com.google.android.gms.analytics.HitBuilders;

import java.util.Date;

import rs.lib.Logger;
import rs.lib.ScreenInfo;
import rs.lib.astro.SunRiseSetTime;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.time.TimeUtils;
import rs.lib.util.StorageUtil;

import yo.app.R;
import yo.app.session.AppSession;
import yo.activity.MainFragment;
import yo.host.Host;
import yo.host.build.HostConfig;
import yo.host.build.settings.GeneralSettings;
import yo.host.build.settings.InspectorSettings;
import yo.host.build.settings.SaleOffers;
import yo.lib.model.location.LocationManager;
import yo.lib.yogl.stage.model.YoStageModel;

public class GuideManager {
    private final MainFragment activity;
    /**
     * The guide now running. Listeners read it when its events fire, so it must still refer to the
     * guide that dispatched.
     */
    private Guide currentGuide;
    /**
     * Keeps InspectorGuide from starting twice, whether through startFirstGuide() or through
     * inspectorListener.
     */
    private boolean inspectorTutorialStarted;
    private boolean firstGuideStarted;
    private boolean paused = false;

    public GuideManager(MainFragment mainFragment) {
        activity = mainFragment;
    }

    @MainThread
    public void startFirstGuide() {
        // This may be called only once per manager; a second call throws.
        if (firstGuideStarted) throw new IllegalStateException("startFirstGuide() called for the second time");
        firstGuideStarted = true;
        AppSession landscape = activity.getMainController().getAppSession();

        // No guide at all is shown while the session has a game.
        if (landscape.hasGame()) return;

        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();

        // Without a fixed home location, the location search comes first. The rest of the chain
        // then continues from initialLocationListener.
        if (locationManager.getFixedHomeId() == null) {
            //initial search guide
            currentGuide = new InitialLocationSearchGuide(this);
            currentGuide.events.addListener(initialLocationListener);
            currentGuide.start();
            return;
        }

        // TV screens get no tutorial or offer guides beyond the location search.
        if (ScreenInfo.isTv) return;

        if (!GeneralSettings.isTutorialComplete()) {
            currentGuide = new TimeSwipeGuide(this);
            currentGuide.events.addListener(inspectorListener);
            currentGuide.start();
            return;
        }

        // Skipped when the inspector tutorial is complete or the inspector is already visible.
        if (!GeneralSettings.isTutorialInspectorComplete() && !InspectorSettings.isVisible()) {
            if (inspectorTutorialStarted) {
                Logger.logWarning("Inspector Turorial was already started");
                return;
            }
            inspectorTutorialStarted = true;
            currentGuide = new InspectorGuide(this);
            currentGuide.events.addListener(tutorialFinishListener);
            currentGuide.start();
            return;
        }

        YoStageModel stageModel = activity.getMainController().getView().screen.yoStage.getModel();

        // Runs when isNotableDate(4) holds, fun is on and the welcome has not been seen.
        // EggHuntGuide sets welcomeSeen, so this guide shows only once.
        if (stageModel.momentModel.day.isNotableDate(4) && stageModel.haveFun() && !stageModel.eggHuntModel.welcomeSeen) {
            currentGuide = new EggHuntGuide(this);
            currentGuide.start();
        } else {
            // Counts the landscapes to notify about for the home location; any non-zero count
            // shows NewLandscapesGuide.
            int newCount = locationManager.findLandscapesToNotifyAbout(locationManager.getFixedHomeId()).length;
            boolean hasNew = newCount != 0;
            if (hasNew) {
                startGuide(new NewLandscapesGuide(this));
            } else {
                // Offered only while the user has neither tapped the landscape button nor selected
                // a landscape.
                if (!GeneralSettings.isLandscapeButtonTapped() && !GeneralSettings.isLandscapeSelected()) {
                    startGuide(new LandscapeCollectionGuide(this));
                } else {
                    boolean showWarning = StorageUtil.isOnExternalStorage(activity.getContext());
                    // The storage check result goes to analytics on every launch that reaches this
                    // branch, whether or not a warning follows.
                    Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("externalStorage").setAction(Boolean.toString(showWarning)).build());
                    if (GeneralSettings.isShowExternalStorageAlert() && showWarning) {
                        startGuide(new StorageWarningGuide(this));
                    } else if (GeneralSettings.isHudSwipedUp() && GeneralSettings.isHudSwipedDown() || GeneralSettings.getLaunchCount() < 2) {
                        // The rate offer needs all of these: a free edition, no website links, the
                        // offer not yet seen, no rate reminder due, and a launch count at or past
                        // the scheduled rate-offer launch.
                        if (!HostConfig.useWebsiteLinks && !SaleOffers.isRateOfferSeen() && !GeneralSettings.isRateReminderDue() && HostConfig.isFreeEdition()
                                && GeneralSettings.getLaunchCount() >= SaleOffers.getNextRateOfferLaunchCount()) {
                            startGuide(new SettingsGuide(activity, this));
                        } else {
                            SunRiseSetTime sunRiseSetTime = activity.getLocationState().getMomentModel().day.getSunRiseSetTime();
                            float hour = new Date().getHours();
                            // Both sides have a one-hour margin. With sunrise 6.5 and sunset 20.0,
                            // whole hours 8 through 18 count as daylight, since getHours() gives
                            // whole hours only.
                            boolean inDaylight = hour > (sunRiseSetTime.getSunriseHour() + 1.0) && hour < (sunRiseSetTime.getSunsetHour() - 1.0);
                            if (!GeneralSettings.isPhotoLandscapeMade()) {
                                long n2 = SaleOffers.getOfferLaunchCount(SaleOffers.photoLandscapeId);
                                // A value of -1 means the photo-landscape offer is off.
                                // LandscapeGuide sets -1 when it is shown and may schedule a new
                                // launch count.
                                if (n2 != -1 && GeneralSettings.getLaunchCount() >= n2 && inDaylight) {
                                    startGuide(new LandscapeGuide(this));
                                    return;
                                }
                            }
                            if (Host.getInstance().getSettings().hasDiscount() && Host.getInstance().getModel().getBillingModel().isAvailable()) {
                                boolean saleLaunchCountNeedsUpdate;
                                long currentTime = TimeUtils.getNowGmt();
                                long lastSaleDate = SaleOffers.getLastSaleDate();
                                // restart the sale offer schedule every 30 days
                                saleLaunchCountNeedsUpdate = (lastSaleDate == 0 || lastSaleDate + 30L * 86400 * 1000 < currentTime);
                                if (saleLaunchCountNeedsUpdate) {
                                    SaleOffers.setLastSaleDate(currentTime);
                                    // After a reset the sale launch count is 0, so any launch
                                    // count passes the check below and the sale shows at once.
                                    SaleOffers.setOfferLaunchCount(SaleOffers.saleId, 0);
                                    SaleOffers.setOfferLaunchDelta(SaleOffers.saleId, 4);
                                }
                                long n2 = SaleOffers.getOfferLaunchCount(SaleOffers.saleId);
                                if (n2 != -1 && GeneralSettings.getLaunchCount() >= n2) {
                                    startGuide(new SaleDialogGuide(this));
                                }
                            }
                        }
                    } else {
                        startGuide(new RestartGuide(activity, this));
                    }
                }
            }
        }
    }

    private EventListener initialLocationListener = new EventListener() {
        // Runs when the location search guide finishes. Only a completed search moves on to the
        // time swipe tutorial, with autoStart set.
        @Override
        public void onEvent(Event event) {
            Logger.log("onInitialLocationSearchGuideFinish(), cancelled=" + currentGuide.isInterrupted());
            // Read before stop(), while currentGuide still refers to the finished guide.
            boolean cancelled = currentGuide.isInterrupted();
            currentGuide.stop();
            currentGuide = null;
            // pause() also counts as interrupted, because stop() cancels a started guide; in that
            // case nothing is chained.
            if (cancelled) return;
            if (!ScreenInfo.isTv && !GeneralSettings.isTutorialComplete()) {
                TimeSwipeGuide timeSwipeGuide = new TimeSwipeGuide(GuideManager.this);
                timeSwipeGuide.autoStart = true;
                currentGuide = timeSwipeGuide;
                currentGuide.events.addListener(inspectorListener);
                currentGuide.start();
            }
        }
    };

    private EventListener inspectorListener = new EventListener() {
        // After the time swipe tutorial completes, starts the inspector tutorial unless it is
        // complete, the inspector is visible, or the tutorial was already started.
        @Override
        public void onEvent(Event event) {
            boolean cancelled = currentGuide.isInterrupted();
            currentGuide.stop();
            currentGuide = null;
            if (cancelled) return;

            if (GeneralSettings.isTutorialInspectorComplete() || InspectorSettings.isVisible()) return;

            if (inspectorTutorialStarted) {
                Logger.logWarning("Inspector Turorial was already started");
                return;
            }
            inspectorTutorialStarted = true;
            currentGuide = new InspectorGuide(GuideManager.this);
            currentGuide.events.addListener(tutorialFinishListener);
            currentGuide.start();
        }
    };

    private EventListener tutorialFinishListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // Returns early if a finish is dispatched after currentGuide was already cleared.
            if (currentGuide == null) {
                Logger.logSevere("Inspector tutorial was interrupted");
                return;
            }

            currentGuide.stop();
            currentGuide = null;

            // The landscape collection guide follows only if the landscape button was never tapped
            // and no landscape was selected.
            if (GeneralSettings.isLandscapeButtonTapped() || GeneralSettings.isLandscapeSelected()) return;

            currentGuide = new LandscapeCollectionGuide(GuideManager.this);
            currentGuide.start();
        }
    };

    /**
     * Stopping a started guide cancels it, so its listeners see it as interrupted.
     */
    public void pause() {
        paused = true;
        if (currentGuide != null) {
            currentGuide.stop();
            currentGuide = null;
        }
    }

    public MainFragment getActivity() {
        return activity;
    }

    public Guide getCurrentGuide() {
        return currentGuide;
    }

    public void startGuide(Guide guide) {
        // The old guide is cancelled before currentGuide is reassigned. Its cleared listener
        // therefore nulls the old reference, not the new guide.
        if (currentGuide != null) {
            Logger.logSevere("startGuide(), myCurrentGuide is not null, value=" + currentGuide + ", cancelled");
            currentGuide.cancel();
        }
        currentGuide = guide;
        currentGuide.events.addListener(guideClearedListener);
        currentGuide.start();
    }

    private EventListener guideClearedListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // Clears the slot when a guide started through startGuide() dispatches its finish
            // event.
            currentGuide = null;
        }
    };

    private void showStorageWarning() {
        // The check box starts checked, and pressing OK stores its state as the show-again
        // setting, so unchecking it turns the alert off. Closing without OK changes nothing.
        View dialog = View.inflate(activity.getActivity(), R.layout.alert_check_box, null);
        final CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.alert_checkbox);
        checkBox.setChecked(true);
        checkBox.setText(RsLocale.localize("Show again"));

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity.getActivity());

        String s1 = RsLocale.localize("YoWindow installed on an external storage.");
        String s = RsLocale
                .localize("WARNING: YoWindow Wallpaper and Widgets may NOT be available when YoWindow is installed on an external storage (SD card).");
        alertDialogBuilder
                .setMessage(s)
                .setView(dialog)
                .setCancelable(true).setTitle(s1).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GeneralSettings.setShowExternalStorageAlert(checkBox.isChecked());
            }
        });

        alertDialogBuilder.create().show();
    }


    public void showUpdateDialog(String landscapeId) {
        String s = RsLocale.localize("You need to update YoWindow");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity.getActivity());

        // The title is the landscape id, and the Update button opens the store through the
        // fragment.
        alertDialogBuilder.setMessage(s).setCancelable(true).setIcon(R.mipmap.ic_launcher).setTitle(landscapeId).setPositiveButton(RsLocale.localize("Update"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.openStore();
            }
        });

        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }

    public void showOpenDialog(String landscapeId, String code, final String value) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity.getActivity());

        // The code is shown as the message, and Open switches the app to the landscape given by
        // value.
        alertDialogBuilder.setTitle(landscapeId).setMessage(code).setCancelable(true).setIcon(R.mipmap.ic_launcher).setPositiveButton(RsLocale.localize("Open"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.getMainController().setLandscape(value, false);
            }
        });

        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }


    public static class InspectorGuide extends TimedGuide {
        /**
         * The most recently created instance. A warning is logged if a new one appears before the
         * previous one finished, and onFinish() clears it.
         */
        private static InspectorGuide instance;

        public InspectorGuide(GuideManager guideManager) {
            super(guideManager);
            if (instance != null) Logger.logWarning("ourInstance is not null");
            instance = this;
        }

        @Override
        protected void onFinish() {
            super.onFinish();
            instance = null;
        }

        @Override
        protected void updateActive() {
            // The menu helper runs on the GL thread. The pause check is repeated there because the
            // state can change before the post runs.
            getApp().glThreadController.post(new Runnable() {
                @Override
                public void run() {
                    if (isPaused()) return;
                    MenuHelper menuHelper = getApp().getAppSession().getMenuHelper();
                    menuHelper.finishedEvent.addListener(readyListener);
                    menuHelper.start();
                }
            });
        }

        private EventListener readyListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                if (isPaused()) return;
                // Removes itself so a later menu run cannot finish this guide again. Finishing
                // moves back to the main thread and is skipped if the guide was cancelled or
                // paused in the meantime.
                getApp().getAppSession().getMenuHelper().finishedEvent.removeListener(this);
                rs.lib.App.getInstance().mainThreadController.post(new Runnable() {
                    @Override
                    public void run() {
                        if (interrupted) return;
                        if (isPaused()) return;
                        finish();
                    }
                });
            }
        };
    }

    private static class RestartGuide extends TimedGuide {

        private static RestartGuide instance;
        private final MainFragment activity;

        public RestartGuide(MainFragment activity, GuideManager guideManager) {
            super(guideManager);
            if (instance != null) Logger.logWarning("ourInstance is not null");
            instance = this;
            this.activity = activity;
        }

        @Override
        protected void onFinish() {
            super.onFinish();
            instance = null;
        }

        @Override
        protected void updateActive() {
            // Runs the deferred startup work and ends at once; this guide shows nothing.
            activity.runDeferredStartup();
            finish();
        }
    }

    /**
     * A non-static inner class, so it can call the manager's showStorageWarning().
     */
    private class StorageWarningGuide extends TimedGuide {
        public StorageWarningGuide(GuideManager guideManager) {
            super(guideManager);
        }

        @Override
        protected void updateActive() {
            showStorageWarning();
            finish();
        }
    }

    public static class SettingsGuide extends TimedGuide {
        private final MainFragment activity;
        private static SettingsGuide instance;

        public SettingsGuide(MainFragment activity, GuideManager guideManager) {
            super(guideManager);
            if (instance != null) Logger.logWarning("ourInstance is not null");
            instance = this;
            this.activity = activity;
        }

        @Override
        protected void onFinish() {
            super.onFinish();
            instance = null;
        }

        @Override
        protected void updateActive() {
            // Shows the rate dialog and finishes at once, without waiting for the dialog to close.
            activity.getFiveStarRateDialog().show(false);
            finish();
        }
    }
}
