/*
 * Caps how many particles stay on screen and fades out the surplus. add records each particle and
 * its parent container. Past maxParticleCount the oldest particle moves to a dissolving list, and
 * a ticker listener lowers its alpha every tick until it is removed, taking its container along
 * once that container is empty and named as a particle container. Containers are recolored for the
 * current light whenever the stage model reports a light change. dispose detaches both listeners
 * and clears all particles, and sets the lists to null, so the manager can't be used afterwards.
 */
package yo.lib.yogl.stage.landscape;

import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.color.ColorTransforms;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

import yo.lib.yogl.stage.model.YoStageModelDelta;

public class ParticleManager {
	public static final String PARTICLE_CONTAINER_NAME = "particleContainer";
	private final EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			YoStageModelDelta d = (YoStageModelDelta)((ObjectEvent)e).payload;
			// Only a delta flagged all or light triggers recoloring; other model changes are
			// ignored.
			if (d.all || d.light) 
			{
				updateLight();
			}
		}
	};
	private Landscape myLandscape;
	private EventListener tick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			float dt = myLandscape.getStageModel().ticker.delta;
			int n = myDissolvingParticles.size();
			float alpha = 0;
			for(int i = 0; i < n; i++) {
				DisplayObject p = myDissolvingParticles.get(i);
				// Alpha falls by alphaSpeed times the tick delta; with 0.001 and a delta of 16 a
				// fully opaque particle loses 0.016 per tick and is gone after about 63 ticks.
				alpha = p.getAlpha() - alphaSpeed * dt;
				if(alpha <= 0) {
					// Removing at i shifts later items down, so i and n step back to visit the
					// next particle without skipping it.
					myDissolvingParticles.remove(i);
					i--;
					n--;
					alpha = 0;
					DisplayObjectContainer c = p.parent;
					if(c != null) {
						c.removeChild(p);
						// An emptied particle container is detached from its parent and dropped
						// from myContainers, so it gets no more light updates.
						if (c.children.size() == 0 && c.name == PARTICLE_CONTAINER_NAME)
						{
							int ri = myContainers.indexOf(c);
							if (ri == -1) {
								Logger.logSevere("container not found");
							}
							c.parent.removeChild(c);
							myContainers.remove(ri);
						}
					}
				}
				p.setAlpha(alpha);
			}
			// The ticker listener is removed once nothing is left to fade, so an idle manager does
			// no per-tick work; add registers it again when needed.
			if(myDissolvingParticles.size() == 0) {
				myLandscape.getStageModel().ticker.eventDispatcher.remove(tick);
				myTicking = false;
			}
			
		}
	};
	public float alphaSpeed = 0.001f;
	public int maxParticleCount = 50;

	private float[] colorTransform = ColorTransforms.create();
	private boolean myTicking = false;
	private ArrayList<DisplayObjectContainer> myContainers;
	private ArrayList<DisplayObject> myParticles;
	private ArrayList<DisplayObject> myDissolvingParticles;

	public ParticleManager(Landscape landscape) 
	{
		myContainers = new ArrayList<DisplayObjectContainer>();
		myParticles = new ArrayList<DisplayObject>();
		myDissolvingParticles = new ArrayList<DisplayObject>();
		
		myLandscape = landscape;
		myLandscape.getStageModel().onChange.add(onStageModelChange);
	}
	
	public void dispose() {
		myLandscape.getStageModel().onChange.remove(onStageModelChange);
		if(myTicking) {
			myLandscape.getStageModel().ticker.eventDispatcher.remove(tick);
			myTicking = false;
		}
		myLandscape = null;
		clean();
		myParticles = null;
		myDissolvingParticles = null;
		myContainers = null;
	}
	
	public void add(DisplayObject particle) {
		myParticles.add(particle);
		DisplayObjectContainer c = particle.parent;
		
		// add the particle container to trigger updates
		if (myContainers.indexOf(c) == -1) {
			// A new container is colored right away instead of waiting for the next light change.
			myContainers.add(c);
			updateContainerLight(c);
		}
		// With the default cap of 50, the 51st add moves the earliest particle (index 0) to the
		// fading list; it stays in its container while it fades.
		if(myParticles.size() > maxParticleCount) {
			DisplayObject p = myParticles.remove(0);
			myDissolvingParticles.add(p);
			if(!myTicking) {
				myLandscape.getStageModel().ticker.eventDispatcher.add(tick);
				myTicking = true;
			}
		}
	}
	
	/**
	 * Removes every tracked particle, fading or not, from its parent at once; containers stay in
	 * myContainers.
	 */
	public void clean() {
		int i, n = myParticles.size();
		DisplayObject p;
		for(i = 0; i < n; i++) {
			p = myParticles.get(i);
			if(p.parent != null) {
				p.parent.removeChild(p);
				Logger.logSevere("particle, removed, p=" + p.name);
			}
			else {
				Logger.logSevere("particle, no parent, p=" + p.name);
			}
		}
		myParticles.clear();
		n = myDissolvingParticles.size();
		for(i = 0; i < n; i++) {
			p = myDissolvingParticles.get(i);
			if(p.parent != null) {
				p.parent.removeChild(p);
			}
		}
		myDissolvingParticles.clear();
	}
	
	private void updateLight() {
		int n = myContainers.size();
		for (int i = 0; i < n; i++) 
		{
			updateContainerLight(myContainers.get(i));
		}
	}

	private void updateContainerLight(DisplayObject c) {
		// The container's pseudoZ in pixels is divided by pixelsPerMeter to get a distance in
		// meters, e.g. 600 at 30 pixels per meter gives 20, and the stage model fills the reused
		// colorTransform array for that distance.
		float distance = c.pseudoZ / myLandscape.pixelsPerMeter;
		myLandscape.getStageModel().findColorTransform(colorTransform, distance);
		c.setColorTransform(colorTransform);
	}
}
