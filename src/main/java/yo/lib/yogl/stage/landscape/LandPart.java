/*
 * A landscape part with a size, sky horizon level, sky level range, position and scale. doInit
 * reads the size, horizon and sky range from the landscape manifest and scales them by the
 * landscape's vector scale. Position and scale are stored even before a display object exists,
 * then copied onto it in doAttach. Size and sky changes only mark the part invalid. apply then
 * runs layout once per batch of changes.
 */
package yo.lib.yogl.stage.landscape;

import rs.lib.Range;
import rs.lib.display.DisplayObject;
import rs.lib.display.Point2;

import yo.lib.yogl.stage.landscape.parts.SpriteTreeSeasonBook;

public class LandPart extends LandscapePart {

	protected int myWidth = -1;
	protected int myHeight = -1;
	protected float myScale = 1;
	protected int myFullHeight;
	/**
	 * -1 means unset; the getter then falls back to the height.
	 */
	private int mySkyHorizonLevel = -1;
	private Range mySkyLevelRange = null;
	/**
	 * Cleared by invalidate and set again by apply, so layout runs only after a change.
	 */
	private boolean myIsValid = true;
	private int myX;
	private int myY;
    public SpriteTreeSeasonBook seasonBook;

	public LandPart(String tag) {
		super(tag);
	}
	
	@Override
	protected void doInit() {
		super.doInit();
		float vectorScale = getLandscape().getVectorScale();
		LandscapeManifest manifest = getLandscape().info.getManifest();
		// The int cast truncates: a manifest width of 801 at vector scale 1.5 gives 1201.5, stored
		// as 1201.
		int width = (int)(manifest.getWidth() * vectorScale);
		int height = (int)(manifest.getHeight() * vectorScale);
		setSize(width, height);
		setSkyHorizonLevel((int)(manifest.getHorizonLevel() * vectorScale));
		// The sky level range is optional; without one in the manifest the field stays null.
		if (manifest.getSkyLevelRange() != null) {
			Range lr = new Range(manifest.getSkyLevelRange().getMin() * vectorScale, manifest.getSkyLevelRange().getMax() * vectorScale);
			setSkyLevelRange(lr);
		}
	}
	
	/**
	 * Replays the position and scale set before attach, because the setters skip the display
	 * object while it is null.
	 */
	@Override
	protected void doAttach() {
		super.doAttach();
		DisplayObject dob = getDob();
		dob.setX(myX);
		dob.setY(myY);
		dob.setScaleX(myScale);
		dob.setScaleY(myScale);
	}
	
	public final void setSkyHorizonLevel(int value) {
		mySkyHorizonLevel = value;
		invalidate();
	}
	
	public final int getSkyHorizonLevel() {
		// Before setSkyHorizonLevel runs, or after it is given -1, the whole part height counts as
		// the horizon.
		if (mySkyHorizonLevel == -1) return myHeight;
		return mySkyHorizonLevel;
	}
	
	public final void setSkyLevelRange(Range value) {
		mySkyLevelRange = value;
		invalidate();
	}
	
	public final Range getSkyLevelRange() {
		return mySkyLevelRange;
	}
	
	public void setX(int value) {
		myX = value;
		DisplayObject dob = getDob();
		if (dob != null) dob.setX(value);
	}

	public void setY(int value) {
		myY = value;
		DisplayObject dob = getDob();
		if (dob != null) dob.setY(value);
	}

	public int getX() {
		return myX;
	}

	public int getY() {
		return myY;
	}

	public final void setSize(int width, int height) {
		myWidth = width;
		myHeight = height;
		invalidate();
	}

	public final int getWidth() {
		return myWidth;
	}

	public final int getHeight() {
		return myHeight;
	}
	
	/**
	 * An unchanged value returns early, which also skips the display object update.
	 */
	public void setScale(float value) {
		if (myScale == value) return;
		myScale = value;
		DisplayObject dob = getDob();
		if (dob == null) return;
		dob.setScaleX(value);
		dob.setScaleY(value);
	}
	
	public float getScale() {
		return myScale;
	}
	
	public void invalidate() {
		myIsValid = false;
	}

	
	/**
	 * Several setter calls before apply produce a single layout pass.
	 */
	public void apply() {
		if (myIsValid) return;
		myIsValid = true;
		layout();
	}
	
	/**
	 * Needs seasonBook to be assigned first, since the call goes straight to it.
	 */
	@Override
	public DisplayObject buildDobForKey(String key) {
		return seasonBook.buildDobForKey(key);
	}

	/**
	 * Passes this part's own scale so the projected shift matches how the part is drawn.
	 */
	public Point2 projectShiftAtDistance(float meters) {
		return myLandscape.projectShiftAtDistance(meters, myScale);
	}

	public void setFullHeight(int value) {
		if (myFullHeight == value) return;
		myFullHeight = value;
		invalidate();
	}
}
