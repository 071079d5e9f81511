/*
 * Shows the first screen of the sky eraser wizard: a looping demo video, a button that goes on to
 * erasing and an underlined "Skip" link that saves the photo as a landscape without sky. The video
 * is started from the TextureView callback once its surface exists, prepared asynchronously, then
 * sized to match the fitted "before" image and started on the handler. A shared stopped flag is
 * checked at every asynchronous step, so callbacks that arrive after onStop leave the released
 * player alone. Skipping fills in the manifest's name, horizon and sky flag before opening the
 * crop screen.
 */
package yo.lib.skyeraser.ui.erase;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.locale.RsLocale;
import rs.lib.util.CoreUtil;

import yo.lib.R;
import yo.lib.skyeraser.core.LandscapeFileHelper;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.ui.navigation.FragmentNavigator;
import yo.lib.yogl.stage.landscape.LandscapeManifest;

/**
 * Initial entry to the Sky Remover wizard.
 *
 */
public class EraseChoiceFragment extends BaseSkyEraserFragment {

    /**
     * Video target whose layout size is rewritten by layoutVideo to cover exactly the displayed
     * area of beforeImage.
     */
    private TextureView surfaceView;

    /**
     * Created anew each time the surface becomes available; set to null when the asset or data
     * source fails to open, which also makes onStop skip its cleanup.
     */
    private MediaPlayer player;

    private ImageView beforeImage;

    /**
     * Set to false when a surface arrives and to true in onStop (only if a player exists); checked
     * before setDataSource, prepareAsync, the prepared callback and the posted start, so late
     * callbacks do nothing after the fragment stops.
     */
    private boolean stopped;

    public EraseChoiceFragment() {
        super("EraseChoiceFragment");
    }

    @Override
    public boolean requiresMask() {
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.new_photo_welcome_fragment, container, false);

        // The event is logged only in discovery mode, while the screen view below is always sent.
        if (getEraserActivity().discoveryMode) {
            App.getInstance().firebaseAnalytics.logEvent("dse_erase_choice", new Bundle());
        }

        Tracker t = App.getInstance().getTracker();
        t.setScreenName("SeEraseChoice");
        t.send(new HitBuilders.AppViewBuilder().build());

        beforeImage = (ImageView)v.findViewById(R.id.image_before);

