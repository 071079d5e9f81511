/*
 * Builds two diagnostic emails for the host fragment and hands each to the system chooser.
 * sendSupportEmail puts a one-line summary in the subject (version, license letter, device,
 * location, provider, server, storage, notifications, launch count, landscape, coordinates) with a
 * short localized prompt as body. sendDetailedReport builds a similar subject plus a long body
 * with store, server URL, screen metrics, time readings, the tail of the log buffer and the loaded
 * options JSON. Both take the current location from the app model through getApp and its details
 * from LocationInfoCollection, and both show a toast when no app can take the mail intent.
 */
package yo.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.ScreenInfo;
import rs.lib.locale.RsLocale;
import rs.lib.json.JsonUtil;
import rs.lib.time.TimeFormat;
import rs.lib.time.TimeUtils;
import rs.lib.util.CoreUtil;
import rs.lib.util.StorageUtil;

import yo.host.Host;
import yo.host.build.StoreInfo;
import yo.host.build.settings.GeneralSettings;
import yo.host.build.settings.NotificationSettings;
import yo.host.build.settings.Options;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.server.YoServer;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeInfoCollection;

public class ReportMailer {
	/**
	 * Owning fragment; it supplies the activity, the app model and startActivity.
	 */
	private final MainFragment host;

	public ReportMailer(MainFragment parent) {
		host = parent;
	}

	/**
	 * Opens an email chooser with a support message whose subject carries device, location and landscape details.
	 */
	public void sendSupportEmail() {
		String version;
		try {
			version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			// Falls back to "?" so the subject is still built when the package lookup fails.
			version = "?";
			Logger.logException(e1);
		}

		Location location = getApp().getModel().getLocation();
		String locationId = location.getId();
		// The resolved id finds the LocationInfo and is printed in the subject, while the provider
		// and landscape lookups use the raw id.
		String infoLocationId = location.getResolvedId();
		LocationInfo locationInfo = LocationInfoCollection.geti().get(infoLocationId);
		String locationTitle = locationInfo.formatTitleWithSubtitle();
		// Subject starts with the localized title, then the version followed by f when the license
		// is free or u otherwise (2.1f), then manufacturer and model joined by a comma, and the
		// Android release after A.
		String builder = RsLocale.localize("YoWindow Report") + " " + version + (Host.getInstance().getModel().getLicenseManager().isFree() ? "f" : "u") + " " +
				Build.MANUFACTURER + ',' + Build.MODEL + " A" + Build.VERSION.RELEASE + " " + infoLocationId + " " + locationTitle;

		if (locationInfo.isAutoDetected()) {
			builder += " auto";
		}

		String providerTags = "";
		LocationManager lm = Host.getInstance().getModel().getLocationManager();
		String id = lm.findProviderId(locationId, "current");
		// A provider tag is added only when the forecast provider has this id and the current
		// provider is one of the two ids checked; otherwise providerTags stays empty and adds
		// nothing.
		if ("foreca".equals(lm.findProviderId(locationId, "forecast"))) {
			if ("foreca".equals(id)) {
				providerTags += " foreca";
			} else if ("foreca-nowcasting".equals(id)) {
				providerTags += " foreca-nowcasting";
			}
		}

		if (providerTags != null) {
			builder += providerTags;
		}

		if (locationInfo.getStationInfo() != null) {
			builder += " station=" + locationInfo.getStationInfo().getId();
		}
		builder += " " + YoServer.geti().getServerName();
		if (StorageUtil.isAppOnSdCard(getActivity())) {
			builder += " SD";
		}

		// " !t" marks that notifications or their temperature display are off.
		if (!NotificationSettings.isEnabled() || !NotificationSettings.isTemperatureEnabled()) {
			builder += " !t";
		}

		builder += " n=" + GeneralSettings.getLaunchCount();
		String landscapeId = Host.getInstance().getModel().getLandscapeIdForLocation(locationId);
		// A landscape title is added for any landscape except this one id; a landscape with no
		// info or no manifest is reported as "picture landscape".
		if (landscapeId != null && !CoreUtil.equalsNullSafe(landscapeId, "com.yowindow.village")) {
			LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId);

			String landscapeTitle;
			if (landscapeInfo != null && landscapeInfo.getManifest() != null) {
				landscapeTitle = landscapeInfo.getManifest().getName();
			} else {
				landscapeTitle = "picture landscape";
			}
			builder += " " + landscapeTitle;
		}

		if (lm.isGeoLocationEnabled()) {
			GeoLocationInfo glit = lm.getGeoLocationInfo();
			// Locale.US with four decimals keeps a dot as the separator, giving text such as
			// 55.7512,37.6184.
			builder += " " + String.format(Locale.US, "%.4f", glit.getLatitude()) + "," + String.format(Locale.US, "%.4f", glit.getLongitude());
		}

		String subject = builder;
		String body = RsLocale.localize("YoWindow Weather") + "\n" + RsLocale.localize("What exactly went wrong?") + " "
				+ RsLocale.localize("We need a maximum of details.") + "\n";
		String language = RsLocale.toLanguageCode(RsLocale.getLocale());
		// Users whose language is neither en nor ru get a line naming the languages support reads.
		if (!CoreUtil.equalsNullSafe(language, "en") && !CoreUtil.equalsNullSafe(language, "ru")) {
			body += "We speak English and Russian.\n";
		}

		body += "\n";
		// A mailto: data URI with ACTION_SENDTO targets mail apps; recipient, subject and body
		// travel as extras.
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setType("message/rfc822");
		intent.setData(Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);

