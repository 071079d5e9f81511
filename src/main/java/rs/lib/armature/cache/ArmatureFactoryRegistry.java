/*
 * Holds parsed skeleton data by name and creates one ArmatureFactory per name on first request,
 * with every factory sharing one sprite tree. Replacing an existing sprite tree disposes the
 * cached factories so later requests rebuild against the new tree. dispose releases factories and
 * data and leaves both maps null.
 */
package rs.lib.armature.cache;

import dragonBones.ArmatureFactory;
import dragonBones.objects.DragonBonesData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

import rs.lib.texture.SpriteTree;

public class ArmatureFactoryRegistry {
	
	private HashMap<String, ArmatureFactory> factories = new HashMap<String, ArmatureFactory>();
	private HashMap<String, DragonBonesData> dataByName = new HashMap<String, DragonBonesData>();
	private SpriteTree spriteTree;
	
	public ArmatureFactoryRegistry (SpriteTree spriteTree) {
		this.spriteTree = spriteTree;
	}
	
	public void dispose () {
		disposeFactories();
		factories = null;
		Iterator<Entry<String, DragonBonesData>> it = dataByName.entrySet().iterator();
		while (it.hasNext()) {
			DragonBonesData data = it.next().getValue();
			data.dispose();
		}
		
		dataByName = null;
	}
	
	public ArmatureFactory getFactory (String name) {
		// Factories cannot be built without a sprite tree, so asking for one first throws.
		if (spriteTree == null)
			throw new RuntimeException("mySpriteTree missing");
		
		ArmatureFactory res = this.factories.get(name);
		if (res == null) {
			res = new ArmatureFactory();
			res.spriteTree = this.spriteTree;
			res.skeletonName = name;
			// A name never given to putData yields a factory with null skeleton data.
			DragonBonesData data = dataByName.get(name);
			res.setSkeletonData(data);
			this.factories.put(name, res);
		}
		
		return res;
	}
	
	private void disposeFactories () {
		Iterator<Entry<String, ArmatureFactory>> it = factories.entrySet().iterator();
		while (it.hasNext()) {
			ArmatureFactory f = it.next().getValue();
			f.dispose(false);
		}
		factories.clear();
	}

	public void putData (String name, DragonBonesData data) {
		// Data put after a factory for that name exists does not reach that cached factory.
		dataByName.put(name, data);
	}

	public void setSpriteTree (SpriteTree spriteTree2) {
		if (spriteTree != null) {
			disposeFactories();
		}
		spriteTree = spriteTree2;
	}

}
