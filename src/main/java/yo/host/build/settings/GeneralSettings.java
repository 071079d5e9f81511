/*
 * Static accessors for app-wide flags, counters and timestamps, most kept in the root JSON object
 * of Options. The launch count, app destroy time and remote config fetch time are instead written
 * to the app's SharedPreferences. All options JSON access goes through getGeneralJson, and each
 * JSON write is followed by a call to invalidate on Options.getOnMainThread(). Timestamps are
 * stored as strings from TimeUtils.formatDateTime and turned back into longs with
 * TimeUtils.parseDateTime.
 */
package yo.host.build.settings;

import android.content.SharedPreferences;

import org.json.JSONObject;

import rs.lib.App;
import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtils;

public class GeneralSettings {
	public static boolean isTutorialComplete() {
        return JsonUtil.getBoolean(getGeneralJson(false), "tutorialComplete", false);
    }

	public static void setTutorialComplete(boolean value) {
        JsonUtil.putBoolean(getGeneralJson(true), "tutorialComplete", value);
		Options.getOnMainThread().invalidate();
	}

	public static boolean isTutorialInspectorComplete() {
        return JsonUtil.getBoolean(getGeneralJson(false), "tutorialInspectorComplete", false);
    }

	public static void setTutorialInspectorComplete(boolean value) {
        JsonUtil.putBoolean(getGeneralJson(true), "tutorialInspectorComplete", value);
		Options.getOnMainThread().invalidate();
	}

	public static boolean isHudSwipedDown() {
        return JsonUtil.getBoolean(getGeneralJson(false), "wasHudSwipedDown", false);
    }

	/**
	 * Checks first, so a flag that is already true causes no write and no invalidate call. The
	 * other flag-setting mark methods use the same guard, except markPhotoLandscapesUpgraded and
	 * markRegionsUpgraded.
	 */
	public static void markHudSwipedDown() {
        if (isHudSwipedDown()) return;
        JsonUtil.putBoolean(getGeneralJson(true), "wasHudSwipedDown", true);
		Options.getOnMainThread().invalidate();
	}

	public static boolean isHudSwipedUp() {
        return JsonUtil.getBoolean(getGeneralJson(false), "wasHudSwipedUp", false);
    }

	public static void markHudSwipedUp() {
		if (isHudSwipedUp()) return;
        JsonUtil.putBoolean(getGeneralJson(true), "wasHudSwipedUp", true);
		Options.getOnMainThread().invalidate();
	}

	/**
	 * True only when all four flags are true. The && chain stops at the first false flag: a
	 * finished tutorial with the HUD never swiped down returns false without reading
	 * wasHudSwipedUp.
	 */
	public static boolean isOnboardingComplete() {
		return isTutorialComplete() && isTutorialInspectorComplete() && isHudSwipedDown() && isHudSwipedUp();
	}

	public static boolean isPhotoLandscapeMade() {
        return JsonUtil.getBoolean(getGeneralJson(false), "photoLandscapeMade", false);
    }

	public static void markPhotoLandscapeMade() {
		if (isPhotoLandscapeMade()) return;
        JsonUtil.putBoolean(getGeneralJson(true), "photoLandscapeMade", true);
		Options.getOnMainThread().invalidate();
	}

	/**
	 * Defaults to true when nothing is stored, unlike most flags here, and this class has no
	 * setter for showStatusBar.
	 */
	public static boolean isStatusBarShown() {
        return JsonUtil.getBoolean(getGeneralJson(false), "showStatusBar", true);
    }

	/**
	 * Passes null as the default string to TimeUtils.parseDateTime when the key is absent.
	 * isRateReminderDue treats a result of 0 as no recorded click.
	 */
	public static long getRateClickedTime() {
		String string = JsonUtil.getString(getGeneralJson(false), "rateClickedGmt", null);
		return TimeUtils.parseDateTime(string);
	}

