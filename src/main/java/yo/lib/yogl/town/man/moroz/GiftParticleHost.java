/*
 * Launches and runs bursts of gift particles for one Moroz. launchGifts lazily inserts a particle
 * container next to Moroz in its parent and converts Moroz's origin into that container. It then
 * picks a burst size, a speed scale and a mix of boxes, stripes and stars, and starts each
 * particle. Started particles register in a list that tick walks each frame; each particle removes
 * itself through particleStopped once it comes to rest.
 */
package yo.lib.yogl.town.man.moroz;

import java.util.ArrayList;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.util.RandomUtil;
import rs.lib.actor.Actor;
import rs.lib.view.box.ActorSizer;

import yo.lib.yogl.stage.landscape.ParticleManager;

public class GiftParticleHost {

	private static final int[] GIFT_BOX_COLORS = {0x11C4FF, 0x84E1FF, 0xFF7BB9, 0xFFCCC7, 0x73DC4A, 0x9AEF79, 0xFFA500, 0xFFCA68, 0xFEE558, 0xFFF5C0, 0xFFFFFF, 0xDC6262};
		
	private static final int RANDOM = 1;
	private static final int STARS = 2;
	private static final int STAR_YELLOW = 0xFFE868;

	private static int ourContainerId = 0;

	public ParticleManager particleManager;

	private ArrayList<GiftParticle> myParticles = new ArrayList<GiftParticle>();

	private DisplayObjectContainer myParticleContainer;

	private Moroz myMoroz;

	private Point2 myTempPoint = new Point2();

	/**
	 * 0.02 squared, that is 0.0004, multiplied by scale in each particle's gravity step.
	 */
	public float groundAcceleration = (float) Math.pow(0.02f, 2);

	/**
	 * Multiplier for particle speeds, gravity, stop thresholds and ground spread; recomputed from
	 * Moroz's scale on every launch.
	 */
	public float scale;
	
	public GiftParticleHost(Moroz moroz) {
		
		myMoroz = moroz;
		
		scale = 1;
	}
	
	public void dispose() {
		if(myParticleContainer != null) {
			myParticleContainer = null;
		}
	}
	
	public void tick(float deltaTimeMs) {
		
		int n = myParticles.size();
		for (int i = 0; i < n; i++) {

			GiftParticle p = myParticles.get(i);
			p.tick(deltaTimeMs);

			// a stopped particle has removed itself from the list
			if (!p.running) {
				// On removal the next particle slides into index i, so both the index and the
				// count step back to avoid skipping it.
				i--;
				n--;
			}
		}
	}

	public void launchGifts() {

		DisplayObjectContainer container = myParticleContainer;
		// A container that was dropped, disposed or detached from the display tree is replaced by
		// a fresh one.
		if (container == null || container.parent == null) {
			
			DisplayObjectContainer jagContainer = myMoroz.parent;
			int index = jagContainer.children.indexOf(myMoroz);

			myParticleContainer = new DisplayObjectContainer();
			myParticleContainer.name = "particleContainer";

			float pseudoZ = myMoroz.getZ() + 1;

			// place the container between Moroz and the next child
			if (index < jagContainer.children.size() - 1) {
				float z = Actor.getDobZ(jagContainer.getChildAt(index + 1));
				if (!Float.isNaN(z)) {
					// Midway z: with Moroz at 10 and the next child at 14, the container gets 12,
					// so it sorts between the two.
					float newZ = myMoroz.getZ() + (z - myMoroz.getZ()) / 2;
					pseudoZ = newZ;
				}
			}

			myParticleContainer.pseudoZ = pseudoZ;

			jagContainer.addChildAt(myParticleContainer, index + 1);
		}

		myTempPoint.x = 0;
		myTempPoint.y = 0;
		Point2 point = ActorSizer.localToGlobal(myMoroz, myTempPoint);
		
		point = ActorSizer.globalToLocal(myParticleContainer, point);
		
		scale = myMoroz.getScale() * myMoroz.vectorScale / 0.35f;
		
		int type = RANDOM;
		
		int particleNum = RandomUtil.randomInt(8, 20);
		
		if(Math.random() < 0.1)
			type = STARS;
		
		int i;
		
		float speedScale = (float) (0.8 + Math.random() * 0.4);
		
		// This branch is reached only after the first 10% roll fails, so the 2.5 burst happens in
		// about 4.5% of launches.
		if(Math.random() < 0.1) {
			speedScale = 1.5f;
			particleNum = 20;
		} else if(Math.random() < 0.05) {
			speedScale = 2.5f;
			particleNum = 28;
		}
			
		GiftParticle p = null;
		for (i = 0; i < particleNum; i++) {
			
			float rand = (float) Math.random();

			double yDeviation = 0;
			
			if (type == RANDOM) {
				
				// Mix for RANDOM: 30% boxes, 60% stripes, 10% stars.
				if(rand < 0.3) {
					p = randomiseGiftBox();
					
					// Boxes get a base horizontal speed of 20 added before the random part, so
					// they fly out faster sideways.
					yDeviation = 20;
				}
				else if (rand < 0.9) {
					p = randomiseGiftStripe();
				}
				else {
					p = randomiseGiftStar();
				}
				
			}
			else if(type == STARS) {
				p = randomiseGiftStar();
			}
			
			p.x = point.x;
			p.y = point.y;
			p.xSpeed = (float) ((yDeviation + Math.random() * 50 * speedScale) / 1000 * scale);
			if(Math.random() < 0.5)
				p.xSpeed = -p.xSpeed;
			// A negative y speed throws the gift upward against gravity. With speedScale 1, scale
			// 1 and a roll of 0.5, it is -(100 + 150) / 1000 = -0.25.
			p.ySpeed = (float) (-(Math.random() * 200 * speedScale + 150) / 1000 * scale);
			// Each particle lands on its own ground line, up to 10 * scale below the launch point,
			// which spreads out the settled gifts.
			p.yGround = (float) (point.y + Math.random() * 10 * scale);
			p.rotation = (float) (Math.random() * Math.PI * 2);
			
			myParticleContainer.addChild(p.getMc());
			
			if(particleManager != null)
				particleManager.add(p.getMc());
			
			p.start();
		}
	}

