/*
 * Tracks whether a snowman and garlands should show on the landscape, and raises a signal each
 * time either flag flips. setStageModel subscribes to the stage model's onChange and runs update
 * at once. After that, update reruns only for deltas flagged all or day. update reads the model's
 * moment, location info, season and haveFun flag, compares the moment with the NewYear timestamps,
 * and stores the results in two booleans read through getShowSnoman and toShowGarlands. dispose
 * unsubscribes and drops the model, so update must not be called after it.
 */
package yo.lib.yogl.stage.landscape.monitors;

import rs.lib.event.ObjectEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.time.TimeUtils;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.yogl.stage.model.YoStageModel;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class NewYearMonitor {
	/**
	 * When true, update forces both flags on regardless of date, season or haveFun, so each signal
	 * fires on the next update that sees a change.
	 */
	public static boolean DEBUG = false;
	private boolean myShowSnowman;
	private boolean myShowGarlands;

	public static final String EVENT_SNOWMAN_VISIBLE_CHANGE = "snowmanVisibleChange";
	/**
	 * Dispatched with a plain EVENT_SNOWMAN_VISIBLE_CHANGE event that carries no value; listeners
	 * read the new state through getShowSnoman.
	 */
	public Signal onSnowmanVisibleChange;
	public static final String EVENT_GARLANDS_VISIBLE_CHANGE = "garlandsVisibleChange";
	public Signal onGarlandsVisibleChange;

	public NewYearMonitor(YoStageModel stageModel) {
		myShowSnowman = false;
		myShowGarlands = false;
		onSnowmanVisibleChange = new Signal();
		onGarlandsVisibleChange = new Signal();
		setStageModel(stageModel);
	}

	
	/**
	 * A second call returns early because the model reference is already null.
	 */
	public void dispose(){
		if (myStageModel == null){
			return;
		}
		myStageModel.onChange.removeListener(onStageChange);
		myStageModel = null;
	}
	
	
// ==========================================================================================================
// stage
// ========================================================================================================== 	
	 private YoStageModel myStageModel;
	
	 private EventListener onStageChange = new EventListener() {
		 public void onEvent(Event event) {
			 // The stage model sends its delta as the ObjectEvent payload; deltas other than all
			 // or day skip the recomputation.
			 YoStageModelDelta delta = (YoStageModelDelta)((ObjectEvent)event).payload;
			 if (delta.all || delta.day){
				 update();
			 }
		 }
	 };

	//==========================================================================================================
	//update
	//==========================================================================================================
	public void update(){
		YoStageModel sm = myStageModel;
		// Without location info there is no CIS flag to choose the end timestamp from, so the
		// previous visibility is kept and no signal fires.
		if (sm.getLocation().getInfo() == null) return;
		
		boolean haveFun = myStageModel.haveFun();
		long date = sm.moment.getTime();
		long ldate = TimeUtils.toLocal(date, TimeUtils.getNowInZone(myStageModel.moment.getTimeZone()));
		int ldateSign = ldate < 0 ? -1 : (ldate == 0 ? 0 : 1);
		
		// CIS locations keep the decorations until CIS_NY_END rather than NY_END.
		long cisNyEnd = myStageModel.getLocation().getInfo().isCis() ? NewYear.CIS_NY_END : NewYear.NY_END;
		
		boolean snowmanAboutToBegin = TimeUtils.compareDates(date, NewYear.CHRISTMAS_START, false) >= 0;
		boolean snowmanStillUp = TimeUtils.compareDates(date, cisNyEnd, false) <= 0;
		boolean notSummer = TimeUtils.compareDates(date, NewYear.AVERAGE_SUMMER_START, false) <= 0;
		boolean isSeason = sm.getDay().getSeasonId().equals(SeasonMap.SEASON_WINTER);
		// The snowman needs fun mode and the winter season, plus either of the two date tests.
		boolean toShowSnowman = haveFun && isSeason && (snowmanAboutToBegin || notSummer);
		
		if (DEBUG){
			toShowSnowman = true;
		}
		
		// Signals fire only on a change; both flags start false, so the first update fires only
		// for a flag that becomes true.
		if (myShowSnowman != toShowSnowman){
			myShowSnowman = toShowSnowman;
			Event event = new Event(EVENT_SNOWMAN_VISIBLE_CHANGE);
			onSnowmanVisibleChange.dispatch(event);
		}
		
		// Garlands ignore the season and need only fun mode plus either the start-date test or the
		// end-date test.
		boolean toShowGarlands = haveFun && (snowmanAboutToBegin || snowmanStillUp);
		if (DEBUG){
			toShowGarlands = true;
		}
		if (myShowGarlands != toShowGarlands){
			myShowGarlands = toShowGarlands;
			Event event = new Event(EVENT_GARLANDS_VISIBLE_CHANGE);
			onGarlandsVisibleChange.dispatch(event);
		}
	}

	//==========================================================================================================
	//access
	//==========================================================================================================
	public boolean getShowSnoman() {
		return myShowSnowman;
	}

	public boolean toShowGarlands() {
		return myShowGarlands;
	}
	
	//==========================================================================================================
	//common
	//==========================================================================================================
	public void setStageModel(YoStageModel stageModel) {
		myStageModel = stageModel;
		// Passing null leaves the monitor unsubscribed and skips update.
		if (myStageModel == null)
			return;
		myStageModel.onChange.addListener(onStageChange);
		update();
	}
}
