package yo.host.ui.landscape.viewmodel;

import android.arch.lifecycle.MutableLiveData;

/**
 * The organizer's output channels: a plain MutableLiveData.
 */
public class OrganizerLiveData<T> extends MutableLiveData<T> {
}