	private GiftParticle randomiseGiftBox() {
		DisplayObjectContainer mc = (DisplayObjectContainer) myMoroz.getStreetLife().getActorsSpriteTree().createDisplayObject("GiftBox");

		DisplayObject ribbon = mc.getChildByName("ribbon");
		DisplayObject body = mc.getChildByName("body");

		// colors go in pairs: body, ribbon
		int[] colors = GIFT_BOX_COLORS;
		// Rounds down to an even index (0 to 10 for twelve colors), so the body and ribbon always
		// come from the same pair.
		int index = (int) Math.floor(Math.random() * colors.length / 2) * 2;
				
		body.setColor(colors[index]);
		ribbon.setColor(colors[index + 1]);
		
		float scale = (float) ((0.4 + Math.random() * 0.4) * myMoroz.getScale());
		mc.setScaleX(scale);
		mc.setScaleY(scale);
		
		GiftParticle p = new GiftParticle(this, mc);
		p.box = true;
		p.elasticity = (float) (0.4 + Math.random() * 0.0);
		return p;
	}
	
	private GiftParticle randomiseGiftStar() {
		DisplayObjectContainer mc = (DisplayObjectContainer) myMoroz.getStreetLife().getActorsSpriteTree().createDisplayObject("GiftStar");
		
		mc.setColor(STAR_YELLOW);
		
		float scale = (float) ((0.3 + Math.random() * 0.4) * myMoroz.getScale());
		mc.setScaleX(scale);
		mc.setScaleY(scale);
		
		GiftParticle p = new GiftParticle(this, mc);
		p.box = false;
		p.elasticity = (float) (0.4 + Math.random() * 0.1);
		return p;
	}
	
	private GiftParticle randomiseGiftStripe() {
		DisplayObjectContainer mc = (DisplayObjectContainer) myMoroz.getStreetLife().getActorsSpriteTree().createDisplayObject("GiftStripe");
		
		mc.setColor(RandomUtil.pickRandomInt(GIFT_BOX_COLORS));
		
		float scale = (float) ((0.3 + Math.random() * 0.2) * myMoroz.getScale());
		mc.setScaleX(scale);
		mc.setScaleY(scale);
		
		GiftParticle p = new GiftParticle(this, mc);
		p.stripe = true;
		p.elasticity = 0.2f;
		p.stripeRotationSpeed = 0;
		
		return p;
	}

	public void dropParticleContainer() {

		myParticleContainer = null;
	}

	public void particleStarted(GiftParticle p) {
		myParticles.add(p);
	}

	/**
	 * Called from GiftParticle.stop while the tick loop is running; that loop adjusts its index
	 * after this removal.
	 */
	public void particleStopped(GiftParticle p) {

		int index = myParticles.indexOf(p);
		myParticles.remove(index);
	}
}
