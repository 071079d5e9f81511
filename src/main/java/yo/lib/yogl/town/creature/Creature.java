/*
 * Base landscape actor for town creatures, with an armature body, a walk speed, tap handling and
 * lighting. The context sets the projector and landscape. The body must be set with setBody before
 * the creature is added to a landscape, since doAdded recolours it. Speed, scale, direction and
 * the animation factors set the x and z speeds and the body's animation time scale. While added,
 * the creature listens to the stage model so that light changes recolour the body. A tap calls
 * doTap for subclasses, and makeTapSound plays a random tap sound panned and faded by screen
 * position and depth.
 */
package yo.lib.yogl.town.creature;

import rs.lib.Logger;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.display.TouchInputEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.event.Signal;
import rs.lib.sound.SoundPool;
import rs.lib.util.RandomUtil;
import rs.lib.actor.ActorEvent;
import rs.lib.view.box.TapListener;

import yo.lib.model.weather.model.MomentWeather;
import yo.lib.yogl.stage.landscape.LandscapeActor;
import yo.lib.yogl.stage.model.YoStageModelDelta;
import yo.lib.yogl.town.street.StreetLife;

public class Creature extends LandscapeActor {
	
	public static final String EVENT_EXIT = "exit";
	
	protected static int ourNameCounter = 0;

	public Signal onExit;
	public boolean profileProjection;
	public boolean autoDisposeOnExit;

	protected StreetLife myStreetLife;
	protected ArmatureBody myBody;
	protected MomentWeather myTestWeather;
	
	protected float mySpeed = 1;
	private float myPreferredSpeed = Float.NaN;
	
	public float targetSpeed = Float.NaN;
	public float acceleration = Float.NaN;
	
	public float animationXSpeed = 1;
	public float animationZSpeed = 1; // specifies how much the zSpeed differs from xSpeed when motion in Z direction
	
	protected float myIdentityScale = 1;
	
	public String[] tapSoundNames;
	public float tapVolumeFactor = 0.1f;
	
	protected Point2 myTempPoint = new Point2();
	
	private TapListener myTapListener;
	
	public float vectorScale;
	
	private TapListener.Handler onTap = new TapListener.Handler() {
		public void handle (TouchInputEvent e) {
			doTap(e);
		}
	};
	
	private EventListener handleStageModelChange = new EventListener() {
		public void onEvent (Event e) {
			onStageModelChange((ObjectEvent)e);
		}
	};
	
	public Creature (CreatureContext context) {
		super(null, new DisplayObjectContainer());
		
		onExit = new Signal();
		profileProjection = false;
		autoDisposeOnExit = false;
		
		myTapListener = new TapListener();
		
		setInteractive(true);
		
		// Street life supplies both projector and landscape; a landscape given directly in the
		// context replaces the street one.
		if (context.streetLife != null) {
			myStreetLife = context.streetLife;
			setProjector(myStreetLife.projector);
			setLandscape(myStreetLife.getLandscape());
		}
		if (context.landscape != null) setLandscape(context.landscape);
		
		if (context.weather != null) myTestWeather = context.weather;
		
		setZOrderUpdateEnabled(true);
	}
	
	@Override
	protected void doDispose () {
		if (isDisposed()) {
			Logger.logSevere("Creature.dispose(), already disposed, skipped");
			return;
		}
		
		// The creature leaves its parent before its script and body are released.
		if (parent != null) parent.removeChild(this);
		
		if (myScript != null) {
			if (myScript.isRunning()) myScript.cancel();
			myScript = null;
		}
		
		if (myBody == null) {
			Logger.logSevere("myBody is null unexpectedly");
			return;
		}
		
		myBody.dispose();
		myBody = null;
		
		super.doDispose();
	}
	
	@Override
	protected void doAdded () {
		super.doAdded();
		
		// The listener is only added when there is a landscape, which matches the removal in
		// doRemoved.
		if (myLandscape != null) myLandscape.getStageModel().onChange.addListener(handleStageModelChange);
		
		autoSizeAndHitArea();
		
		myTapListener.attach(this, onTap);
		
		updateLight();
	}
	
	@Override
	protected void doRemoved () {
		if (myLandscape != null) myLandscape.getStageModel().onChange.removeListener(handleStageModelChange);
		
		myTapListener.detach();
		
		super.doRemoved();
	}
	
