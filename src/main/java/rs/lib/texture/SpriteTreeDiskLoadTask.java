/*
 * Loads a sprite tree from two files that share a base path: a PNG texture and a flatbuffer
 * catalog with a .bin extension. doInit adds both loads as child tasks. When the task finishes
 * without being cancelled or failing, doFinish takes the parsed catalog and the loaded texture and
 * builds the SpriteTree that getSpriteTree returns.
 */
package rs.lib.texture;

import java.nio.ByteBuffer;

import rs.lib.display.BaseTexture;
import rs.lib.display.BitmapTextureLoadTask;
import rs.lib.display.SceneRenderer;
import rs.lib.display.TextureHandle;
import rs.lib.task.TaskEvent;
import rs.lib.flatbuffers.Catalog;
import rs.lib.flatbuffers.FbObjectLoadTask;

public class SpriteTreeDiskLoadTask extends SpriteTreeLoadTask {

	private TextureHandle textureLoad;
	private FbObjectLoadTask<Catalog> treeLoad;

	private boolean keepCache;

	private Catalog catalog;

	private String path;

	public SpriteTreeDiskLoadTask(SceneRenderer renderer, String path) {
		this(renderer, path, true);
	}

	/**
	 * Creates instance of SpriteTreeDiskLoadTask
	 * 
	 * @param renderer
	 * @param path
	 * @param keepCache
	 */
	public SpriteTreeDiskLoadTask(SceneRenderer renderer, String path, boolean keepCache) {
		super(renderer);
		if (renderer == null)
			throw new RuntimeException("renderer missing");
		this.path = path;
		this.keepCache = keepCache;
		setName("SpriteTreeDiskLoadTask(), path=" + path);
	}

	@Override
	protected void doInit() {
		// If the renderer is already disposed, the task cancels itself instead of starting any
		// loads.
		if (renderer.isDisposed()) {
			cancel();
			return;
		}
		String pngPath = path + ".png";
		String binPath = path + ".bin";

		// define sub-task that loads the texture
		textureLoad = new BitmapTextureLoadTask(renderer, pngPath, keepCache);
		add(textureLoad);

		// define sub-task that loads the SpriteTree binaries
		treeLoad = new FbObjectLoadTask<Catalog>(binPath, keepCache, new rs.lib.flatbuffers.FbObjectLoadTask.Parser() {

			@Override
			public Catalog parse(ByteBuffer buffer) {
				// Reads the root Catalog from the loaded buffer, using the standard generated
				// flatbuffers accessor.
				return Catalog.getRootAsCatalog(buffer);
			}
		});
		add(treeLoad);
	}

	@Override
	public void doFinish(TaskEvent event) {
		super.doFinish(event);

		if (this.isCancelled())
			return;

		// treeLoad is still null when doInit cancelled before adding the child loads.
		if (this.treeLoad == null)
			return;

		if (myError != null) {
			super.doFinish(event);
			return;
		}

		catalog = treeLoad.getResult();
		if (catalog == null) {
			throw new RuntimeException("dob tree missing");
		}
		// create object of SpriteTree
		BaseTexture texture = textureLoad.getTexture();
		texture.borderX = 2;
		
		// Ownership of the texture passes to the SpriteTree, which disposes it in its own dispose.
		spriteTree = new SpriteTree(texture, catalog);
		textureLoad = null;
	}

	@Override
	public SpriteTree getSpriteTree() {
		return spriteTree;
	}

	@Override
	public String toString() {
		return super.toString() + ", path=" + path;
	}
}
