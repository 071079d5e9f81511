/*
 * Tracks offer state directly in the root options JSON rather than a nested object: per-offer
 * launch counts and deltas, the last sale date, the rate-offer-seen flag, per-feature seen flags
 * and the next rate offer launch count. Per-offer keys append a suffix to the offer id, so
 * photoLandscape gives photoLandscapeOfferLaunchCount.
 */
package yo.host.build.settings;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtils;

public class SaleOffers {
	public static String photoLandscapeId = "photoLandscape";
	public static String saleId = "sale";

	public static void setOfferLaunchCount(String offerId, long value) {
		JsonUtil.putLong(getOffersJson(true), offerId + "OfferLaunchCount", value);
		Options.getOnMainThread().invalidate();
	}

	public static long getOfferLaunchCount(String offerId) {
		// Count and delta share the same per-offer default from getOfferDefault.
		return JsonUtil.getLong(getOffersJson(false), offerId + "OfferLaunchCount", getOfferDefault(offerId));
	}

	public static void setOfferLaunchDelta(String offerId, long value) {
		JsonUtil.putLong(getOffersJson(true), offerId + "OfferLaunchDelta", value);
		Options.getOnMainThread().invalidate();
	}

	public static long getOfferLaunchDelta(String offerId) {
		return JsonUtil.getLong(getOffersJson(false), offerId + "OfferLaunchDelta", getOfferDefault(offerId));
	}

	/**
	 * photoLandscape and any unknown id get 10, and sale gets 0. For example, getOfferLaunchDelta
	 * with sale and nothing stored returns 0.
	 */
	private static int getOfferDefault(String offerId) {
		if (photoLandscapeId.equals(offerId)) return 10;
		if (saleId.equals(offerId)) return 0;
		return 10;
	}

	public static void setLastSaleDate(long time) {
		String value = TimeUtils.formatDateTime(time);
		JsonUtil.putString(getOffersJson(true), "lastSaleDate", value);
		Options.getOnMainThread().invalidate();
	}

	public static long getLastSaleDate() {
		// Uses the two-argument getString, then parses the string with TimeUtils.parseDateTime.
		String value = JsonUtil.getString(getOffersJson(false), "lastSaleDate");
		return TimeUtils.parseDateTime(value);
	}

	public static boolean isRateOfferSeen() {
        return JsonUtil.getBoolean(getOffersJson(false), "rateOfferSeen", false);
    }

	public static void setRateOfferSeen(boolean value) {
        JsonUtil.putBoolean(getOffersJson(true), "rateOfferSeen", value);
		Options.getOnMainThread().invalidate();
	}

	/**
	 * A null id throws rather than building the key featureSeen_null.
	 */
	public static boolean isFeatureSeen(String featureId) {
		if (featureId == null) throw new RuntimeException("featureId is null");
        return JsonUtil.getBoolean(getOffersJson(false), "featureSeen_" + featureId, false);
    }

	public static void markFeatureSeen(String featureId) {
		if (featureId == null) throw new RuntimeException("featureId is null");
        JsonUtil.putBoolean(getOffersJson(true), "featureSeen_" + featureId, true);
		Options.getOnMainThread().invalidate();
	}

	/**
	 * Defaults to 30; this class has no setter for it.
	 */
	public static int getNextRateOfferLaunchCount() {
		return JsonUtil.getInt(getOffersJson(false), "nextRateOfferLaunchCount", 30);
	}

	private static JSONObject getOffersJson(boolean create) {
		return Options.getInstance(create).getJson();
	}
}
