/*
 * Water conditions, currently just a swimming temperature number nested under the JSON key
 * "swimmingTemperature". It is cleared and copied together with the base entity.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoDataEntity;
import yo.lib.model.yodata.YoNumber;

public class Water extends YoDataEntity {

    public YoNumber swimmingTemperature = new YoNumber();

    @Override
    public void clear() {
        super.clear();
        swimmingTemperature.clear();
    }

    public void setContent(Water water) {
        super.setDataEntity(water);
        swimmingTemperature.setNumber(water.swimmingTemperature);
    }

    public void reflectJson(JSONObject json) {
        super.reflectJson(json);
        JSONObject st = JsonUtil.getJSONObject(json, "swimmingTemperature");
        swimmingTemperature.reflectJson(st);
    }

    public JSONObject toJson() {
        JSONObject json = super.toJson();
        JSONObject st = swimmingTemperature.toJson();
        JsonUtil.putJSONObject(json,"swimmingTemperature", st);
        return json;
    }

    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("swimmingTemperature ").append(" ").append(swimmingTemperature).append("\n");
        return s.toString();
    }

}
