/*
 * Holds the sky part of a weather record: description, clouds, precipitation, mist and
 * thunderstorm, each read from and written to JSON under its own key. Besides the current clouds
 * it keeps a transient next clouds value and a transition phase. getOvercastTransitionPhase,
 * getClosestCloudsMode and getCloudModePhase blend these to report how far the sky has moved from
 * current to next. The next clouds and the phase are never read from or written to JSON; they
 * arrive only through setContent, setCloudsTransitionPhase or direct field access. clear resets
 * every part and sets the phase back to 0.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.util.CoreUtil;
import rs.lib.util.TextUtil;

import yo.lib.model.yodata.YoDataEntity;

public final class WeatherSky extends YoDataEntity {

	public SkyDescription description;
	public Clouds clouds;
	/**
	 * Target clouds of a transition; it is left out of both toJson and reflectJson.
	 */
	public transient Clouds cloudsNext;
	public Precipitation precipitation;
	public Mist mist;
	public Thunderstorm thunderstorm;
	/**
	 * Progress from clouds toward cloudsNext, where 0 means fully at clouds; nothing here clamps
	 * it.
	 */
	private float myCloudsTransitionPhase = 0f;


	public WeatherSky() {
		description = new SkyDescription();
		clouds = new Clouds();
		cloudsNext = new Clouds();
		precipitation = new Precipitation();
		mist = new Mist();
		thunderstorm = new Thunderstorm();
	}

	public void clear() {
		super.clear();
		description.clear();
		clouds.clear();
		cloudsNext.clear();
		myCloudsTransitionPhase = 0;
		precipitation.clear();
		mist.clear();
		thunderstorm.clear();
	}
	
	/**
	 * Copies every part from o, including cloudsNext and the phase; error is set to null so this
	 * sky counts as provided, while source keeps its old value.
	 */
	public void setContent(WeatherSky o) {
		super.error = null;
		description.setContent(o.description);
		clouds.setString(o.clouds);
		cloudsNext.setString(o.cloudsNext);
		setCloudsTransitionPhase(o.getCloudsTransitionPhase());
		precipitation.setContent(o.precipitation);
		mist.setContent(o.mist);
		thunderstorm.setContent(o.thunderstorm);
	}

	@Override
	public void reflectJson(JSONObject json) {
		super.reflectJson(json);
		JSONObject o;

		o = JsonUtil.getJSONObject(json, "description", false);
		description.reflectJson(o);

		o = JsonUtil.getJSONObject(json, "clouds", false);
		clouds.reflectJson(o);
		// A clouds value of "2" throws, aborting the read after description and clouds have
		// already been replaced.
		if (CoreUtil.equalsNullSafe("2", clouds.getValue())) throw new RuntimeException("unexpected clouds value, value=" + clouds.getValue());

		o = JsonUtil.getJSONObject(json, "precipitation", false);
		precipitation.reflectJson(o);

		o = JsonUtil.getJSONObject(json, "mist", false);
		mist.reflectJson(o);
		
		o = JsonUtil.getJSONObject(json, "thunderstorm", false);
		thunderstorm.reflectJson(o);
		// A thunderstorm forces clouds to "overcast", so isOvercast is true even if the JSON gave
		// another clouds value.
		if (thunderstorm.have()) {
			clouds.setValue("overcast");
		}
	}

	/**
	 * Only the persisted parts are written, so a JSON round trip loses cloudsNext and the
	 * transition phase.
	 */
	public JSONObject toJson() {
		JSONObject json = super.toJson();
		
		JsonUtil.putJSONObject(json, "description", description.toJson());
		JsonUtil.putJSONObject(json, "clouds", clouds.toJson());
		JsonUtil.putJSONObject(json, "precipitation", precipitation.toJson());
		JsonUtil.putJSONObject(json, "mist", mist.toJson());
		JsonUtil.putJSONObject(json, "thunderstorm", thunderstorm.toJson());
		
		return json;
	}
	
	public boolean isOvercast() {
		return CoreUtil.equalsNullSafe(clouds.getValue(), "overcast");
	}

	/**
	 * Lists only the parts whose isProvided is true, one per line; precipitation goes on its own
	 * lines, indented by TextUtil.indent.
	 */
	public String toString() {
		StringBuilder b = new StringBuilder();
		
		YoDataEntity e;
		
		e = description;
		if (e.isProvided()) {
			b.append("description  ");
			b.append(e);
			b.append("\n");
		}
		
		e = clouds;
		if (e.isProvided()) {
			b.append("clouds  ");
			b.append(e);
			b.append("\n");
		}
		
		e = precipitation;
		if (e.isProvided()) {
			b.append("precipitation \n");
			String s = e.toString();
			b.append(TextUtil.indent(s));
			b.append("\n");
		}
		
		e = mist;
		if (e.isProvided()) {
			b.append("mist  ");
			b.append(e.toString());
			b.append("\n");
		}
		
		e = thunderstorm;
		if (e.isProvided()) {
			b.append("thunderstorm  ");
			b.append(e.toString());
			b.append("\n");
		}

		return b.toString();
	}
	
	public void setCloudsTransitionPhase (float p) {
		myCloudsTransitionPhase = p;
	}
	
	public float getCloudsTransitionPhase() {
		return myCloudsTransitionPhase;
	}
	
	/**
	 * Weight of overcast across the transition. Example: clouds "overcast", cloudsNext not, phase
	 * 0.3 gives 1 - 0.3 = 0.7; with the sides swapped it gives 0.3.
	 */
	public float getOvercastTransitionPhase() {

		String cloudsCurrent = clouds.getValue();
		String cloudsNext = this.cloudsNext.getValue();
		
		boolean cloudsCurrentIsOvercast = CoreUtil.equalsNullSafe(cloudsCurrent, "overcast");
		boolean cloudsNextIsOvercast = CoreUtil.equalsNullSafe(cloudsNext, "overcast");
		
		// At phase 0 only the current clouds matter, so an unset next value is ignored.
		if (myCloudsTransitionPhase == 0) return cloudsCurrentIsOvercast ? 1f : 0f;
		if (!cloudsCurrentIsOvercast && !cloudsNextIsOvercast) return 0f;
		if (cloudsCurrentIsOvercast && cloudsNextIsOvercast) return 1f;
		// Exactly one side is overcast here.
		return  cloudsNextIsOvercast ? myCloudsTransitionPhase : (1 - myCloudsTransitionPhase);
		
	}
	
	/**
	 * Below phase .5 this returns the current clouds, otherwise the next; either can be null if
	 * that side has no value.
	 */
	public String getClosestCloudsMode() {

		String cloudsCurrent = clouds.getValue();
		String cloudsNext = this.cloudsNext.getValue();
		
		if (getCloudsTransitionPhase() < .5f)
			return cloudsCurrent;
		else
			return cloudsNext;
	}
	
	/**
	 * Share of the given mode: 1 - phase if it matches the current clouds (checked first, so it
	 * wins when both match), phase if only the next matches, else 0. Example: current matches,
	 * phase 0.25 gives 0.75; if cloudsNext has a null value it gives 1.
	 */
	public float getCloudModePhase (String mode) {

		String cloudsCurrent = clouds.getValue();
		String cloudsNext = this.cloudsNext.getValue();

		float phase = getCloudsTransitionPhase();
		
		boolean cloudsCurrentIsCurrentMode = CoreUtil.equalsNullSafe(cloudsCurrent, mode);
		boolean cloudsNextIsCurrentMode = CoreUtil.equalsNullSafe(cloudsNext, mode);
		
		if (cloudsCurrentIsCurrentMode) return (cloudsNext != null ? 1 - phase : 1f);
		if (cloudsNextIsCurrentMode) return phase;
		return 0;
	}

}
