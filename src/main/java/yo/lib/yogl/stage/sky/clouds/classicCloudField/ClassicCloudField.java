/*
 * Fills a sky area with drifting cloud sprites whose number follows a density per area above a
 * horizon gap, and cross-fades between a current and a next density or gap. Setters change a
 * value, clear a validity flag and call invalidate. doValidate then either rebuilds every cloud on
 * the first pass, or rebalances the cloud count, re-applies the fade phase and pushes the shared
 * colour transform. Clouds come from a cache whose first myClouds.size() slots hold the active
 * clouds, so requestCloud must be followed by addCloud, and removal goes through removeCloud. tick
 * moves each cloud sideways at a speed scaled by its pseudo-Z and wraps it across the width.
 */
package yo.lib.yogl.stage.sky.clouds.classicCloudField;

import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.IndexSequence;
import rs.lib.Range;
import rs.lib.color.ColorTransforms;
import rs.lib.display.Point2;
import rs.lib.display.TextureRegion;
import rs.lib.util.CoreUtil;
import rs.lib.util.TextUtil;
import rs.lib.view.box.RsBox;
import rs.lib.texture.TextureAtlas;

public class ClassicCloudField extends RsBox {
	private boolean myLightEnabled = false;
	private TextureAtlas myAtlas;
	/**
	 * alpha of the transition clouds in range 0-1 <br>
	 * it's inversed for UP/DOWN transition - myNextCount < myCount
	 */
	private float myTransitionPhase = 1.0f;
	/**
	 * Clouds whose alpha follows the transition phase; balanceClouds sizes it to the difference
	 * between the current and next counts, and every entry must also be in myClouds.
	 */
	private ArrayList<ClassicCumulusCloud> myTransitionClouds = new ArrayList<ClassicCumulusCloud>();
	private String myTextureNamePrefix;

	private IndexSequence myCloudRandomIndexPicker;
	private RsBox myContentBox;
	private ArrayList<ClassicCumulusCloud> myClouds;
	/**
	 * Every cloud ever created; slots 0 to myClouds.size()-1 hold the active clouds and the slots
	 * after them are free for reuse.
	 */
	private ArrayList<ClassicCumulusCloud> myCloudCache;
	/**
	 * amount of clouds per 20000 square pixels above the horizon gap
	 */
	private float myDensity = 0.5f;
	private float myHorizonGap = 0;

	private float myNextDensity = 0.5f;
	private float myNextHorizonGap = 0;

	private Range myZRange;
	private int myCount = 0;
	private int myNextCount = 0;
	private float mySpeed = -12;
	private float myMaxCloudHeight = 400;
	/**
	 * Product of scale and z set by coupleScaleAndZ, so a cloud at that z gets exactly that scale.
	 */
	private float myIdentityScaleZ = 1;
	/**
	 * Dirty flags read by doValidate; myIsAllValid being false forces a full rebuild on the next
	 * validation.
	 */
	private boolean myIsAllValid = false;
	private boolean myIsTransitionValid = false;
	private boolean myIsCloudCountValid = false;
	private boolean myIsColorTransformValid = false;
	private float[] myColorTransformVector = ColorTransforms.create();
	public boolean debugLayout = false;
	private Point2 myTempPoint = new Point2();
	private AmelieClouds myAmelieClouds;

	public ClassicCloudField (TextureAtlas atlas, String textureName, int variantCount) {
		myAtlas = atlas;
		myTextureNamePrefix = textureName;
		myCloudRandomIndexPicker = new IndexSequence(variantCount, variantCount, variantCount);
		name = "ClassicCloudField";
		myContentBox = new RsBox();
		addChild(myContentBox);
		myClouds = new ArrayList<ClassicCumulusCloud>();
		myCloudCache = new ArrayList<ClassicCumulusCloud>();
		myZRange = new Range(1000, 20000);
		myAmelieClouds = new AmelieClouds(this);
	}

