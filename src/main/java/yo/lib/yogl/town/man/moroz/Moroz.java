/*
 * A tappable NewMan character that launches a burst of gift particles on each tap. It owns a
 * GiftParticleHost, which it ticks after its own update and disposes along with itself, and it
 * drops the host's particle container when it exits.
 */
package yo.lib.yogl.town.man.moroz;

import rs.lib.display.TouchInputEvent;

import yo.lib.yogl.town.creature.CreatureContext;
import yo.lib.yogl.town.man.NewMan;

public class Moroz extends NewMan {

	private GiftParticleHost myParticleHost;

	public Moroz(CreatureContext context) {

		super(context);

		profileProjection = true;

		canBeBig = false;

		myParticleHost = new GiftParticleHost(this);
	}

	@Override
	protected void doDispose() {
		myParticleHost.dispose();
	}
	
	@Override
	public void tick(float t) {
		super.tick(t);
		
		// Particles advance with the same frame time as the character.
		myParticleHost.tick(t);
	}

	@Override
	protected void doTap(TouchInputEvent e) {
		super.doTap(e);

		launchGifts();
	}

	public void launchGifts() {

		myParticleHost.launchGifts();
	}

	@Override
	protected boolean doNeedUmbrellaHand() {
		return role == MOROZ;
	}

	@Override
	public void exited() {
		super.exited();

		// a new particle container is created on the next launch
		myParticleHost.dropParticleContainer();
	}

	public GiftParticleHost getParticleHost() {
		return myParticleHost;
	}
}
