/*
 * Resolves visibility in order of preference: an interpolated value, then the raw reading, then an
 * estimate derived from the sky's precipitation, mist and cloud cover. interpolate() fills
 * myInterpolated and calls validate(), so the blended value wins over raw. The result lands in
 * this object's own Visibility state. The sky passed in is shared and read at every validation.
 */
package yo.lib.model.weather.model.part;

import yo.lib.model.weather.cwf.Cwf;

public class SmartVisibility extends Visibility {
	private static float DEFAULT_EXPLICIT_MIST_VISIBILITY_M = 2000f;
	public Visibility raw = new Visibility();
	public Visibility myInterpolated;
	private WeatherSky mySky;
	
	public SmartVisibility(WeatherSky sky) {
		raw.clear();
		myInterpolated = new Visibility();
		myInterpolated.clear();
		mySky = sky;
	}
	
	@Override
	public void clear() {
		super.clear();
		raw.clear();
		myInterpolated.clear();
	}
	
	public void set (SmartVisibility source) {
		super.set(source);
		myInterpolated.set(source.myInterpolated);
		raw.set(source.raw);
	}

	public void validate () {
		if (myInterpolated.isProvided()) {
			set(myInterpolated);
			return;
		}
		if (raw.isProvided()) {
			String clouds = mySky.clouds.getValue();
			// Under mostly cloudy skies a raw distance is capped at 4500; if no distance is given,
			// the default for that cloud type is used.
			if ("mostlyCloudy".equals(clouds)) {
				float distance = raw.getDistance();
				if (!Float.isNaN(distance)) {
					distance = Math.min(distance, 4500);
				} else {
					distance = Cwf.DEFAULT_MOSTLY_CLOUDY_VISIBILITY_M;
				} 
				
				setDistance(distance);
			} else {
				set(raw);
			}
			return;
		}
		float distance = autoVisibility();
		// No estimate is available, so the result is unlimited rather than missing.
		if (Float.isNaN(distance))
			setUnlimited(true);
		else
			setDistance(distance);
	}
	
	public void interpolate(SmartVisibility v2, float q) {
		float d1 = getDistance();
		float d2 = v2.getDistance();
		// Two unlimited ends stay unlimited; with only one, the unlimited end counts as a fixed
		// large distance.
		if (isUnlimited() && v2.isUnlimited()) {
			myInterpolated.setUnlimited(true); // this value will be translated as "unlimited" 			
			return;
		}
		if (isUnlimited()) d1 = Cwf.VISIBILITY_UNLIMITED_DISTANCE;
		if (v2.isUnlimited()) d2 = Cwf.VISIBILITY_UNLIMITED_DISTANCE;
		
		// Linear blend: d1 = 1000, d2 = 5000 and q = 0.25 give 2000.
		float d = d1 + q * (d2 - d1);
		myInterpolated.setDistance(d);
		validate();
	}
	
	private float autoVisibility() {
		if (mySky == null || mySky.error != null) return Float.NaN;

		// Precipitation comes first, then explicit mist, then cloud cover; the first non-NaN
		// result wins.
		Float distance = findPrecipitationVisibility();
		if (!Float.isNaN(distance)) {
			return distance;
		}
		
		Float m = findExplicitMistVisibility();
		if (!Float.isNaN(m)) {
			return m;
		}
		
		String tile = mySky.clouds.getValue();
		if ("mostlyCloudy".equals(tile)) {
			return Cwf.DEFAULT_MOSTLY_CLOUDY_VISIBILITY_M;
		}
		if ("overcast".equals(tile)) {
			return Cwf.DEFAULT_OVERCAST_VISIBILITY_M;
		}
		
		
		return Float.NaN;
	}
	
	private float findPrecipitationVisibility() {
		Precipitation p = mySky.precipitation;
		String mode = p.mode;
		// Only an explicit "no" short-circuits; other modes fall through to the intensity checks.
		if ("no".equals(mode)) {
			return Float.NaN;
		}
		String intensity = p.intensity;
		if ("light".equals(intensity)) {
			return 8000;
		}
		if ("regular".equals(intensity)) {
			return 4000;
		}
		if ("heavy".equals(intensity)) {
			if ("rain".equals(mode)) {
				return 1000;
			} else {
				return 1000;
			}
		}
		return Float.NaN;
	}
	
	private float findExplicitMistVisibility() {
		String type = mySky.mist.type;
		if (type == null) return Float.NaN;
		if ("fog".equals(type)) return 500;
		if (type == "haze") return 2000;
		return DEFAULT_EXPLICIT_MIST_VISIBILITY_M;
	}
}
