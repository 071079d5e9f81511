package yo.lib.skyeraser.ui.erase;

/**
 * Listens to sky erase editing events
 *
 */
public interface EraseListener {

    /**
     * A callback which launches the following fragment
     */
    void attachFragment ();

    /**
     * Rotates photo
     *
     * @param delta rotation direction
     */
    void onRotate (int delta);
}
