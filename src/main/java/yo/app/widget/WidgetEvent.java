/*
 * Carries the widget whose active state changed, under event type "badge".
 */
package yo.app.widget;

import rs.lib.event.Event;

public class WidgetEvent extends Event {
    public BaseWidget widget;

    public WidgetEvent(BaseWidget widget) {
        super("badge");
        this.widget = widget;
    }
}
