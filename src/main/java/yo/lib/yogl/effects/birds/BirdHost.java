/*
 * Spawns and animates a flock of bird sprites inside a box. init sizes the box, creates the bird
 * list and arms a DelayTimer. Each timer tick runs logicTick, which spawns a bird when the
 * countdown expires and the flock is under its maximum, and then ticks every bird. Play state
 * starts or stops the timer and is passed on to each bird. A relayout disposes every bird and
 * starts over. Each bird gets this host, and its sound controller reads skyZdepth, the width and
 * the sound pool from it.
 */
package yo.lib.yogl.effects.birds;

import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.color.ColorTransforms;
import rs.lib.display.FrameAnimation;
import rs.lib.display.TextureRegion;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.sound.SoundManager;
import rs.lib.sound.SoundPool;
import rs.lib.util.DelayTimer;
import rs.lib.view.box.RsBox;

public class BirdHost extends RsBox {

	public static final boolean MANUAL_BIRD = false;
	public static final boolean START_100_PERCENT_SCALE = false;
	
	/**
	 * Null before init, after removeAll, and when init fails on a NaN size; logicTick and
	 * ctvUpdated read it without a check, so they need a successful init first.
	 */
	private ArrayList<Bird> myBirds;
	private long myLastTimeMs;

	private String myBirdType = "crow";
	public float birdsScale = 1;
	private int myBirdsMaxNumber = 20;
	public long birdsMinInterval = 1000;
	public long birdsMaxInterval = 1000;
	public float birdsPlanePercent = 0.05f;
	public long birdsPlaneTime = 1500;
	public int birdsPlaneFrame = 3;
	public float birdsDiveSpeed = 130;		
	public float birdsDiveAngle = 25;		
	public float birdsMinSpeed = 60;
	public float birdsMaxSpeed = 110;
	
	public float steeringFactorMin = 50;
	public float steeringFactorMax = 100;

	public float turnAngleMin = 30;
	public float turnAngleMax = 180;
	
	public float skyZdepth = 200;
	public float outBoxSize = 10;
	
	private float myFps = 10;
	
	// color transform the birds are lit with
	public float[] ctv = ColorTransforms.create();
	

	private long mySpawnTimeMs;
	private SoundPool mySoundPool;
	private DelayTimer myTimer;
	private TextureRegion[] myTextures;
	
	public BirdHost(TextureRegion[] textures, SoundManager soundLoader) {
		myTextures = textures;
		if(soundLoader != null) {
			mySoundPool = new SoundPool(soundLoader);
		}
	}
	
	public void init(float width, float height, float fps) {
		// the frame rate follows the display scale, the fps argument is not used
		myFps = (40f / Logger.minScale);
		// With Logger.minScale at 2 the rate is 20 fps, so the timer fires every 1000 / 20 = 50
		// ms.
		myTimer = new DelayTimer((long)(1000/myFps));
		myTimer.onTick.addListener(tick);
		
		if(myBirds != null) {
			Logger.logSevere("BirdsNest.Init(), already initialized");
			return;
		}
		// The size is applied before the NaN check; on NaN the host disposes itself and myBirds
		// stays null, so play and tick calls return early.
		setSize(width, height);
		if(Float.isNaN(width) || Float.isNaN(height)) {
			Logger.logSevere("BirdsNest.Init(), width or height instanceof Float.NaN");
			dispose();
			return;
		}
		
		// The scale is applied once for each successful init, e.g. 10 * 1.5 = 15.
		outBoxSize *= birdsScale;
		myBirds = new ArrayList<Bird>();
		mySpawnTimeMs = randomiseSpawnTimeMs();
		myLastTimeMs = System.currentTimeMillis();
	}

	@Override
	protected void doBeforeChildrenDispose() {
		// Birds are disposed and the tick listener is detached before children go, so no tick
		// reaches a disposed bird.
		removeAll();
		if(myTimer != null) {
			myTimer.onTick.removeListener(tick);
			myTimer.stop();
		}
		if(mySoundPool != null) {
			mySoundPool.dispose();
		}
	}
	
