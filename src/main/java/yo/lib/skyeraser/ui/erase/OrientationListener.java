package yo.lib.skyeraser.ui.erase;

public interface OrientationListener {
    void onOrientationChanged (int orientation);
}
