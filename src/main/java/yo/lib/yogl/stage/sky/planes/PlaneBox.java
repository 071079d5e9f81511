/*
 * Sky layer that owns the planes and keeps them only while the sky model is not covered with
 * clouds. While its content plays, it spawns new planes on a 60 s timer, and it passes lighting
 * changes on to each plane. When planes become visible, saturation is flagged and deferred to the
 * next doLayout, which places planes mid-flight so the sky does not start empty. Planes add and
 * remove themselves from myPlanes through planeAdded and planeRemoved, which Plane's constructor
 * and dispose call.
 */
package yo.lib.yogl.stage.sky.planes;

import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.Range;
import rs.lib.display.DisplayObject2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.texture.TextureAtlas;
import rs.lib.util.DelayTimer;
import rs.lib.util.RandomUtil;

import yo.lib.yogl.stage.model.YoStageModelDelta;
import yo.lib.yogl.stage.model.light.SunlightColorInterpolator;
import yo.lib.yogl.stage.sky.Sky;
import yo.lib.yogl.stage.sky.SkyPartBox;
import yo.lib.yogl.stage.sky.model.SkyModelDelta;

public class PlaneBox extends SkyPartBox {

	public TextureAtlas atlas;
	
	private boolean myArePlanesVisible = false;
	private boolean myIsSaturatePending = false;
	private ArrayList<Plane> myPlanes = new ArrayList<Plane>();
	private PlaneEesGenerator myEesGenerator = new PlaneEesGenerator(this);
	private DelayTimer mySpawnTimer;
	private SunlightColorInterpolator mySunlightColorInterpolator = new SunlightColorInterpolator();
	
	private EventListener tickSpawn = new EventListener() {
		@Override
		public void onEvent (Event event) {
			// With more than one plane alive a tick spawns a plane with chance 0.25; otherwise
			// every tick spawns one.
			float prop = getPlaneTickGenerationProbability();
			if (Math.random() >= prop)
				return;
			spawnPlane();
		}
	};
	
	public PlaneBox (Sky sky) {
		super(sky);
		myEesGenerator.setAngle(new Range(2, 5));
		
		mySpawnTimer = new DelayTimer(60000);
	}

	@Override
	protected void doSkyChange(ObjectEvent e) {
		SkyModelDelta delta = (SkyModelDelta)e.payload;
		boolean arePlanesVisibleNew = toShowPlanes();
		if (myArePlanesVisible != arePlanesVisibleNew) {
			myArePlanesVisible = arePlanesVisibleNew;
			if (!arePlanesVisibleNew) {
				removeAll();
			}
			else {
				myIsSaturatePending = true;
				invalidate();
			}
		}
		if (!arePlanesVisibleNew)
			return;
		
		YoStageModelDelta stageDelta = delta.stageDelta;
		if (stageDelta == null)
			return;
		
		// Only stage changes flagged as all, air or light retint the planes.
		if (stageDelta.all || stageDelta.air || stageDelta.light) {
			updateLight();
		}
	}
	
	private boolean toShowPlanes () {
		return !getSkyModel().isCoveredWithClouds();
	}

	private void updateLight () {
		for (int i = 0; i < myPlanes.size(); i++) {
			myPlanes.get(i).updateLight();
		}
	}
	
	@Override
	public void doStageAdded () {
		super.doStageAdded();
		// On joining a stage, any leftover planes are dropped and a fresh saturation is queued.
		myArePlanesVisible = toShowPlanes();
		myIsSaturatePending = myArePlanesVisible;
		removeAll();
		invalidate();
	}
	
	@Override
	protected void doLayout() {
		if (myIsSaturatePending) {
			myIsSaturatePending = false;
			if (myArePlanesVisible)
				saturatePlanes();
		}
	}
	
	@Override
	protected void doContentPlay(boolean flag) {
		for (int i = 0; i < myPlanes.size(); i++) {
			myPlanes.get(i).setPlay(flag);
		}
		
		// The spawn listener is added on start and removed on stop, so a paused box does not
		// spawn.
		if (flag) {
			mySpawnTimer.start();
			mySpawnTimer.onTick.add(tickSpawn);
		} else {
			mySpawnTimer.stop();
			mySpawnTimer.onTick.remove(tickSpawn);
		}
		
	}
	
	private void removeAll () {
		// Always takes index 0, because each dispose shrinks the list through planeRemoved.
		while (myPlanes.size() != 0)
			myPlanes.get(0).dispose();
	}
	
	
	void planeAdded (Plane plane) {
		myPlanes.add(plane);
	}
	
	void planeRemoved (Plane plane) {
		int i = myPlanes.indexOf(plane);
		if (i == -1) {
			Logger.logSevere("planeRemoved(), plane not found");
			return;
		}
		
		myPlanes.remove(i);
	}
	
	public int getNextPlaneIndex () {
		return myPlanes.size();
	}
	
	public void debugSpawnPlane () {
		spawnPlane();
	}
	
	private void saturatePlanes () {
		// One time in five the sky starts empty. Otherwise it gets one plane, or two with chance
		// 0.3, each at a random point of its route.
		if (Math.random() < 0.2f)
			return;
		
		int num = Math.random() < 0.3f ? 2 : 1;
		for (int i = 0; i < num; i++) {
			Plane plane = spawnPlane();
			float phase = (float)Math.random();
			plane.setPhase(phase);
		}
	}
	
	private float getPlaneTickGenerationProbability () {
		if (myPlanes.size() > 1)
			return 0.25f;
		else
			return 1;
	}
	
	private Plane spawnPlane () {
		Plane plane = new Plane(this, "JetPlane");
		// Order matters here: setPlaneScale runs updateRoute again after the trace is resized, so
		// the route is extended by the new trace width.
		plane.setEntryExitSegment(myEesGenerator.generateSegment());
		
		
		DisplayObject2 trace = plane.getTrace();
		trace.setSize((float) (100 + Math.random() * 400), trace.getHeight());
		// The final plane scale lies between 0.56 and 1.12, and the speed between 10 and 25.
		float scale = RandomUtil.randomFloat(0.4f, 0.8f);
		plane.setPlaneScale(1.4f * scale);
		plane.setSpeed((float) (10 + Math.random() * 15));
		
		plane.setPlay(true);
		
		addChild(plane.getSprite());
		
		return plane;
	}
	
	public SunlightColorInterpolator getSunlightColorInterpolator () {
		return mySunlightColorInterpolator;
	}
}
