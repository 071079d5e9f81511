/*
 * Loads an atlas image and its binary catalog of named rectangles side by side, then combines them
 * into a TextureAtlas. doInit derives both file paths, optionally inserting a density folder
 * chosen by variantIndex, and puts a bitmap load and a catalog parse into one child composite.
 * When that composite finishes without cancel or error, a callback task is added to this composite
 * and the build is posted to the renderer's thread controller, which builds the atlas and
 * completes the callback task. filterMode, variantIndex, scale and extension are read by doInit
 * and by the build, so they must be set before init. whenReady instead reports at once, building
 * the atlas on the caller's thread when both loads are done but no atlas exists yet.
 */
package rs.lib.texture;

import android.text.TextUtils;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import rs.lib.Logger;
import rs.lib.ScreenInfo;
import rs.lib.display.BaseTexture;
import rs.lib.display.BitmapTextureLoadTask;
import rs.lib.display.Rectangle;
import rs.lib.display.SceneRenderer;
import rs.lib.display.TextureHandle;
import rs.lib.task.CallbackTask;
import rs.lib.task.CompositeTask;
import rs.lib.task.BaseTask;
import rs.lib.task.TaskEvent;
import rs.lib.flatbuffers.CatalogEntry;
import rs.lib.flatbuffers.CatalogEntryList;
import rs.lib.flatbuffers.FbObjectLoadTask;
import rs.lib.util.CoreUtil;

/**
 * Loads "<path>.<extension>" and "<path>.bin" in parallel inside mainTask, then builds the atlas on the
 * assets thread through a glTask added to this composite.
 */
public class TextureAtlasLoadTask extends CompositeTask {
    /**
     * Cleared once the posted build has run.
     */
    private SceneRenderer context;
    private String path;
    private boolean keepInMemory;
    private TextureAtlas atlas;
    /**
     * bin - catalog file task
     */
    private FbObjectLoadTask<CatalogEntryList> binTask;
    /**
     * png - atlas texture file task
     */
    private TextureHandle pngTask;
    /**
     * Image path with any variant folder and the extension; stays null when path is null.
     */
    private String pngPath;
    /**
     * Child composite holding both loads; its finish callback starts the atlas build.
     */
    private CompositeTask mainTask;
    private BaseTask.FinishListener onFinishListener = new BaseTask.FinishListener() {

        @Override
        public void onFinish(TaskEvent event) {
            // A cancelled or failed load skips the build and leaves atlas null.
            if (mainTask.isCancelled()) {
                return;
            } else if (mainTask.getError() != null) {
                return;
            }

            // glTask is added to this composite before the build is posted, so it stays among this
            // task's children until the posted code calls done().
            final CallbackTask glTask = new CallbackTask();
            glTask.setName("TextureAtlasLoadTask, glTask");
            add(glTask);
            context.getThreadController().post(new Runnable() {

                @Override
                public void run() {
                    // The task may have been disposed before the posted runnable ran, in which
                    // case nothing is built.
                    if (myIsDisposed) {
                        return;
                    }

                    CatalogEntryList result = binTask.getResult();
                    atlas = buildAtlas(pngPath, result);
                    // The parsed catalog is no longer needed once its entries have been copied
                    // into Rectangle objects, so the catalog task is removed and released.
                    mainTask.remove(binTask);
                    binTask = null;
                    glTask.done();
                    context = null;
                }
            });
        }
    };
    /**
     * Copied onto the texture's borderX when the atlas is built.
     */
    public int filterMode = 0;
    /**
     * -1 means no density folder; otherwise it indexes ScreenInfo.densityNames and is also copied
     * onto the texture's uploadHeight.
     */
    public int variantIndex = -1;
    public float scale = 1;
    public String extension = "png";
    public boolean flipped = false;

    public TextureAtlasLoadTask(SceneRenderer context, String path) {
        this(context, path, true);
        this.setName("TextureAtlasLoadTask, path=" + path);
    }

    /**
     * keepInMemory is passed to both the image load and the catalog load.
     */
    public TextureAtlasLoadTask(SceneRenderer context, String path, boolean keepInMemory) {
        this.setPath(path);
        this.keepInMemory = keepInMemory;
        this.context = context;
    }

    public void setPath(String path) {
        this.path = path;
        this.setName("TextureAtlasLoadTask, path=" + path);
    }

