/*
 * Writes a landscape archive in the background. A manifest, the photo and a PNG mask go
 * uncompressed into a temporary zip, which then replaces the gallery file by rename. The old
 * gallery file is moved aside first and moved back if the final rename fails. The String result is
 * the saved path, or null or empty on failure. handleResult runs on the UI thread after
 * doInBackground, stores that result in the landscape info and notifies the listener. deleteSource
 * is read in doInBackground, so it must be set before execute.
 */
package yo.lib.skyeraser.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import rs.lib.locale.RsLocale;
import yo.lib.skyeraser.core.bitmap.ContextPhotoSource;
import yo.lib.skyeraser.core.bitmap.PhotoBlobSource;
import yo.lib.skyeraser.core.bitmap.ZipEntryPhotoSource;
import yo.lib.skyeraser.util.EraserLog;
import yo.lib.utils.IoUtils;
import yo.lib.yogl.stage.landscape.LandscapeInfo;

/**
 * The execute parameters are ignored; all input comes from the PhotoData given to the constructor.
 */
public class SaveLandscapeTask extends AsyncTask<String, Object, String>
{
    private final Context context;
    private final PhotoData photoData;
    private LandscapeFileHelper.LandscapeUpdateListener callback;
    /**
     * When true, a successful save also deletes the source image: file URIs from disk, content
     * URIs through the content resolver.
     */
    private boolean deleteSource;

    private final LandscapeFileHelper fileHelper;

    @Override
    @SuppressLint("NewApi")
    protected String doInBackground(String... params)
    {

        EraserLog.info("PhotoLandscapeHelper::SaveLandscapeTask","doInBackground");
        long t0 = System.currentTimeMillis();

        ZipOutputStream zos = null;
        // First the file whose photo entry can be reused, later the file to remove once the new
        // file is in place; it stays null when the landscape has no local path.
        File previous = null;
        try
        {
            LandscapeInfo lj = photoData.landscapeInfo;
            // file types: 5 - temp file, 1 - gallery file, 3 - thumbnail directory
            File fTemp = fileHelper.getFile(lj, 5);
            if (!fTemp.getParentFile().exists())
            {
                EraserLog.info("PhotoLandscapeHelper::SaveLandscapeTask","doInBackground: creating temp directory");
                // A null return still reaches handleResult, which treats it like "" as a failure.
                if (!fTemp.getParentFile().mkdirs()) return null;
            }

            if (fTemp.exists())
            {
                EraserLog.info("PhotoLandscapeHelper::SaveLandscapeTask","doInBackground: removing previous temp file");
                if (!fTemp.delete()) return null;
                // The temp path is fetched again after deleting the old temp file.
                fTemp = fileHelper.getFile(lj, 5);
            }

            File fileDst = fileHelper.getFile(lj, 1);
            if (!fileDst.getParentFile().exists())
            {
                if (!fileDst.getParentFile().mkdirs())
                {
                    EraserLog.info("PhotoLandscapeHelper::SaveLandscapeTask","doInBackground: problem creating landscape gallery dir");
                    return null;
                }
            }

            // delete thumbnail
            {
                String oldPath = photoData.landscapeInfo.getLocalPath();
                if (oldPath != null)
                {
                    oldPath = Uri.parse("file://" + oldPath).getLastPathSegment().replace(".yla","");
                    String newPath = fileDst.getName().replace(".yla", "");
                    previous = fileDst; // previous version of the landscape file
                    // On a name change, previous points at the file under the old name, so its
                    // photo can be copied and the file removed after saving.
                    if (!newPath.equals(oldPath))
                    {
                        EraserLog.info("PhotoLandscapeHelper::SaveLandscapeTask","doInBackground: file renamed from %s to %s", oldPath, newPath);
                        previous = fileHelper.getFileByName(oldPath, 1);
                    }

                    // The thumbnail is keyed by the previous file's name; failing to delete it is
                    // only logged and the save goes on.
                    File fileThumb = new File(fileHelper.getDirectory(3), previous.getName() + ".thumb_new2");
                    if (fileThumb.exists())
                    {
                        EraserLog.info("PhotoLandscapeHelper::SaveLandscapeTask","doInBackground: deleting thumb %s", fileThumb.getAbsolutePath());
                        if (!fileThumb.delete())
                        {
                            EraserLog.info("PhotoLandscapeHelper::SaveLandscapeTask","doInBackground: Can't delete existing thumbnail!");
                        }
                    }
                }
            }

            // sanitize manifest
            lj.getManifest().setHorizonLevel(lj.getManifest().getHorizonLevel() == -1 ? 500 : lj.getManifest().getHorizonLevel());

            // The manifest's horizon level was just normalized: -1 becomes 500 and any other value
            // is kept.
            EraserLog.info("PhotoLandscapeHelper::SaveLandscapeTask","doInBackground: writing landscape file ...");

            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(fTemp)));
            // ZipOutputStream.STORED is 0, so as a level it turns off compression for deflated
            // entries such as the manifest, which keeps the default method.
            zos.setLevel(ZipOutputStream.STORED);

