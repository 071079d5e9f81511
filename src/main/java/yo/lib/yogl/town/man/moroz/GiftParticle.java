/*
 * Simulates one thrown gift sprite. Each tick applies gravity, ground friction and bouncing to its
 * position and speeds, then copies position and rotation onto its display object. start registers
 * the particle with its GiftParticleHost, which then calls tick every frame. Once both speeds
 * reach zero, the particle calls stop, which deregisters it and ends the ticking.
 */
package yo.lib.yogl.town.man.moroz;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

/**
 * Particle used in Moroz class to simulate gift launch
 */
public class GiftParticle {
	
	private static long ourId = 0;
	
	public float x = 0;
	public float y = 0;
	public float xSpeed = 0;
	public float ySpeed = 0;
	public float rotation = 0;
	public float elasticity = 0.4f;
	public float stripeRotation = 0;
	public float stripeRotationSpeed = 0.6f;
	public float yGround = 0;
	
	public boolean box = false;
	public boolean stripe = false;
	
	private GiftParticleHost myHost;
	private float myStartScaleX;
	private float myStartScaleY;
	protected DisplayObject myMc;
	/**
	 * Unique per instance from the static counter; used only to name the display object.
	 */
	private long myId = ourId++;
	
	public GiftParticle(GiftParticleHost host, DisplayObjectContainer mc) {
		
		myHost = host;
		myMc = mc;
		
		mc.name = "particle-" + myId;
		
		mc.setInteractive(false);
	}
	
	public boolean running = false;
	
	public void start() {
		running = true;
		
		myStartScaleX = myMc.getScaleX();
		myStartScaleY = myMc.getScaleY();
		
		myHost.particleStarted(this);
	}
	
	public void stop() {
		myHost.particleStopped(this);
		
		running = false;
	}
	
	public void tick(float deltaTimeMs) {
		
		// Caps one step at 50 ms so that a long frame gap does not become one huge jump.
		if(deltaTimeMs > 50)
			deltaTimeMs = 50;
		
		float a = myHost.groundAcceleration * myHost.scale;
		
		float ag;
		
		float ak;
		
		// gravity
		ag = y < yGround ? a : 0; 
		
		// ground friction
		if(y == yGround && xSpeed != 0)
			ak = -1.5f * xSpeed / 1000;
		else
			ak = 0;
		
		// friction must not reverse the direction of motion
		if((xSpeed + ak * deltaTimeMs) * xSpeed < 0) {
			xSpeed = 0;
			ak = 0;
		}
		
		// Friction is proportional to speed and applies only when y sits exactly on yGround, which
		// a bounce sets. At xSpeed 0.1 it is -0.00015 per ms, so a 16 ms step slows the particle
		// to 0.0976.
		xSpeed += ak * deltaTimeMs;
		
		ag *= deltaTimeMs;
		
		float aySpeed = ySpeed * (ySpeed + ag);
		
		if(aySpeed == -1)
			ag = 0;
		
		// no gravity when the next step would pass the ground
		float ayGround = y + (ySpeed + ag) * deltaTimeMs;
		
		if(ayGround > yGround)
			ag = 0;
		
		ySpeed += ag;
		
		x += xSpeed * deltaTimeMs; 
		y += ySpeed * deltaTimeMs; 
		
		// bounce off the ground
		if(ySpeed > 0 && y > yGround) {
			y = yGround;
			xSpeed *= 0.75;
			// Each bounce keeps the elasticity share of the vertical speed and reverses it: with
			// 0.4, a landing speed of 0.2 becomes -0.08. Horizontal speed drops to three quarters.
			ySpeed *= elasticity;
			ySpeed = -ySpeed;
			
			float minSpeed = 0.01f * myHost.scale;
			if(Math.abs(ySpeed) < minSpeed) {
				ySpeed = 0;
				if(xSpeed == 0) {
					stop();
					return;
				}
			}
		}

		// Horizontal creep below this threshold is cut to zero. stop returns early, so the display
		// object keeps its last drawn position.
		float minSpeed = 0.005f * myHost.scale;
		if(Math.abs(xSpeed) < minSpeed) {
			xSpeed = 0;
			if(ySpeed == 0) {
				stop();
				return;
			}
		}
		
		float rotSpeed = 0.15f * xSpeed / myHost.scale;
		
		// a slow box keeps turning at a minimal speed until it is upright again
		if(box && xSpeed != 0 && Math.abs(rotSpeed) < 0.0055f) {
			if(rotation == 0)
				rotSpeed = 0;
			else {
				rotSpeed = xSpeed > 0 ? 0.0055f : -0.0055f;
				
				float nextRotation = rotation + rotSpeed * deltaTimeMs;
				if(rotSpeed > 0 && nextRotation > Math.PI * 2|| rotSpeed < 0 && nextRotation < 0) {
					rotation = 0;
					rotSpeed = 0;
				}
			}
		}
		rotation += rotSpeed * deltaTimeMs;
		// Adding a full turn before the modulo keeps rotation in [0, 2π) when a step turned it
		// slightly negative.
		rotation = (float) ((rotation + Math.PI * 2) % (Math.PI * 2));
		
		myMc.setX(x);
		myMc.setY(y);
		myMc.setRotation(rotation);
	}
	
	public DisplayObject getMc() {
		return myMc;
	}
}