	@Override
	protected void doContentPlay(boolean isPlay) {
		if(myBirds == null)
			return;
		if(isPlay) {
			// Resetting the reference time keeps the paused interval out of the spawn countdown.
			myLastTimeMs = System.currentTimeMillis();
			myTimer.start();
		}
		else {
			myTimer.stop();
		}
		if(myBirds == null) {
			Logger.logSevere("BirdHost.doContentPlay(), myBirds is null");
			return;
		}
		int n = myBirds.size();
		for(int i=0;i<n;i++) {
			myBirds.get(i).setPlay(isPlay);
		}
	}
	
	
	@Override
	protected void doLayout() {
		// A relayout throws the flock away; birds respawn one by one on the fresh countdown.
		removeAll();
		myBirds = new ArrayList<Bird>();
		mySpawnTimeMs = randomiseSpawnTimeMs();
		myLastTimeMs = System.currentTimeMillis();
	}

	
	public void logicTick()
	{
		// The countdown only advances while the flock is below its maximum. With a 1000 ms
		// countdown and 50 ms ticks, the 20th tick reaches exactly 0, and the 21st goes below 0
		// and spawns.
		if(myBirds.size() < myBirdsMaxNumber) {
			long nowMs = System.currentTimeMillis();
			long deltaMs = nowMs - myLastTimeMs;
			myLastTimeMs += deltaMs;
			mySpawnTimeMs -= deltaMs; 
			if(mySpawnTimeMs < 0) {
				spawnBird();
				mySpawnTimeMs = randomiseSpawnTimeMs();
			}
		}
	}

	private void spawnBird()
	{
		FrameAnimation fa = new FrameAnimation(myTextures);
		// Uses the count before this bird is added, so the third bird (size 2) is named "bird_21".
		fa.name = "bird_" + myBirds.size() + "" + 1;
		Bird b = new Bird(this, fa);
		b.type = myBirdType;
		// Types other than crow and seagull keep the color Bird gives them.
		if(b.type == "crow")
			b.setColor(0);
		else if(b.type == "seagull")
			b.setColor(0xfffffe);
			
		// The new bird takes the host's play state and current lighting before it is shown.
		b.setPlay(myIsPlay);
		b.updateLight();

		addChild(b.getBody());
		
		myBirds.add(b);

		b.start();
	}

	void onBirdSessionDone(Bird bird) {
		// A bird is reused through respawn unless the flock is over its maximum; then only that
		// one bird is dropped, so a lowered maximum shrinks the flock one finished session at a
		// time.
		if(myBirds.size() > myBirdsMaxNumber) {
			bird.dispose();
			int i = myBirds.indexOf(bird);
			if(i != -1)
				myBirds.remove(i);
		}
		else {
			bird.respawn();
		}
	}
	
	
	public void setBirdsMaxNumber(int value)
	{
		myBirdsMaxNumber = value;
	}
	
	/**
	 * Adds myBirdsMaxNumber birds on top of any existing ones, e.g. 3 + 20 = 23; the excess drains
	 * through onBirdSessionDone.
	 */
	public void saturate() {
		for(int i=0;i<myBirdsMaxNumber;i++) {
			spawnBird();
		}
	}
	
	public float getFps() {
		return myFps;
	}

	private EventListener tick = new EventListener() {
		@Override
		public void onEvent(Event event) {
			logicTick();
			
			if (myBirds == null) {
				Logger.logSevere("myBirds missing");
				return;
			}
					
			int n = myBirds.size();
			for(int i=0;i<n;i++) {
				Bird b = myBirds.get(i);
				b.tick();
				// A bird found disposed after its tick is taken as removed from the list, so i and
				// n step back to avoid skipping the bird that moved into slot i.
				if(b.disposed) {
					n--;
					i--;
				}
			}
		}
	};
	
	private void removeAll()
	{
		if(myBirds == null)
			return;
			
		int n = myBirds.size();
		for(int i=0;i<n;i++) {
			myBirds.get(i).dispose();
		}
		// Callers that keep running must install a new list.
		myBirds = null;
	}


	private long randomiseSpawnTimeMs()
	{
		// Result lies in [min, max - 1] when max > min; with 1000 and 3000 it is 1000 + floor(2000
		// * r), so 1000..2999. Equal bounds give exactly the minimum.
		return birdsMinInterval + (long)Math.floor((birdsMaxInterval - birdsMinInterval) * Math.random());
	}

	public void setBirdType(String type)
	{
		// Only birds spawned later get the new type.
		if(myBirdType == type)
			return;

		myBirdType = type;
	}

	/**
	 * Call after changing ctv so live birds pick up the new light.
	 */
	public void ctvUpdated()
	{
		int n = myBirds.size();
		for(int i=0;i<n;i++) {
			myBirds.get(i).updateLight();
		}
	}

	public SoundPool getSoundPool() {
		return mySoundPool;
	}
}
