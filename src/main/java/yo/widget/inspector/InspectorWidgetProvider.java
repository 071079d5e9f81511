/*
 * Passes the value 4 to the base widget provider and adds nothing else.
 */
package yo.widget.inspector;

import yo.widget.WidgetProvider;

public class InspectorWidgetProvider extends WidgetProvider {

	public InspectorWidgetProvider() {
		super(4);
	}

}
