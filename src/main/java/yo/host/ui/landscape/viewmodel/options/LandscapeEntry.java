package yo.host.ui.landscape.viewmodel.options;

public class LandscapeEntry {
	public String label;
	public String id;
	/**
	 * True unless changed.
	 */
	public boolean visible = true;
	/**
	 * Set by callers; no default besides 0.
	 */
	public int count;
}
