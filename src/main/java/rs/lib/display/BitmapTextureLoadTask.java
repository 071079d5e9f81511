/*
 * Runs as a task around one BaseTexture. doStart either finishes at once or starts a single
 * BitmapRequestTask and waits for its finish signal; the listener then hands the bitmap to the
 * texture and completes, or fails with the request's error. Cancelling detaches the listener
 * before cancelling the request, so the finish handler does not run for a cancelled load.
 * myRequest is non-null only while a request is outstanding.
 */
package rs.lib.display;

import rs.lib.bitmap.BitmapRequestTask;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.TaskEvent;

/**
 * Loads an image file (an asset by default) through the BitmapManager and gives its pixels to a
 * base texture of the renderer. The texture takes the bitmap at once when it is already cached.
 */
public class BitmapTextureLoadTask extends TextureHandle {
    private final SceneRenderer myRenderer;
    private final String myPath;
    private final boolean myFromAssets;
    private BitmapRequestTask myRequest;

    /**
     * Reloads the pixels of a texture that lost them, with a new task each time.
     */
    public static class TextureLoadTaskFactory extends TextureHandle.TextureFactory {
        private final BaseTexture myTexture;

        public TextureLoadTaskFactory(BaseTexture texture) {
            myTexture = texture;
        }

        @Override
        public TextureHandle create() {
            // The renderer is null here, so a reload is not announced to the texture manager. The
            // path and the source flag are read back from the texture.
            return new BitmapTextureLoadTask(null, myTexture);
        }
    }

    public BitmapTextureLoadTask(SceneRenderer renderer, String path) {
        this(renderer, path, true);
    }

    public BitmapTextureLoadTask(SceneRenderer renderer, String path, boolean fromAssets) {
        // Creates a new texture for the path under the renderer's texture manager, so renderer
        // must not be null on this path.
        this(renderer, new BaseTexture(renderer.getTextureManager(), path, fromAssets));
    }

    BitmapTextureLoadTask(SceneRenderer renderer, BaseTexture texture) {
        super(texture);
        myRenderer = renderer;
        myPath = texture.getPath();
        myFromAssets = texture.isCached();
        setName("BitmapTextureLoadTask, path=" + myPath);
    }

    @Override
    protected void doStart() {
        // A texture that already holds pixels needs no request.
        if (myBaseTexture.getData() != null) {
            done();
            return;
        }
        if (myRenderer != null && myRenderer.getTextureManager() != null) {
            myRenderer.getTextureManager().announceTask(this);
        }
        myRequest = new BitmapRequestTask(myPath, myFromAssets);
        myRequest.onFinishSignal.addListener(onRequestFinish);
        myRequest.start();
    }

    @Override
    protected void doCancel() {
        BitmapRequestTask request = myRequest;
        if (request == null) return;
        myRequest = null;
        request.onFinishSignal.removeListener(onRequestFinish);
        request.cancel();
    }

    private EventListener onRequestFinish = new EventListener() {
        @Override
        public void onEvent(Event event) {
            BitmapRequestTask request = (BitmapRequestTask) ((TaskEvent) event).getTask();
            request.onFinishSignal.removeListener(this);
            // Clearing the field first means a later doCancel finds no request and does nothing.
            myRequest = null;
            // A finish that arrives after this task was cancelled or stopped running is dropped
            // without touching the texture.
            if (request.isCancelled() || !isRunning()) return;
            if (request.getError() != null) {
                errorFinish(request.getError());
                return;
            }
            // The request holds one BitmapManager reference for the texture, which
            // BaseTexture.releaseData gives back by path.
            if (myBaseTexture.isDisposed()) {
                // The texture was disposed while the bitmap loaded, so the bitmap is given back
                // instead of stored.
                request.releaseBitmap();
            } else {
                myBaseTexture.setData(request.getBitmap());
            }
            done();
        }
    };

    @Override
    public String toString() {
        return super.toString() + ", path=" + myPath;
    }
}