            // write manifest
            {
                ZipEntry ze = new ZipEntry("landscape.ywlj");
                zos.putNextEntry(ze);
                lj.getManifest().saveJson(zos);
                zos.closeEntry();
            }

            CRC32 crc = new CRC32();

            // write photo source
            {
                ZipEntry ze = new ZipEntry("photo.jpg");
                ze.setMethod(ZipEntry.STORED);
                EraserLog.info("PhotoLandscapeHelper::SaveLandscapeTask", "doInBackground: writing photo blob entry ...");
                PhotoBlobSource blob;
                // Without a source URI, the photo is copied from the previous file's photo.jpg, so
                // this path needs a local path to have been set.
                if (photoData.hasSourceUri())
                {
                    blob = new ContextPhotoSource(context, photoData.sourceUri);
                }
                else
                {
                    ZipFile zipFile = new ZipFile(previous.getAbsolutePath());
                    ZipEntry zipEntry = zipFile.getEntry("photo.jpg");
                    blob = new ZipEntryPhotoSource(zipEntry, zipFile);
                }
                // Must come before putNextEntry, since ZipOutputStream rejects a STORED entry
                // whose size and CRC are unset when its header is written.
                fileHelper.attachBlob(blob,ze);
                zos.putNextEntry(ze);
                fileHelper.writeBlob(zos,blob);
                zos.closeEntry();
            }

