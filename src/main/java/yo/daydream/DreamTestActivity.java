/*
 * Runs MainController full screen inside a plain activity using the activity_main layout. It adds
 * the controller's surface view to main_content, hides the splash view once the page is ready, and
 * forwards pause and resume to the controller until the activity is destroyed.
 */
package yo.daydream;

import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.activity.MainController;
import yo.app.App;
import yo.app.R;
import yo.app.stage.AppSurfaceView;

public class DreamTestActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The action bar is requested and then hidden, and the window is set full screen, so the
		// scene fills the display.
		supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);
		getSupportActionBar().hide();

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
	             WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		setContentView(R.layout.activity_main);

		app = new MainController(null);
		app.onCreate();
		AppSurfaceView appView = app.getView().surfaceView;
		RelativeLayout mainLayer = (RelativeLayout)findViewById(R.id.main_content);
		mainLayer.addView(appView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// pageReadySignal hides the splash. readySignal leads to onReady(), which only checks the
		// destroyed flag.
		app.pageReadySignal.addListener(splashDoneListener);
        app.readySignal.addListener(appStartedListener);
	}

	private App app;
	private EventListener splashDoneListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			hideSplash();
		}
	};

	private EventListener appStartedListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			onReady();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set before dispose so that later lifecycle callbacks return early instead of using the
		// cleared app field.
		destroyed = true;
		app.dispose();
		app = null;
	}

	private void hideSplash() {
		View splash = findViewById(R.id.splash_view);
		splash.setVisibility(View.GONE);
	}

	private boolean destroyed = false;
	public void onReady () {
		if (destroyed) return;
	}
	
	/**
	 * Starts true so the first onResume runs. After that, a resume reaches the app only when a
	 * pause came before it.
	 */
	private boolean needsResume = true;

	@Override
	protected void onPause() {
		super.onPause();
		if (destroyed) return;
		needsResume = true;
		app.onPause();
		if (app.isPreloading()) return;
	}
	
	@Override
	protected void onResume () {
		super.onResume();
		if (destroyed) return;
		if (!needsResume) return;
		needsResume = false;
		app.onResume();
		if (app.isPreloading()) return;
	}

	
}