	@Override
	protected void doDispose ()
	{
		myAmelieClouds.dispose();

		int len = myClouds.size();
		for (int i = 0; i < len; i++)
		{
			myClouds.get(0).dispose();
		}

		myCloudCache.clear();
		myCloudCache = null;
		myClouds.clear();
		myClouds = null;
		myTransitionClouds.clear();
		myTransitionClouds = null;
	}

	@Override
	public void setSize (float width, float height)
	{
		// An unchanged size returns early, so the cloud set is not touched on every layout pass.
		if (myWidth == width && myHeight == height) return;
		if (Logger.debugEnabled && height < 0) Logger.failWith("height is less than zero, width=" + width + ", height=" + height);
		super.setSize(width, height);
		// The content box is taller than the field by myMaxCloudHeight, so clouds can extend above
		// the top edge.
		float fullHeight = height + myMaxCloudHeight;
		float hw = width / 2.0f;
		ArrayList<ClassicCumulusCloud> list = new ArrayList<ClassicCumulusCloud>();
		float horizonHeight = fullHeight - myHorizonGap;
		int count = computeCloudCount(myDensity, horizonHeight);
		float minY = -fullHeight;
		int len = myClouds.size();
		// remove clouds which are behind
		for (int i = 0; i < len; i++)
		{
			ClassicCumulusCloud cloud = myClouds.get(i);
			// Only clouds above the content box top are dropped, and only while enough remain to
			// keep the computed count.
			if (list.size() + count < myClouds.size() && cloud.getY() < minY)
			{
				list.add(cloud);
			}
		}
		len = list.size();
		for (int i = 0; i < len; i++)
		{
			removeCloud(list.get(i));
		}

		// Missing clouds get a random x from one cloud width left of the field to one cloud width
		// right of it, e.g. width 800 and cloud width 100 give -500 to 500.
		if (!Float.isNaN(myContentBox.getHeight()) && count > myClouds.size()) {
			int newCloudCount = count - myClouds.size();
			int i = 0;
			while (i < newCloudCount)
			{
				ClassicCumulusCloud cloud = randomizeCloud();
				addCloud(cloud);
				float maxX = (float) (-cloud.getWidth() + (cloud.getWidth() * 2 + width) * Math.random() - hw);
				float maxY = height - myContentBox.getY();
				if (maxY < 0) Logger.logSevere("yDelta < 0");
				cloud.setX(maxX);
				cloud.setY((float) (minY + maxY * Math.random()));
				i++;
			}
		}
		// The bounds are set after placement, so the pass above still used the previous box y and
		// height.
		myContentBox.setBounds(hw, height, width, fullHeight);
	}

	@Override
	protected void doValidate ()
	{
		// The first validation clears and rebuilds all clouds; later ones redo only the parts
		// whose flags were cleared.
		if (!myIsAllValid) {
			myIsAllValid = true;
			totalUpdate();
		}
		else {
			// A count change also re-applies phase and colour, since added or reused clouds need
			// both.
			if (!myIsCloudCountValid) {
				myIsCloudCountValid = true;
				balanceClouds();
				reflectTransitionPhase();
				updateLight();
			}
			else if (!myIsTransitionValid) {
				myIsTransitionValid = true;
				reflectTransitionPhase();
			}
			if (!myIsColorTransformValid) {
				myIsColorTransformValid = true;
				updateLight();
			}
		}
	}

	/**
	 * Phase runs from 0 to 1 and is applied as alpha at the next validation; an equal value is
	 * ignored.
	 */
	public void setTransitionPhase (float v)
	{
		if (myTransitionPhase == v) return;
		myTransitionPhase = v;
		myIsTransitionValid = false;
		invalidate();
	}

	private void totalUpdate ()
	{
		clear();
		balanceClouds();
		reflectTransitionPhase();
		updateLight();
	}

	private void clear ()
	{
		int len = myClouds.size();
		for (int i = 0; i < len; i++)
		{
			// Always takes index 0 because removeCloud shrinks myClouds on each pass while len
			// stays fixed.
			removeCloud(myClouds.get(0));
		}
		myTransitionClouds.clear();
		myCount = 0;
		myNextCount = 0;
	}

