/*
 * Tracks upload state with glTextureName, where -1 means not uploaded; the pending list holds only
 * such textures. upload moves a texture out of pending, gives it the next name from a counter, and
 * adds width x height x 4 bytes to textureMemory. unregisterTexture and reset undo that
 * accounting. After dispose the manager holds no textures and no renderer.
 */
package rs.lib.display;

import android.graphics.Bitmap;

import java.util.ArrayList;

import rs.lib.event.Signal;
import rs.lib.task.BaseTask;

/**
 * Keeps the base textures of one renderer: every texture that has pixels is registered here, and
 * the ones not yet on the GPU wait in the pending list until the next frame uploads them. The GL
 * side is the renderer's: an upload here only gives the texture a name and counts its memory.
 * Texture load tasks are announced through onNewTask so a wait screen can follow them.
 */
public class TextureManager {
    public double textureMemory = 0;
    public final Signal onNewTask = new Signal();
    private SceneRenderer myRenderer;
    private final ArrayList<BaseTexture> myTextures = new ArrayList<BaseTexture>();
    private final ArrayList<BaseTexture> myPending = new ArrayList<BaseTexture>();
    private BaseTexture myDefaultTexture;
    private BaseTask myCurrentTask;
    /**
     * Names start at 1 and only grow, so a name never equals the -1 marker and is never reused
     * within one manager.
     */
    private int myNextName = 1;

    public TextureManager(SceneRenderer renderer) {
        myRenderer = renderer;
    }

    public void dispose() {
        myTextures.clear();
        myPending.clear();
        myCurrentTask = null;
        myRenderer = null;
    }

    void registerTexture(BaseTexture texture) {
        // The contains checks make repeated registration harmless. Both lists are searched
        // linearly.
        if (!myTextures.contains(texture)) myTextures.add(texture);
        if (texture.glTextureName == -1 && !myPending.contains(texture)) myPending.add(texture);
    }

    void unregisterTexture(BaseTexture texture) {
        myTextures.remove(texture);
        myPending.remove(texture);
        // Only uploaded textures were counted in textureMemory, so only they subtract from it.
        if (texture.glTextureName != -1) {
            textureMemory -= textureBytes(texture);
            texture.glTextureName = -1;
        }
    }

    public SceneRenderer getRenderer() {
        return myRenderer;
    }

    public boolean contains(BaseTexture texture) {
        return myTextures.contains(texture);
    }

    /**
     * Every registered texture.
     */
    public ArrayList<BaseTexture> getTextures() {
        // Returns the live list, not a copy, so changing it changes the registry.
        return myTextures;
    }

    /**
     * The textures still waiting for upload.
     */
    public ArrayList<BaseTexture> getPendingTextures() {
        return myPending;
    }

    /**
     * Puts the texture on the GPU if it is not there yet; the name goes to glTextureName. Returns
     * true when the texture is uploaded, false while it has no pixels.
     */
    public boolean upload(BaseTexture texture, int filterMode) {
        // An already named texture returns at once, so repeated calls count its memory only once.
        if (texture.glTextureName != -1) return true;
        if (texture.getData() == null) return false;
        // For example, a 256x128 texture adds 131072 bytes.
        texture.glTextureName = myNextName++;
        texture.markClean();
        textureMemory += textureBytes(texture);
        myPending.remove(texture);
        return true;
    }

    /**
     * Uploads the pending textures that have pixels by now; called before each frame is drawn.
     */
    public void processPending() {
        // Walks backward because upload removes the texture from this list; a forward index would
        // skip the entry after each removal. Textures that still have no pixels stay pending.
        for (int i = myPending.size() - 1; i >= 0; i--) {
            BaseTexture texture = myPending.get(i);
            upload(texture, texture.borderX);
        }
    }

    /**
     * A new GL context has no textures: every registered texture waits for upload again.
     */
    public void reset() {
        // textureMemory is zeroed too, since nothing counts as uploaded any more.
        myPending.clear();
        for (BaseTexture texture : myTextures) {
            texture.glTextureName = -1;
            myPending.add(texture);
        }
        textureMemory = 0;
    }

    /**
     * Draws a bitmap into part of an uploaded texture; the pixels go to the GPU side only.
     */
    public void uploadBitmap(BaseTexture texture, int x, int y, Bitmap bitmap) {
        texture.dirty = true;
    }

    public BaseTexture getDefaultTexture() {
        // Created on the first request and the same object returned afterwards.
        if (myDefaultTexture == null) myDefaultTexture = new BaseTexture(this);
        return myDefaultTexture;
    }

    /**
     * An empty texture of this renderer; it is registered once it gets pixels.
     */
    public BaseTexture createTexture() {
        return new BaseTexture(this);
    }

    public BaseTexture loadTexture(String path, boolean smooth) {
        // Every call makes a new texture object, even for a path that was loaded before.
        BaseTexture texture = new BaseTexture(this, path, true);
        texture.setSmoothing(smooth);
        // A load task is started only when the texture did not get pixels when it was constructed.
        if (texture.getData() == null) new BitmapTextureLoadTask(myRenderer, texture).start();
        return texture;
    }

    void announceTask(BaseTask task) {
        myCurrentTask = task;
        // Listeners receive a null event and read getCurrentTask to find the task.
        onNewTask.dispatch(null);
    }

    public BaseTask getCurrentTask() {
        return myCurrentTask;
    }

    private static double textureBytes(BaseTexture texture) {
        // Widened to double before multiplying, so large sizes cannot overflow int.
        return (double) texture.getWidth() * texture.getHeight() * 4;
    }
}
