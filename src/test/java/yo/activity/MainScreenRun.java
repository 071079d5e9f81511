/*
 * Runs the app up to a main screen with loaded weather. It prints the location, landscape,
 * temperature, sky and whether the time is live, then draws the activity's window into a bitmap
 * and writes it as a PNG.
 */
package yo.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import yo.lib.model.location.Location;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;

/**
 * The app's start (README): the Host application and MainActivity under Robolectric, the servers replaced by
 * the local one on 127.0.0.1. Prints what the main screen shows and saves a PNG of the window
 * (-Dscreenshot=path, default main-screen.png in the build folder). -Dhome=<geoname id> picks the home
 * (default 2640729, Oxford; the local server knows the places of stubs/localserver/gazetteer.tsv).
 * Not a test (the name does not end in Test): mvn test -Dtest=MainScreenRun runs it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenRun extends MainTestSupport {
    @Test
    public void start() throws Exception {
        writeOptions(new JSONObject());
        setHome(System.getProperty("home", "2640729"));
        launch(null);
        Location location = fragment.getMainController().getModel().getLocation();
        // Printing waits until the current weather is loaded, so the temperature is not a
        // placeholder.
        waitUntil(() -> location.weather.current.weather.have);
        MomentWeather weather = location.weather.current.weather;
        System.out.println("Location:    " + location.getInfo().formatTitleWithSubtitle());
        System.out.println("Landscape:   " + fragment.getMainController().getView().screen.yoStage.getLandscape().info.getId());
        System.out.println("Temperature: " + WeatherUtil.formatTemperature(weather, false));
        // The precipitation mode is appended only when there is precipitation.
        System.out.println("Sky:         " + weather.sky.clouds.getValue()
                + (weather.sky.precipitation.isPrecipitation() ? ", " + weather.sky.precipitation.mode : ""));
        System.out.println("Time:        " + (fragment.getMainController().getModel().getMomentModel().moment.isLive() ? "now" : "not live"));

        // Native graphics mode makes draw produce real pixels in the bitmap.
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which covers the whole window.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // Without build.dir, the folder is target under the working directory.
        String buildDir = System.getProperty("build.dir", System.getProperty("user.dir") + "/target");
        File file = new File(System.getProperty("screenshot", buildDir + "/main-screen.png"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot:  " + file.getAbsolutePath());
    }
}
