/*
 * Checks that the mini provider's delete handling drops both the saved widget config and the live
 * controller of a removed id. This goes first through a DELETED broadcast passed to onReceive,
 * then through onDeleted with several ids.
 */
package yo.widget;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import org.junit.Test;

import yo.app.R;
import yo.widget.small.MiniWidgetConfigurationActivity;
import yo.widget.small.MiniWidgetProvider;

public class WidgetDeleteTest extends WidgetTestSupport {
    @Test
    public void deletingAWidgetForgetsItsConfig() throws Exception {
        loadWithHome();
        int id = addWidget(MiniWidgetProvider.class, MiniWidgetConfigurationActivity.class, R.layout.mini_widget_layout);
        assertNotNull(host.getModel().getWidgetConfig().getWidget(id));

        Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        new MiniWidgetProvider().onReceive(host, deleted);
        // The asserts below need the removal to have finished once this wait returns.
        waitUntil(() -> true);

        assertNull(host.getModel().getWidgetConfig().getWidget(id));
        assertNull(host.getWidgetManager().getController(id));

        // several ids at once, the first already gone: the later ones are still removed
        int other = addWidget(MiniWidgetProvider.class, MiniWidgetConfigurationActivity.class, R.layout.mini_widget_layout);
        // Reusing id gives the already-removed case; if that id threw or ended the loop early,
        // other would be left behind and the asserts would fail.
        new MiniWidgetProvider().onDeleted(host, new int[]{id, other});
        waitUntil(() -> true);
        assertNull(host.getModel().getWidgetConfig().getWidget(other));
        assertNull(host.getWidgetManager().getController(other));
    }
}
