/*
 * Holds the widget appearance settings (theme, colours, background alpha, icon set, corner and
 * font flags) together with the registered WidgetInfo entries. The entries are kept both in a list
 * and in a SparseArray keyed by widget id, so ordered iteration and lookup by id see the same
 * widgets. readJson and writeJson move all of this to and from a JSONObject, with widget entries
 * under the "widget" array. Adding or removing widgets only sets a dirty flag, and listeners on
 * dispatcher hear about it when notifyIfDirty runs; readJson dispatches directly at its end.
 */
package yo.widget;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;
import rs.lib.util.CoreUtil;

/**
 * Widget view settings and the list of registered widgets.
 */
public class WidgetConfig implements Cloneable {
	/**
	 * Values for the theme field; the default, both in the field and in readJson, is 1, the dark
	 * theme.
	 */
	public static final int THEME_LIGHT = 0;
	public static final int THEME_DARK = 1;
	public static final int THEME_CUSTOM = 2;
	public static final int THEME_DARK_AND_COLOR = 3;
	/**
	 * Must hold the same entries as widgetsById; addWidget and removeWidget update both together.
	 */
	private ArrayList<WidgetInfo> widgets = new ArrayList<>();
	private SparseArray<WidgetInfo> widgetsById = new SparseArray<>();
	private float backgroundAlpha = 0.4f;
	private String iconSet = null;
	private boolean wasCreated = false;
	private boolean dirty = false;
    public Signal dispatcher = new Signal();
	public int theme = 1;
	public int textColor;
    public int backgroundColor;
    public boolean roundedCorners = true;
    public boolean boldFont;
	
	boolean showControls = true;

	/**
	 * Defaults are opaque colours (alpha byte ff): white text, and the given background colour.
	 */
	public WidgetConfig () {
        textColor = 0xffffffff;
        backgroundColor = 0xff02192e;
    }
	
	public void readJson(JSONObject data) throws JSONException  {

		if (data == null) return;

        // Colours are read only together with the theme, so when "theme" is absent, theme,
        // textColor and backgroundColor keep their current values.
        if (data.has("theme")) {
            theme = JsonUtil.getInt(data, "theme", 1);
            textColor = JsonUtil.getInt(data, "textColor");
            backgroundColor = JsonUtil.getInt(data, "backgroundColor");
        }
        wasCreated = JsonUtil.getBoolean(data, "wasCreated", false);
		// Reset first so that a missing key yields 0.4 rather than a value left from an earlier
		// state.
		backgroundAlpha = 0.4f;
		
		if (data.has("backgroundAlpha")) {
			backgroundAlpha = JsonUtil.getFloat(data, "backgroundAlpha", 0.4f);
		}

		// Without this key iconSet stays as it was; a null iconSet makes getIconSet answer
		// "shape".
		if (data.has("iconSet")) {
			iconSet = JsonUtil.getString(data, "iconSet", "shape");
		}

		if (data.has("showControls")) {
			this.showControls = JsonUtil.getBoolean(data, "showControls", true);
		}

        boldFont = JsonUtil.getBoolean(data, "boldFont", false);
        JSONArray widgetsJson = JsonUtil.getJSONArray(data, "widget");
		// With no widget array the method returns here, so roundedCorners is not read and no
		// dispatch is made.
		if (widgetsJson == null) return;

		for(int i = 0; i < widgetsJson.length(); i++) {
			WidgetInfo widgetInfo = WidgetInfo.fromJson(widgetsJson.getJSONObject(i));
			// Entries are appended to those already held; for a repeated id, widgetsById keeps the
			// last one read.
			widgetsById.put(widgetInfo.widgetId, widgetInfo);
			widgets.add(widgetInfo);
		}

        if (data.has("roundedCorners")) {
            this.roundedCorners = JsonUtil.getBoolean(data, "roundedCorners", true);
        }

        // Notifies listeners directly, whatever the dirty flag says.
        dispatcher.dispatch(null);
	}

