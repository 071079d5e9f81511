/*
 * Drives one lantern's look and swing every frame. The constructor creates a VerticalStick swing
 * on the lantern container and adds a ground light mask behind the lantern body. update() hides
 * the lantern on certain notable dates and shows a heart object or an egg actor in its place,
 * points the swing at whichever pivot is in use, and switches lit and unlit children and colour
 * transforms by darkness. dispose() sets swing to null, so update() can only be called before it.
 */
package yo.lib.yogl.landscapes.lanterns;

import yo.lib.yogl.effects.eggHunt.Egg;

public class LanternDisplay {
	public Egg egg;
	public rs.lib.display.DisplayObject groundLightMask;

	private rs.lib.display.DisplayObject heartDob;

	private yo.lib.yogl.effects.eggHunt.EggActor eggActor;

	private Lantern owner;
	public rs.lib.display.DisplayObjectContainer root;

	private float distance;
	private rs.lib.display.Point2 bounds = new rs.lib.display.Point2();

	public rs.lib.armature.stick.VerticalStick swing;

	public LanternDisplay (Lantern lantern, rs.lib.display.DisplayObjectContainer dobContainer, float distance) {
		owner = lantern;
		root = dobContainer;
		this.distance = distance;
		swing = new rs.lib.armature.stick.VerticalStick(dobContainer);
		
		// The gravity scale falls in [5.6, 8), so each lantern swings at its own pace; for
		// example, a random value of 0.5 gives (0.5*0.3+0.7)*8 = 6.8.
		swing.setGravityScale((float)(Math.random() * 0.3f + 0.7f) * 8);
		swing.setDamping(0.98f);

		attachGroundLight();
	}

	public void dispose () {
		root.setRotation(0);
		swing.dispose();
		swing = null;
		detachGroundLight();
	}

	private void attachGroundLight () {
		// buildDobForKey can return null, and then the lantern has no mask; detachGroundLight and
		// update both allow for that.
		groundLightMask = owner.getLandscape().getLand().buildDobForKey("LanternGroundLightMask");
		if (groundLightMask == null) return;

		groundLightMask.setAlpha(0.3f);
		groundLightMask.name = "ground_light_mask_" + root.name;

		rs.lib.display.DisplayObjectContainer dobContainer = root.parent;
		rs.lib.display.DisplayObject body = dobContainer.getChildByName("body");
		// Measures the sibling "body" in the parent container. The mask sits at the body's x plus
		// half its width plus distance, at a y equal to the body height.
		rs.lib.view.box.ActorSizer.measure(body, bounds);

		groundLightMask.setX(body.getX() + bounds.x / 2 + distance);
		groundLightMask.setY(bounds.y);
		// Index 0 puts the mask under every other child of the parent.
		dobContainer.addChildAt(groundLightMask, 0);
	}

	private void detachGroundLight () {
		if (groundLightMask == null) return;

		// The mask is removed from its actual parent and the field cleared, so a second call does
		// nothing.
		groundLightMask.parent.removeChild(groundLightMask);
		groundLightMask = null;
	}

	public void update (float[] normalTransform, float[] darkTransform) {
		boolean isMonsterSeekerDay = owner.stageModel.getDay().isNotableDate(2);
		// The egg case needs an assigned egg and haveFun() as well as the date.
		boolean isEasterEgg = owner.stageModel.momentModel.day.isNotableDate(4) && owner.stageModel.haveFun() && egg != null;

		// The root is hidden whenever the heart or the egg takes its place.
		root.setVisible(!isMonsterSeekerDay && !isEasterEgg);

		rs.lib.display.DisplayObject swingingPivotDob;
		if (isMonsterSeekerDay) {
			if (heartDob == null) {
				heartDob = owner.getLandscape().getLand().buildDobForKey("HeartLantern");
				root.parent.addChild(heartDob);
			}
			swingingPivotDob = heartDob;
			heartDob.setX(root.getX());
			heartDob.setY(root.getY());
		} else {
			swingingPivotDob = root;
		}

		// Once the date no longer holds, the heart is removed and cleared, so it is rebuilt the
		// next time the date applies.
		if (heartDob != null && !isMonsterSeekerDay) {
			if (heartDob.parent != null) root.parent.removeChild(heartDob);
			heartDob = null;
		}

		if (isEasterEgg) {
			if (eggActor == null) {
				eggActor = new yo.lib.yogl.effects.eggHunt.EggActor(egg, owner.getLandscape());
				rs.lib.display.DisplayObjectContainer eggContainer = new rs.lib.display.DisplayObjectContainer();
				eggContainer.addChild(eggActor);
				root.parent.addChild(eggContainer);
				eggActor.setScale(owner.getVectorScale() * 0.65f);
				eggActor.setRotation((float)Math.PI);
				eggActor.distance = owner.getDistance();
			}

			// The wrapper container is reached through eggActor.parent, so it is built once and
			// only moved on later frames, two vector-scale units below the root.
			rs.lib.display.DisplayObjectContainer eggContainer = eggActor.parent;

			eggContainer.setX(root.getX());
			eggContainer.setY(root.getY() + owner.getVectorScale() * 2);
		} else if (eggActor != null) {
			root.parent.removeChild(eggActor.parent);
			eggActor = null;
		}

		// During the egg case the swing still targets the hidden root, because only the heart
		// replaces the pivot.
		swing.setTarget(swingingPivotDob);

		boolean dark = owner.stageModel.light.isDarkForHuman();

		// body, light_on and light_off must exist under the root. glow is optional and is
		// null-checked.
		rs.lib.display.DisplayObject body = root.getChildByName("body");
		rs.lib.display.DisplayObject glow = root.getChildByName("glow");
		rs.lib.display.DisplayObject lightOn = root.getChildByName("light_on");
		rs.lib.display.DisplayObject lightOff = root.getChildByName("light_off");

		lightOn.setVisible(dark);
		lightOff.setVisible(!dark);

		body.setColorTransform(normalTransform);

		if (glow != null) {
			glow.setVisible(dark);
		}

		// Only the light child that is visible gets a transform: the dark one when it is dark,
		// otherwise the normal one.
		if (dark) {
			lightOn.setColorTransform(darkTransform);
			if (glow != null) glow.setColorTransform(darkTransform);
		} else lightOff.setColorTransform(normalTransform);

		if (groundLightMask != null) {
			// The ground glow is hidden on the heart date even when it is dark.
			groundLightMask.setVisible(dark && !isMonsterSeekerDay);
		}
	}
}
