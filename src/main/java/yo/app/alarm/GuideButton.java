/*
 * Configures the prompt layout's first button as a landscape-icon button and routes its clicks
 * through the swappable clickAction runnable. By default clickAction is openGuideAction, which
 * posts to the app's thread controller and opens the landscape organizer in the MainFragment; a
 * GuideController replaces it while a guide is shown. Each click also sends an analytics event and
 * posts a settings flag. The class holds at most one GuideController at a time, and
 * setGuideController enforces that.
 */
package yo.app.alarm;

import android.os.Bundle;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rs.lib.App;
import rs.lib.display.DisplayObject2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.ui.button.Button2;
import rs.lib.texture.TextureAtlas;

import yo.activity.MainFragment;
import yo.host.Host;
import yo.host.build.settings.GeneralSettings;
import yo.lib.YoSession;

public class GuideButton {
	private PromptLayoutController context;
	private GuideController guideController;
	
	public GuideButton(PromptLayoutController container) {
		this.context = container;
		
	}
	
	public void layout() {
		float scale = context.getApp().getView().getStage().getUiManager().qualityScale;
		TextureAtlas ta = YoSession.getCurrent().uiAtlas;
		Button2 c = context.getPromptLayout().firstButton;
		
		// The button is hidden when the app role equals 2, but it is still padded, sized, given
		// its icon and wired for clicks.
		boolean isCasualRole = context.getApp().getRole() == 2;
		if (isCasualRole) c.setVisible(false);
		// Horizontal padding is the container's buttonSpacing times the UI quality scale, so a
		// spacing of 8 at scale 2 gives 16 on each side.
		c.setPaddingLeft(context.buttonSpacing * scale);
		c.setPaddingRight(context.buttonSpacing * scale);
		c.setWidth(context.getPromptLayout().buttonSize);
		c.setIcon(new DisplayObject2(ta.createTextureRegion("landscape")));
		c.setAlphaStyle("alpha");
		
		// The click listener is attached here rather than in the constructor, so layout must run
		// before clicks are handled.
		c.onClick.addListener(clickListener);		
	}
	
	
	private EventListener clickListener = new EventListener() {
		public void onEvent(Event event) {
			Tracker tracker = yo.host.Host.getInstance().getTracker();
			tracker.send(new HitBuilders.EventBuilder()
				.setCategory("action")
				.setAction("landscape_july_2017")
				.setLabel("button")
				.build());

			// The tapped flag is written in a posted task that first checks the app is not
			// disposing, so a click during teardown writes no settings.
			App.getInstance().threadController.post(new Runnable() {
				public void run () {
					if (context.getApp().isDisposing()) return;
					GeneralSettings.markLandscapeButtonTapped();
				}
			});

			// clickAction is read at click time, so whichever runnable is assigned then (the
			// default or a guide's) decides what happens.
			clickAction.run();			
		}
	};
	
	public Runnable openGuideAction = new Runnable() {
		public void run () {
			// Opening is deferred to the thread controller and skipped if the app is disposing by
			// then; the fragment is cast to MainFragment, so another fragment type throws
			// ClassCastException.
			App.getInstance().threadController.post(new Runnable() {
				public void run () {
					if (context.getApp().isDisposing()) return;
					MainFragment f = (MainFragment)context.getApp().getFragment();
					f.openLandscapeOrganizer((Bundle) null);
				}
			});
		}
	};
	
	/**
	 * Declared after openGuideAction, so it starts as that same instance; GuideController.finish
	 * assigns it back.
	 */
	public Runnable clickAction = openGuideAction;
	
	public Button2 getButton() {
		return context.getPromptLayout().firstButton;
	}
	
	public AbstractLandscapeScreen getScreen() {
		return context.getApp().getView().screen;
	}
	
	/**
	 * Dismissing makes the guide call setGuideController(null) itself; the field is cleared here
	 * too, and nothing happens when no guide is set.
	 */
	public void clearGuide() {
		if (guideController != null) {
			guideController.dismiss();
			guideController = null;
		}
	}

	public void setGuideController(GuideController value) {
		// Setting null always succeeds; setting a non-null controller while one is held throws, so
		// the previous guide must be dismissed first, as GuideController.show does.
		if (value != null && guideController != null) throw new RuntimeException("myGuideController is already set");
		guideController = value;
	}

	public GuideController getGuideController() {
		return guideController;
	}
}
