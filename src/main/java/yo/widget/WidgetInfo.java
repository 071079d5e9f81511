/*
 * Describes one app widget by its id, provider id, location id and display flags. fromJson and
 * writeJson move it to and from a JSONObject. clone copies every field including scale, which
 * writeJson and fromJson do not store, so after loading scale keeps the float default 0.
 */
package yo.widget;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class WidgetInfo implements Cloneable {
	/**
	 * -1 marks an unset id; WidgetHost skips entries whose providerId is -1.
	 */
	public int widgetId = -1;
	public int providerId = -1;
	public String locationId;
	@Deprecated
	public boolean showLocation = true;
    @Deprecated
	public boolean boldFont;
    public float scale;
	private boolean showControls = true;

public WidgetInfo(int widgetId, int providerId, String locationId) {
	super();
	this.widgetId = widgetId;
	this.providerId = providerId;
	this.locationId = locationId;
}

public static WidgetInfo fromJson(JSONObject json) {
	
	int widgetId = JsonUtil.getInt(json, "id");
	int providerId = JsonUtil.getInt(json, "providerId");
	String locationId = JsonUtil.getString(json, "locationId");
    // controls are shown by default except for the forecast widget
    boolean isShowControls = JsonUtil.getBoolean(json, "showControls", 3 != providerId);

	boolean showLocation = JsonUtil.getBoolean(json, "showLocation", true);
    boolean boldFont = JsonUtil.getBoolean(json, "boldFont", false);
	
	WidgetInfo result = new WidgetInfo(widgetId, providerId, locationId);
	if (json == null) return result;
	result.setShowControls(isShowControls);
	result.showLocation = showLocation;
    result.boldFont = boldFont;
    return result;
}

public void writeJson(JSONObject json) {
	// The id is stored as its decimal text, so 42 becomes "42".
	JsonUtil.putString(json, "id", ""+widgetId);
	JsonUtil.putInt(json, "providerId", providerId);
	JsonUtil.putString(json, "locationId", locationId);
	
	JsonUtil.putBoolean(json, "showControls", isShowControls());
	JsonUtil.putBoolean(json, "showLocation", showLocation);
    JsonUtil.putBoolean(json, "boldFont", boldFont);
    // do not save scale
}

public String toString () {
	return "id=" + widgetId + ", providerId=" + providerId + ", locationId=" + locationId;
}

public Object clone () {
    WidgetInfo c = new WidgetInfo(widgetId, providerId, locationId);
    c.scale = scale;
    c.setShowControls(this.isShowControls());
    c.showLocation = showLocation;
    c.boldFont = boldFont;
	return c;
}

    public boolean isShowControls() {
        return showControls;
    }

    public void setShowControls(boolean showControls) {
        this.showControls = showControls;
    }
}