	/**
	 * Overwrites any earlier click time with the current GMT time, so each click restarts the
	 * one-day delay checked by isRateReminderDue.
	 */
	public static void markRateClicked() {
		String string = TimeUtils.formatDateTime(TimeUtils.getNowGmt());
        JsonUtil.putString(getGeneralJson(true), "rateClickedGmt", string);
		Options.getOnMainThread().invalidate();
	}

	/**
	 * The delay is 1000 * 3600 * 24 = 86,400,000 ms, one day. Example: with a click stored at time
	 * T, the result is false at exactly T + 86,400,000 because the comparison is strict, and true
	 * one millisecond later.
	 */
	public static boolean isRateReminderDue() {
		long t = getRateClickedTime();
		if (t == 0) return false;
		long reminderDelay = 1000L * 3600L * 24L;
		return TimeUtils.getNowGmt() - t > reminderDelay;
	}

	public static void markLandscapeSelected() {
		if (isLandscapeSelected()) return;
        JsonUtil.putBoolean(getGeneralJson(true), "landscapeWasSelected", true);
		Options.getOnMainThread().invalidate();
	}

	public static boolean isLandscapeSelected() {
        return JsonUtil.getBoolean(getGeneralJson(false), "landscapeWasSelected", false);
    }

	/**
	 * Each selected id is a boolean key in the separate landscapesThatWereSelected object, and the
	 * guard skips an id that is already marked.
	 */
	public static void markLandscapeIdSelected(String id) {
		if (isLandscapeIdSelected(id)) return;
		JsonUtil.putBoolean(getLandscapesSelectedJson(true), id, true);
		Options.getOnMainThread().invalidate();
	}

	public static boolean isLandscapeIdSelected(String id) {
		return JsonUtil.getBoolean(getLandscapesSelectedJson(false), id, false);
	}

	public static void markLandscapeButtonTapped() {
		if (isLandscapeButtonTapped()) return;
		JsonUtil.putBoolean(getGeneralJson(true), "landscapeButtonTapped", true);
		Options.getOnMainThread().invalidate();
	}

	public static boolean isLandscapeButtonTapped() {
		return JsonUtil.getBoolean(getGeneralJson(false), "landscapeButtonTapped", false);
	}

	public static boolean isShowUnlimitedVsFreeAlert() {
        return JsonUtil.getBoolean(getGeneralJson(false), "showUnlimitedVsFreeAlert", true);
    }

	public static boolean isShowExternalStorageAlert() {
        return JsonUtil.getBoolean(getGeneralJson(false), "showExternalStorageAlert", true);
    }

	public static void setShowExternalStorageAlert(boolean value) {
        JsonUtil.putBoolean(getGeneralJson(true), "showExternalStorageAlert", value);
		Options.getOnMainThread().invalidate();
	}

	/**
	 * Parallax lives in a nested parallax object. The read uses the two-argument getJSONObject
	 * with enabled defaulting to true, while the setter passes create=true before writing enabled.
	 */
	public static boolean isParallaxEnabled() {
		JSONObject obj = JsonUtil.getJSONObject(getGeneralJson(false), "parallax");
        return JsonUtil.getBoolean(obj, "enabled", true);
    }

	public static void setParallaxEnabled(boolean value) {
		JSONObject obj = JsonUtil.getJSONObject(getGeneralJson(true), "parallax", true);
        JsonUtil.putBoolean(obj, "enabled", value);
		Options.getOnMainThread().invalidate();
	}

	public static boolean isAnimatePhotoLandscapes() {
        return JsonUtil.getBoolean(getGeneralJson(false), "animatePhotoLandscapes", true);
    }

	public static void setAnimatePhotoLandscapes(boolean value) {
        JsonUtil.putBoolean(getGeneralJson(true), "animatePhotoLandscapes", value);
		Options.getOnMainThread().invalidate();
	}

