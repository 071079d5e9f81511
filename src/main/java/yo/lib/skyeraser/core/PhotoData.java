/*
 * Holds the state of one photo being edited: its source URI or landscape info, decoded size and
 * sample size, the loaded bitmaps, and editing flags. It can be passed through a Parcel, but the
 * bitmaps are transient and never written, so a restored instance has none. mergeFrom folds a
 * newer instance into this one, and each constructor and merge ends with validate, which throws in
 * test mode when neither a source URI nor a local landscape path is present. The hasMemoryFor
 * methods size heap checks against the preview bitmap before an editing step allocates working
 * bitmaps.
 */
package yo.lib.skyeraser.core;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import rs.lib.Logger;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeManifest;

public class PhotoData implements Parcelable {
    public static final Parcelable.Creator<PhotoData> CREATOR = new Parcelable.Creator<PhotoData>() {
        @Override
        public PhotoData createFromParcel(Parcel in) {
            return new PhotoData(in);
        }

        @Override
        public PhotoData[] newArray(int size) {
            return new PhotoData[size];
        }
    };
    public Uri sourceUri;
    public int height;
    public int sampleSize;
    public int width;
    public transient Bitmap previewBitmap;
    public transient Bitmap fullBitmap;
    public transient Bitmap thumbnailBitmap;
    public boolean maskBackedUp;
    /**
     * Copied by the copy constructor but never written to a Parcel and not taken over by
     * mergeFrom.
     */
    private boolean checked;
    /**
     * Defaults to true, so a new or copied instance counts as saved and locked until told
     * otherwise.
     */
    private boolean saved = true;
    private boolean locked = true;
    public LandscapeInfo landscapeInfo;
    private boolean edited;
    private boolean enhanced = true;

    /**
     * Copies the same bitmap references, so recycling through either copy affects both. saved,
     * locked, edited and maskBackedUp are not copied and keep their defaults.
     */
    public PhotoData(PhotoData data) {
        if (data == null)
            throw new IllegalArgumentException(
                    "Can't call copy constructor on null reference!");
        else {
            sampleSize = data.sampleSize;
            width = data.width;
            height = data.height;
            fullBitmap = data.fullBitmap;
            previewBitmap = data.previewBitmap;
            landscapeInfo = data.landscapeInfo;
            thumbnailBitmap = data.thumbnailBitmap;
            sourceUri = data.sourceUri;
            checked = data.checked;
            enhanced = data.isEnhanced();
        }
        validate();
    }

    public PhotoData(LandscapeInfo landscapeInfo, Uri uri) {
        this.landscapeInfo = landscapeInfo;
        sourceUri = uri;
        validate();
    }

    public PhotoData(Parcel in) {
        // Fields must be read in exactly the order writeToParcel writes them.
        saved = (in.readInt() == 1);
        locked = (in.readInt() == 1);
        enhanced = (in.readInt() == 1);
        sampleSize = in.readInt();
        width = in.readInt();
        height = in.readInt();
        String localFile = in.readString();
        String manifestSource = in.readString();
        if (manifestSource != null) {
            landscapeInfo = new LandscapeInfo();
            LandscapeManifest manifest = new LandscapeManifest();
            manifest.deserialize(manifestSource);
            landscapeInfo.setManifest(manifest);
            // The local path is applied only when a manifest string was present; otherwise
            // landscapeInfo stays null.
            landscapeInfo.setLocalPath(localFile);
        }
        sourceUri = in.readParcelable(getClass().getClassLoader());
        edited = (in.readInt() == 1);
        maskBackedUp = (in.readInt() == 1);

        validate();
    }

    /**
     * Flags are always taken from data; numeric and object fields only when data holds a nonzero
     * or non-null value, so a zero height or sampleSize never overwrites an existing one.
     */
    public void mergeFrom(PhotoData data) {
        saved = data.isSaved();
        locked = data.isLocked();
        enhanced = data.isEnhanced();

        if (data.sampleSize != 0)
            sampleSize = data.sampleSize;
        if (data.height != 0)
            height = data.height;
        if (data.width != 0)
            width = data.width;
        if (data.landscapeInfo != null)
            landscapeInfo = data.landscapeInfo;
        if (data.previewBitmap != null)
            previewBitmap = data.previewBitmap;
        if (data.fullBitmap != null)
            fullBitmap = data.fullBitmap;

        if (data.thumbnailBitmap != null)
            thumbnailBitmap = data.thumbnailBitmap;

        if (data.sourceUri != null)
            sourceUri = data.sourceUri;

        validate();
    }

