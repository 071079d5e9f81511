/*
 * Plain holder of the header and option flags plus the option label text, with no behavior or
 * checks.
 */
package yo.host.ui.landscape.viewmodel.state;

/**
 * The top section: its header and the "where to show" option.
 */
public class LandscapeState {
    public boolean headerVisible;
    public boolean optionEnabled;
    public boolean optionVisible;
    public String optionLabel;
}