	/**
	 * SharedPreferences wins, with -1 marking an absent entry; only then is launchCount read from
	 * the options JSON with default 0. Example: prefs holding 7 return 7; no prefs entry and JSON
	 * holding 3 return 3; neither returns 0. setLaunchCount writes only to SharedPreferences, so
	 * once any value other than -1 is stored, the JSON value is no longer read.
	 */
	public static long getLaunchCount() {
		long count = App.getInstance().getPreferences().getLong("launchCount", -1);
		if (count == -1) {
			count = JsonUtil.getLong(getGeneralJson(false), "launchCount", 0);
		}
		return count;
	}

	/**
	 * commit writes synchronously, unlike the apply call in LandscapeUseStore. No invalidate is
	 * needed because the options JSON is not touched.
	 */
	public static void setLaunchCount(long value) {
		SharedPreferences sp = App.getInstance().getPreferences();
		SharedPreferences.Editor e = sp.edit();
		e.putLong("launchCount", value);
		e.commit();
	}

	public static int getGmtCorrectionMinutes() {
        return JsonUtil.getInt(getGeneralJson(false), "gmtCorrectionMinutes", 0);
    }

	public static void setGmtCorrectionMinutes(int value) {
        JsonUtil.putInt(getGeneralJson(true), "gmtCorrectionMinutes", value);
		Options.getOnMainThread().invalidate();
	}

	/**
	 * Uses the same precedence as getLaunchCount: the SharedPreferences string is used when
	 * present, and the options JSON only when it is missing. The chosen string is then parsed by
	 * TimeUtils.parseDateTime.
	 */
	public static long getAppDestroyTimestamp() {
		SharedPreferences sp = App.getInstance().getPreferences();
		String string = sp.getString("appDestroyTimestamp", null);
		if (string == null) {
            string = JsonUtil.getString(getGeneralJson(false), "appDestroyTimestamp", null);
		}
		return TimeUtils.parseDateTime(string);
	}

	public static void setAppDestroyTimestamp(long value) {
		SharedPreferences sp = App.getInstance().getPreferences();
		SharedPreferences.Editor e = sp.edit();
		e.putString("appDestroyTimestamp", TimeUtils.formatDateTime(value));
		e.commit();
	}

	public static long getRemoteConfigLastFetchTimestamp() {
		SharedPreferences sp = App.getInstance().getPreferences();
		String string = sp.getString("remoteConfigLastFetchTimestamp", null);
		if (string == null) {
            string = JsonUtil.getString(getGeneralJson(false), "remoteConfigLastFetchTimestamp", null);
		}
		return TimeUtils.parseDateTime(string);
	}

	public static void setRemoteConfigLastFetchTimestamp(long value) {
		SharedPreferences sp = App.getInstance().getPreferences();
		SharedPreferences.Editor e = sp.edit();
		e.putString("remoteConfigLastFetchTimestamp", TimeUtils.formatDateTime(value));
		e.commit();
	}

	public static boolean isImmersiveMode() {
        return JsonUtil.getBoolean(getGeneralJson(false), "immersiveMode", false);
    }

	public static void setImmersiveMode(boolean value) {
        JsonUtil.putBoolean(getGeneralJson(true), "immersiveMode", value);
		Options.getOnMainThread().invalidate();
	}

	/**
	 * The fun flag sits in a nested fun object reached through getFunJson, and defaults to true.
	 */
	public static boolean isFunEnabled() {
        return JsonUtil.getBoolean(getFunJson(false), "enabled", true);
    }

	public static void setFunEnabled(boolean value) {
        JsonUtil.putBoolean(getFunJson(true), "enabled", value);
		Options.getOnMainThread().invalidate();
	}

	public static void setClientId(String value) {
		JsonUtil.putString(getGeneralJson(true), "clientId", value);
		Options.getOnMainThread().invalidate();
	}

	public static String getClientId() {
		return JsonUtil.getString(getGeneralJson(false), "clientId", null);
	}

