/*
 * Holds one texture's pixel data and size, and ties its lifetime to a TextureManager and the
 * shared BitmapManager. The path constructor borrows a bitmap from BitmapManager when one is
 * already available, and it installs a load-task factory in binding. setData records the
 * dimensions, registers with the owner on its first call and notifies listeners. releaseData
 * either releases owned data directly or returns borrowed data to BitmapManager by path, and
 * dispose runs it once before unregistering.
 */
package rs.lib.display;

import java.nio.ByteBuffer;
import rs.lib.Logger;
import rs.lib.bitmap.BitmapManager;
import rs.lib.bitmap.PixelData;
import rs.lib.event.Event;
import rs.lib.event.Signal;

public class BaseTexture {
    public Signal listeners = new Signal();
    public TextureHandle.TextureFactory binding = null;
    public int glTextureName = -1;
    public int uploadHeight = -1;
    public int borderX = 0;
    public int borderY = 0;
    public float scale = 1.0f;
    public int depth = 1;
    public String tag;
    /**
     * Set by the first setData, so registerTexture is called on the owner only once however often
     * data is replaced.
     */
    private boolean registered;
    /**
     * Passed unchanged to getBitmap, requestBitmap and releaseBitmap, so all three calls use the
     * same flag for this path.
     */
    private boolean cached = false;
    private int width = -1;
    private int height = -1;
    private boolean disposed = false;
    private int format = 0x1908;
    private boolean smooth = false;
    protected boolean dirty = false;
    private PixelData data = null;
    private ByteBuffer buffer = ByteBuffer.allocate(4);
    private TextureManager owner;
    private String path;

    /**
     * A cached bitmap is used at once if the BitmapManager already holds it. The second request
     * adds a reference that releaseData later returns through releaseBitmap.
     */
    protected BaseTexture(TextureManager owner, String path, boolean cached) {
        // Runs first so that owner is set before setData can call registerTexture on it.
        this(owner);
        this.path = path;
        this.cached = cached;

        PixelData data = BitmapManager.getInstance().getBitmap(path, cached);
        if (data != null) {
            BitmapManager.getInstance().requestBitmap(path, cached);
            setData(data);
        }

        // Installed whether or not a bitmap was found above.
        binding = new BitmapTextureLoadTask.TextureLoadTaskFactory(this);
    }

    protected BaseTexture(TextureManager owner) {
        this.owner = owner;
    }

    public void dispose() {
        // A repeated call only logs, so data is not released twice and the owner is not asked to
        // unregister twice.
        if (disposed) {
            Logger.logSevere("texture is already disposed, skipped, path=" + path);
            return;
        }

        disposed = true;

        releaseData();

        owner.unregisterTexture(this);

        if (buffer != null) {
            buffer = null;
        }

        binding = null;
    }

    public void replaceData(PixelData newData) {
        // Passing the current data again keeps it. releaseData runs while path still holds its old
        // value, so borrowed data goes back to BitmapManager; once path is null, later releases
        // treat newData as owned and call release on it.
        if (newData != data) releaseData();
        path = null;
        setData(newData);
    }

    public void setFormat(int value) {
        if (format == value) return;
        format = value;
    }

    public int getFormat() {
        return format;
    }

    public void setSmoothing(boolean value) {
        if (smooth == value) return;
        smooth = value;
    }

    public boolean isSmoothing() {
        return smooth;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getPath() {
        return path;
    }

    public boolean isCached() {
        return cached;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public PixelData getData() {
        return data;
    }

    public void setData(PixelData data) {
        // data must be non-null, since its width and height are read at once; listeners get a null
        // event on every call.
        this.data = data;

        width = this.data.getWidth();
        height = this.data.getHeight();

        if (!registered) {
            owner.registerTexture(this);
            registered = true;
        }

        listeners.dispatch((Event) null);
    }

    protected void releaseData() {
        // No path means the data is owned and released directly. A path means it was obtained from
        // BitmapManager and is handed back there. When data is already null, nothing happens.
        if (path == null && data != null) {
            data.release();
            data = null;
        } else if (data != null) {
            data = null;
            BitmapManager.getInstance().releaseBitmap(path, cached);
        }
    }

    public TextureManager getOwner() {
        return owner;
    }

    public void markClean() {
        dirty = false;
    }
}
