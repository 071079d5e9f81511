/*
 * A plain holder for a link with a URL, a full text and a short text. The values are read from and
 * written to JSON under "url", "text" and "shortText", or set directly through the accessors.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class WeatherLink {
	private String myUrl = null;
	private String myText = null;
	private String myShortText = null;
	
	public void readJson (JSONObject json) {
		if (json == null) {
			myUrl = null;
			myText = null;
			myShortText = null;
		}
		myUrl = JsonUtil.getString(json,"url");
		myText = JsonUtil.getString(json,"text");
		myShortText = JsonUtil.getString(json,"shortText");
	}
	
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		JsonUtil.putString(json,"url",myUrl);
		JsonUtil.putString(json,"text",myText);
		JsonUtil.putString(json,"shortText",myShortText);
		return json;
	}

	
	public void setUrl (String url) {
		myUrl = url;
	}
	
	public String getUrl() {
		return myUrl;
	}
	
	public void setText (String text) {
		myText = text;
	}
	
	public String getText() {
		return myText;
	}

	public void setShortText(String shortText) {
		myShortText = shortText;
	}
	
	public String getShortText() {
		return myShortText;
	}
	
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("url=\"").append(myUrl).append("\", ");
		s.append("text=\"").append(myText).append("\", ");
		s.append("shortText=\"").append(myShortText).append("\"");
		return s.toString();
	}
}
