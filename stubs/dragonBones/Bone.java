// Stand-in for the dragonBones skeletal-animation runtime (not served): one bone of an armature,
// drawn by a display object built from the sprite tree; its origin is the rest transform that the
// animation offsets.
package dragonBones;

import rs.lib.display.DisplayObject;

import dragonBones.objects.DragonBonesData.BoneData;

public class Bone {
	public String name;
	Bone parent;
	final BoneData origin = new BoneData();
	final DisplayObject display;

	Bone(BoneData data, DisplayObject display) {
		name = data.name;
		origin.name = data.name;
		origin.x = data.x;
		origin.y = data.y;
		origin.rotation = data.rotation;
		origin.scaleX = data.scaleX;
		origin.scaleY = data.scaleY;
		this.display = display;
	}

	public Object getDisplay() {
		return display;
	}

	public BoneData getOrigin() {
		return origin;
	}

	public boolean isVisible() {
		return display.isVisible();
	}

	public void setVisible(boolean value) {
		display.setVisible(value);
	}
}
