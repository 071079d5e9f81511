/*
 * A description string that also carries a flag telling whether it may be translated. The flag is
 * reset by clear() and copied by setContent(). It is stored in JSON under "no_translate".
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoString;

public class SkyDescription extends YoString {
    private boolean myNoTranslate = false;

    @Override
    public void clear() {
        super.clear();
        myNoTranslate = false;
    }
    
    public void reflectJson(JSONObject json) {
        super.reflectJson(json);
        // The flag is read as a string, and Boolean.parseBoolean only accepts "true" ignoring
        // case, so a missing key or any other text gives false.
        myNoTranslate = json != null && Boolean.parseBoolean(JsonUtil.getString(json, "no_translate"));
    }

    public JSONObject toJson() {
        JSONObject json = super.toJson();
        JsonUtil.putBoolean(json, "no_translate", myNoTranslate);
        return json;
    }
    
    public void setContent(SkyDescription source) {
        super.setString(source);
        myNoTranslate = source.myNoTranslate;
    }
    
    public void setNoTranslate(boolean value) {
        myNoTranslate = value;
    }
    
    public boolean isNoTranslate() {
        return myNoTranslate;
    }
    
    public String toString() {
        return new StringBuilder(super.toString()).append(' ').append(myNoTranslate).toString();
    }
    
}
