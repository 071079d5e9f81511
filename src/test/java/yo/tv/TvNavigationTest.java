/*
 * Drives the TV landscape with key presses through press and follows the stage's FocusManager.
 * After launch, the search menu's default button holds focus, and left moves it to the search orb.
 * Centre opens the picker, whose focus target then has focus, and back closes it. A second left,
 * with the orb already focused, opens the picker again while the focus stays on the orb.
 */
package yo.tv;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;

import localserver.LocalServer;
import rs.lib.ui.button.FocusManager;
import yo.app.R;
import yo.tv.searchorb.TvScreen;

/**
 * The D-pad on the landscape: the focus moves from the search menu to the search orb; the orb opens the location
 * picker (a home is set), and so does leaving the orb to the left. Back closes the picker.
 */
public class TvNavigationTest extends TvTestSupport {

    @Test
    public void dpadMovesTheFocusAndOpensTheLocationPicker() throws Exception {
        setHome(LocalServer.getPlaces().get(0));
        launch();
        TvScreen screen = (TvScreen) tv.getController().getView().screen;
        FocusManager focus = screen.stage.getUiManager().getFocusManager();
        assertSame(screen.getSearchMenu().getDefaultButton(), focus.getFocused());

        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertSame(screen.getSearchOrb(), focus.getFocused());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // The picker is added and its view created asynchronously; both must exist before its
        // focus target can be read.
        waitUntil(() -> picker() != null && picker().getView() != null);
        assertTrue(picker().getFocusTarget().hasFocus());
        // True means the root handled the press; the picker's removal is then waited for.
        assertTrue(root.handleBackPressed());
        waitUntil(() -> picker() == null);

        press(KeyEvent.KEYCODE_DPAD_LEFT);
        waitUntil(() -> picker() != null);
        assertSame(screen.getSearchOrb(), focus.getFocused());
    }

    /**
     * The fragment in the navigation dock of the root's child manager, or null while the picker is
     * closed.
     */
    private NavigationFragment picker() {
        return (NavigationFragment) root.getChildFragmentManager().findFragmentById(R.id.navigation_dock);
    }
}
