/*
 * Holds the single App made by init() and hands it out through four static getters. The
 * constructor creates the main-looper Handler, picks the main thread's ThreadController and stores
 * it in every controller field, then creates Firebase analytics. Callers reach the context,
 * assets, preferences and configuration through it. setTimeFormat swaps the shared TimeFormat and
 * tells listeners through onTimeFormatChange. Network checks query the connectivity service on
 * each call.
 */
package rs.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import rs.lib.app.HandlerThreadController;
import rs.lib.app.ThreadController;
import rs.lib.app.ThreadManager;
import rs.lib.event.Signal;
import rs.lib.time.TimeFormat;
import rs.lib.time.TimeUtils;

/**
 * The library's application singleton: the context, the main thread controller (read under the
 * several names the callers use), analytics and the time format. Created once by init() on the
 * main thread.
 */
public class App {
	/**
	 * Set only by init(). Every static getter returns it, and it stays null until init() has run.
	 */
	private static App ourInstance;

	private final Context myContext;
	private final Handler myHandler;
	private TimeFormat myTimeFormat = new TimeFormat();
	private Tracker myTracker;

	public final ThreadController mainThreadController;
	public final ThreadController threadController, uiThreadController, mainThread, uiQueue, dispatcher, controller, threadHolder;
	/**
	 * Where the GL thread's tasks create and run their downloads: the main thread, which a
	 * download (CacheTask) must be on.
	 */
	public final ThreadController taskQueue;
	public final Signal onTimeFormatChange = new Signal();
	public final Signal eventDispatcher = new Signal();
	public FirebaseAnalytics firebaseAnalytics, analytics;

	/**
	 * Runs once: later calls are ignored, even with another context. The application context is
	 * kept when there is one, so a short-lived context passed in is not the one stored.
	 */
	public static void init(Context context) {
		if (ourInstance != null) return;
		ourInstance = new App(context.getApplicationContext() != null ? context.getApplicationContext() : context);
	}

	public static App getInstance() {
		return ourInstance;
	}

	public static App geti() {
		return ourInstance;
	}

	public static App getHost() {
		return ourInstance;
	}

	public static App getLib() {
		return ourInstance;
	}

	private App(Context context) {
		myContext = context;
		myHandler = new Handler(Looper.getMainLooper());
		// Reuse the main thread's controller when one is registered already.
		ThreadController main = ThreadManager.forThread(Looper.getMainLooper().getThread());
		// Otherwise a new controller is built on myHandler, which posts to the main looper.
		if (main == null) main = new HandlerThreadController(myHandler);
		// All the controller fields name the same object, so any of them can be used
		// interchangeably.
		mainThreadController = threadController = uiThreadController = mainThread = uiQueue = dispatcher = controller = threadHolder = taskQueue = main;

		firebaseAnalytics = analytics = FirebaseAnalytics.getInstance(context);
	}

	public Context getContext() {
		return myContext;
	}

	public AssetManager getAssets() {
		return myContext.getAssets();
	}

	public AssetManager getAssetManager() {
		return myContext.getAssets();
	}

	/**
	 * Looked up again on each call from the default preferences of the kept context.
	 */
	public SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(myContext);
	}

	public Handler getHandler() {
		return myHandler;
	}

	public android.content.res.Configuration getConfig() {
		return myContext.getResources().getConfiguration();
	}

	public long getCurrentTime() {
		return TimeUtils.getNowGmt();
	}

	public TimeFormat getTimeFormat() {
		return myTimeFormat;
	}

	public TimeFormat getDateTime() {
		return myTimeFormat;
	}

	/**
	 * Only a different instance fires onTimeFormatChange, with a null argument. Changing the
	 * fields of the present TimeFormat is not signalled.
	 */
	public void setTimeFormat(TimeFormat value) {
		if (myTimeFormat == value) return;
		myTimeFormat = value;
		onTimeFormatChange.dispatch(null);
	}

	/**
	 * Replaces any tracker made earlier, including one that getTracker() made on its own.
	 */
	public void setTrackingId(String id) {
		myTracker = GoogleAnalytics.getInstance(myContext).newTracker(id);
	}

	public Tracker getTracker() {
		if (myTracker == null) myTracker = GoogleAnalytics.getInstance(myContext).newTracker(null);
		return myTracker;
	}

	/**
	 * False when the connectivity service is missing, when there is no active network, or when the
	 * active network is not connected.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public boolean isNetworkConnected() {
		return isNetworkAvailable();
	}

	public boolean canLoadWeather() {
		return isNetworkAvailable();
	}
}
