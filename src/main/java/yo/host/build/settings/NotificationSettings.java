/*
 * Holds notification options in the notification object of the options JSON: an overall enable
 * flag, temperature, lock screen, forecast and landscape notification toggles, and a theme name.
 * getNotificationJson calls invalidate whenever create is true, so each setter invalidates there
 * and again after its write. Two getters compute their defaults at call time: isForecastEnabled
 * from the purchase state and debug flag, and getTheme from the device manufacturer and model.
 */
package yo.host.build.settings;

import android.os.Build;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import yo.host.Host;
import yo.host.build.PurchaseState;

public class NotificationSettings {
	public static boolean isEnabled() {
        return JsonUtil.getBoolean(getNotificationJson(false), "enable", true);
    }

	public static void setEnabled(boolean value) {
        JsonUtil.putBoolean(getNotificationJson(true), "enable", value);
		Options.getOnMainThread().invalidate();
	}

	/**
	 * Temperature sits in a nested temperature object read with the two-argument getJSONObject.
	 * The setter passes create=true and then writes enabled.
	 */
	public static boolean isTemperatureEnabled() {
		JSONObject obj = JsonUtil.getJSONObject(getNotificationJson(false), "temperature");
        return JsonUtil.getBoolean(obj, "enabled", true);
    }

	public static void setTemperatureEnabled(boolean value) {
		JSONObject obj = JsonUtil.getJSONObject(getNotificationJson(true), "temperature", true);
        JsonUtil.putBoolean(obj, "enabled", value);
		Options.getOnMainThread().invalidate();
	}

	public static boolean isEnabledOnLockScreen() {
        return JsonUtil.getBoolean(getNotificationJson(false), "enableOnLockScreen", true);
    }

	public static void setEnabledOnLockScreen(boolean value) {
        JsonUtil.putBoolean(getNotificationJson(true), "enableOnLockScreen", value);
		Options.getOnMainThread().invalidate();
	}


	private static JSONObject getNotificationJson(boolean create) {
		JSONObject json = JsonUtil.getJSONObject(Options.getInstance(create).getJson(), "notification", create);
		if (create) {
			Options.getOnMainThread().invalidate();
		}
		return json;
	}

	public static boolean isForecastEnabled() {
		PurchaseState purchaseState = Host.getInstance().getModel().getPurchaseState();
		// && binds tighter than ||, so the default is true when the purchase is locked with an
		// active trial, or whenever debug logging is on. Example: locked, trial inactive and debug
		// off gives false. A stored enableForecast value takes the place of this default.
		boolean proUnlockEnabled = purchaseState.isLocked() && purchaseState.isTrialActive() || rs.lib.Logger.debugEnabled;
        return JsonUtil.getBoolean(getNotificationJson(false), "enableForecast", proUnlockEnabled);
    }

	public static void setForecastEnabled(boolean value) {
        JsonUtil.putBoolean(getNotificationJson(true), "enableForecast", value);
		Options.getOnMainThread().invalidate();
	}

	public static String getTheme() {
		JSONObject json = getNotificationJson(false);
		// Matches one manufacturer by case-insensitive substring, but excludes models whose name
		// contains either of two case-sensitive substrings.
		boolean huawei = Build.MANUFACTURER.toLowerCase().indexOf("Huawei".toLowerCase()) != -1 &&
				Build.MODEL.indexOf("Nexus") == -1 && Build.MODEL.indexOf("Y") == -1;
		// Forces the day theme on devices flagged by ScreenInfo.isXiaomi or by the check above, or
		// whose lowercased manufacturer contains any of a fixed list of substrings.
		boolean forceDayTheme = rs.lib.ScreenInfo.isXiaomi ||
				huawei ||
				Build.MANUFACTURER.toLowerCase().indexOf("Letv".toLowerCase()) != -1 ||
				Build.MANUFACTURER.toLowerCase().indexOf("Coolpad".toLowerCase()) != -1 ||
				Build.MANUFACTURER.toLowerCase().indexOf("asus".toLowerCase()) != -1 ||
				Build.MANUFACTURER.toLowerCase().indexOf("LeMobile".toLowerCase()) != -1 ||
				Build.MANUFACTURER.toLowerCase().indexOf("nubia".toLowerCase()) != -1;
        String theme = JsonUtil.getString(json, "theme", "default");
		// Only a default theme is replaced, compared ignoring case. Example: on a matched device,
		// a missing or default value returns day, while any other stored theme is returned
		// unchanged.
		if (forceDayTheme && "default".equalsIgnoreCase(theme)) {
			theme = "day";
		}
		return theme;
	}

	public static void setTheme(String value) {
        JsonUtil.putString(getNotificationJson(true), "theme", value);
		Options.getOnMainThread().invalidate();
	}

	public static boolean isLandscapeNotificationsEnabled() {
		return JsonUtil.getBoolean(getNotificationJson(false), "enableLandscapeNotifications", true);
	}

	public static void setLandscapeNotificationsEnabled(boolean value) {
		JsonUtil.putBoolean(getNotificationJson(true), "enableLandscapeNotifications", value);
		Options.getOnMainThread().invalidate();
	}
}
