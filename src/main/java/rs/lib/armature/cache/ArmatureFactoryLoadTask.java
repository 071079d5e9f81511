/*
 * Loads a group of DragonBones armature binaries, plus a sprite tree when a renderer is present,
 * as child tasks and combines them into an ArmatureFactoryRegistry. Callers queue armature names
 * with addArmatures before the task starts. doInit adds the queued loaders as children. On
 * success, doFinish parses each FlatBuffers armature into DragonBonesData, sets its scale,
 * registers it under the loader's name and removes the loader. The finished registry is published
 * in factoryRegistry.
 */
package rs.lib.armature.cache;

import com.google.flatbuffers.Table;

import dragonBones.objects.DragonBonesData;
import dragonBones.objects.fb.DragonBonesDataParser;
import dragonBones.objects.fb.FbArmature;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.texture.SpriteTree;
import rs.lib.texture.SpriteTreeDiskLoadTask;
import rs.lib.flatbuffers.FbObjectLoadTask;
import rs.lib.display.SceneRenderer;
import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;

public class ArmatureFactoryLoadTask extends CompositeTask {
	
	public ArmatureFactoryRegistry factoryRegistry;
	private ArrayList<FbObjectLoadTask<FbArmature>> armatureLoaders = new ArrayList<FbObjectLoadTask<FbArmature>>();
	private SpriteTreeDiskLoadTask spriteTreeLoader;
	private SceneRenderer renderer;
	private String basePath;
	private String spriteTreeSuffix;
	private long startTime;

	public ArmatureFactoryLoadTask (String basePath) {
		// A null base path becomes empty; otherwise a slash is appended, so "anim" gives "anim/".
		this.basePath = basePath != null ? basePath + "/" : "";
		// The task name uses the raw parameter, not the slash-terminated path.
		setName("ArmatureFactoryCollectionLoadTask(), basePath=" + basePath);
	}
	
	@Override
	protected void doStart () {
		super.doStart();
		// Start time is kept only for the duration logged in doFinish.
		startTime = System.currentTimeMillis();
	}

	public void addArmatures (String[] names, float scale) {
		int c = names.length;
		for (int i = 0; i < c; i++) {
			String bp = basePath;
			String tmp = names[i];
			String name = tmp;
			// a name with a folder part overrides the base path
			int sepIdx = tmp.lastIndexOf("/");
			if (sepIdx != -1) {
				// For example "chars/hero" gives the name "hero", the base "chars/" and the file
				// "chars/hero.bin".
				name = tmp.substring(sepIdx + 1);
				bp  = tmp.substring(0, sepIdx + 1);
			}
			
			FbObjectLoadTask<FbArmature> task = new FbObjectLoadTask<FbArmature>(bp + name + ".bin", true, new FbObjectLoadTask.Parser() {
                @Override public Table parse(ByteBuffer buffer) {
                    return FbArmature.getRootAsFbArmature(buffer);
                }});
			task.setName(name);
			// The scale travels in the loader's bundle until doFinish copies it onto the parsed
			// data.
			task.putFloat("extra_scale", scale);
			armatureLoaders.add(task);
		}
	}

	@Override
	protected void doInit () {
		// The sprite tree loads only when a renderer was set; otherwise the registry gets a null
		// sprite tree and its getFactory throws.
		if (renderer != null) {
			spriteTreeLoader = new SpriteTreeDiskLoadTask(renderer, basePath + spriteTreeSuffix);
			add(spriteTreeLoader);
		}
		
		int c = armatureLoaders.size();
		for (int i = 0; i < c; i++) {
			add(armatureLoaders.get(i));
		}
	}

	@Override
	protected void doFinish (TaskEvent event) {
		// On failure nothing is built and factoryRegistry stays null.
		if (isSuccess()) {
			SpriteTree spriteTree = null;
			if (spriteTreeLoader != null) {
				spriteTree = spriteTreeLoader.getSpriteTree();
				spriteTree.getTexture().borderX = 1;
			}
			
			ArmatureFactoryRegistry factoryRegistry = new ArmatureFactoryRegistry(spriteTree);
			int c = armatureLoaders.size();
			for (int i = 0; i < c; i++) {
				FbObjectLoadTask<FbArmature> loadTask = armatureLoaders.get(i);
				String name = loadTask.getName();
				DragonBonesData skeletonData = DragonBonesDataParser.geti().parseSkeletonData(loadTask.getResult());
				skeletonData.scale = loadTask.getBundle().getFloat("extra_scale");
				factoryRegistry.putData(name, skeletonData);
				
				// Loaders are dropped after parsing and the list is nulled, so addArmatures cannot
				// be used after finishing.
				remove(loadTask);
			}
			
			armatureLoaders = null;
			// The field is assigned only after all data is registered, so a reader never sees a
			// partly filled registry.
			this.factoryRegistry = factoryRegistry;
			
			// The timing line is logged only when Logger.skipAnalytics is true.
			if (Logger.skipAnalytics) {
				Logger.logFormatted("ArmatureFactoryCollectionLoadTask", "doFinish: finished in %d ms", System.currentTimeMillis() - startTime);
			}
		}
	}
}