	private void balanceClouds ()
	{
		// Both counts use the content box height from the last setSize.
		float horizonHeight = myContentBox.getHeight() - myHorizonGap;
		int count = computeCloudCount(myDensity, horizonHeight);
		horizonHeight = myContentBox.getHeight() - myNextHorizonGap;
		int nextCount = computeCloudCount(myNextDensity, horizonHeight);
		// Nothing changes when neither count changed, so repeated validations keep the same
		// clouds.
		if (myCount == count && myNextCount == nextCount) return;

		myCount = count;
		myNextCount = nextCount;
		int maxCount = Math.max(count, nextCount);
		// E.g. count 10 and next 6 give maxCount 10 and transitionCount 4: ten clouds exist and
		// four of them fade.
		int transitionCount = maxCount - Math.min(count, nextCount);

		// remove from transition list the clouds which are fully visible already
		int len = myTransitionClouds.size();
		for (int i = 0; i < len; i++)
		{
			ClassicCumulusCloud cloud = myTransitionClouds.get(i);
			if (!myClouds.contains(cloud)) throw new IllegalStateException("cloud is missing in myClouds");
			// Opaque clouds are done fading and leave the list; i and len step back so the shifted
			// element is not skipped.
			if (cloud.getAlpha() == 1)
			{
				myTransitionClouds.remove(i);
				i--;
				len--;
			}
		}

		// remove from clouds list and from ClassicCloudField
		int removeCount = Math.max(0, myClouds.size() - maxCount);
		len = myTransitionClouds.size();
		for (int i = 0; i < len && removeCount != 0; i++)
		{
			ClassicCumulusCloud cloud = myTransitionClouds.remove(myTransitionClouds.size() - 1);
			if (!myClouds.contains(cloud)) throw new RuntimeException("cloud is missing in myClouds");
			removeCloud(cloud);
			removeCount--;
			cloud.setAlpha(1);
		}
		if (removeCount > myClouds.size()) throw new RuntimeException("Unexpected removeCount=" + removeCount + ", myClouds.size()=" + myClouds.size());
		for (int i = 0; i < removeCount; i++)
		{
			removeCloud(myClouds.get(myClouds.size() - 1));
		}

		// New clouds use the gap of whichever state has more clouds, since the extra clouds belong
		// to that state.
		float newCloudHorizonGap = (myCount > myNextCount) ? myHorizonGap : myNextHorizonGap;
		if (maxCount > myClouds.size()) {
			int newCloudCount = maxCount - myClouds.size();
			int i = 0;
			while (i < newCloudCount)
			{
				ClassicCumulusCloud cloud = randomizeCloud();
				addCloud(cloud);
				float maxX = (float) (-cloud.getWidth() + (myWidth + cloud.getWidth() * 2) * Math.random()) - myWidth / 2;
				// y falls between minus the content height and -(gap + cloud height), keeping y
				// plus cloud height at or below -gap.
				float maxY = (float) ((-newCloudHorizonGap - cloud.getHeight()) - (myContentBox.getHeight() - newCloudHorizonGap - cloud.getHeight()) * Math.random());
				cloud.setX(maxX);
				cloud.setY(maxY);
				// New clouds fill the transition list first, so freshly added clouds are the ones
				// that fade.
				if (myTransitionClouds.size() < transitionCount) {
					myTransitionClouds.add(cloud);
				}
				i++;
			}
		}

		if (myTransitionClouds.size() < transitionCount) {
			int addCount = transitionCount - myTransitionClouds.size();
			int i = 0;
			while (i < addCount)
			{
				// Remaining slots take the first non-transition cloud scanning from a random index
				// with wraparound, e.g. size 8 and index 6 check 6, 7, 0, 1 and onward; if every
				// cloud is already in the list, nothing is added.
				int index = (int) (myClouds.size() * Math.random());
				len = myClouds.size();
				for (int j = 0; j < len; j++)
				{
					ClassicCumulusCloud cloud = myClouds.get((index + j) % len);
					if (!myTransitionClouds.contains(cloud))
					{
						myTransitionClouds.add(cloud);
						break;
					}
				}
				i++;
			}
		}

	}

