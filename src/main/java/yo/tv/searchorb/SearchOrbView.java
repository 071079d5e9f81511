/*
 * Shows a clickable, focusable control on the TV stage with the current location's name and,
 * unless the activity role is 2, a search icon. While on stage it follows UI skin changes, touch
 * motion and location changes, and refreshes the label and colors. A D-pad action or a touch
 * released over the control posts a main-thread request to the root fragment: location search when
 * there is no fixed home, otherwise the location picker. animateY slides the control vertically,
 * and colors come from UiManager keys set through setColorKey and setAlphaKey.
 */
package yo.tv.searchorb;

import android.view.KeyEvent;

import com.crashlytics.android.Crashlytics;

import rs.lib.Logger;
import rs.lib.animator.ObjectAnimator;
import rs.lib.display.DisplayObject2;
import rs.lib.display.KeyInputEvent;
import rs.lib.display.TouchInputEvent;
import rs.lib.text.cache.TextField;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.ui.button.ContentControl;
import rs.lib.ui.button.HighlightButton;
import rs.lib.ui.button.LayoutControl;
import rs.lib.ui.button.UiManager;
import rs.lib.flow.HorizontalFlowLayout;
import rs.lib.texture.TextureAtlas;
import rs.lib.util.CoreUtil;

import yo.app.App;
import yo.host.Host;
import yo.host.build.settings.Options;
import yo.lib.YoSession;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.tv.TvFragment;
import yo.tv.TvRootFragment;

public class SearchOrbView extends ContentControl {
    private TextField label;
    private App mainActivity;

    public SearchOrbView(App activity) {
        super(createSkin());
        mainActivity = activity;
        setInteractive(true);
        setFocusable(true);

        YoSession s = YoSession.getCurrent();
        TextureAtlas atlas = s.uiAtlas;

        UiManager uiManager = activity.getView().getStage().getUiManager();
        float density = uiManager.qualityScale;

        // The content is the LayoutControl built by createSkin, so its layout is a
        // HorizontalFlowLayout; spacing and padding scale with the UI quality scale.
        HorizontalFlowLayout layout = (HorizontalFlowLayout)((LayoutControl)getContent()).getLayoutAlgorithm();
        layout.setItemSpacing(8*density);
        layout.setPaddingLeft(16 * density);
        layout.setPaddingRight(16 * density);

        label = new TextField(uiManager.rootContainer.getFontStyle());
        label.setText("?");
        label.setMaxWidth(325*density);
        getContent().addChild(label);

        if(activity.getRole() != 2) {
            searchIcon = new DisplayObject2(atlas.createTextureRegion("search"));
            getContent().addChild(searchIcon);
        }

    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        // Listeners are attached only while on stage and removed in doStageRemoved. updateLabel
        // runs right away so the label matches the current location.
        stage.getUiManager().onInvalidated.add(skinListener);
        onMotion.add(motionListener);
        Host.getInstance().getModel().getLocationManager().onChange.add(locationListener);
        updateLabel();
    }

    @Override
    protected void doStageRemoved() {
        super.doStageRemoved();
        stage.getUiManager().onInvalidated.remove(skinListener);
        onMotion.remove(motionListener);
        Host.getInstance().getModel().getLocationManager().onChange.remove(locationListener);
    }

    private static LayoutControl createSkin() {
        HorizontalFlowLayout flow = new HorizontalFlowLayout();
        flow.setCrossAlignment(2);
        LayoutControl skin = new LayoutControl(flow);
        return skin;
    }

    @Override
    protected void doKeyAction(KeyInputEvent event) {
        openSearch();
        event.handled = true;
    }

    @Override
    protected void doKeyEvent(KeyInputEvent event) {
        // Only the first press of D-pad left goes to the focus manager and is marked handled, so
        // holding the key does not move focus again on each repeat.
        if(event.getKeyEvent().getAction() == KeyEvent.ACTION_DOWN &&
                event.getKeyEvent().getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT &&
                event.getKeyEvent().getRepeatCount() == 0) {

            stage.getUiManager().getFocusManager().handleKeyEvent(event);
            event.handled = true;
        }
    }

