/*
 * Keeps bitmaps in memory while one background thread writes each as a PNG file under the cache
 * directory and recycles it after the write attempt. restore returns the in-memory bitmap if its
 * write is still pending, otherwise decodes the file and deletes it. The name map and the handler
 * are shared with the worker thread and are only touched under the instance lock. The thread
 * starts with the first pending backup and quits when none remain.
 */
package yo.lib.skyeraser.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import yo.lib.skyeraser.util.EraserLog;

/**
 * Asynchronously backs up and restores large bitmaps.
 */
public class BitmapBackupManager {
    private static final String TAG = "BitmapBackupManager";
    private static final String BACKUP_DIR = "photo_backup";

    private static BitmapBackupManager instance;
    /**
     * Pending bitmaps by name; the worker removes and recycles an entry after its write attempt,
     * unless restore removed it first and so took ownership of it.
     */
    private Map<String, Bitmap> bitmaps = new HashMap<>();
    private Context context;
    private Handler handler;

    private BitmapBackupManager(Context c) {
        this.context = c;
    }

    /**
     * Only the first call's Context is kept; its cache directory holds the backup files.
     */
    public static synchronized BitmapBackupManager getInstance(Context c) {
        if (instance == null) {
            synchronized (BitmapBackupManager.class) {
                if (instance == null) {
                    instance = new BitmapBackupManager(c);
                }
            }
        }
        return instance;
    }

    public synchronized void backup(final String name, final Bitmap bitmap) {
        EraserLog.d(TAG, "backup: name=%s, bmp=%s", name, bitmap);
        // A second backup under a pending name is dropped: the new bitmap is neither stored nor
        // written.
        if (bitmaps.containsKey(name)) {
            EraserLog.d(TAG, "backup: bitmap with this name is already being processed");
            return;
        }
        bitmaps.put(name, bitmap);
        startHandler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    writeBackup(name, bitmap);
                } catch (IOException e) {
                    EraserLog.d(TAG, "backup: error occured " + e);
                    e.printStackTrace();
                } finally {
                    synchronized (BitmapBackupManager.this) {
                        // A missing key means restore already handed the bitmap to a caller, so it
                        // must not be recycled here.
                        if (bitmaps.containsKey(name)) {
                            bitmaps.remove(name);
                            EraserLog.d(TAG, "backup: recycling %s %s ", name, bitmap);
                            bitmap.recycle();
                        }
                        // Quitting under the lock means a later backup sees a null handler and
                        // starts a fresh thread rather than posting to a dead looper.
                        if (bitmaps.isEmpty()) stopHandler();
                    }
                }
            }
        });
    }

    private void stopHandler() {
        EraserLog.d(TAG, "recycleHandler: no tasks to do");
        if (handler != null) {
            handler.getLooper().quit();
            handler = null;
        }
    }

    private void writeBackup(String name, Bitmap bitmap) throws FileNotFoundException {
        EraserLog.d(TAG, "onBackup: name=%s, bmp=%s", name, bitmap);
        File dir = new File(context.getCacheDir(), BACKUP_DIR);
        // Without a directory nothing is written, and a later restore of this name returns null.
        if (!dir.exists() && !dir.mkdirs()) {
            EraserLog.d(TAG, "onBackup: can't create backup dir");
            return;
        }
        File file = new File(dir, name + ".bak");
        // If the old file can't be deleted, the write is skipped and the old file stays.
        if (file.exists()) {
            if (!file.delete()) {
                EraserLog.d(TAG, "onBackup: can't remove previous file");
                return;
            }
        }
        EraserLog.d(TAG, "onBackup: compressing ...");
        if (bitmap.isRecycled()) {
            EraserLog.d(TAG, "onBackup: bitmap has been recycled!!! Skipping backup");
            return;
        }
        FileOutputStream fos = new FileOutputStream(file.getAbsolutePath());
        try {
            boolean success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            EraserLog.d(TAG, "onBackup: compressed=%b", success);
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                EraserLog.d(TAG, "onBackup: can't close file " + e);
            }
        }
    }

    private void startHandler() {
        if (handler == null) {
            EraserLog.d(TAG, "initHandler: creating thread handler");
            HandlerThread handlerThread = new HandlerThread("BitmapBackupManager thread");
            handlerThread.start();
            Looper looper = handlerThread.getLooper();
            handler = new Handler(looper);
        }
    }

    public synchronized Bitmap restore(String name) {
        EraserLog.d(TAG, "restore: name=%s", name);
        // Example: backup("a", bmp) followed by restore("a") before the worker finishes returns
        // bmp and drops the key; the worker still writes the file but leaves bmp unrecycled.
        Bitmap res = bitmaps.get(name);
        if (res != null) {
            EraserLog.d(TAG, "restore: cache hit", name);
            bitmaps.remove(name);
            return res;
        }
        res = readBackup(name);
        EraserLog.d(TAG, "restore: finished ok=%b", res != null);
        return res;
    }

    private Bitmap readBackup(String name) {
        EraserLog.d(TAG, "onRestore: name=%s", name);
        File dir = new File(context.getCacheDir(), BACKUP_DIR);
        if (!dir.exists()) {
            EraserLog.d(TAG, "onRestore: backup dir does NOT exist");
            return null;
        }
        File file = new File(dir, name + ".bak");
        if (!file.exists()) {
            EraserLog.d(TAG, "onRestore: backup file does NOT exist!");
            return null;
        }
        EraserLog.d(TAG, "onRestore: decoding ...");

        try {
            // The file is deleted whether or not decoding succeeds, so each backup can be restored
            // only once.
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        } finally {
            EraserLog.d(TAG, "onRestore: removing backup file");
            file.delete();
        }
    }
}