		try {
			host.startActivity(Intent.createChooser(intent, RsLocale.localize("Send mail") + "..."));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens an email chooser with a detailed diagnostic report (screen, time, log and options) and reports it to Crashlytics.
	 */
	public void sendDetailedReport() {
		String version;
		try {
			version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			version = "?";
			Logger.logException(e1);
		}

		Location location = getApp().getModel().getLocation();
		String locationId = location.getId();
		String infoLocationId = location.getResolvedId();
		LocationInfo locationInfo = LocationInfoCollection.geti().get(infoLocationId);
		String locationTitle = locationInfo.formatTitleWithSubtitle();
		String builder = RsLocale.localize("Android detailed report") + " " + version + (Host.getInstance().getModel().getLicenseManager().isFree() ? "f" : "u") + " " +
				Build.MANUFACTURER + ',' + Build.MODEL + " A" + Build.VERSION.RELEASE + " " + infoLocationId + " " + locationTitle;
		if (locationInfo.isAutoDetected()) {
			builder += " auto";
		}

		if (StorageUtil.isAppOnSdCard(getActivity())) {
			builder += " SD";
		}

		if (!NotificationSettings.isEnabled() || !NotificationSettings.isTemperatureEnabled()) {
			builder += " !t";
		}

		builder += " n=" + GeneralSettings.getLaunchCount();
		String landscapeId = Host.getInstance().getModel().getLandscapeIdForLocation(locationId);
		if (landscapeId != null && !CoreUtil.equalsNullSafe(landscapeId, "com.yowindow.village")) {
			LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId);

			String landscapeTitle;
			if (landscapeInfo != null && landscapeInfo.getManifest() != null) {
				landscapeTitle = landscapeInfo.getManifest().getName();
			} else {
				landscapeTitle = "picture landscape";
			}
			builder += " " + landscapeTitle;
		}

		LocationManager lm = Host.getInstance().getModel().getLocationManager();
		if (lm.isGeoLocationEnabled()) {
			GeoLocationInfo glit = lm.getGeoLocationInfo();
			builder += " " + String.format(Locale.US, "%.4f", glit.getLatitude()) + "," + String.format(Locale.US, "%.4f", glit.getLongitude());
		}
		builder += " " + YoServer.geti().getServerName();

		String subject = builder;
		// DST_OFFSET is in milliseconds; dividing by 60000 gives minutes and the sign is flipped,
		// so an offset of 3600000 becomes -60.
		long dstOffset = -(long)((float) Calendar.getInstance(Locale.getDefault()).get(Calendar.DST_OFFSET) / 60000.0F);
		TimeFormat timeFormat = App.getInstance().getTimeFormat();
		long verboseTime = TimeUtils.getNowGmt();
		TimeUtils.toLocal(verboseTime, locationInfo.getTimeZone());
		String verboseHour = timeFormat.formatHour(verboseTime);
		// Minute of the hour from epoch milliseconds: 90061000 / 1000 / 60 = 1501 minutes, and
		// 1501 % 60 = 1.
		String verboseMinute = "" + (int)Math.floor((double)(verboseTime / 1000L / 60L)) % 60;
		// Keeps the low four bits of screenLayout, where Android stores the screen size class.
		int screenLayoutSize = getActivity().getResources().getConfiguration().screenLayout & 15;
		// The subject was saved above, so builder is reused here for the body text.
		builder = "\n" +
				"store=" + StoreInfo.store + "\n" +
				"serverUrl=" + YoServer.geti().getServerUrl() + "\n" +
				"\n" +
				"density=" + ScreenInfo.density + ", screenLayoutSize=" + screenLayoutSize + ", dpi=" + ScreenInfo.dpi + ", dpiId=" + ScreenInfo.densityNames[ScreenInfo.screenSizeBucket] + ", screen: " + ScreenInfo.getWidth() + "x" + ScreenInfo.getHeight() + "\n" +
				"\n" +
				"calendarDstOffset=" +
				dstOffset + "\n" +
				"gmtCorrection=" + TimeUtils.getGmtCorrectionMinutes() + "\n" +
				"new Date()=" + new Date() + "\n" +
				"toGMTString()=" + new Date().toGMTString() + "\n" +
				"toLocalString()=" + new Date().toLocaleString() + "\n" +
				"time label=" + verboseHour + ":" + verboseMinute + "\n" +
				"\n";

		if (Logger.bufferEnabled) {
			String log = Logger.logBuffer.toString();
			int limit = 100000;
			// Only the last 100000 characters are kept: a 150000-character log gives start 50000
			// and the substring from 50000 to 150000, prefixed with [cut].
			if (log.length() > limit) {
				int start = Math.max(0, log.length() - limit);
				log = "[cut]" + log.substring(start, start + limit);
			}
			builder += "\n" + "log...\n" + log;
		}

		// The loaded options are appended last as pretty-printed JSON.
		builder += JsonUtil.toPrettyString(Options.getLoaded().getJson());

		String body = builder;
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setType("message/rfc822");
		intent.setData(Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"android@company.example"});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);

		try {
			host.startActivity(Intent.createChooser(intent, "Send mail..."));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this.getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}

		// Attach the client id and record a marker exception in Crashlytics
		Crashlytics.setString("clientId", GeneralSettings.getClientId());
		Crashlytics.logException(new RuntimeException("report"));
	}

	private Activity getActivity() {
		return host.getActivity();
	}

	private yo.app.App getApp() {
		// The app model comes from the fragment's main controller.
		return host.getMainController();
	}
}
