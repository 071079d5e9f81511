/*
 * Checks the inspector widget's refresh button. A tap must start a new current-weather download
 * for home and dim the refresh icon while it runs. It must end with full alpha and the server's
 * temperature shown. A listener on the shared DownloadsMonitor bus records every URL and, for the
 * current request, samples the icon alpha on the main looper.
 */
package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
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
        // A one-element array so the lambdas can write it; -1 means not sampled yet, since a real
        // image alpha lies from 0 to 255.
        int[] alphaWhileDownloading = {-1};
        DownloadsMonitor.getSharedInstance().getEventBus().addListener(e -> {
            String url = ((DownloadsMonitor.Event) e).getUrl();
            downloads.add(url);
            if (!url.contains("request=current")) return;
            // posted as the download starts, so it runs on the main thread before the download's answer
            new Handler(Looper.getMainLooper()).post(() -> {
                // Only the first sample is kept, even if the current request is seen again.
                if (alphaWhileDownloading[0] == -1) alphaWhileDownloading[0] = refreshAlpha(id);
            });
        });

        view(id).findViewById(R.id.btn_refresh).performClick();
        // the widget ends the refresh animation at a whole second after the download
        waitUntil(() -> {
            // Each check advances the main looper's clock by 100 ms, so delayed posts such as the
            // end of the refresh animation get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return alphaWhileDownloading[0] != -1 && refreshAlpha(id) == 255;
        });

        // the refresh button is dimmed while the weather downloads
        assertNotEquals(255, alphaWhileDownloading[0]);
        // The download must be a current-weather request for the home id, not just any download.
        assertTrue(downloads.stream().anyMatch(url -> url.contains("request=current") && url.contains(home.id)));
        assertEquals(serverTemperature(), number(text(id, R.id.temperature)));
    }

    private int refreshAlpha(int id) {
        return ((ImageView) view(id).findViewById(R.id.iv_refresh)).getImageAlpha();
    }
}