    private void validate() {

        if (!Logger.testMode)
            return;

        boolean isNew = sourceUri != null;
        boolean hasLandscapeInfo = landscapeInfo != null;
        // Valid means landscapeInfo is present and either a source URI or a local path is set.
        // Example: a URI with no landscapeInfo still fails.
        if (hasLandscapeInfo && (isNew || landscapeInfo.getLocalPath() != null))
            return;

        String localPath = landscapeInfo == null ? null : landscapeInfo.getLocalPath();

        throw new RuntimeException(String.format("PhotoData instance is invalid: isNew=%b, hasLandscapeInfo=%b, localPath=%s", isNew, hasLandscapeInfo, localPath));
    }

    public String toString() {
        return String.format(Locale.US, "%s: [sourcePhotoUri=%s, orientation=%d, landscapeInfo=%s, sampleSize=%d, isNew=%b]",
                super.toString(), sourceUri, 0,
                landscapeInfo, sampleSize, hasSourceUri());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(saved ? 1 : 0);
        out.writeInt(locked ? 1 : 0);
        out.writeInt(enhanced ? 1 : 0);
        out.writeInt(sampleSize);
        out.writeInt(width);
        out.writeInt(height);

        // Requires a non-null landscapeInfo with a manifest; both are dereferenced here.
        out.writeString(landscapeInfo.getLocalPath());
        out.writeString(landscapeInfo.getManifest().serializeToString());
        out.writeParcelable(sourceUri, 0);
        out.writeInt(edited ? 1 : 0);
        out.writeInt(maskBackedUp ? 1 : 0);
    }

    public void setSaved(boolean isSaved) {
        saved = isSaved;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setLocked(boolean isLocked) {
        locked = isLocked;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean hasSourceUri() {
        return sourceUri != null;
    }

    public boolean isEditable() {
        // With no source URI, landscapeInfo must be non-null.
        return hasSourceUri() || landscapeInfo.isEditable();
    }

    public boolean areBitmapsRecycled() {
        // The thumbnail is not checked, so an instance holding only a thumbnail still reports its
        // bitmaps as recycled.
        if (fullBitmap == null && previewBitmap == null)
            return true;
        if (fullBitmap != null && fullBitmap.isRecycled())
            return true;
        if (previewBitmap != null && previewBitmap.isRecycled())
            return true;
        return false;
    }

    public void recycleBitmaps() {
        // The thumbnail is left alone because it may still be shown elsewhere.
        recyclePreviewBitmap();
        recycleFullBitmap();
    }

    public void recyclePreviewBitmap() {
        if (previewBitmap == null)
            return;

        previewBitmap.recycle();
        // Nulling the field after recycling makes repeated calls do nothing and lets
        // areBitmapsRecycled see the bitmap as gone.
        previewBitmap = null;
    }

    public void recycleFullBitmap() {
        if (fullBitmap == null)
            return;

        fullBitmap.recycle();
        fullBitmap = null;
    }

    public boolean isEdited() {
        return edited;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    public void setEnhanced(boolean enabled) {
        enhanced = enabled;
    }

    public boolean isEnhanced() {
        return enhanced;
    }

    public boolean hasMemoryForCrop() {
        return hasMemoryForBitmaps(2);
    }

    public boolean hasMemoryForHorizon() {
        return hasMemoryForBitmaps(2);
    }

    public boolean hasMemoryForErase() {
        return hasMemoryForBitmaps(5);
    }

    /**
     * Whether the heap still has room for count more bitmaps of the preview's size; true while no
     * preview is loaded.
     */
    private boolean hasMemoryForBitmaps(int count) {
        if (previewBitmap == null || previewBitmap.isRecycled())
            return true;
        Runtime runtime = Runtime.getRuntime();
        // Free heap is the limit minus what is in use. Example: a 1000x750 ARGB_8888 preview is
        // 3,000,000 bytes, so hasMemoryForErase needs more than 15,000,000 bytes free; the long
        // cast keeps byteCount times count from overflowing int.
        long free = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        return free > (long) previewBitmap.getByteCount() * count;
    }
}
