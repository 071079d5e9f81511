/*
 * Base for container widgets: an events signal, inactive by default, no-op activation hook.
 */
package yo.app.widget;

import rs.lib.event.Signal;
import rs.lib.ui.button.Control;

public class BaseWidget extends Control
{
  public final Signal events = new Signal();

  public boolean isActive() {
    return false;
  }

  public void onActivate()
  {
  }
}
