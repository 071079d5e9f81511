/*
 * Models a bench with a fixed number of seats that men reserve, occupy and release. reserveSeat
 * assigns a man to a seat and places that seat at an x inside xRange. enter then runs a
 * ManBenchScript for the seat's man; when that script ends, it calls exitHandler (unless the
 * script was cancelled) and frees the seat. isGoodCondition decides whether sitting makes sense
 * from emptiness, weather and light.
 */
package yo.lib.yogl.town.bench;

import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.Range;
import rs.lib.script.Script;
import rs.lib.script.Script.ScriptFinishListener;

import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;
import yo.lib.yogl.stage.landscape.parts.StaticObjectPart;
import yo.lib.yogl.town.man.Man;

public class BenchPart extends StaticObjectPart {

	public interface ExitHandler {
		void onExit(BenchSeat seat);
	}

	public float seatScreenY;
	public float z;
	public ArrayList<BenchSeat> seats;
	public Range xRange;
	public float saturateChance = 0.5f;
	public float goodTemperature = -15;
	public ExitHandler exitHandler;
	
	public BenchPart(String landscapePartId, float min, int seatCount) {
		super(landscapePartId, min);
		seats = new ArrayList<BenchSeat>(seatCount);
		for(int i = 0; i < seatCount; i++)
			seats.add(i, new BenchSeat(this));
	}

	/**
	 * The seat must already be reserved, since the script is built for seat.man. The seat is
	 * released on both cancel and normal finish. The exit handler runs only on normal finish, and
	 * before the release, so it can still read seat.man.
	 */
	public void enter(final BenchSeat seat) {
		final Man man = seat.man;
		ManBenchScript script = new ManBenchScript(this, seat);
		script.onFinishCallback = new ScriptFinishListener() {

			@Override
			public void onEvent(Script target) {
				if(((ManBenchScript)target).isCancelled()) {
					releaseSeat(seat);
					return;
				}
				if(exitHandler != null) exitHandler.onExit(seat);
				releaseSeat(seat);
			}};
		man.runScript(script);
	}

	public boolean haveVacantSeat() {
		int reservedCount = findReservedSeatCount();
		return seats.size() != reservedCount;
	}

	/**
	 * Only one- and two-seat benches are handled; other counts log an error and return null. With
	 * two free seats, a side is picked at random; otherwise the other seat is taken. When both are
	 * held, seat 1 is tried and null comes back.
	 */
	public BenchSeat reserveSeat(Man man) {
		if(seats.size() == 1) return reserveSeatForIndex(man, 0);
		if(seats.size() != 2) {
			Logger.logSevere("Unexpected seat count, value=" + seats.size());
			return null;
		}
		int reservedCount = findReservedSeatCount();
		if(reservedCount == 0) return reserveSeatForIndex(man, Math.random() < 0.5 ? 0 : 1);
		return reserveSeatForIndex(man, seats.get(0).isReserved() ? 1 : 0);
	}

	/**
	 * Returns null if the seat is already held. A single seat goes to xRange's center. With two
	 * seats, index 0 takes the start and index 1 the end.
	 */
	public BenchSeat reserveSeatForIndex(Man man, int index) {
		BenchSeat seat = seats.get(index);
		if(seat.isReserved()) return null;
		seat.man = man;
		if(seats.size() == 1)
			seat.setX(xRange.getCenter());

		if(seats.size() == 2) {
			if(index == 0)
				seat.setX(xRange.getStart());
			else
				seat.setX(xRange.getEnd());
		}

		return seat;
	}

	public void releaseSeat(BenchSeat seat) {
		seat.man = null;
	}

	private int findReservedSeatCount() {
		int n = seats.size();
		int count = 0;
		for(int i = 0; i < n; i++) {
			BenchSeat seat = seats.get(i);
			if(seat.isReserved()) count++;
		}
		return count;
	}

	public int getSeatCount() {
		return seats.size();
	}
	
	public boolean isGoodCondition() {
		return !isEmpty() && isGoodWeather() && !stageModel.light.isDarkForHuman();
	}

	public boolean isGoodWeather() {	
		MomentWeather w = getLandscape().getStageModel().getWeather();
		float temperature = w.feelsLikeTemperature.safeValue;
		Precipitation p = w.sky.precipitation;
		// The temperature test is a negated less-than, so a NaN feels-like value counts as good.
		// With the default goodTemperature of -15, a value of -16 fails.
		return !p.isRain() && !p.isHail() && !(temperature < goodTemperature);
	}

}
