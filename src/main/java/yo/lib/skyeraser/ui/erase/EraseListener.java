package yo.lib.skyeraser.ui.erase;

/**
 * Listens to sky erase editing events
 *
 */
public interface EraseListener {

    /**
     * Closes the editor and returns the edited landscape to the caller
     */
    void returnResult ();

    /**
     * Goes back one screen
     *
     * @param sourceId the screen that goes back, as in OnAcceptListener.onAccept
     */
    void goBack (int sourceId);
}
