/*
 * Runs thumbnail creation for one landscape zip off the main thread and reports the resulting file
 * back on the main thread. Before execute, the caller sets the thumbnail directory and
 * LandscapeInfo, and doInBackground hands both to a new LandscapeThumbnailHelper. The listener is
 * called from onPostExecute only when a file came back, so a failure produces no callback.
 */
package yo.lib.system.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.AsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;

import yo.lib.yogl.stage.landscape.LandscapeInfo;

public class LandscapeThumbLoadTask extends AsyncTask<String, Void, File> {
    private static Paint ourMaskPaint = new Paint();
    private static Paint ourMaskConvertPaint;

    public static final String LOG_TAG = "LandscapeThumbLoadTask";

    static {
        ourMaskPaint.setAlpha(180);
        ourMaskConvertPaint = new Paint();
        ColorFilter filter = new PorterDuffColorFilter(0xFF84C2FF, PorterDuff.Mode.SRC_IN);
        ourMaskConvertPaint.setColorFilter(filter);
    }

    private boolean myIsFinished;
    private Bitmap myPhoto;
    private Bitmap myMask;
    private OnThumbResultListener myThumbResultListener;
    private WeakReference<Activity> myActivity;
    private String myThumbDir;
    private LandscapeInfo myLandscapeInfo;


    @Override
    protected void onPostExecute(File file) {
        super.onPostExecute(file);
        // This is the only place the flag is set, so a cancelled task, which gets onCancelled
        // instead of onPostExecute, never reports finished.
        myIsFinished = true;
        if(file == null) return;
        if(myThumbResultListener != null) {
            myThumbResultListener.onThumbFileReady(file);
        }
    }

    @Override
    protected File doInBackground(String... strings) {
        // Parameters are positional strings: the zip path, then the maximum width and height. The
        // last two must parse as integers, or a NumberFormatException ends the task.
        String zipFilePath = strings[0];
        int maxWidth = Integer.parseInt(strings[1]);
        int maxHeight = Integer.parseInt(strings[2]);
        return new LandscapeThumbnailHelper(myThumbDir).createThumbnail(zipFilePath, myLandscapeInfo, maxWidth, maxHeight);
    }


    public interface OnThumbResultListener {
        void onThumbFileReady(File file);
    }

    public void setThumbResultListener(OnThumbResultListener listener) {
        myThumbResultListener = listener;
    }

    public void setThumbDir(String dir) {
        myThumbDir = dir;
    }

    public void setActivity(android.app.Activity activity) {
        // The activity is held only through a weak reference, so the task does not keep it in
        // memory while it runs.
        myActivity = new WeakReference<>(activity);
    }

    public void setLandscapeInfo(LandscapeInfo info) {
        myLandscapeInfo = info;
    }

    public boolean isFinished() {
        return myIsFinished;
    }
}
