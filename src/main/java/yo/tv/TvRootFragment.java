/*
 * onCreate adds TvFragment once to tv_content. NavigationFragment is added to navigation_dock by
 * openLocationPicker and removed by closeNavigation, and whether it is there decides what Back
 * does. Clicks in the search and in the picker both end in selectLocation. That method updates
 * LocationManager, applies it, and then queues a task on the App's GL thread to resolve the
 * current location again.
 */
package yo.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import rs.lib.locale.RsLocale;
import yo.activity.ActivityFragment;
import yo.activity.MainActivity;
import yo.app.App;
import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;

/**
 * The root of the TV activity: the landscape of the selected location (TvFragment) and the location picker
 * (NavigationFragment), which opens over its left side. It opens the location search and shows the location picked
 * in either; while no home is set, the location found becomes the home.
 */
public class TvRootFragment extends ActivityFragment {
    /**
     * The request code that onActivityResult matches.
     */
    private static final int REQUEST_LOCATION_SEARCH = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; after recreation the child fragment manager restores TvFragment.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().add(R.id.tv_content, new TvFragment()).commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // view is an inherited field; it is kept as well as returned.
        view = inflater.inflate(R.layout.tv_root_fragment, container, false);
        return view;
    }

    private TvFragment getTvFragment() {
        return (TvFragment) getChildFragmentManager().findFragmentById(R.id.tv_content);
    }

    private NavigationFragment getNavigationFragment() {
        return (NavigationFragment) getChildFragmentManager().findFragmentById(R.id.navigation_dock);
    }

    @Override
    public void handleIntent(Intent intent) {
        handleViewIntent(intent);
    }

    public void handleViewIntent(Intent intent) {
        getTvFragment().handleViewIntent(intent);
    }

    @Override
    public void setWindowFocus(boolean hasFocus) {
    }

    /**
     * Back closes the location picker, else returns to the location shown before.
     */
    @Override
    public boolean handleBackPressed() {
        // Whether a fragment sits in navigation_dock is the test for whether the picker is open.
        if (getNavigationFragment() != null) {
            closeNavigation();
            return true;
        }
        // Otherwise TvFragment decides, and its result tells the activity whether Back was
        // handled.
        return getTvFragment().popBack();
    }

    @Override
    public void onResumed() {
    }

    @Override
    public MainActivity getMainActivity() {
        // Null when another activity hosts this fragment, so callers must check.
        return getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
    }

    /**
     * The D-pad left the landscape to the left: the location picker opens.
     */
    public void goHome() {
        openLocationPicker();
    }

    public void openLocationPicker() {
        // Keeps repeated calls from adding a second picker.
        if (getNavigationFragment() != null) return;
        getChildFragmentManager().beginTransaction().add(R.id.navigation_dock, new NavigationFragment()).commit();
    }

    private void closeNavigation() {
        NavigationFragment navigation = getNavigationFragment();
        if (navigation == null) return;
        getChildFragmentManager().beginTransaction().remove(navigation).commit();
        // Focus goes back to the landscape's surface view, so the D-pad drives the landscape
        // again.
        getTvFragment().getController().getView().surfaceView.requestFocus();
    }

    public void openLocationSearch() {
        // The picker is closed first, so it is not left open when the search returns.
        closeNavigation();
        Intent intent = new Intent(getActivity(), TvLocationSearchActivity.class);
        intent.putExtra("extraLocationServerUrl", YoServer.geti().locationServerUrl);
        intent.putExtra("extraLanguage", RsLocale.toLanguageCode(RsLocale.getLocale()));
        startActivityForResult(intent, REQUEST_LOCATION_SEARCH);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_LOCATION_SEARCH && resultCode == Activity.RESULT_OK) {
            // Cancelled searches and other request codes are ignored.
            selectLocation(data.getStringExtra("extraLocationId"));
        }
    }

    public void selectLocation(String locationId) {
        closeNavigation();
        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        TvFragment tvFragment = getTvFragment();
        // With no fixed home, the picked location becomes home and the TV navigation is not told.
        if (manager.getFixedHomeId() == null) {
            manager.selectHomeLocation(LocationInfoCollection.geti().get(locationId));
        } else {
            // Every id except the home alias is passed to the TV navigation before the manager
            // changes.
            if (!Location.ID_HOME.equals(locationId)) tvFragment.getTvNavigation().selectLocation(locationId, false);
            // The second argument is true only for the home alias.
            manager.selectLocation(locationId, Location.ID_HOME.equals(locationId));
        }
        // Called once after either branch, before the landscape is asked to resolve the location.
        manager.apply();
        final App app = tvFragment.getController();
        // Resolving runs later on the GL thread. The disposing check covers the App being torn
        // down in the meantime.
        app.glThreadController.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (app.isDisposing()) return;
                app.resolveCurrentLocation(true);
            }
        });
    }
}
