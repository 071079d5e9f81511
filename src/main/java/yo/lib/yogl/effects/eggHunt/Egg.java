/*
 * An egg keeps its found flag and its landscape id, and reports being found to its model.
 * setFound(true) calls the model, which dispatches onChange; setting the flag to false is silent.
 */
package yo.lib.yogl.effects.eggHunt;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * One egg of the hunt; landscapeId is the landscape it was last seen in.
 */
public class Egg {
	public final int id;
	public String landscapeId;
	/**
	 * Package-private so that EggHuntModel.restart can clear the flag without going through
	 * setFound.
	 */
	boolean found = false;

	private final EggHuntModel myModel;

	Egg(EggHuntModel model, int id) {
		myModel = model;
		this.id = id;
	}

	public boolean isFound() {
		return found;
	}

	public void setFound(boolean value) {
		if (found == value) return;
		found = value;
		if (value) myModel.onEggFound(this);
	}

	public void readJson(JSONObject json) {
		// Only landscapeId is read back; the id and found values that writeJson stores are not
		// read here.
		landscapeId = JsonUtil.getString(json, "landscapeId");
	}

	public void writeJson(JSONObject json) {
		JsonUtil.putInt(json, "id", id);
		JsonUtil.putBoolean(json, "found", found);
		JsonUtil.putString(json, "landscapeId", landscapeId);
	}
}
