/*
 * Shows a rewarded video ad and falls back to an interstitial ad when the video is not ready.
 * show() subscribes to both ad owners and calls showAd(). showAd() either shows the video at once
 * or starts a one-second tick timer, requests loads, and lets the nested UI controller show a
 * countdown dialog. The wait ends early on a load event once the video or the interstitial is
 * ready, or else on the fifth tick. onShowAdvertising() then picks the video, the interstitial or
 * nothing. onFinish reports success: whether a reward was earned after the video, true after an
 * interstitial or when nothing was loaded, and false when the dialog is cancelled.
 */
package yo.app.view.ads;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.util.CoreUtil;
import rs.lib.util.DelayTimer;

import yo.app.R;

public class RewardedVideoWithFallbackController {
	public static final String LOG_TAG = "RewardedAdsController";
	/**
	 * Tick period of the wait timer. Each tick adds this to myWaitedTime and moves the countdown
	 * down by one second.
	 */
	public static final long LOAD_WAIT_TICK_INTERVAL = TimeUnit.SECONDS.toMillis(1);
	/**
	 * Longest wait for an ad to load. With 1000 ms ticks, ticks one to four update the countdown
	 * and the fifth tick (5000, which is not below 5000) ends the wait.
	 */
	public static final long LOAD_WAIT_TIME = TimeUnit.SECONDS.toMillis(5);
    @NonNull
	private RewardedVideoOwner myRewardedVideoOwner;
    @NonNull
	private InterstitialOwner myInterstitialOwner;
	/**
	 * True from showAd() until onShowAdvertising() or cancel(). It blocks a second showAd() and
	 * makes onVideoLoadFinished() ignore load events that arrive outside a wait.
	 */
	private boolean myIsShowing;
	private DelayTimer myWaitTimer;
	/**
	 * Milliseconds counted by the wait timer. It is reset to 0 in startTimer() and stopTimer().
	 */
	private int myWaitedTime;
	/**
	 * An interstitial that closes counts as success, because it never grants a reward that could
	 * be checked.
	 */
	private final EventListener onInterstitialClosed = new EventListener() {
		@Override
        public void onEvent(Event e) {
			finish(true);
        }
	};
	private final EventListener onVideoAdRewarded = new EventListener() {
		@Override
		public void onEvent (Event e) {
			log("onVideoAdRewarded");
		}
	};
	private final EventListener onVideoAdClosed = new EventListener() {
		@Override
		public void onEvent (Event e) {
			log("onVideoAdClosed");
			handleVideoAdClosed();
		}
	};
	private final EventListener onVideoAdLoaded = new EventListener() {
		@Override
		public void onEvent (Event e) {
			log("onVideoAdLoaded");
			onVideoLoadFinished(true);
		}
	};
	private final EventListener onVideoAdLoadError = new EventListener() {
		@Override
		public void onEvent (Event e) {
			log("onVideoAdLoadError");
			onVideoLoadFinished(false);
		}
	};

