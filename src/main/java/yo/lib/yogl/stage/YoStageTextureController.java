/*
 * Builds one composite task, only once, that loads the sky atlas, two sprite trees and five bitmap
 * textures. Each child task is kept in a public field, so other stage parts can read the loaded
 * resources after the task finishes. YoStage.init needs this task's sky atlas to be loaded first.
 * dispose releases the textures and the tasks, but only when the composite was built.
 */
package yo.lib.yogl.stage;

import rs.lib.display.BitmapTextureLoadTask;
import rs.lib.display.SceneRenderer;
import rs.lib.display.TextureHandle;
import rs.lib.task.CompositeTask;
import rs.lib.texture.SpriteTreeDiskLoadTask;
import rs.lib.texture.SpriteTreeLoadTask;
import rs.lib.texture.TextureAtlas;
import rs.lib.texture.TextureAtlasLoadTask;

public class YoStageTextureController {
    
    /**
     * Set only by requestLoadTask, together with every child field below, so non-null means all of
     * them are assigned.
     */
    public CompositeTask myLoadTask;
    public SpriteTreeLoadTask landscapeShareTask;
    public SpriteTreeLoadTask aircraftsTask;
    public TextureHandle waveTextureTask;
    public TextureHandle overcastTextureTask;
    public TextureHandle starTextureTask;
    public TextureHandle rainTextureTask;
    public TextureHandle snowTextureTask;
    public TextureAtlasLoadTask skyAtlasTask;
    private SceneRenderer myRenderer;

    public YoStageTextureController(SceneRenderer renderer) {
        myRenderer = renderer;
    }

    public void dispose() {
        // Skipped entirely if requestLoadTask was never called, since the child fields are still
        // null.
        if (myLoadTask != null) {
            // The atlas is disposed on its own before its task, and only if loading produced one.
            TextureAtlas atlas = skyAtlasTask.getAtlas();
            if (atlas != null) atlas.dispose();
            skyAtlasTask.dispose();
            skyAtlasTask = null;

            // For each bitmap, the loaded texture is disposed first, then its handle, and then the
            // field is cleared.
            overcastTextureTask.getTexture().dispose();
            overcastTextureTask.dispose();
            overcastTextureTask = null;
            
            starTextureTask.getTexture().dispose();
            starTextureTask.dispose();
            starTextureTask = null;
            
            waveTextureTask.getTexture().dispose();
            waveTextureTask.dispose();
            waveTextureTask = null;
            
            rainTextureTask.getTexture().dispose();
            rainTextureTask.dispose();
            rainTextureTask = null;
            
            snowTextureTask.getTexture().dispose();
            snowTextureTask.dispose();
            snowTextureTask = null;
            
            landscapeShareTask.dispose();
            landscapeShareTask = null;
            
            aircraftsTask.dispose();
            aircraftsTask = null;
            
            // The composite goes last, after all its children were released; the next
            // requestLoadTask call then builds a new one.
            myLoadTask.dispose();
            myLoadTask = null;
        }
    }

    /**
     * Repeated calls return the same task until dispose clears it.
     */
    public CompositeTask requestLoadTask() {
        if (myLoadTask == null) {
            CompositeTask task = new CompositeTask();
            task.setName("YoStageTextureController");
            TextureAtlasLoadTask atlasTask = new TextureAtlasLoadTask(myRenderer, "sky");
            atlasTask.filterMode = 2;
            task.add(atlasTask);
            skyAtlasTask = atlasTask;
            
            // The sprite trees are loaded from disk by the given names.
            landscapeShareTask = new SpriteTreeDiskLoadTask(myRenderer, "landscape_share");
            task.add(landscapeShareTask);
            
            aircraftsTask = new SpriteTreeDiskLoadTask(myRenderer, "clip/stage/sky/aircrafts");
            task.add(aircraftsTask);

            // Each bitmap task is kept through its TextureHandle field, which dispose later uses
            // to reach the texture.
            BitmapTextureLoadTask bitmapTask = new BitmapTextureLoadTask(myRenderer, "oc1.png");
            task.add(bitmapTask);
            overcastTextureTask = bitmapTask;
            BitmapTextureLoadTask starsTask = new BitmapTextureLoadTask(myRenderer, "star.png");
            task.add(starsTask);
            starTextureTask = starsTask;
            
            BitmapTextureLoadTask waveTask = new BitmapTextureLoadTask(myRenderer, "wave.png");
            task.add(waveTask);
            waveTextureTask = waveTask;
            
            BitmapTextureLoadTask rainTask = new BitmapTextureLoadTask(myRenderer, "rain.png");
            task.add(rainTask);
            rainTextureTask = rainTask;
            
            BitmapTextureLoadTask snowTask = new BitmapTextureLoadTask(myRenderer, "snow.png");
            task.add(snowTask);
            snowTextureTask = snowTask;
            
            myLoadTask = task;
        }
        return myLoadTask;
    }
}
