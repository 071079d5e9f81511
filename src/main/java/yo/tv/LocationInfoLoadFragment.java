/*
 * onStart starts a single LocationInfoDownloadTask, and finishListener handles its end. onDestroy
 * detaches and cancels the task if it is still running. The listener fills info on success and
 * always dispatches onFinishSignal, so owners read info only after that signal.
 */
package yo.tv;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.task.TaskEvent;
import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.ServerLocationInfoRequest;

/**
 * Downloads the info of the location picked in the search (locationId) while showing its name, then dispatches
 * onFinishSignal; info stays null when the download failed, and the search results are shown again.
 */
public class LocationInfoLoadFragment extends Fragment {
    public String locationId;
    public String locationName;
    public LocationInfo info;
    public final Signal onFinishSignal = new Signal();
    private LocationInfoDownloadTask task;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(getActivity());
        view.setGravity(Gravity.CENTER);
        view.setTextSize(24);
        // When locationName is null, only the loading text shows.
        view.setText(RsLocale.localize("Loading") + "... " + (locationName == null ? "" : locationName));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The task is made only once, so a later onStart (after a stop) does not start a second
        // download.
        if (task != null) return;
        task = new LocationInfoDownloadTask(new ServerLocationInfoRequest(locationId), Host.getInstance().getModel().getLocationManager());
        task.onFinishSignal.add(finishListener);
        task.start();
    }

    @Override
    public void onDestroy() {
        // Only an unfinished task is cancelled. The listener is removed first, so no finish event
        // reaches this fragment after it is destroyed.
        if (task != null && !task.isFinished()) {
            task.onFinishSignal.remove(finishListener);
            task.cancel();
        }
        super.onDestroy();
    }

    private final EventListener finishListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // Detaching first makes the listener run once per task.
            task.onFinishSignal.remove(this);
            if (task.getError() != null) {
                // the search screen shows the failure: back to its results
                ((TaskEvent) event).consume();
                getFragmentManager().popBackStack();
            } else if (!task.isCancelled()) {
                // A cancelled task leaves info null, the same as a failed one.
                info = task.getInfo();
            }
            // Dispatched in every case, so listeners must check info for null.
            onFinishSignal.dispatch(null);
        }
    };
}