    @Override
    protected void doInit() {
        // Reset first so that a null path leaves no image path and adds no child tasks.
        pngPath = null;
        if (path == null) {
            return;
        }
        String path = this.path;
        String fileName;
        // A disposed renderer cancels this task before any child task is created.
        if (context.isDisposed()) {
            cancel();
            return;
        }

        mainTask = new CompositeTask();
        mainTask.setName("TextureAtlasLoadTask.myMainTask");

        /**
         * modify path with variantIndex
         */
        if (variantIndex != -1) {
            //inject variant name
            int nameIndex = path.lastIndexOf("/");
            // Example: "ui/icons" with density name D becomes "ui/D/icons"; a path without a
            // slash, "icons", becomes "D/icons".
            String path1 = null;
            if (nameIndex != -1) {
                path1 = path.substring(0, nameIndex);
                path = path.substring(nameIndex + 1);
            }
            path = ScreenInfo.densityNames[variantIndex] + "/" + path;
            if (path1 != null) {
                path = path1 + "/" + path;
            }
        }

        // The texture file name uses the configured extension.
        pngPath = path + "." + extension;

        if (pngPath != null) {
            pngTask = new BitmapTextureLoadTask(context, pngPath, keepInMemory);
            mainTask.add(pngTask);
        }
        fileName = path + ".bin";

        if (fileName != null) {
            // The parser reads the buffer's root object as a CatalogEntryList.
            binTask = new FbObjectLoadTask<>(fileName, keepInMemory, new FbObjectLoadTask.Parser() {
                @Override
                public Table parse(ByteBuffer value) {
                    return readCatalog(value);
                }

                /**
                 * Reads the catalog root object from the buffer
                 * @param arg Buffer with binary catalog data
                 * @return Flatbuffer object of CatalogEntryList
                 */
                public CatalogEntryList readCatalog(ByteBuffer arg) {
                    return CatalogEntryList.getRootAsCatalogEntryList(arg);
                }
            });
            mainTask.add(binTask);
        }

        // The callback is attached before mainTask joins this composite.
        mainTask.onFinishCallback = onFinishListener;
        this.add(mainTask);
    }

    @Override
    protected void doFinish(TaskEvent event) {
        super.doFinish(event);
        if (Logger.traceTextureAtlases) Logger.log("TextureAtlasLoadTask.doFinish(), path=" + path + ", name=" + myName);
    }

    /**
     * Calls the listener at once: with the existing atlas, with null if the image load did not
     * succeed, or else with an atlas built now from the loaded image and the parsed catalog, after
     * which the catalog task is removed.
     */
    private void notifyReady(AtlasReadyListener listener) {
        if (atlas != null) {
            listener.onReady(atlas);
            return;
        } else if (!pngTask.isSuccess()) {
            listener.onReady(null);
            return;
        }

        String pngPath = path + ".png";
        /**
         * png texture is loaded, build the atlas from it
         */
        atlas = buildAtlas(pngPath, binTask.getResult());
        remove(binTask);
        binTask = null;
        listener.onReady(atlas);
    }

    /**
     * Takes the loaded texture, copies filterMode, variantIndex and scale onto it, and wraps it
     * with the name-to-rectangle map read from the catalog.
     */
    private TextureAtlas buildAtlas(String pngPath, CatalogEntryList binData) {
        BaseTexture baseTexture = pngTask.getTexture();
        if (baseTexture == null) {
            Logger.logSevere("baseTexture is null, path=" + pngPath);
        }
        baseTexture.borderX = filterMode;
        baseTexture.uploadHeight = variantIndex;
        baseTexture.scale = scale;

        Map<String, Rectangle> regions = new HashMap<>();
        fillRegions(binData, regions);
        return new TextureAtlas(baseTexture, regions);
    }

    private void fillRegions(CatalogEntryList binData, Map<String, Rectangle> regions) {
        // The catalog stores coordinates as strings, and each one is converted with
        // CoreUtil.parseIntOrZero.
        int n = binData.getEntryCount();
        for (int i = 0; i < n; i++) {
            CatalogEntry rec = binData.getEntry(i);
            String name = rec.getName();
            Rectangle r = new Rectangle(CoreUtil.parseIntOrZero(rec.getX()), CoreUtil.parseIntOrZero(rec.getY()), CoreUtil.parseIntOrZero(rec.getWidth()), CoreUtil.parseIntOrZero(rec.getHeight()));
            String reserved1 = TextUtils.isEmpty(rec.getReserved1()) ? null : rec.getReserved1();
            String reserved2 = TextUtils.isEmpty(rec.getReserved2()) ? null : rec.getReserved2();
            // The reserved values are set only when both are non-empty; if either one is empty,
            // neither is applied.
            if (reserved1 != null && reserved2 != null) {
                r.reserved1 = CoreUtil.parseIntOrZero(reserved1);
                r.reserved2 = CoreUtil.parseIntOrZero(reserved2);
            }
            // A duplicate name replaces the earlier rectangle.
            regions.put(name, r);
        }
    }

    /**
     * The listener runs on the calling thread before this method returns.
     */
    public void whenReady(AtlasReadyListener listener) {
        notifyReady(listener);
    }

    public TextureAtlas getAtlas() {
        return atlas;
    }

    /**
     * Receives the atlas, or null when the image load did not succeed.
     */
    public interface AtlasReadyListener {
        void onReady(TextureAtlas atlas);
    }
}
