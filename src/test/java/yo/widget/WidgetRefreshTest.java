package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import org.junit.Test;

import yo.app.R;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.widget.inspector.InspectorWidgetConfigurationActivity;
import yo.widget.inspector.InspectorWidgetProvider;

public class WidgetRefreshTest extends WidgetTestSupport {
    @Test
    public void refreshButtonDownloadsTheWeatherAgain() throws Exception {
        loadWithHome();
        int id = addWidget(InspectorWidgetProvider.class, InspectorWidgetConfigurationActivity.class, R.layout.inspector_widget_layout);
        waitForTemperature(id, R.id.temperature);
        long before = downloadTime();
        Thread.sleep(1100);

        view(id).findViewById(R.id.btn_refresh).performClick();
        waitUntil(() -> refreshAlpha(id) != 255);
        waitUntil(() -> refreshAlpha(id) == 255);

        assertTrue(downloadTime() > before);
        assertEquals(serverTemperature(), number(text(id, R.id.temperature)));
    }

    private int refreshAlpha(int id) {
        return ((ImageView) view(id).findViewById(R.id.iv_refresh)).getImageAlpha();
    }

    private long downloadTime() {
        WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity(
                host.getModel().getLocationManager().createWeatherRequest(home.id, "current"), false);
        return entity.getSuccessfulDownloadTimeAsDate();
    }
}
