/*
 * Keeps one session per thread in a static map, holding that thread's UI atlas, weather UI and
 * weather icon picker. create registers a session under a thread, getCurrent finds it from the
 * calling thread, and release unregisters it and disposes its resources. Static app name state
 * also yields the landscape folder paths under external storage.
 */
package yo.lib;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;

import rs.lib.texture.TextureAtlas;

import yo.lib.yogl.ui.weather.WeatherIconPicker;
import yo.lib.yogl.ui.weather.WeatherUi;

public class YoSession {
	public static String appName = "YoWindow";
	public static String landscapePath = appName + "/landscape";
	public TextureAtlas uiAtlas;
	public WeatherUi weatherUi = new WeatherUi();
	private WeatherIconPicker iconPicker;
	private Thread thread;

	/**
	 * Keyed by the owning thread; calling create again for the same thread replaces the earlier
	 * entry.
	 */
	private static HashMap<Thread, YoSession> instances = new HashMap<Thread, YoSession>();
	
	private YoSession(Thread thread) {
		this.thread = thread;
		iconPicker = new WeatherIconPicker();
	}
	
	/**
	 * The map entry is removed first, under the class lock that create and getCurrent also hold,
	 * so from then on getCurrent returns null on that thread.
	 */
	public synchronized void release() {
		synchronized (YoSession.class) {
			instances.remove(thread);
		}
		thread = null;
		if (uiAtlas != null) {
			uiAtlas.dispose();
			uiAtlas = null;
		}
		if (weatherUi != null) {
			weatherUi.dispose();
			weatherUi = null;
		}
		if (iconPicker != null) {
			iconPicker.dispose();
			iconPicker = null;
		}
	}
	
	public static synchronized YoSession create(Thread thread) {
		YoSession o = new YoSession(thread);
		instances.put(thread, o);
		return o;
	}
	
	public WeatherIconPicker getIconPicker() {
		return iconPicker;
	}
	
	public static synchronized YoSession getCurrent() {
		Thread t = Thread.currentThread();
		return instances.get(t);
	}

	/**
	 * Recomputes landscapePath, which a direct write to appName would leave stale; for example "X"
	 * gives "X/landscape".
	 */
	public static void setAppName(String name) {
		appName = name;
		YoSession.landscapePath = YoSession.appName + "/landscape";
	}
	
	public static final boolean isYoWindow() {
		return appName.equals("YoWindow");
	}
	
	public static String getLandscapeDir(String appName) {
		return Environment.getExternalStorageDirectory() + File.separator + appName + File.separator + "landscape";
	}
	
	public static String getLandscapePath() {
		return Environment.getExternalStorageDirectory() + File.separator + YoSession.landscapePath;
	}
}
