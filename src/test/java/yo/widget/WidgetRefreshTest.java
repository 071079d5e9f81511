package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import rs.lib.net.DownloadsMonitor;
import yo.app.R;
import yo.widget.inspector.InspectorWidgetConfigurationActivity;
import yo.widget.inspector.InspectorWidgetProvider;

public class WidgetRefreshTest extends WidgetTestSupport {
    @Test
    public void refreshButtonDownloadsTheWeatherAgain() throws Exception {
        loadWithHome();
        int id = addWidget(InspectorWidgetProvider.class, InspectorWidgetConfigurationActivity.class, R.layout.inspector_widget_layout);
        waitForTemperature(id, R.id.temperature);
        List<String> downloads = new ArrayList<>();
        DownloadsMonitor.getSharedInstance().getEventBus().addListener(e -> downloads.add(((DownloadsMonitor.Event) e).getUrl()));

        view(id).findViewById(R.id.btn_refresh).performClick();
        // the refresh button is dimmed while the weather downloads
        waitUntil(() -> refreshAlpha(id) != 255);
        // the widget ends the refresh animation at a whole second after the download
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return refreshAlpha(id) == 255;
        });

        assertTrue(downloads.stream().anyMatch(url -> url.contains("request=current") && url.contains(home.id)));
        assertEquals(serverTemperature(), number(text(id, R.id.temperature)));
    }

    private int refreshAlpha(int id) {
        return ((ImageView) view(id).findViewById(R.id.iv_refresh)).getImageAlpha();
    }
}
