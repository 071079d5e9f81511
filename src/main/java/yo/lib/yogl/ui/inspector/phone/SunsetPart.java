/*
 * Shows the sunset time from the host's moment model as a label with an icon. When that time is
 * zero, it shows a lowercase localized absent word instead. doAttach builds the label once, update
 * refreshes the text and colors, and onSchemeChange reapplies only the colors. Both of those use
 * the label, so doAttach must run first.
 */
package yo.lib.yogl.ui.inspector.phone;

import java.util.Locale;

import rs.lib.App;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObject2;
import rs.lib.display.Stage;
import rs.lib.text.cache.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.ui.button.LabelButton;
import rs.lib.flow.HorizontalFlowLayout;

import yo.lib.YoSession;

public class SunsetPart extends PhoneInspectorPart{
	private LabelButton myLabel;
	
	public void doAttach() {
		// Returning early on a repeat attach means the label and its icon are created only once.
		if(myLabel != null) return;
		
		float scale = Stage.getInstance().getDisplayMetrics().scale;
		// The gap between icon and text is 4 units scaled by display density, e.g. 8 at scale 2.
		float spacing = scale * 4;
		TextField text = myHost.createSimpleTextField("[sunset]");
		DisplayObject2 icon = YoSession.getCurrent().uiAtlas.createNamedRegion("sunset");

		myLabel = new LabelButton(icon, text);
		myLabel.setItemSpacing(spacing);
		
		HorizontalFlowLayout algorithm = (HorizontalFlowLayout) myLabel.getLayoutAlgorithm();
		algorithm.setCrossAlignment(2);
	}

	@Override
	public void doDetach(){
	}

	public void update (){
		long millis = myHost.getMomentModel().day.getSunRiseSetTime().getSunset();
		String s;
		// A sunset value of zero is treated as having no time, so the localized absent word is
		// shown instead of a formatted clock time.
		if(millis != 0){
			App app = App.getInstance();
			boolean showSeconds = false;
			boolean twentyHourFormat = true;
			s = app.getDateTime().formatTime(millis, showSeconds, twentyHourFormat);
		}
		else {
			s = RsLocale.localize("Absent").toLowerCase(Locale.getDefault());
		}
		myLabel.getLabel().setText(s);
		updateColor();

	}
	
	public void onSchemeChange(){
		updateColor();
	}
	
	private void updateColor(){
		myLabel.setColor(myHost.getTextColor());
		myLabel.setAlpha(myHost.getTextAlpha());

	}

	public DisplayObject getView() {
		return myLabel;
	}

}