	private float randomizeZ ()
	{
		// Uniform pick in [start, end), 1000 to 20000 with the default range.
		float z = myZRange.getStart() + (float) Math.random() * (myZRange.getEnd() - myZRange.getStart());
		return z;
	}

	private ClassicCumulusCloud randomizeCloud ()
	{
		ClassicCumulusCloud cloud = requestCloud();
		if (cloud == null) throw new IllegalStateException("Cloud was not generated");
		cloud.setAlpha(1);
		cloud.setVisible(true);
		cloud.setPseudoZ(randomizeZ());
		return cloud;
	}

	private void reflectTransitionPhase ()
	{
		float transitionPhase = myTransitionPhase;
		// Falling counts fade the transition clouds out: phase 0.25 with count 10 and next 6 gives
		// alpha 0.75.
		if (myNextCount < myCount) transitionPhase = 1 - transitionPhase;
		int len = myTransitionClouds.size();
		boolean show = transitionPhase != 0;

		for (int i = 0; i < len; i++)
		{
			ClassicCumulusCloud cloud = myTransitionClouds.get(i);
			cloud.setAlpha(transitionPhase);
			// A hidden cloud is shown once its alpha is non-zero and gets the current colour
			// transform.
			if (show && !cloud.isVisible())
			{
				cloud.setVisible(true);
				cloud.setColorTransform(myColorTransformVector);
			}
		}
	}

	private int computeCloudCount (float density, float horizonHeight)
	{
		if (density == 0) return 0;
		if (Float.isNaN(density))
		{
			Logger.logSevere("MaggieCloudField.createClouds(), density is NaN");
			return 0;
		}
		// E.g. width 800, horizon height 500 and density 0.5 give 800*500/20000*0.5 = 10 clouds;
		// the cast truncates toward zero.
		return (int) (myWidth * horizonHeight / 20000 * density);
	}

	private void addCloud (ClassicCumulusCloud cloud)
	{
		myContentBox.addChild(cloud);
		myClouds.add(cloud);
	}

	private void removeCloud (ClassicCumulusCloud cloud)
	{
		// The cloud must be in myClouds. It then swaps into cache slot myClouds.size(), the first
		// free slot after removal, and the active cloud there takes its old slot, keeping active
		// clouds at the front.
		int sourceIndex = myClouds.indexOf(cloud);
		myClouds.remove(sourceIndex);
		// move the cloud to the first free slot of the cache
		int cacheSourceIndex = myCloudCache.indexOf(cloud);
		int cachebbeginningOfList = myClouds.size();
		myCloudCache.set(cacheSourceIndex, myCloudCache.get(cachebbeginningOfList));
		myCloudCache.set(cachebbeginningOfList, cloud);

		myContentBox.removeChild(cloud);
		int index = myTransitionClouds.indexOf(cloud);
		if (index < 0) return;
		myTransitionClouds.remove(index);
	}

	private ClassicCumulusCloud requestCloud ()
	{
		ClassicCumulusCloud cloud;
		int count = myClouds.size();
		// Slot myClouds.size() is the first free cloud; until addCloud grows myClouds, another
		// request returns the same cloud.
		if (myCloudCache.size() > count) {
			cloud = myCloudCache.get(count);
			cloud.setVisible(true);
		}
		else
		{
			cloud = createCloud();
			cloud.name = "cloud_" + (myCloudCache.size() + 1);
			myCloudCache.add(cloud);
		}

		cloud.setColorTransform(myColorTransformVector);
		return cloud;
	}

	private ClassicCumulusCloud createCloud ()
	{
		// The texture name is the prefix plus the index as two digits; a missing texture yields
		// null.
		int index = myCloudRandomIndexPicker.next();
		String texName = myTextureNamePrefix + TextUtil.twoDigits(index);
		TextureRegion texture = myAtlas.createTextureRegion(texName);
		if (texture == null)
		{
			Logger.logSevere("ClassicCloudField.createCloud(), texture is null, skipped");
			return null;
		}
		return new ClassicCumulusCloud(this, texture);
	}