        surfaceView = (TextureView) v.findViewById(R.id.surface_view);
        surfaceView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                // Cleared here so that a fragment which was stopped and gets a new surface can
                // play again.
                stopped = false;
                startVideo();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });


        Button button = (Button)v.findViewById(R.id.next);
        button.setText(RsLocale.localize("Erase the sky"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goNext();
            }
        });

        TextView clickTextView = (TextView)v.findViewById(R.id.link);
        String text = RsLocale.localize("Skip");
        SpannableString spanString = new SpannableString(text);
        UnderlineSpan span = new UnderlineSpan();
        // The underline spans the whole localized string, from index 0 to its length.
        spanString.setSpan(span, 0, spanString.length(), 0);
        clickTextView.setText(spanString);
        clickTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skipErase();
            }
        });

        TextView labelTextView = (TextView)v.findViewById(R.id.label_prompt);
        text = RsLocale.localize("Do you want the sky to reflect the weather?");
        text += " " +  RsLocale.localize("Erase the sky - we will replace it with YoWindow Sky");
        labelTextView.setText(text);

        // Required so that onCreateOptionsMenu is called and the forward item is shown.
        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sky_eraser_forward, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The forward menu item does the same as the "Erase the sky" button.
        if (item.getItemId() == R.id.forward) {
            goNext();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void skipErase() {
        App.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("sky_eraser").setAction("photo_landscape_made").setLabel("sky skipped").build());
        // The manifest must be complete before the crop screen opens, because prepareLandscape
        // sets the name, the horizon and wantSky to false.
        prepareLandscape(getPhotoData());
        FragmentNavigator.openCrop(getActivity().getSupportFragmentManager(), false, true, true);
    }

    @Override
    protected String getTitle() {
        return RsLocale.localize("New landscape");
    }

    private void goNext() {
        // Passes 8 to the host's accept listener, which decides the next screen; this fragment
        // does not navigate itself.
        getOnAcceptListener().onAccept(8);
    }

    @Override
    protected void onSaveFinished() {
        // The result is handed to the dialog host before the base class finishes its own save
        // handling.
        super.getDialogHost().returnResult();
        super.onSaveFinished();
    }

    /**
     * Derives the landscape name from the source file name: for a last path segment of
     * "IMG_0001.JPEG", lowercasing gives "img_0001.jpeg", the replace gives "img_0001.jpg", and
     * the extension is cut to leave "img_0001". If the name has no .jpg or .png ending, the
     * content resolver name is used for content URIs and "landscape" otherwise. The name is then
     * made unique through LandscapeFileHelper.
     */
    private void prepareLandscape(PhotoData data) {
        LandscapeManifest manifest = data.landscapeInfo.getManifest();
        Uri sourceUri = data.sourceUri;
        String name = sourceUri.getLastPathSegment().toLowerCase();
        name = name.replace("jpeg", "jpg");
        String defaultName = "landscape";
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(sourceUri.getScheme())) {
            defaultName = LandscapeFileHelper.resolveFileName(getActivity(), sourceUri, defaultName);
        }
        if (name.endsWith(".jpg") || name.endsWith(".png")) {
            defaultName = name.substring(0, name.length() - 4);
        }
        if (manifest.getHorizonLevel() == -1) {
            // -1 means no horizon has been set yet, so it is placed at mid-height in
            // full-resolution pixels: a preview 501 high with sampleSize 4 gives 501/2 = 250
            // (integer division), then 250 * 4 = 1000.
            manifest.setHorizonLevel(data.previewBitmap.getHeight() / 2 * data.sampleSize);
        }
        // The full bitmap is recycled here because only the name and manifest values are needed
        // from now on.
        data.recycleFullBitmap();
        LandscapeFileHelper fileHelper = new LandscapeFileHelper(getActivity());
        name = fileHelper.createUniqueName(defaultName, 1);
        manifest.setName(name);
        manifest.setWantSky(false);
    }

    private void startVideo() {
        player = new MediaPlayer();
        surfaceView.getSurfaceTexture();

        // Playback renders into the TextureView's current surface texture; this runs from
        // onSurfaceTextureAvailable, so the texture exists.
        player.setSurface(new Surface(surfaceView.getSurfaceTexture()));
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                onVideoPrepared(mediaPlayer);
            }
        });
        AssetFileDescriptor afd = null;
        try {
            // A failure to open the bundled video is logged and leaves player null, so onStop
            // skips its cleanup and the screen shows no video.
            afd = getContext().getAssets().openFd("tutorial/paris_scroll.mp4");
        } catch (IOException e) {
            Logger.failWith(CoreUtil.getStackTraceString(e));
            player = null;
            return;
        }

        try {
            if (!stopped) player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (IOException e) {
            Logger.failWith(CoreUtil.getStackTraceString(e));
            player = null;
            return;
        }
        if (!stopped) player.prepareAsync();
    }

    private void onVideoPrepared(MediaPlayer mediaPlayer) {
        if (stopped) return;
        layoutVideo();
    }

    /**
     * With Matrix.ScaleToFit.CENTER the scale is the smaller of the two view/media ratios: an
     * 800x600 drawable in a 400x400 view gives min(0.5, 0.667) = 0.5, so the surface becomes
     * 400x300, which is exactly the area the image covers.
     */
    private void layoutVideo() {
        // resize video in TextureVideo so we see it with same size as the @beforeImage with crop

        Drawable d = beforeImage.getDrawable();
        int intrinsicWidth = d.getIntrinsicWidth();
        int intrinsicHeight = d.getIntrinsicHeight();

        RectF mediaRect = new RectF();
        RectF viewRect = new RectF();
        mediaRect.set(0, 0, (float) intrinsicWidth, (float)intrinsicHeight);
        viewRect.set(0, 0, (float)beforeImage.getWidth(), (float)beforeImage.getHeight());

        Matrix m = new Matrix();
        m.setRectToRect(mediaRect, viewRect, Matrix.ScaleToFit.CENTER);
        float values[] = new float[9];
        m.getValues(values);

        final ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
        layoutParams.height = (int)((float)intrinsicHeight * values[Matrix.MSCALE_Y]);
        layoutParams.width = (int)((float)intrinsicWidth * values[Matrix.MSCALE_X]);

        // Each layout change of the image runs this method again, so the video keeps matching the
        // image after rotation or resizing.
        beforeImage.addOnLayoutChangeListener(layoutListener);

        // The new layout params are applied in a posted runnable rather than inside the layout
        // callback that triggered this method. Playback starts only if it is not already running,
        // so later re-layouts resize the video without restarting it.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                surfaceView.setLayoutParams(layoutParams);
                if (!stopped && !player.isPlaying()) {
                    player.setLooping(true);
                    player.start();
                }
            }
        });

    }

    @Override
    public void onStop() {
        if (player != null) {
            beforeImage.removeOnLayoutChangeListener(layoutListener);
            // Reset and release each swallow their own exceptions, so stopping always reaches
            // super.onStop.
            resetPlayer();
            releasePlayer();
            stopped = true;
        }
        super.onStop();
    }

    private void releasePlayer() {
        try {
            player.release();
        }
        catch (Exception e) {
            // nop
        }
    }

    private void resetPlayer() {
        try {
            player.reset();
        }
        catch (Exception e) {
            // nop
        }
    }
    /**
     * Kept in a field so that onStop can remove the same instance it added.
     */
    private View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            layoutVideo();
        }
    };
}