            // write mask
            {
                ZipEntry ze = new ZipEntry("mask.png");
                ze.setMethod(ZipEntry.STORED);

                // The edited full bitmap is the mask when present; otherwise a fully transparent
                // ARGB bitmap the size of the preview is used.
                Bitmap maskBmp = photoData.fullBitmap;
                if (maskBmp == null)
                {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inMutable = true;
                    maskBmp = Bitmap.createBitmap(photoData.previewBitmap.getWidth(), photoData.previewBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    maskBmp.eraseColor(0); // make transparent
                }
                maskBmp.setHasAlpha(true);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                maskBmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
                // Only the temporary bitmap is recycled; fullBitmap still belongs to photoData.
                if (maskBmp != photoData.fullBitmap) maskBmp.recycle();
                // The PNG is buffered so size and CRC are known before the STORED entry starts;
                // compressed size equals size because nothing is compressed.
                ze.setSize(bos.size());
                ze.setCompressedSize(bos.size());
                byte[] buf = bos.toByteArray();
                crc.reset();
                crc.update(buf);
                ze.setCrc(crc.getValue());
                zos.putNextEntry(ze);
                zos.write(buf,0,buf.length);
                zos.closeEntry();
            }

            // Closing writes the central directory before the rename. Nulling zos stops the
            // finally block from closing it again.
            zos.close();
            zos = null;

            // move existing file aside
            if (fileDst.exists())
            {
                // Any earlier previous is replaced by this ".old" copy, which is deleted after the
                // new file is in place.
                previous = new File(fileDst.getAbsolutePath() + ".old");
                if (!fileDst.renameTo(previous))
                {
                    EraserLog.info("PhotoLandscapeHelper::SaveLandscapeTask","doInBackground: Can't save old file: " + fileDst);
                    return "";
                }

                // The destination path is fetched again after the rename.
                fileDst = fileHelper.getFile(lj, 1);
            }

            // move temp to fileDst
            EraserLog.info("PhotoLandscapeHelper::SaveLandscapeTask","doInBackground: saving to gallery landscape file");
            // A failed rename keeps the previous file (moved back if it was moved aside) and
            // returns "" as the other failures do.
            if (!fTemp.renameTo(fileDst))
            {
                EraserLog.warning("PhotoLandscapeHelper::SaveLandscapeTask","doInBackground: moving temp new file to gallery FAILED!!!");
                if (previous != null && previous.getName().endsWith(".old")) previous.renameTo(fileDst);
                return "";
            }

            // previous can equal fileDst when the name is unchanged and no gallery file existed;
            // deleting it then would remove the file just written.
            if (previous != null && !previous.equals(fileDst))
            {
                EraserLog.info("PhotoLandscapeHelper::SaveLandscapeTask","doInBackground: removing previous file");
                previous.delete();
            }

            EraserLog.info("PhotoLandscapeHelper::SaveLandscapeTask","doInBackground: finished in %d ms", System.currentTimeMillis() - t0);

            // Only "file" and "content" schemes are deleted; any other scheme just logs
            // success=false.
            if (deleteSource)
            {
                Uri uri = photoData.sourceUri;
                boolean success = false;
                if (uri.getScheme().startsWith("file"))
                {
                    String path = photoData.sourceUri.getPath();
                    File fToDelete = new File(path);
                    success  = fToDelete.delete();
                }
                else if (uri.getScheme().startsWith("content"))
                {
                    int r = context.getContentResolver().delete(uri,null,null);
                    success = r>0;
                }
                EraserLog.info("PhotoLandscapeHelper::SaveLandscapeTask","doInBackground: removing source %s success=%b",photoData.sourceUri, success);
            }

            // On success the absolute gallery path becomes the task result.
            return fileDst.getAbsolutePath();
        }
        catch (Exception e)
        {
            EraserLog.info("PhotoLandscapeHelper::SaveLandscapeTask","doInBackground: error " + e);
            e.printStackTrace();
        }
        finally
        {
            IoUtils.closeSilently(zos);
        }
        // Reached only after a caught exception; the zip stream has already been closed in
        // finally.
        return "";
    }

    @Override
    protected void onPostExecute(String result)
    {
        // Runs on the UI thread, so the toast and listener call in handleResult are made there.
        handleResult(result);
    }

    public SaveLandscapeTask(Context context, PhotoData photoData, LandscapeFileHelper.LandscapeUpdateListener listener)
    {
        this.photoData = photoData;
        callback = listener;
        this.context = context;

        fileHelper = new LandscapeFileHelper(this.context);
    }

    /**
     * A null or empty result shows a localized error toast; in every case the result is stored and
     * the listener is notified.
     */
    protected void handleResult(String result)
    {
        EraserLog.info("PhotoLandscapeHelper::SaveLandscapeTask", "onPostExecute: result=%s", result);
        if (TextUtils.isEmpty(result))
        {
            String message = RsLocale.localize("Error");
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
        // This also runs on failure, so the landscape's local path becomes null or empty then.
        photoData.landscapeInfo.setLocalPath(result);

        if (callback != null)
        {
            callback.onLandscapeUpdated();
        }
    }

    /**
     * Read in doInBackground, so it takes effect only if set before execute.
     */
    public void setDeleteSource(boolean deleteSource)
    {
        this.deleteSource = deleteSource;
    }

    /**
     * Replaces the constructor's listener; only the listener set when handleResult runs is
     * notified.
     */
    public void setCallback(LandscapeFileHelper.LandscapeUpdateListener callback)
    {
        this.callback = callback;
    }
}
