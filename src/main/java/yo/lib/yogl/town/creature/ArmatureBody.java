/*
 * Armature container whose root is a creature's display container; it renames that container
 * "body" and keeps the given factory. Its static helpers let subclasses keep or strip named parts
 * of an armature and tint the parts they keep.
 */
package yo.lib.yogl.town.creature;

import dragonBones.ArmatureFactory;

import rs.lib.color.Hsl;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.armature.cache.ArmatureContainer;

public class ArmatureBody extends ArmatureContainer {

	public static final String DEFAULT_ANIMATION = "default";

	public static final String WALK_ANIMATION = "walk";

	public static final String FRONT = "Front";

	public static final String BACK = "Back";

	public static final String SIT_FRONT = "SitFront";

	public static final String PROFILE = "Profile";

	/**
	 * Three-state flags: undefined, no and yes.
	 */
	public static final int UNDEF = -1;
	public static final int NO = 0;
	public static final int YES = 1;

	public String skin = null;

	/**
	 * A reusable Hsl for colour work in subclasses.
	 */
	protected Hsl myTempHsl;
	
	public ArmatureBody (Creature host, ArmatureFactory sample) {
		super(host.getContainer());
		host.getContainer().name = "body";
		
		myTempHsl = new Hsl();
		
		myArmatureFactory = sample;
	}
	
	/**
	 * A missing child is ignored; a child that is present is left as it is when needed, and
	 * removed otherwise.
	 */
	protected static void updateChild (boolean needSuchChild, DisplayObjectContainer armature, String name) {
		DisplayObject child = armature.getChildByName(name);
		if (child == null) return;
		
		if (needSuchChild) return;
		else armature.removeChild(child);
	}
	
	protected static void childWithColor (boolean needSuchChild, DisplayObjectContainer armature, String name, int color) {
		DisplayObject child = armature.getChildByName(name);
		if (child == null) return;
		
		// A kept child gets the colour and is made visible; childWithLight below does the same
		// through setColorLight.
		if (needSuchChild) {
			child.setColor(color);
			child.setVisible(true);
		}
		else armature.removeChild(child);
	}
	
	protected static void childWithLight (boolean needSuchChild, DisplayObjectContainer armature, String name, int color) {
		DisplayObject child = armature.getChildByName(name);
		if (child == null) return;
		
		if (needSuchChild) {
			child.setColorLight(color);
			child.setVisible(true);
		}
		else armature.removeChild(child);
	}
}