    private final RewardedAdUiController myUiController;
	private boolean myIsTestingTimer = false;
	private boolean myIsTestingVideoAdLoadFailed = false;
	private boolean myIsInfiniteTimer = false;
	/**
	 * Ticks before LOAD_WAIT_TIME only update the countdown. The tick that reaches it ends the
	 * wait even if no ad loaded. myIsInfiniteTimer keeps the wait open.
	 */
	private EventListener onWaitTimerTick = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			myWaitedTime += LOAD_WAIT_TICK_INTERVAL;
			log("onWaitTimerTick: %d of %d", myWaitedTime, LOAD_WAIT_TIME);
			if (myIsInfiniteTimer || myWaitedTime < LOAD_WAIT_TIME) {
				doOnWaitTimerTick();
				return;
			}
			onWaitFinish();
		}
	};

	
	public RewardedVideoWithFallbackController(Activity activity, @NonNull RewardedVideoOwner rewardedVideoOwner, @NonNull InterstitialOwner interstitialOwner) {

		myRewardedVideoOwner = rewardedVideoOwner;
		myInterstitialOwner = interstitialOwner;

		// The UI controller subscribes to this object's private wait signals in its constructor,
		// so it must exist before the first showAd().
		myUiController = new RewardedAdUiController(activity, this);
	}
	
	/**
	 * After dispose() the owner fields are null, so show(), onActivityResume() and
	 * onActivityPause() must not be called again.
	 */
	public void dispose () {
		stopTimer();
		unRegisterListeners();

		onFinish.removeAllListeners();
		onAdLoadWaitStarted.removeAllListeners();
		onAdLoadFinished.removeAllListeners();
		onAdLoadWaitFinished.removeAllListeners();
		myRewardedVideoOwner = null;
		myInterstitialOwner = null;
	}

	private void registerListeners() {
		myRewardedVideoOwner.onRewarded.addListener(onVideoAdRewarded);
		myRewardedVideoOwner.onAdClosed.addListener(onVideoAdClosed);
		myRewardedVideoOwner.onAdLoaded.addListener(onVideoAdLoaded);
		myRewardedVideoOwner.onAdLoadError.addListener(onVideoAdLoadError);
		myInterstitialOwner.onClosed.addListener(onInterstitialClosed);
	}

	private void unRegisterListeners() {
		myRewardedVideoOwner.onAdLoadError.removeListener(onVideoAdLoadError);
		myRewardedVideoOwner.onRewarded.removeListener(onVideoAdRewarded);
		myRewardedVideoOwner.onAdClosed.removeListener(onVideoAdClosed);
		myRewardedVideoOwner.onAdLoaded.removeListener(onVideoAdLoaded);
		myInterstitialOwner.onClosed.removeListener(onInterstitialClosed);
	}

	public void onActivityResume() {
		myRewardedVideoOwner.resume();
	}

	public void onActivityPause() {
		myRewardedVideoOwner.pause();
	}

	/**
	 * Does not unsubscribe from the owners. The dialog's cancel path calls finish() first, which
	 * does that.
	 */
	public void cancel() {
		stopTimer();
		myIsShowing = false;
	}

	public static class Finish extends Event {
		public boolean success;

		public Finish(boolean success) {
			super("change");
			this.success = success;
		}
	}

	public static class FinishEvent extends Event {
        public boolean success;
        public FinishEvent(boolean value) {
            super("change");
            success = value;
        }
    }

	/**
	 * Dispatches a FinishEvent whose success field carries the outcome.
	 */
	public Signal onFinish = new Signal();

	/**
	 * Listeners are added on each show() and removed in finish(), so each show should end in
	 * exactly one finish.
	 */
	public void show() {
        registerListeners();
        myUiController.show();
    }

	@UiThread
	private void showAd() {
		// The assertion reports the misuse, and the return still keeps a second call from starting
		// another wait.
		CoreUtil.assertTrue(!myIsShowing, "Already showing");
		if (myIsShowing) return;
		myIsShowing = true;
		// The testing flags force the path that waits for a load.
		boolean videoLoaded = !myIsTestingTimer && !myIsTestingVideoAdLoadFailed && myRewardedVideoOwner.isLoaded();
		boolean isLoading = myRewardedVideoOwner.isLoading();
		log("showAd: videoLoaded=%b, isLoading=%b", videoLoaded, isLoading);
		if (videoLoaded) {
			onShowAdvertising();
			return;
		}
		// A wait that is already running is left to finish on its own.
		if (myWaitTimer != null) {
			log("showAd: already waiting ...");
			return;
		}
		requestAdLoadAndWait();
	}

	private void requestAdLoadAndWait() {
		log("requestAdLoadAndWait");
		// Dispatched before the timer starts so that the dialog and its text view exist before the
		// first tick writes to them.
		onAdLoadWaitStarted.dispatch((Event)null);

		startTimer();

		// A load already in progress is not requested again. The interstitial is loaded only when
		// it is neither loading nor loaded.
		if (myIsTestingTimer || myIsTestingVideoAdLoadFailed || myRewardedVideoOwner.isLoading()) return;

		myRewardedVideoOwner.load();
		if (!myInterstitialOwner.isLoading() && !myInterstitialOwner.isLoaded()) myInterstitialOwner.load();
	}

	private void startTimer() {
		log("startTimer");
		// Only one wait timer may run at a time. stopTimer() clears the field so a later wait can
		// start.
		CoreUtil.assertTrue(myWaitTimer == null, "myWaitTimer NOT null");
		myWaitedTime = 0;
		myWaitTimer = new DelayTimer(LOAD_WAIT_TICK_INTERVAL);
		myWaitTimer.onTick.addListener(onWaitTimerTick);
		myWaitTimer.start();
	}

	private void finish(boolean success) {
		unRegisterListeners();
		onFinish.dispatch(new FinishEvent(success));
	}

	/**
	 * Clears myIsShowing so the next show() can run. Then prefers the video, next the
	 * interstitial, and finishes with success when neither is loaded, so the caller still gets its
	 * result.
	 */
	private void onShowAdvertising() {
		myIsShowing = false;
		boolean videoLoaded = !myIsTestingVideoAdLoadFailed && myRewardedVideoOwner.isLoaded();
		log("onShowAdvertising: videoLoaded=%b", videoLoaded);
		if (videoLoaded) {
			myRewardedVideoOwner.showAd();
			return;
		}

		if (myInterstitialOwner.isLoaded()) {
			myInterstitialOwner.show();
			return;
		}

		finish(true);
	}

	private void log(String text, Object... args) {
		Logger.logFormatted(LOG_TAG, text, args);
	}

	// --------------------- video listeners --------------------
	private void handleVideoAdClosed() {
		unRegisterListeners();
		finish(myRewardedVideoOwner.isRewarded());
	}

	/**
	 * A load error ends the wait only when the interstitial is ready. Otherwise the timer keeps
	 * running until the timeout.
	 */
	private void onVideoLoadFinished(boolean videoAdLoaded) {
		if (myIsTestingTimer || myIsTestingVideoAdLoadFailed) return;
		if (!myIsShowing) return;
		if (myWaitTimer == null) return;
		if (videoAdLoaded || myInterstitialOwner.isLoaded()) {
			onWaitFinish();
		}
	}

	/**
	 * The timer is stopped and the dialog dismissed before an ad is shown.
	 */
	private void onWaitFinish() {
		log("onWaitFinish");
		stopTimer();
		onAdLoadWaitFinished.dispatch((Event)null);
		onShowAdvertising();
	}

	/**
	 * Safe to call when no timer exists, as dispose() and cancel() do.
	 */
	private void stopTimer() {
		log("stopTimer");
		if (myWaitTimer == null) return;
		myWaitTimer.onTick.removeListener(onWaitTimerTick);
		myWaitTimer.stop();
		myWaitedTime = 0;
		myWaitTimer = null;
	}
	
	private void doOnWaitTimerTick() {
		onAdLoadWaitTick.dispatch((Event)null);
	}

	private Signal onAdLoadWaitStarted = new Signal();
	private Signal onAdLoadFinished = new Signal();
	private Signal onAdLoadWaitTick = new Signal();
	private Signal onAdLoadWaitFinished = new Signal();

	/**
	 * Truncates to whole seconds. For example, 3000 ms gives 3.
	 */
	public int getWaitedSeconds() {
		return (int)TimeUnit.MILLISECONDS.toSeconds(myWaitedTime);
	}

	/**
	 * Turns the wait signals into a progress dialog with a countdown and turns cancelling that
	 * dialog into a failed finish.
	 */
	static class RewardedAdUiController {
		private final RewardedVideoWithFallbackController myAdsController;
		private final Activity myActivity;
		private TextView myProgressText;
		private AlertDialog myProgressDialog;

		public RewardedAdUiController(Activity activity, RewardedVideoWithFallbackController adsController) {
			myActivity = activity;
			myAdsController = adsController;
			myAdsController.onAdLoadWaitStarted.addListener(new EventListener() {
				@Override
				public void onEvent(Event event) {
					onAdLoadStarted();
				}
			});
			myAdsController.onAdLoadWaitTick.addListener(new EventListener() {
				@Override
				public void onEvent(Event event) {
					// Remaining seconds. For example, after two ticks: 5 - 2 = 3, shown as "3
					// ...".
					myProgressText.setText(TimeUnit.MILLISECONDS.toSeconds(LOAD_WAIT_TIME) - myAdsController.getWaitedSeconds() + " ...");
				}
			});
			myAdsController.onAdLoadWaitFinished.addListener(new EventListener() {
				@Override
				public void onEvent(Event event) {
					// The dialog is dismissed only after it was created by onAdLoadStarted(). The
					// null check covers a wait-finish signal that arrives without one.
					CoreUtil.assertTrue(myProgressDialog != null, "Dialog null");
					if (myProgressDialog == null) return;
					myProgressDialog.dismiss();
					myProgressDialog = null;
				}
			});
		}

		public void show() {
			myAdsController.showAd();
		}

		/**
		 * Builds a fresh dialog for each wait. It starts at the full wait, "5 ...", and is
		 * cancelable, so back or an outside tap fires the cancel listener.
		 */
		private void onAdLoadStarted() {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(myActivity);
			LayoutInflater layoutInflater = (LayoutInflater) myActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dialogContents = layoutInflater.inflate(R.layout.progress_dialog_layout, null, false);
			myProgressText = (TextView)dialogContents.findViewById(R.id.progress_text);
			String text = RsLocale.localize(TimeUnit.MILLISECONDS.toSeconds(LOAD_WAIT_TIME) + " ...");
			myProgressText.setText(text);

			dialogBuilder.setView(dialogContents);
			dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// finish() reports failure and unsubscribes. cancel() then stops the timer and
					// allows a new show().
					myAdsController.finish(false);
					myAdsController.cancel();
				}
			});

			myProgressDialog = dialogBuilder.create();

			// start of transparent background code
			myProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			// end of transparent background code

			myProgressDialog.show();
		}

	}
}
