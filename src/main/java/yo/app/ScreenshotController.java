/*
 * Runs a debug workflow that stages preset scenes on the landscape view and saves them as PNG
 * files. Menu picks are posted to the GL thread, where applyPreset sets the clock, name, debug
 * weather and open state, and selectPreset applies a locale preset, loads a landscape and waits
 * for seasons. startShots walks the LocationPresets list: takeNextShot selects the scene,
 * queueSave builds a path, startScreenshot asks for permission, captureAndSave renders and writes
 * the file, and advanceShot moves on. The busy flag and a picked presetIndex gate each shot.
 */
package yo.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Logger;
import rs.lib.ScreenInfo;
import rs.lib.bitmap.BitmapUtil;
import rs.lib.display.Point2;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonUtil;
import rs.lib.locale.RsLocale;
import rs.lib.task.BaseTask;
import rs.lib.task.TaskEvent;
import rs.lib.time.TimeUtils;

import yo.app.alarm.AbstractLandscapeScreen;
import yo.app.view.AppViewHost;
import yo.host.controller.WaitScreenController;
import yo.host.widget.SimpleListAdapter;
import yo.lib.YoSession;
import yo.lib.debug.DebugWeatherUtil;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.yogl.stage.YoStage;
import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.stage.landscape.monitors.NewYearMonitor;
import yo.lib.yogl.stage.sky.model.SkyModel;

public class ScreenshotController {
	
