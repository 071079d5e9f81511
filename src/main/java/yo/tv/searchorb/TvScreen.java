/*
 * buildScene lets LandscapeScreen build the scene, hides its top bar and adds a SearchMenu with
 * the search orb as header and two buttons. doLayout sizes the menu to the screen width, and
 * doBeforeChildrenDispose detaches the click listeners. Both listeners post their work to the main
 * thread. There they check that the App is not being disposed before opening the landscape
 * selector or the settings activity.
 */
package yo.tv.searchorb;

import android.content.Context;
import android.content.Intent;

import rs.lib.display.DisplayObject2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.texture.TextureAtlas;
import rs.lib.ui.button.Button2;
import rs.lib.ui.button.HighlightButton;

import yo.app.App;
import yo.app.alarm.LandscapeScreen;
import yo.app.alarm.PromptButtonPanel;
import yo.host.Host;
import yo.lib.YoSession;
import yo.tv.TvFragment;
import yo.tv.settings.TvSettingsActivity;

/**
 * The landscape screen of the TV app. The phone's top bar (its buttons open the phone's screens) gives its place to
 * the search menu: the search orb with the location name, the landscape button and the settings button, all reached
 * with the D-pad.
 */
public class TvScreen extends LandscapeScreen {
    private SearchOrbView searchOrb;
    private SearchMenu searchMenu;

    /**
     * The TV top bar; its first button (landscapes) is the default focus once a home location is set.
     */
    public static class SearchMenu extends PromptButtonPanel {
        public SearchMenu(App app) {
            super(app);
        }

        public Button2 getDefaultButton() {
            // firstButton is the landscape button, set up in buildScene.
            return firstButton;
        }
    }

    public TvScreen(App app) {
        super(app);
    }

    @Override
    protected void buildScene() {
        super.buildScene();
        PromptButtonPanel topBar = promptLayoutController.getPromptLayout();
        // Hidden rather than removed; the TV menu takes its place.
        topBar.setVisible(false);

        searchMenu = new SearchMenu(app);
        searchOrb = new SearchOrbView(app);
        searchOrb.setColorKey("color");
        searchOrb.setAlphaKey("alpha");
        searchOrb.setDefaultSkin(new HighlightButton());
        // The orb sits as the menu header, ahead of the buttons.
        searchMenu.setHeader(searchOrb);
        TextureAtlas atlas = YoSession.getCurrent().uiAtlas;
        initButton(searchMenu.firstButton, atlas, "landscape", landscapeListener);
        initButton(searchMenu.secondButton, atlas, "ic_more_vert_white_24dp", settingsListener);
        mainView.addChild(searchMenu);
    }

    private void initButton(Button2 button, TextureAtlas atlas, String icon, EventListener listener) {
        // The side paddings are scaled by the UI quality scale, while the width uses buttonSize as
        // it is.
        float scale = stage.getUiManager().qualityScale;
        button.setPaddingLeft(promptLayoutController.buttonSpacing * scale);
        button.setPaddingRight(promptLayoutController.buttonSpacing * scale);
        button.setWidth(searchMenu.buttonSize);
        button.setIcon(new DisplayObject2(atlas.createTextureRegion(icon)));
        button.setAlphaStyle("alpha");
        // Focusable so that D-pad navigation reaches the button.
        button.setFocusable(true);
        button.onClick.addListener(listener);
    }

    @Override
    protected void doLayout() {
        super.doLayout();
        // The width is NaN until the screen has been sized, and laying out the menu then would
        // give NaN sizes.
        if (Float.isNaN(getWidth())) return;
        // Full width and one button high.
        searchMenu.setSize(getWidth(), searchMenu.buttonSize);
        searchMenu.validate();
    }

    @Override
    protected void doBeforeChildrenDispose() {
        // searchMenu is null if buildScene never ran.
        if (searchMenu != null) {
            searchMenu.firstButton.onClick.removeListener(landscapeListener);
            searchMenu.secondButton.onClick.removeListener(settingsListener);
        }
        super.doBeforeChildrenDispose();
    }

    private EventListener landscapeListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // The landscape id is read before posting, from the location the App shows at click
            // time.
            final String landscapeId = Host.getInstance().getModel().getLandscapeIdForLocation(app.getModel().getLocation().getId());
            // The fragment is touched only inside the task posted to the main thread.
            rs.lib.App.getInstance().mainThreadController.post(new Runnable() {
                @Override
                public void run() {
                    TvFragment fragment = (TvFragment) app.getFragment();
                    // By the time the posted task runs, the fragment can be gone or the App
                    // disposing.
                    if (fragment == null || app.isDisposing()) return;
                    fragment.openLandscapeSelector(landscapeId);
                }
            });
        }
    };

    private EventListener settingsListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            rs.lib.App.getInstance().mainThreadController.post(new Runnable() {
                @Override
                public void run() {
                    if (app.isDisposing()) return;
                    Context context = app.getContext();
                    // Started from the App's context.
                    context.startActivity(new Intent(context, TvSettingsActivity.class));
                }
            });
        }
    };

    public SearchOrbView getSearchOrb() {
        return searchOrb;
    }

    public SearchMenu getSearchMenu() {
        return searchMenu;
    }
}
