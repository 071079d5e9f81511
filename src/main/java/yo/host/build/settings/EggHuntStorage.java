/*
 * Loads and saves the egg hunt game state held under "eggHunt" in the shared Options JSON.
 * loadEggHunt copies the stored welcome flag, and each stored egg node, into the model's Egg that
 * matches the node's id. saveEggHunt must run on the main thread; it rebuilds the whole object
 * from the model and calls invalidate.
 */
package yo.host.build.settings;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Logger;
import rs.lib.json.JsonUtil;

import yo.lib.yogl.effects.eggHunt.Egg;
import yo.lib.yogl.effects.eggHunt.EggHuntModel;

public class EggHuntStorage {
    public static void loadEggHunt(EggHuntModel m) {
        ArrayList<Egg> eggs = m.getEggs();
        JSONObject root = getEggHuntObject(false);

        // With no saved state, the model is left as it is.
        if (root == null) return;

        // The welcome flag is applied before the egg array check, so it is restored even when no
        // eggs were saved.
        m.welcomeSeen = JsonUtil.getBoolean(root, "welcomeSeen", false);

        JSONArray a = JsonUtil.getJSONArray(root, "egg");
        if (a == null) {
            return;
        }
        JSONObject eggNode = null;
        for (int i = 0; i < a.length(); i++) {
            try {
                eggNode = a.getJSONObject(i);
            } catch (JSONException e) {
                Logger.logException(e);
            }
            int id = JsonUtil.getInt(eggNode, "id", -1);
            if (id == -1) {
                Logger.logSevere("id not found for egg, node...\n" + eggNode);
                continue;
            }

            // Ids are checked against the model list size, not the stored array length. For
            // example, a model list of 3 eggs accepts ids 0 to 2 only.
            if (id > eggs.size() - 1) {
                Logger.logSevere("unexpected egg id");
                continue;
            }

            // Stored ids index the model list directly, so a node with id 2 updates the third egg.
            Egg egg = eggs.get(id);
            egg.readJson(eggNode);
            egg.setFound(JsonUtil.getBoolean(eggNode, "found", false));
        }
    }

    public static void saveEggHunt(EggHuntModel m) {
        ArrayList<Egg> eggs = m.getEggs();
        JSONObject root = Options.getOnMainThread().getJson();
        // Dropping the old object first means eggs no longer in the model leave no stale nodes.
        JsonUtil.removeKey(root, "eggHunt");
        JSONObject h = new JSONObject();
        try {
            root.put("eggHunt", h);
        } catch (JSONException e) {
            Logger.logException(e);
        }

        JSONArray a = new JSONArray();
        try {
            // The array is attached before it is filled. Nodes appended below land in the stored
            // object because it holds this same array.
            h.put("egg", a);
        } catch (JSONException e) {
            Logger.logException(e);
        }

        JsonUtil.putBoolean(h, "welcomeSeen", m.welcomeSeen);

        for (int i = 0; i < eggs.size(); i++) {
            Egg egg = eggs.get(i);
            if (egg == null) continue;
            JSONObject eggNode = new JSONObject();
            egg.writeJson(eggNode);
            a.put(eggNode);
        }

        Options.getOnMainThread().invalidate();

    }

    private static JSONObject getEggHuntObject(boolean onMainThread) {
        Options o = Options.getInstance(onMainThread);
        JSONObject data = o.getJson();
        return JsonUtil.getJSONObject(data, "eggHunt", onMainThread);
    }
}