    public void writeJson (JSONObject data) throws JSONException {
		JsonUtil.putInt(data, "theme", theme);
        JsonUtil.putInt(data, "textColor", textColor);
        JsonUtil.putInt(data, "backgroundColor", backgroundColor);
        JsonUtil.putBoolean(data, "wasCreated", wasCreated);
		JsonUtil.putDouble(data, "backgroundAlpha", (double)backgroundAlpha);
		JsonUtil.putString(data, "iconSet", iconSet);
		JsonUtil.putBoolean(data, "showControls", this.showControls);
        JsonUtil.putBoolean(data, "roundedCorners", roundedCorners);
        JsonUtil.putBoolean(data, "boldFont", boldFont);

        // Each WidgetInfo writes itself into its own object, in the order of the widgets list.
        JSONArray widgetJson = new JSONArray();
		data.put("widget", widgetJson);
		int n = widgets.size();
		for(int i = 0; i < n; i++) {
			WidgetInfo widgetInfo = widgets.get(i);
			JSONObject oi = new JSONObject();
			widgetInfo.writeJson(oi);
			widgetJson.put(oi);
		}
	}

	@Nullable
    public WidgetInfo getWidget(int widgetId) {
		return widgetsById.get(widgetId);
	}

	public void addWidget(WidgetInfo widgetInfo) {
		widgets.add(widgetInfo);
		widgetsById.put(widgetInfo.widgetId, widgetInfo);
		// Adding any widget records that one was created at some point; writeJson persists this
		// flag.
		this.wasCreated = true;
        markDirty();
	}

	public void removeWidget(int widgetId) {
		WidgetInfo widgetInfo = widgetsById.get(widgetId);
		// The entry is looked up by id first because the list removes by object, not by id.
		widgets.remove(widgetInfo);
		widgetsById.remove(widgetId);
        markDirty();
	}
	
	/**
	 * Returns the live list, not a copy, so changes made through it bypass widgetsById and the
	 * dirty flag.
	 */
	public ArrayList<WidgetInfo> getWidgets() {
		return widgets;
	}
	

	public void setBackgroundAlpha (float value) {
		if (backgroundAlpha == value) return;
		backgroundAlpha = value;
		
	}

	public float getBackgroundAlpha() {
		return backgroundAlpha;
	}
	
	@NonNull
    public String getIconSet () {
		// Falls back to "shape" when no set is chosen; hasIconSet tells the two cases apart.
		if (iconSet == null) return "shape";
		return iconSet;
	}

	public boolean hasIconSet () {
		return iconSet != null;
	}
	
	public void setIconSet (String iconSetId) {
		// The null-safe comparison makes setting the same id, or null over null, a no-op.
		if (CoreUtil.equalsNullSafe(iconSet, iconSetId)) return;
		iconSet = iconSetId;
	}

	public void markDirty () {
		this.dirty = true;
	}

	public void notifyIfDirty () {
		// The flag is cleared before dispatching, so a listener that calls notifyIfDirty again
		// during the dispatch causes no second notification.
		if (!this.dirty) return;
        this.dirty = false;
        this.dispatcher.dispatch(null);
	}

	public Object clone () {
		WidgetConfig o = new WidgetConfig();
		// The WidgetInfo objects are copied too, so edits of the copy leave the source's as they are.
		for (WidgetInfo widgetInfo: widgets) o.addWidget((WidgetInfo)widgetInfo.clone());
		o.backgroundAlpha = backgroundAlpha;
		o.iconSet = iconSet;
        // Copied after the loop because each addWidget call above sets wasCreated and dirty on the
        // copy; these lines restore the source's values.
        o.wasCreated = wasCreated;
        o.dirty = dirty;
		o.showControls = this.showControls;
        o.textColor = this.textColor;
        o.backgroundColor = this.backgroundColor;
		o.theme = this.theme;
        o.roundedCorners = this.roundedCorners;
		o.boldFont = this.boldFont;
        return o;
	}
}