	private final App app;
	/**
	 * Built on the first applyPreset call; selectPreset reads the entry at presetIndex.
	 */
	private ArrayList<ShotPreset> presets;
	/**
	 * Stays -1 until a scene is picked; takeNextShot refuses to run while it is -1, and queueSave
	 * puts presetIndex+1 into the file name.
	 */
	private int presetIndex = -1;
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
		}
	};
	private boolean cancelled;
	private AlertDialog presetMenuDialog;
	private boolean storedFlag = false;
	/**
	 * True while the sky's screenshot moon point is set; applyPreset and resetToNow clear it
	 * first, so a pinned moon does not carry over into another scene.
	 */
	private boolean moonPinned = false;
	private AlertDialog progressDialog;
	private String filePath;
	/**
	 * Play state captured when the menu opens; the dismiss listener restores it, and togglePlay
	 * flips it so that the toggled state survives the dismissal.
	 */
	private boolean wasPlaying = false;
	/**
	 * Index into the LocationPresets list for the current pass; it picks the locale preset and the
	 * store_shots subfolder.
	 */
	private int shotStep = 0;
	/**
	 * Set when takeNextShot starts a capture and cleared in advanceShot after the file is written.
	 */
	private boolean busy = false;
	/**
	 * While true, advanceShot chains straight into the next shot.
	 */
	private boolean repeatShots = false;

	public ScreenshotController(App app) {
		this.app = app;
	}

	/**
	 * The path is relative; captureAndSave later prefixes it with external storage and the app
	 * name. Capture proceeds only after location permission is granted.
	 */
	public void startScreenshot(String path) {
		this.filePath = path;
		app.requestLocationPermission(new PermissionCallback() {

			@Override
			public void onResult(boolean isGranted) {
				if (!isGranted) {
					Toast.makeText(app.getFragment().getActivity(), "You need to grant permission before taking screenshots", Toast.LENGTH_SHORT).show();
					return;
				}
				scheduleCapture();
				return;
			}
		});
	}

	/**
	 * The progress dialog opens on the calling thread, while the capture itself is queued on the
	 * GL thread through glThreadController.
	 */
	private void scheduleCapture() {
		showProgressDialog();
		app.glThreadController.post(new Runnable() {

			@Override
			public void run() {
				captureAndSave();
			}
		});
	}

	/**
	 * Work is split across threads: pixels are read on the calling GL thread, while file IO,
	 * toasts and dialog changes run on the main thread. advanceShot is then posted back to the GL
	 * thread.
	 */
	private void captureAndSave() {
		Bitmap bitmap = renderBitmap();
		// A null bitmap means cancelled was seen; the dialog is hidden, no file is written and
		// advanceShot is not posted.
		if (bitmap == null) {
			rs.lib.App.getInstance().mainThreadController.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(app.getFragment().getActivity(), "Cancelled", Toast.LENGTH_SHORT).show();
					progressDialog.hide();
				}
			});
			return;
		}
		rs.lib.App.getInstance().mainThreadController.post(new Runnable() {
			@Override
			public void run() {
				String externalStoragePath = Environment.getExternalStorageDirectory().getPath();
				// For example, a filePath of store_shots/ar/p3.png becomes
				// <external>/<appName>/store_shots/ar/p3.png, and the part before the last slash
				// is the directory created below.
				String path = externalStoragePath + "/" + YoSession.appName + "/" + filePath;
				int i = path.lastIndexOf("/");
				if (i == -1) throw new RuntimeException("Unexpected path, \"/\" missing");
				File dir = new File(path.substring(0, i));
				// The mkdirs result is not checked; a directory that could not be created shows up
				// as the save exception logged below.
				dir.mkdirs();
				try {
					Logger.log("exportBitmap(), path=" + path);
					saveBitmap(bitmap, Bitmap.CompressFormat.PNG, 0, path);
				} catch(Exception e)  {
					Logger.logSevere("file save error...\n" + e);
				}
				// The bitmap is recycled even when saving failed, so it must not be used after
				// this point.
				bitmap.recycle();
				progressDialog.hide();
				// Shot bookkeeping goes back to the GL thread, where takeNextShot and selectPreset
				// also run.
				app.glThreadController.post(new Runnable() {
					@Override
					public void run() {
						advanceShot();
					}
				});
			}
		});
	}

	/**
	 * Counts finished shots, and after the last LocationPresets entry the step wraps to 0 and the
	 * loop stops. For example, with one preset, step 0 becomes 1, which equals the size, so the
	 * step resets and no further shot is taken.
	 */
	private void advanceShot() {
		busy = false;
		shotStep++;
		if (shotStep == LocationPresets.getPresets().size()) {
			shotStep = 0;
			repeatShots = false;
			return;
		}
		if (repeatShots) takeNextShot();
	}

	/**
	 * A frame is drawn right before the pixels are read, so the capture reflects the current
	 * stage. cancelled is checked between each step so that a cancel aborts early.
	 */
	private Bitmap renderBitmap() {
		AppViewHost view = app.getView();
		if (cancelled) return null;
		view.getRenderer().onDrawFrame(null);
		if (cancelled) return null;
		Stage stage = view.getStage();
		// Captures the whole stage area, starting from the origin.
		Bitmap bitmap = BitmapUtil.captureScreen(0, 0, stage.getWidth(), stage.getHeight());
		if (cancelled) return null;
		// Marks the bitmap as opaque, so it is compressed without alpha.
		bitmap.setHasAlpha(false);
		return bitmap;
	}

	/**
	 * Quality 0 is passed with PNG, which is lossless and ignores the quality hint. This method
	 * runs inside a main-thread post, so the toast can be shown directly.
	 */
	protected void saveBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality, String path) throws IOException {
		FileOutputStream outStream = new FileOutputStream(path);
		
		bitmap.compress(format, quality, outStream);
		outStream.flush();
		outStream.close();
		
		Toast.makeText(app.getFragment().getActivity(), "shot taken, path: " + path, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A new dialog is created for each capture and stored in progressDialog, which captureAndSave
	 * hides when it finishes.
	 */
	private void showProgressDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(app.getFragment().getActivity());
		builder
			.setMessage(RsLocale.localize("Please wait..."))
			.setCancelable(true)
			.setTitle("Taking screenshot")
		;
		builder.setOnCancelListener(cancelListener);
		progressDialog = builder.create();
		progressDialog.show();
	}

	/**
	 * Pausing is posted to the GL thread while the dialog is built on the caller's thread. The
	 * dialog is built once and reused on later calls.
	 */
	@SuppressLint("NewApi") 
	public void showPresetMenu() {
		app.glThreadController.post(new Runnable() {
			@Override
			public void run() {
				YoStage stage = app.getView().screen.yoStage;
				wasPlaying = stage.isPlay();
				if (stage.isPlay()) stage.setPlay(false);
			}
		});
		
		if (presetMenuDialog == null) {
			LayoutInflater layoutInflater = (LayoutInflater) app.getFragment().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(R.layout.simple_list_layout, null);
			ArrayList<SimpleListAdapter.Item> list = new ArrayList<SimpleListAdapter.Item>();
			// Each item carries its action as a string: 0 to 8 are ShotPreset indexes and must
			// match the order in buildPresets, and the last three are command names handled by
			// runMenuAction.
			if (NewYearMonitor.DEBUG) {
				list.add(new SimpleListAdapter.Item("New Year, night", "0"));
				list.add(new SimpleListAdapter.Item("New Year, day", "1"));
			}
			else {
				list.add(new SimpleListAdapter.Item("Village, Current, Summer, day", "0"));
				list.add(new SimpleListAdapter.Item("Village, Summer, night", "1"));
			}
			list.add(new SimpleListAdapter.Item("Airport, Summer, night", "2"));
			list.add(new SimpleListAdapter.Item("Seaside, Thunderstorm", "3"));
			list.add(new SimpleListAdapter.Item("Oriental, Winter", "4"));
			list.add(new SimpleListAdapter.Item("Town, Winter", "5"));
			list.add(new SimpleListAdapter.Item("Americana, Spring", "6"));
			list.add(new SimpleListAdapter.Item("Valley, Autumn", "7"));
			list.add(new SimpleListAdapter.Item("Photo, fair", "8"));
			list.add(new SimpleListAdapter.Item("Reset YoStage context", "resetYoStageContext"));
			list.add(new SimpleListAdapter.Item("Play/Pause", "pause"));
			list.add(new SimpleListAdapter.Item("Start shots process", "shotsProcess"));
			final ListView listView = (ListView) view.findViewById(R.id.list);
			listView.setAdapter(new SimpleListAdapter(app.getFragment().getActivity(), R.layout.dummy_list_item, R.id.dummy_list_item, list.toArray(new SimpleListAdapter.Item[list.size()])));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    @Override
			    public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
			        // The click is forwarded to the GL thread because runMenuAction changes stage
			        // and model state.
			        final String value = ((SimpleListAdapter.Item)listView.getAdapter().getItem(position)).value;
			        app.glThreadController.post(new Runnable() {
						@Override
						public void run() {
			        		runMenuAction(value);
						}
			        });
			    }
			});
			AlertDialog.Builder adb = new AlertDialog.Builder(app.getFragment().getActivity());
			adb.setView(view);
			// Closing the menu restores the play state saved when it opened, or the one togglePlay
			// has set since.
			adb.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					app.glThreadController.post(new Runnable() {
						@Override
						public final void run() {
							app.getView().screen.yoStage.setPlay(wasPlaying);
						}
					});
					
				}
			});
			presetMenuDialog = adb.create();
		}
		presetMenuDialog.show();
	}
	
	/**
	 * A numeric action applies that preset; any other text leaves index at -1 and is matched
	 * against the command names. For example, "3" applies preset 3 and "pause" toggles play.
	 */
	private void runMenuAction(String action) {
		int index = -1;
		try {
			index = Integer.parseInt(action);
		}
		catch (NumberFormatException e) {
			// ignore
		}
		if (index != -1) {
			applyPreset(index, null);
		}
		
		if (action.equals("resetYoStageContext")) {
			resetToNow();
		}
		else if (action.equals("pause")) {
			togglePlay();
		}
		else if(action.equals("shotsProcess")) {
			startShots();
		}
		
	}
	
	private void togglePlay() {
		YoStage stage = app.getView().screen.yoStage;
		// Flipping wasPlaying, instead of reading the stage, keeps the menu's dismiss handler in
		// step with the toggle.
		wasPlaying = !wasPlaying;
		stage.setPlay(wasPlaying);
	}

	/**
	 * Moves the model to the scene's time, name and weather, then hands off to selectPreset for
	 * the locale and landscape. It must run before takeNextShot, which needs presetIndex.
	 */
	public void applyPreset(int index, final Runnable stageContextSetupListener) {
		if (presets == null) presets = buildPresets();
		presetIndex = index;
		clearMoonIfNeeded();
		
		ShotPreset preset = presets.get(index);
		
		App app = this.app;
		AbstractLandscapeScreen landscapeView = app.getView().screen;
		MomentModel momentModel = app.getModel().getMomentModel();
		
		Location location = momentModel.location;
		
		// The zone offset is truncated to int and treated as seconds; for example, an offset of
		// 3600 sets the override clock to startTime minus 3600.
		float systemOffset = momentModel.moment.getTimeZone();
		int systemOffsetUtcSeconds = (int)systemOffset;
		
		TimeUtils.setOverrideGmt(preset.startTime - systemOffsetUtcSeconds);
		
		// A gmtOffset of zero means the preset has none, so the moment follows live time;
		// otherwise it is fixed to gmtOffset shifted by the same zone offset.
		if (preset.gmtOffset != 0) {
			momentModel.moment.setGmt(preset.gmtOffset - systemOffsetUtcSeconds);
		}
		else {
			momentModel.moment.setLive();
		}
		
		LocationInfo info = location.getInfo();
		info.setName(preset.locationName);
		LocationManager manager = location.getManager();
		// The name change only takes effect after the manager is invalidated and then applied.
		manager.invalidate();
		manager.apply();
		long now = TimeUtils.getNowGmt();
		JSONObject json = null;
		// Weather comes from bundled assets named weather/<name>.js; a file that is missing or
		// cannot be parsed throws.
		String path = "weather/" + preset.currentWeatherName + ".js";
		try {
			json = JsonUtil.readAsset(path);
		} catch (IOException e2) {
			e2.printStackTrace();
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		if (json == null) throw new RuntimeException("json load error, path: " + path);
		// The current weather's start time is moved to now, while the forecast is shifted by the
		// zone offset instead.
		DebugWeatherUtil.adjustCurrentDomStartTime(json, now);
		location.weather.current.setDebugJson(json);
	
		path = "weather/" + preset.forecastWeatherName + ".js";
		try {
			json = JsonUtil.readAsset(path);
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if (json == null) {
			RuntimeException e = new RuntimeException("json load error, path: " + path);
			throw e;
		}
		DebugWeatherUtil.adjustForecastDomStartTime(json, systemOffset);
		location.weather.forecast.setDebugJson(json);
		
		// The model and moment are both invalidated before either one applies, so every dependent
		// value is recomputed from the new time and weather.
		momentModel.invalidateAll();
		momentModel.moment.invalidate();
		momentModel.apply();
		momentModel.moment.apply();
		
		// on TV the open state is always forced on
		boolean isOpen = ScreenInfo.isTv
				? true
				: (ScreenInfo.isTablet?preset.openNow:preset.openDefault);

		landscapeView.getExpandController().getFolder().setOpen(isOpen);
		
		Runnable innerRunnable = new Runnable() {
			@Override
			public void run() {
				
			}
		};
		
		// The scene is finished through selectPreset, using the locale preset at the current
		// shotStep.
		selectPreset(shotStep, innerRunnable);
	}

	/**
	 * sourceId picks the landscape. The photo marker builds a landscape URI from the locale
	 * preset's value for this scene, with 640 as the default; any other id is used as-is. When a
	 * load starts, the rest waits for its finish signal and then for the wait screen if it is
	 * still running. A null sourceId or a null task proceeds at once.
	 */
	private void prepareAndRun(String sourceId, final Runnable stageContextSetupListener) {
		if (sourceId != null) {
			final String distroUri;
			if ("photo_lansdcape".equals(sourceId)) {
				String localizedDistro = LocationPresets.getPresets().get(shotStep).localizedValues[presetIndex];
				if (localizedDistro == null) localizedDistro = "640";
				distroUri = "http://landscape.skyview.example/l/" + localizedDistro;
			}
			else {
				distroUri = sourceId;
			}
			BaseTask callbacks = app.startLandscapeSelect(distroUri, true);
			if (callbacks != null) {
				callbacks.onFinishSignal.addOnce(new EventListener() {
	
					@Override
					public void onEvent(Event event) {
						TaskEvent te = (TaskEvent)event;
						te.getTask();
						WaitScreenController controller = app.getAppSession().getWaitScreenController();
						if (controller.isRunning()) {
							controller.onFinish.addOnce(new EventListener() {
	
								@Override
								public void onEvent(Event event) {
									waitSeasonThenRun(stageContextSetupListener);
								}});
						}
						else {
							waitSeasonThenRun(stageContextSetupListener);
						}
					}});
				
				return;
			}
		}
		waitSeasonThenRun(stageContextSetupListener);
	}

	/**
	 * Applies the stage model, then runs setup either right away or once the landscape finishes
	 * loading its season. The listener removes itself, so later season loads do not run setup
	 * again.
	 */
	private void waitSeasonThenRun(final Runnable stageContextSetupListener) {
		YoStage stage = app.getView().screen.yoStage;
		final Landscape landscape = stage.getLandscape();
		stage.getStageModel().apply();
		if (landscape.isSeasonLoading()) {
			landscape.onSeasonLoadFinish.add(new EventListener() {

				@Override
				public void onEvent(Event event) {
					landscape.onSeasonLoadFinish.remove(this);
					setupAndRun(stageContextSetupListener);
				}
			});
		}
		else {
			setupAndRun(stageContextSetupListener);
		}
	}

	private void setupAndRun(Runnable stageContextSetupListener) {
		Landscape landscape1 = app.getView().screen.yoStage.getLandscape();
		// The scene index is passed as text, for example "2", and scene 2 also pins the moon. The
		// listener from takeNextShot then queues the save.
		landscape1.setupScreenshot(presetIndex + "");
		if (presetIndex == 2) pinMoon();
		if (stageContextSetupListener != null) stageContextSetupListener.run();
	}

	public void pinMoon() {
		this.moonPinned = true;
		YoStage stage = this.app.getView().screen.yoStage;
		Landscape landscape1 = stage.getLandscape();
		
		SkyModel sky = stage.getStageModel().getSkyModel();
		
		// Places the moon at 58% of the sky width and 200 units above the bottom edge, with the
		// 200 scaled by the landscape's vector scale.
		sky.screenshotMoonPoint = new Point2(0.58f * sky.getWidth(), sky.getHeight() - 200 * landscape1.getVectorScale());
		// requestDelta followed by apply pushes the new point into the sky.
		sky.requestDelta();
		sky.apply();
	}
	
	public void unpinMoon() {
		this.moonPinned = false;
		app.getView().screen.yoStage.getStageModel().getSkyModel().screenshotMoonPoint = null;
	}
	
	private void clearMoonIfNeeded() {
		if (moonPinned) unpinMoon();
	}
	
	/**
	 * Undoes applyPreset: it passes 0 to clear the clock override, returns to live time, drops
	 * both debug weather payloads and the location name, then recomputes the model.
	 */
	private void resetToNow() {
		clearMoonIfNeeded();
		TimeUtils.setOverrideGmt(0);
		
		MomentModel momentModel = app.getModel().getMomentModel();
		Location location = momentModel.location;
		
		momentModel.moment.setLive();
		momentModel.moment.invalidate();
		location.weather.current.setDebugJson(null);
		location.weather.forecast.setDebugJson(null);
		location.getInfo().setName(null);
		
		momentModel.invalidateAll();
		momentModel.apply();
	}

	/**
	 * Starts a pass at the first locale preset; a scene must already have been picked from the
	 * menu.
	 */
	public void startShots() {
		repeatShots = true;
		shotStep = 0;
		takeNextShot();
	}

	public void takeNextShot() {
		// A shot already in progress is not interrupted; the user is told on the main thread
		// instead.
		if (busy) {
			rs.lib.App.getInstance().mainThreadController.runOnThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(app.getFragment().getActivity(), "take skipped because screenshot is being taken", Toast.LENGTH_SHORT).show();
				}
			});
			return;
		}
		// Without a picked scene the whole pass stops, not just this shot.
		if (presetIndex == -1) {
			repeatShots = false;
			rs.lib.App.getInstance().mainThreadController.runOnThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(app.getFragment().getActivity(), "select a preset before taking screenshots", Toast.LENGTH_SHORT).show();
				}
			});
			return;
		}
		busy = true;
		selectPreset(shotStep, new Runnable() {
			@Override
			public void run() {
				queueSave();
			}
		});
	}

	private void selectPreset(int index, final Runnable stageContextSetupListener) {
		App app = this.app;
		AbstractLandscapeScreen landscapeView = app.getView().screen;
		Location location = app.getModel().getMomentModel().location;
		LocationInfo info = location.getInfo();
		// Here index is the locale preset index (shotStep), while presetIndex picks the scene.
		LocationPresets.LocationPreset localizedPreset = LocationPresets.getPresets().get(index);
		LocationPresets.applyPresetLocale(localizedPreset);
		ShotPreset preset = presets.get(presetIndex);
		if (presetIndex != -1) {
			// Scenes 0 and 1 share name slot 0; a null slot falls back to the scene's own
			// locationName.
			int localeId = presetIndex == 1 ? 0 : presetIndex;
			String localizedName = localizedPreset.localizedNames[localeId];
			info.setName((localizedName == null) ? preset.locationName : localizedName);
			LocationManager manager = location.getManager();
			manager.invalidate();
			manager.apply();
		}
		prepareAndRun(preset.sourceId, stageContextSetupListener);
	}

	private void queueSave() {
		// Example file name: on a tablet, scene index 4, without the New Year flag and with locale
		// ar, the path is store_shots/ar/t5.png. TV uses the tv prefix and phones use p.
		int shotId = presetIndex+1;
		String folderPath = "store_shots/" + LocationPresets.getPresets().get(shotStep).locale;
		
		String sphPrefix = ScreenInfo.isTablet ? "t" : "p";
		final String path = folderPath + "/" + (ScreenInfo.isTv ? "tv" : sphPrefix) + shotId + (NewYearMonitor.DEBUG ? "_ny" : "") + ".png";
		// Posted to the main thread because startScreenshot requests permission and shows toasts.
		rs.lib.App.getInstance().mainThreadController.post(new Runnable() {
			@Override
			public void run() {
				startScreenshot(path);
			}
		});
	}

	/**
	 * List order sets the menu indexes 0 to 8. The New Year flag changes only the first two
	 * entries, so the rest stay at indexes 2 to 8.
	 */
	private ArrayList<ShotPreset> buildPresets() {
		ArrayList<ShotPreset> presets = new ArrayList<ShotPreset>();;
		ShotPreset sp;
		if (NewYearMonitor.DEBUG) {
			sp = new ShotPreset();
			presets.add(sp);
			sp.currentWeatherName = "currentWinter";
			sp.forecastWeatherName = "forecastWinter";
			sp.startTime = TimeUtils.fromYmdHms(2017, 1, 11, 10, 30, 0);
			sp.gmtOffset = TimeUtils.fromYmdHms(2017, 1, 11, 18, 30, 0);
			sp.openNow = true;
			sp.sourceId = "com.yowindow.town";
			
			sp = new ShotPreset();
			presets.add(sp);
			sp.currentWeatherName = "currentWinter";
			sp.forecastWeatherName = "forecastWinter";
			sp.startTime = TimeUtils.fromYmdHms(2017, 1, 11, 10, 30, 0);
			sp.openNow = false;
			sp.sourceId = "com.yowindow.town";
			
		}
		else {
			sp = new ShotPreset();
			presets.add(sp);
			sp.currentWeatherName = "currentSummerDay";
			sp.forecastWeatherName = "forecastSummer";
			sp.startTime = TimeUtils.fromYmdHms(2015, 6, 10, 6, 20, 0);
			sp.forecastStartTime = TimeUtils.fromYmdHms(2015, 1, 10, 9, 30, 0);
			sp.openNow = true;
			
			sp.openDefault = true;
			sp.sourceId = "com.yowindow.village";
			
			sp = new ShotPreset();
			presets.add(sp);
			sp.currentWeatherName = "currentSummerDay";
			sp.forecastWeatherName = "forecastSummer";
			sp.startTime = TimeUtils.fromYmdHms(2015, 6, 10, 9, 30, 0);
			sp.forecastStartTime = TimeUtils.fromYmdHms(2015, 1, 10, 9, 30, 0);
			sp.gmtOffset = TimeUtils.fromYmdHms(2015, 6, 10, 20, 53, 0);
			sp.forecastEndTime = TimeUtils.fromYmdHms(2015, 1, 10, 19, 58, 0);

			sp.openDefault = true;
			sp.openNow = false;
			sp.sourceId = "com.yowindow.village";
			
		}
		
		
		sp = new ShotPreset();
		presets.add(sp);
		sp.currentWeatherName = "currentSummerNight";
		sp.forecastWeatherName = "forecastSummer";
		sp.startTime = TimeUtils.fromYmdHms(2015, 6, 2, 0, 35, 0);
		sp.openNow = false;
		sp.sourceId = "com.yowindow.airport";
		sp.locationName = "New York";
		
		sp = new ShotPreset();
		presets.add(sp);
		sp.currentWeatherName = "currentThunderstorm";
		sp.forecastWeatherName = "forecastThunderstorm";
		sp.startTime = TimeUtils.fromYmdHms(2014, 7, 22, 14, 5, 0);
		sp.forecastStartTime = TimeUtils.fromYmdHms(2014, 2, 10, 8, 30, 0);
		sp.openNow = true;
		sp.sourceId = "com.yowindow.seaside";
		sp.locationName = "Bali";
		
		sp = new ShotPreset();
		presets.add(sp);
		sp.currentWeatherName = "currentWinter";
		sp.forecastWeatherName = "forecastWinter";
		sp.startTime = TimeUtils.fromYmdHms(2015, 12, 25, 11, 12, 0);
		sp.openNow = true;
		sp.sourceId = "com.yowindow.oriental";
		sp.locationName = "Tokyo";
		
		sp = new ShotPreset();
		presets.add(sp);
		sp.currentWeatherName = "currentWinter";
		sp.forecastWeatherName = "forecastWinter";
		sp.startTime = TimeUtils.fromYmdHms(2015, 1, 1, 11, 12, 0);
		sp.openDefault = true;
		sp.openNow = true;
		sp.sourceId = "com.yowindow.town";
		sp.locationName = "Prague";
		
		sp = new ShotPreset();
		presets.add(sp);
		sp.currentWeatherName = "currentSummerDay";
		sp.forecastWeatherName = "forecastSummer";
		sp.startTime = TimeUtils.fromYmdHms(2015, 5, 10, 9, 15, 0);
		sp.gmtOffset = TimeUtils.fromYmdHms(2015, 5, 11, 18, 54, 0);
		sp.sourceId = "com.yowindow.americana";
		sp.openDefault = true;
		sp.openNow = true;
		sp.locationName = "Mansfield";
		
		sp = new ShotPreset();
		presets.add(sp);
		sp.currentWeatherName = "currentAutumnDay";
		sp.forecastWeatherName = "forecastAutumn";
		sp.startTime = TimeUtils.fromYmdHms(2015, 10, 10, 17, 15, 0);
		sp.sourceId = "com.yowindow.valley";
		sp.openDefault = false;
		sp.openNow = true;
		sp.locationName = "Innsbruck";
		
		sp = new ShotPreset();
		presets.add(sp);
		sp.currentWeatherName = "currentFair";
		sp.forecastWeatherName = "forecastThunderstorm";
		sp.startTime = TimeUtils.fromYmdHms(2015, 10, 10, 16, 30, 0);
		sp.sourceId = "photo_lansdcape";
		sp.openDefault = false;
		sp.openNow = true;
		sp.locationName = "New York";
		
		return presets;
	}
	
	/**
	 * Times come from TimeUtils.fromYmdHms, and a gmtOffset of 0 means no offset. openNow applies
	 * on tablets and openDefault on phones; TV ignores both.
	 */
	private static class ShotPreset {
		public String currentWeatherName;
		public String forecastWeatherName;
		long startTime;
		long forecastStartTime;
		long gmtOffset;
		long forecastEndTime;
		String sourceId;
		String locationName;
		boolean openDefault = false;
		boolean openNow = false;
	}

}
