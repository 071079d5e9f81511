/*
 * Told which step to open next; EditorFragment passes 3 after accept.
 */
package yo.lib.skyeraser.ui.erase;

public interface OnAcceptListener {
    void onAccept (int sourceId);
}
