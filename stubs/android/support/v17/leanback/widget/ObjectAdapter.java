// Replacement of the leanback library's ObjectAdapter (com.android.support:leanback-v17), which is not served here:
// a list of items with the presenter that shows them; observers hear of every change. Only the members the TV
// code uses.
package android.support.v17.leanback.widget;

import java.util.ArrayList;

public abstract class ObjectAdapter {

    public static abstract class DataObserver {
        public void onChanged() {
        }
    }

    private final Presenter presenter;
    private final ArrayList<DataObserver> observers = new ArrayList<>();

    public ObjectAdapter(Presenter presenter) {
        this.presenter = presenter;
    }

    public final Presenter getPresenter(Object item) {
        return presenter;
    }

    public abstract int size();

    public abstract Object get(int position);

    /**
     * Accepts null and duplicates, unlike the library, whose observable throws on both.
     */
    public final void registerObserver(DataObserver observer) {
        observers.add(observer);
    }

    public final void unregisterObserver(DataObserver observer) {
        observers.remove(observer);
    }

    protected final void notifyChanged() {
        for (DataObserver observer : new ArrayList<>(observers)) {
            observer.onChanged();
        }
    }
}
