/*
 * Plain data for one selectable choice: a display label and a value, plus an optional summary,
 * icon URL and selected flag.
 */
package rs.lib.ui;

public class Option {

	public String label;

	public String summary;

	public String iconUrl;

	public String value;
	
	public boolean selected;

	public Option(String label, String value){
		this.label = label;
		this.value = value;
	}
	
}
