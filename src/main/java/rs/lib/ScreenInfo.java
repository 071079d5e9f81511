/*
 * Measures the screen once in init from a Context and keeps the results in static fields: pixel
 * size, density and dpi, phone, tablet or TV class, touch slop and a density bucket index.
 * Logger's forced width, height and dpi override the measured values. init must run before the
 * getters or computeScreenSizeBucket, because they read screenWidth, screenHeight, isPhone and
 * isTv.
 */
package rs.lib;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import rs.lib.util.DeviceUtil;

public class ScreenInfo {
	public static boolean isPhone = true;
	public static boolean isTablet = false;
	public static boolean isTv;
	public static int dpi = 0;
	public static boolean isXiaomi = false;
	private static int screenWidth;
	private static int screenHeight;
	private static Point minSize;

	private static Point maxSize;
	public static int touchSlop;
	public static final float[] densityScales = {0.75f, 1f, 1.5f, 2f, 3f, 4};
	public static final String[] densityNames = {"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};
	public static final int DENSITY_LDPI_INDEX = 0;
	public static final int DENSITY_MDPI_INDEX = 1;
	public static final int DENSITY_HDPI_INDEX = 2;
	public static final int DENSITY_XHDPI_INDEX = 3;
	public static final int DENSITY_XXHDPI_INDEX = 4;
	public static final int DENSITY_XXXHDPI_INDEX = 5;
	public static float density = Float.NaN;
	/**
	 * Density index of a bucket of sizes.
	 */
	public static int screenSizeBucket;
	public static String formFactor;
	static {
		screenSizeBucket = DENSITY_HDPI_INDEX;
	}

	private static boolean tracingEnabled = false;

	public static void init(Context context) {
		if (tracingEnabled) {
			// The trace buffer is 16*1024*1024*5 = 83,886,080 bytes.
			android.os.Debug.startMethodTracing("/sdcard/host_start.trace", 16*1024*1024*5);
		}

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Case-insensitive substring match on the manufacturer name.
		isXiaomi = (Build.MANUFACTURER.toLowerCase().indexOf("Xiaomi".toLowerCase()) != -1);

		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
		if (Logger.forcedWidth != -1) screenWidth = Logger.forcedWidth;
		if (Logger.forcedHeight != -1) screenHeight = Logger.forcedHeight;
		
		// Masking keeps only the size-class bits of screenLayout.
		int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		boolean isScreenLarge = false;

		isTv = DeviceUtil.isTv(context);

		//Carformer part
		boolean isForceTablet = (Build.MANUFACTURER.toLowerCase().indexOf("Carformer".toLowerCase())!=-1 || Build.MODEL.toLowerCase().indexOf("QRoi".toLowerCase())!=-1);

		// Size classes rise in value, so both large and xlarge count.
		isScreenLarge = screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;

		// A TV is never a tablet, even when forced or large.
		isTablet = (isScreenLarge || isForceTablet) && !isTv;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();

		minSize = new Point(screenWidth, screenHeight);
		maxSize = new Point(screenWidth, screenHeight);
		// Without API 16, or with a forced size, min and max both stay at the measured size.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Logger.forcedWidth == -1 && Logger.forcedHeight == -1) {
			getSizeRange(display, minSize, maxSize);
		}

		density  = dm.density;
		String model = Build.MODEL;
		if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
			// A fixed density replaces the reported one for a single manufacturer and model.
			if ("Mi A1".equalsIgnoreCase(model)) density = 2.51875f;
		}

		// For example, a density of 2.0 gives 320.
		dpi = (int)(ScreenInfo.density * DisplayMetrics.DENSITY_DEFAULT);
		if (Logger.forcedDpi != -1) dpi = Logger.forcedDpi;
		isPhone = !(isTablet || isTv);
		// Only phones get "phone"; tablets and TVs both report "tablet".
		formFactor = isPhone ? "phone" : "tablet";
		// Must follow the isPhone and isTv assignments, since the bucket choice branches on them.
		ScreenInfo.screenSizeBucket = ScreenInfo.computeScreenSizeBucket(context);

		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop(); 
		if (tracingEnabled) android.os.Debug.stopMethodTracing();
	}

	@TargetApi(16)
	private static void getSizeRange(Display display, Point minSize2, Point maxSize2) {
		display.getCurrentSizeRange(minSize2, maxSize2);
	}

	public static float getDensityScale(int id) {
		// Ids outside 0 to 5 fall back to scale 1.
		if (id >= DENSITY_LDPI_INDEX && id <= DENSITY_XXXHDPI_INDEX) return densityScales[id];
		return 1;
	}

	/**
	 * Returns the index into densityScales that fits the screen.
	 */
	public static int computeScreenSizeBucket(Context context) {
		if (isPhone) {
			// Example: a shorter side of 1080 pixels meets thresholds 345, 460, 690, 920 and 1380
			// and first falls below 1380, giving index 4.
			return bucketForDpWidth(460);
		}

		if (isTv || Logger.traceInput) return bucketForDefault(context);
		double sizeInches = DeviceUtil.getScreenSizeInches(context);
		if (sizeInches < 8.0) {
			double longer = Math.max(screenWidth, screenHeight);
			double shorter = Math.min(screenHeight, screenWidth);
			double ratio = longer / shorter; 
			// Example: 2048 by 1536 has a ratio of 1.33, so 780 dp is used, and 1536 first falls
			// below 1560 (2 × 780), giving index 3.
			return bucketForDpWidth(ratio < 1.5 ? 780f : 700f);
		}
		return bucketForDefault(context);
	}
	
	private static int bucketForDpWidth(float dpWidth) {
		float pixelWidth = Math.min(screenWidth, screenHeight);
		int bucketsCount = densityScales.length;
		for (int i=0; i<bucketsCount; i++) {
			// The first bucket whose scaled width exceeds the shorter side wins.
			if (pixelWidth < densityScales[i]*dpWidth) return i;
		}
		// Screens wider than every threshold get the last index, 5.
		return bucketsCount-1; 
	}

	private static int bucketForDefault(Context context) {
		float pixelWidth = Math.min(screenWidth, screenHeight);
		int bucketsCount = densityScales.length;
		// Example: a shorter side of 1200 first falls below 1425 (1.5 × 950), giving index 2.
		int defaultSize = (int) 950f;
		for (int i=0; i<bucketsCount; i++) {
			if (pixelWidth < densityScales[i]*defaultSize) return i;
		}
		return bucketsCount-1; 
	}

	public static int maxDimension() {
		return Math.max(screenWidth, screenHeight);
	}

	public static int getWidth() {
		return screenWidth;
	}

	public static int getHeight() {
		return screenHeight;
	}

	public static boolean isNotXiaomi() {
		return !isXiaomi;
	}
	
}
