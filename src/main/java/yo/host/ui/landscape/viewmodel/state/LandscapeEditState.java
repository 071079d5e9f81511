/*
 * Plain mutable holder of flags and int colors with no behavior or checks; every field starts at
 * the Java default, false or zero.
 */
package yo.host.ui.landscape.viewmodel.state;

/**
 * State of the speed-dial button and its action items.
 */
public class LandscapeEditState {
    public boolean visible;
    public boolean expanded;
    public boolean showGallery;
    public int galleryColor;
    public boolean showCamera;
    public int cameraColor;
    public boolean permissionGranted;
}