    private EventListener skinListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            updateColors();
        }
    };

    private String colorKey;

    private EventListener motionListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            TouchInputEvent e = (TouchInputEvent)event;
            // Touches are ignored while the control is not interactive. A press sets the pressed
            // state, moving keeps it only while the pointer is over the control, and releasing
            // over it opens the search.
            if(!isInteractive()) {
                return;
            }
            if(e.isDown()) {
                onPressStart(e);
            } else if(e.isMove()) {
                onPressMove(e);
            } else if(e.isUp()) {
                onPressEnd(e);

            }
        }
    };
    private EventListener locationListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // The location change is moved onto this view's thread controller before the label,
            // which belongs to the stage, is updated.
            getThreadController().post(new Runnable() {
                @Override
                public void run() {
                    updateLabel();
                }
            });
        }
    };


    private void onPressStart(TouchInputEvent e) {
        setPressed(true);
    }

    private void onPressMove(TouchInputEvent e) {
        setPressed(isHit());
    }

    private void onPressEnd(TouchInputEvent e) {
        setPressed(false);
        if(!isHit()) {
            return;
        }
        openSearch();
    }

    private void updateLabel() {
        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
        String selectedId = locationManager.getSelectedId();
        // The label prefers the city of the selected location and falls back to the location's own
        // info. Each missing lookup is reported to Crashlytics, and "?" is shown when both are
        // missing.
        String locationId = locationManager.resolveId(selectedId);
        String cityId = locationManager.resolveCityId(selectedId);
        LocationInfoCollection c = LocationInfoCollection.geti();
        LocationInfo info = c.get(cityId);
        if(info == null) {
            Crashlytics.logException(new RuntimeException("info missing for cityId=" + cityId + ", options...\n" + Options.getLoaded().toString()));
            info = c.get(locationId);
        }
        String name = "?";
        if(info != null) {
            name = info.getName();
        }
        else {
            Crashlytics.logException(new RuntimeException("info missing for cityId=" + cityId + ", options...\n" + Options.getLoaded().toString()));
        }

        // Without a fixed home the prompt replaces any resolved name, which matches openSearch
        // choosing location search in that case.
        if(locationManager.getFixedHomeId() == null) {
            name = RsLocale.localize("Tap to search for a location");
        }

        label.setText(name);


        updateColors();
        getContent().invalidate();

        invalidateAll();
    }

    private void updateColors() {
        UiManager uiManager = stage.getUiManager();
        int color;
        // Focused means white at full opacity. Otherwise the color and alpha are read from
        // UiManager using the stored keys.
        if(myIsFocused) {
            color = 0xffffff;
        }
        else {
            color = uiManager.getInt(colorKey);
        }
        float alpha;
        if(myIsFocused) {
            alpha = 1;
        }
        else {
            alpha = uiManager.getFloat(alphaKey);
        }
        label.setColor(color);
        label.setAlpha(alpha);
        if(searchIcon != null) {
            searchIcon.setColor(color);
            searchIcon.setAlpha(alpha);
        }
    }
    private DisplayObject2 searchIcon;
    private String alphaKey;

    private void openSearch() {
        // Highlight is left first, and the fragment lookup and navigation run on the main thread
        // controller. A missing TvFragment or root fragment means nothing opens.
        if(highlighted) {
            exitHighlight();
        }
        rs.lib.App.getInstance().mainThreadController.post(new Runnable() {
            @Override
            public void run() {
                TvFragment tvFragment = (TvFragment) mainActivity.getFragment();
                if(tvFragment == null) {
                    return;
                }
                TvRootFragment root = tvFragment.getRootFragment();
                if(root == null) {
                    return;
                }
                if(Host.getInstance().getModel().getLocationManager().getFixedHomeId() == null) {
                    root.openLocationSearch();
                }
                else {
                    root.openLocationPicker();
                }
            }
        });
    }

    private ObjectAnimator yTween;
	private float yPosition = Float.NaN;

    public void animateY(float y) {
        // yPosition starts as NaN, which equals nothing, so the first call always goes through.
        // That call places the control directly with setY and only creates the 250 ms animator.
        // Later calls restart it toward the new y, cancelling a running tween. For example,
        // animateY(100) jumps to 100, and animateY(40) then slides from the current y to 40; a
        // repeated 40 is ignored.
        if(yPosition == y) {
            return;
        }
		yPosition = y;
        if(yTween == null) {
			setY(y);
            ObjectAnimator animator = ObjectAnimator.ofFloat(this, "y", new float[0]);
            animator.setDuration(250L);
			yTween = animator;
        }
        else {
            yTween.setFloatValues(new float[]{y});
            if(yTween.isRunning()) {
                yTween.cancel();
            }
            yTween.start();
        }
	}

	/**
	 * The setters only store the key; it takes effect the next time updateColors runs, on focus
	 * change, skin invalidation or label update.
	 */
	public void setAlphaKey(String key) {
		if(CoreUtil.equalsNullSafe(alphaKey, key)) {
			return;
		}
		alphaKey = key;
	}

	public void setColorKey(String key) {
		if(CoreUtil.equalsNullSafe(colorKey, key)) {
			return;
		}
		colorKey = key;
	}

	@Override
	public void setFocused(boolean value) {
		super.setFocused(value);
        updateColors();
	}

    private boolean highlighted = false;

    /**
     * Highlight state is tracked here, so openSearch can end it before navigating. Both
     * transitions refresh the label.
     */
    public void highlight() {
        highlighted = true;
        final HighlightButton skin = (HighlightButton)getDefaultSkin();
        skin.startHighlight();
        updateLabel();
    }

    private void exitHighlight() {
        if(!highlighted) {
            Logger.logSevere("Not in highlight state");
            return;
        }
        highlighted = false;
        final HighlightButton skin = (HighlightButton)getDefaultSkin();
        skin.stopHighlight();
        updateLabel();
    }
}
