/*
 * Holds a message, permission name and request code; required defaults to true.
 */
package yo.host.ui.landscape.viewmodel.options;

public class LandscapeEntry {
	public String message;
	public String permission;
	public boolean required = true;
	public int requestCode;
}