	protected void onStageModelChange (ObjectEvent event) {
		if (isDisposed()) return;
		
		// Only full or light changes recolour the body.
		YoStageModelDelta delta = (YoStageModelDelta)event.payload;
		if (delta.all || delta.light) updateLight();
	}
	
	public void setBody (ArmatureBody body) {
		myBody = body;
	}
	
	public ArmatureBody getBody () {
		return myBody;
	}
	
	public void setSpeed (float speed) {
		if (mySpeed == speed) return;
		
		mySpeed = speed;
		updateTimeScale();
	}
	
	public float getSpeed () {
		return mySpeed;
	}
	
	@Override
	public void setDirection (int value) {
		super.setDirection(value);
		updateZSpeed();
	}
	
	public void setPreferredSpeed (float value) {
		// This class only stores the value; it does not change mySpeed.
		if (myPreferredSpeed == value) return;
		myPreferredSpeed = value;
	}
	
	public float getPreferredSpeed () {
		return myPreferredSpeed;
	}

	private void updateTimeScale () {
		// Example: speed 2, animationXSpeed 1, scale -0.5 and Logger.minScale 1 give 2*1/0.5/1 =
		// 4; the abs means a mirrored creature never gets a negative time scale.
		float value = mySpeed * animationXSpeed / Math.abs(getScale()) / Logger.minScale;
		myBody.setTimeScale(value);
	}
	
	@Override
	public void setScale (float s) {
		// Both velocities and the animation rate depend on scale, so all three are recomputed.
		super.setScale(s);
		
		updateXSpeed();
		updateZSpeed();
		
		updateTimeScale();
	}
	
	public void setIdentityScale (float identityScale) {
		if (myIdentityScale == identityScale) return;
		
		myIdentityScale = identityScale;
		setScale(identityScale);
	}
	
	public float getIdentityScale () {
		return myIdentityScale;
	}
	
	public void updateXSpeed () {
		// Screen x velocity shrinks with depth scale and takes its sign from the direction.
		xSpeed = getSpeed() * getZScale() * getDirectionSign();
	}
	
	public void updateZSpeed () {
		// The z velocity ignores depth scale and is scaled by animationXSpeed / animationZSpeed.
		zSpeed = getSpeed() * animationXSpeed / animationZSpeed * getDirectionSign();
	}
	
	protected void updateLight () {
		if (myLandscape == null) return;

		// Depth in meters selects the stage colour transform for that distance.
		float distance = getZ() / myLandscape.pixelsPerMeter;
		float[] ctm = myBody.display.requestColorTransform();
		myLandscape.getStageModel().findColorTransform(ctm, distance);
		myBody.display.applyColorTransform();
	}
	
	public void exited () {
		// Either disposes the creature or notifies onExit listeners, never both.
		if (autoDisposeOnExit) {
			dispose();
		}
		else onExit.dispatch(new ActorEvent(EVENT_EXIT, this));
	}
	
	public StreetLife getStreetLife () {
		return myStreetLife;
	}
	
	protected void makeTapSound () {
		if (myLandscape == null) return;
		
		SoundPool soundPool = myLandscape.getYoStage().getSoundPool();
		if (soundPool == null || tapSoundNames == null) return;
		
		// Sound names are looked up under "yolib/".
		SoundPool.Handle sound = soundPool.obtain("yolib/" + RandomUtil.pickRandom(tapSoundNames));
		
		// Maps screen x across the landscape width to the range -1..1, so x at a quarter of the
		// width gives -0.5.
		float pan = 2 * getScreenX() / myLandscape.getWidth() - 1;
		float vol = tapVolumeFactor * 4;
		// Volume falls with the square of depth: the default factor 0.1 gives 0.4, and
		// identityVolumeZ 100 at z 200 scales that by 0.25 to 0.1.
		if (myStreetLife != null && !Float.isNaN(myStreetLife.identityVolumeZ)) {
			vol *= (myStreetLife.identityVolumeZ * myStreetLife.identityVolumeZ) / (myZ * myZ);
		}
		
		// Pan and volume are clamped to their valid ranges before playing.
		sound.pan = Math.min(1, Math.max(-1, pan));
		sound.volume = Math.min(1, Math.max(0, vol));
		
		sound.play();
	}
	
	// override this method
	protected void doTap (TouchInputEvent e) { 
	
	}
}