	/**
	 * Returns -1 when no install version code is stored, so an unset value can be told apart from
	 * a real code.
	 */
	public static int getInstallVersionCode() {
        return JsonUtil.getInt(getGeneralJson(false), "installVersionCode", -1);
    }

	public static void setInstallVersionCode(int value) {
        JsonUtil.putInt(getGeneralJson(true), "installVersionCode", value);
		Options.getOnMainThread().invalidate();
	}

	public static long getRadarLastUseTimestamp() {
		String value = JsonUtil.getString(getGeneralJson(false), "radarLastUseTimestamp", null);
		return TimeUtils.parseDateTime(value);
	}

	public static void setRadarLastUseTimestamp(long value) {
		String s = TimeUtils.formatDateTime(value);
        JsonUtil.putString(getGeneralJson(true), "radarLastUseTimestamp", s);
		Options.getOnMainThread().invalidate();
	}

	/**
	 * Starts at 5 when nothing is stored; the setter stores any count it is given, with no range
	 * check.
	 */
	public static int getRadarTrialDaysLeft() {
        return JsonUtil.getInt(getGeneralJson(false), "radarTrialDaysLeft", 5);
    }

	public static void setRadarTrialDaysLeft(int value) {
        JsonUtil.putInt(getGeneralJson(true), "radarTrialDaysLeft", value);
		Options.getOnMainThread().invalidate();
	}

	/**
	 * create is passed only to the nested fun lookup; the root is always fetched with
	 * getGeneralJson(false).
	 */
	private static JSONObject getFunJson(boolean create) {
		return JsonUtil.getJSONObject(getGeneralJson(false), "fun", create);
	}

	private static JSONObject getLandscapesSelectedJson(boolean create) {
		return JsonUtil.getJSONObject(getGeneralJson(false), "landscapesThatWereSelected", create);
	}

	/**
	 * The version suffix is part of the key, so each upgrade step has its own one-time flag.
	 * markPhotoLandscapesUpgraded has no guard and writes and invalidates on every call.
	 */
	public static boolean isPhotoLandscapesUpgraded() {
        return JsonUtil.getBoolean(getGeneralJson(false), "werePhotoLandscapesUpgradedForYoWindow_2_4",
                false);
    }

	public static void markPhotoLandscapesUpgraded() {
        JsonUtil.putBoolean(getGeneralJson(true), "werePhotoLandscapesUpgradedForYoWindow_2_4", true);
		Options.getOnMainThread().invalidate();
	}

	public static boolean isRegionsUpgraded() {
        return JsonUtil.getBoolean(getGeneralJson(false), "wereRegionsUpgradedForYoWindow_2_7", false);
    }

	public static void markRegionsUpgraded() {
        JsonUtil.putBoolean(getGeneralJson(true), "wereRegionsUpgradedForYoWindow_2_7", true);
		Options.getOnMainThread().invalidate();
	}

	public static boolean isShowExitConfirmation() {
        return JsonUtil.getBoolean(getGeneralJson(false), "showExitConfirmation", true);
    }

	public static void setShowExitConfirmation(boolean value) {
        JsonUtil.putBoolean(getGeneralJson(true), "showExitConfirmation", value);
		Options.getOnMainThread().invalidate();
	}

	public static void setRecentLandscape(String id) {
        JsonUtil.putString(getGeneralJson(true), "recentLandscape", id);
		Options.getOnMainThread().invalidate();
	}

	/**
	 * Removes the key rather than storing null, so later reads see it as absent.
	 */
	public static void clearRecentLandscape() {
        getGeneralJson(true).remove("recentLandscape");
		Options.getOnMainThread().invalidate();
	}

	/**
	 * create is handed straight to Options.getInstance, whose root JSON holds every key this class
	 * reads or writes there.
	 */
	private static JSONObject getGeneralJson(boolean create) {
		return (Options.getInstance(create).getJson());
	}
}