	public AmelieClouds getAmelieClouds ()
	{
		return myAmelieClouds;
	}

	public void tick (float timeDelta)
	{
		int len = myClouds.size();
		for (int i = 0; i < len; i++)
		{
			ClassicCumulusCloud cloud = myClouds.get(i);
			tickCloud(cloud, timeDelta);
		}
	}

	private void tickCloud (ClassicCumulusCloud cloud, float timeDelta)
	{
		// Speed is per second and scaled by pseudo-Z: speed -12, 500 ms and scale 0.5 move -3
		// units.
		float speed = mySpeed * (timeDelta / 1000) * getScaleForZ(cloud.getPseudoZ());
		float newX = cloud.getX() + speed;

		// A cloud fully past the left edge re-enters at the right edge, and one past the right
		// edge re-enters just left of the left edge, so either sign of speed wraps.
		if (cloud.getX() + cloud.getWidth() + speed < -myWidth / 2)
		{
			newX = myWidth / 2;
		}
		else if (cloud.getX() + speed > myWidth / 2)
		{
			newX = -myWidth / 2 - cloud.getWidth();
		}

		if (newX != cloud.getX())
		{
			cloud.setX(newX);
		}
	}

	public float getScaleForZ (float z)
	{
		// E.g. coupleScaleAndZ(1, 2000) stores 2000, so z 4000 gives scale 0.5.
		return myIdentityScaleZ / z;
	}

	public void coupleScaleAndZ (float scale, float z)
	{
		myIdentityScaleZ = scale * z;
	}

	public ArrayList<ClassicCumulusCloud> getClouds ()
	{
		return myClouds;
	}

	public float getSpeed ()
	{
		return mySpeed;
	}

	public void setSpeed (float value)
	{
		if (mySpeed == value) return;
		mySpeed = value;
	}

	public void setHorizonGap (float value)
	{
		if (myHorizonGap == value) return;
		myHorizonGap = value;
		myIsCloudCountValid = false;
		invalidate();
	}

	public void setDensity (float value)
	{
		// Accepts 0 to 1.5 inclusive; NaN passes this check and computeCloudCount then yields zero
		// clouds.
		if (!(value < 0) && !(value > 1.5))
		{
			if (myDensity == value) return;
			myDensity = value;
			myIsCloudCountValid = false;
			invalidate();
		}
		else
		{
			Logger.logSevere("Illegal argument value, density = " + value);
		}
	}

	public void setNextHorizonGap (float value)
	{
		if (myNextHorizonGap == value) return;
		myNextHorizonGap = value;
		myIsCloudCountValid = false;
		invalidate();
	}

	public void setNextDensity (float value)
	{
		if (!(value < 0) && !(value > 1.5))
		{
			if (myNextDensity == value) return;
			myNextDensity = value;
			myIsCloudCountValid = false;
			invalidate();
		}
		else
		{
			Logger.logSevere("Illegal argument value, density = " + value);
		}
	}

	public void setZRange (Range value)
	{
		// No invalidation: a new range only affects clouds created later.
		if (CoreUtil.equalsNullSafe(myZRange, value)) return;
		myZRange = value;
	}

	private void updateLight ()
	{
		int len = myClouds.size();
		for (int i = 0; i < len; i++)
		{
			ClassicCumulusCloud cloud = myClouds.get(i);
			cloud.setColorTransform(myColorTransformVector);
		}
	}

	public float[] getColorTransformVector ()
	{
		// Callers edit this shared array and then call invalidateColorTransform to push it to the
		// clouds.
		return myColorTransformVector;
	}

	@Override
	public void invalidateColorTransform ()
	{
		myIsColorTransformValid = false;
		invalidate();
	}

	public boolean isLightEnabled ()
	{
		return myLightEnabled;
	}

	public void setLightEnabled (boolean value)
	{
		myLightEnabled = value;
		// Re-applies the colour transform at once rather than at the next validation.
		updateLight();
	}

	public TextureAtlas getAtlas ()
	{
		return myAtlas;
	}
}
