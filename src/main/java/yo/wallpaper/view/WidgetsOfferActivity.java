/*
 * Shows a screen that offers home-screen widgets: localized text, a looping demo video from the
 * app assets, and either a button that goes to the Home screen or, where the launcher can pin
 * widgets, a button that asks a FeedbackController to request a pinned widget. Video setup starts
 * only after the SurfaceView's surface exists. surfaceCreated then runs playVideo on a new thread,
 * which prepares the MediaPlayer, sizes the surface to the panel and posts the layout change and
 * playback start to the UI thread. onStop releases the player, and back press goes to the Home
 * screen instead of the previous activity.
 */
package yo.wallpaper.view;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;

import rs.lib.Logger;
import rs.lib.locale.RsLocale;
import rs.lib.util.CoreUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.feedback.FeedbackController;
import yo.lib.android.BaseYoActivity;

public class WidgetsOfferActivity extends BaseYoActivity implements SurfaceHolder.Callback {
    private SurfaceView surfaceView;

    public WidgetsOfferActivity() {
        super(Host.getInstance().loaderCallback);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.widgets_offer_layout);

        TextView nameView = (TextView) findViewById(R.id.add_widgets);
        nameView.setText(RsLocale.localize("Add YoWindow widgets - watch the weather forecast with comfort"));

        final Button button = (Button) findViewById(R.id.widgets_offer_ok_button);
        // When the button is missing, the rest of setup stops here, so the video surface callback
        // and the feedback controller are never set up.
        if (button == null) {
            Logger.failWith("button missing");
            return;
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launching the Home intent and then finishing sends the user to the launcher
                // rather than back through the task stack.
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startActivity(startMain);
                finish();
            }
        });

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // The pin request API exists only from Android O, and the short-circuit keeps
        // isRequestPinAppWidgetSupported from being called on older versions.
        boolean isPinSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && appWidgetManager.isRequestPinAppWidgetSupported();
        if (isPinSupported) {
            button.setVisibility(View.GONE);
            Button addWidgetButton = (Button) findViewById(R.id.create_widget_button);
            addWidgetButton.setVisibility(View.VISIBLE);
            addWidgetButton.setText(RsLocale.localize("Add widget to Home Screen"));

            addWidgetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // offerController is assigned near the end of initContent, and this listener
                    // reads the field only when clicked, so by then the field holds the
                    // controller.
                    offerController.requestPinWidget();
                }
            });
        }

        surfaceView = (SurfaceView) findViewById(R.id.widgets_offer_video_view);
        // setDisplay in playVideo needs a live surface, so playback is started from surfaceCreated
        // rather than directly from initContent.
        surfaceView.getHolder().addCallback(this);

        offerController = new FeedbackController(this);
    }

    private FeedbackController offerController;
    private MediaPlayer mediaPlayer;

    @Override
    protected void onStop() {
        // Release happens only while the player reports it is playing, and any exception from
        // isPlaying or release is ignored.
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.release();
                }
            } catch (Exception e) {
                // ignore
            }
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startActivity(startMain);
        finish();
    }

    /**
     * Runs on a worker thread. Each failing step (open asset, set source, prepare) logs the stack
     * trace, sets mediaPlayer to null and returns before any layout change.
     */
    private void playVideo() {
        final ViewGroup videoPanel = (ViewGroup) findViewById(R.id.video_panel);
        final int panelWidth = videoPanel.getWidth();
        final int panelheight = videoPanel.getHeight();

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setDisplay(surfaceView.getHolder());
        AssetFileDescriptor fileDescriptor;
        try {
            fileDescriptor = getAssets().openFd("wallpaper_wigets_short.mp4");
        } catch (IOException e) {
            Logger.failWith(CoreUtil.getStackTraceString(e));
            mediaPlayer = null;
            return;
        }
        try {
            mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
        } catch (IOException e) {
            Logger.failWith(CoreUtil.getStackTraceString(e));
            mediaPlayer = null;
            return;
        }
        try {
            mediaPlayer.prepare();
        } catch (IOException e) {
            Logger.failWith(CoreUtil.getStackTraceString(e));
            mediaPlayer = null;
            return;
        }

        int w = mediaPlayer.getVideoWidth();
        int h = mediaPlayer.getVideoHeight();

        final ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
        View rootView = this.findViewById(R.id.root_view);
        // A square root view counts as landscape.
        boolean isLandscape = rootView.getWidth() >= rootView.getHeight();
        if (isLandscape) {
            layoutParams.height = panelheight;
            // In landscape the surface fills the panel height and keeps the video aspect: with a
            // 400 px panel height and 640x360 video, the width is 400/360*640 = 711.
            layoutParams.width = (int) (((float)panelheight  / h) * w);
        }
        else {
            layoutParams.width = panelWidth;
            // In portrait the surface fills the panel width: with a 360 px panel width and 640x360
            // video, the height is 360/640*360 = 202.5, truncated to 202.
            layoutParams.height = (int) (((float)panelWidth  / w) * h);
        }

        // View layout must change on the UI thread, so the new size and playback start are posted
        // there from the worker thread.
        Runnable r = new Runnable() {
            @Override
            public void run() {

                surfaceView.setLayoutParams(layoutParams);
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        };

        runOnUiThread(r);


    }

    // -------------------------
    // SurfaceHolder.Callback
    // -------------------------
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // prepare() is synchronous and blocks until the video is ready, so playVideo runs on its
        // own thread to keep the UI thread free.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                playVideo();
            }
        });
        t.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
