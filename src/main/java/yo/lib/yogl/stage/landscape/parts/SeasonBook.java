/*
 * Base for parts whose look depends on the season. A stage model change covering the day, or
 * everything, reaches the doPossibleSeasonChange hook that subclasses override. resolveSeasonId
 * gives the day's season translated into the landscape's climate, and content containers are not
 * created automatically for these parts.
 */
package yo.lib.yogl.stage.landscape.parts;

import rs.lib.Logger;

import yo.lib.model.location.climate.ClimateUtil;
import yo.lib.yogl.stage.IHitPointChecker;
import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public abstract class SeasonBook extends LandscapePart implements IHitPointChecker {
	
	public String assetsDir = null;

	protected String mySeasonId = null;

	public SeasonBook(String name) {
		this(name, null);
	}

	public SeasonBook(String inname, String inid) {
		super(inname, inid);
		myIsAutoContentContainer = false;
	}

	protected void doStageModelChange(YoStageModelDelta d) {
		// Changes that arrive while detached are logged and dropped.
		if(!myIsAttached) {
			Logger.logSevere("SeasonBook, model change event when not attached");
			return;
		}
		if(d.all || d.day) {
			onPossibleSeasonChange();
		}
	}
	private void onPossibleSeasonChange() {
		doPossibleSeasonChange();
	}
	private String resolveLandscapeSeasonId(String seasonId) {
		String key = getLandscape().getClimateId();
		// Without a climate id, or when ClimateUtil returns no mapping, the season id passes
		// through unchanged.
		if(key == null) {
			return seasonId;
		}
		String r = ClimateUtil.reflectSeasonId(ClimateUtil.DEFAULT, key, seasonId);
		if(r != null) return r;
		return seasonId;
	}	
	
	protected final String resolveSeasonId(){
		return resolveLandscapeSeasonId(getLandscape().getStageModel().momentModel.day.getSeasonId());
	}
	
	protected void doPossibleSeasonChange() {
		
	}
	
	/**
	 * Never reports a hit.
	 */
	public boolean hitTestPoint(float localX, float localY) {
		return false;
	}
}
