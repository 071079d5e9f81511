/*
 * Keeps an array of template animations and makes new FrameAnimation objects from them on request;
 * dispose disposes the templates themselves.
 */
package rs.lib.view.box;

import rs.lib.display.FrameAnimation;

/**
 * The animation tracks of one kind of walking animal, built once from its atlas and shared by
 * every animal of that kind. Each animal takes its own copies of the tracks.
 */
public class HorseSource {
	public interface ReadyListener {
		void onReady(HorseSource source);
	}

	/**
	 * The templates belong to the source, and only dispose frees them.
	 */
	private final FrameAnimation[] myTemplates;

	public HorseSource(FrameAnimation[] templates) {
		myTemplates = templates;
	}

	/**
	 * New animations with the frames, names and pivots of the templates.
	 */
	public FrameAnimation[] getFrameAnimations() {
		FrameAnimation[] result = new FrameAnimation[myTemplates.length];
		for (int i = 0; i < myTemplates.length; i++) {
			FrameAnimation t = myTemplates[i];
			// Each copy is built on the template's textures and gets its own name and pivot, so
			// every animal holds separate track objects.
			FrameAnimation a = new FrameAnimation(t.getTextures());
			a.name = t.name;
			a.setPivotX(t.getPivotX());
			a.setPivotY(t.getPivotY());
			result[i] = a;
		}
		return result;
	}

	public void dispose() {
		for (FrameAnimation template : myTemplates) {
			template.dispose();
		}
	}

	/**
	 * An animal that goes holds nothing of the source: its tracks are its own copies.
	 */
	public void release() {
	}
}
