package yo.activity;

import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import rs.lib.locale.RsLocale;

import yo.host.build.HostConfig;
import yo.lib.model.location.Location;
import yo.lib.model.weather.WeatherUtil;

/**
 * The overflow menu of the top bar (OverflowMenuController asks for it with refresh()): landscapes, weather
 * settings, radar, settings, share, rate, help and feedback by mail. The menu pops up at the top right of the
 * screen, where the menu button is.
 */
public class StartupController {
    static final int ITEM_LANDSCAPES = 1;
    static final int ITEM_WEATHER = 2;
    static final int ITEM_RADAR = 3;
    static final int ITEM_SETTINGS = 4;
    static final int ITEM_SHARE = 5;
    static final int ITEM_RATE = 6;
    static final int ITEM_HELP = 7;
    static final int ITEM_FEEDBACK = 8;
    private MainFragment fragment;
    private View anchor;
    private PopupMenu menu;

    public StartupController(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void start() {
        anchor = new View(fragment.getActivity());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(1, 1, Gravity.TOP | Gravity.END);
        ((ViewGroup) fragment.getView()).addView(anchor, lp);
    }

    public void dispose() {
        if (menu != null) menu.dismiss();
        menu = null;
        if (anchor != null && anchor.getParent() != null) ((ViewGroup) anchor.getParent()).removeView(anchor);
        anchor = null;
        fragment = null;
    }

    /**
     * Opens the menu.
     */
    public void refresh() {
        if (fragment == null) return;
        menu = new PopupMenu(fragment.getActivity(), anchor);
        Menu m = menu.getMenu();
        m.add(0, ITEM_LANDSCAPES, 0, RsLocale.get("Landscapes"));
        m.add(0, ITEM_WEATHER, 0, RsLocale.get("Weather"));
        m.add(0, ITEM_RADAR, 0, RsLocale.get("Radar"));
        m.add(0, ITEM_SETTINGS, 0, RsLocale.get("Settings"));
        m.add(0, ITEM_SHARE, 0, RsLocale.get("Share"));
        if (!HostConfig.useWebsiteLinks) m.add(0, ITEM_RATE, 0, RsLocale.get("Rate"));
        m.add(0, ITEM_HELP, 0, RsLocale.get("Help"));
        m.add(0, ITEM_FEEDBACK, 0, RsLocale.get("Feedback"));
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                select(item.getItemId());
                return true;
            }
        });
        menu.show();
    }

    void select(int itemId) {
        switch (itemId) {
            case ITEM_LANDSCAPES:
                fragment.openLandscapeOrganizer(null);
                break;
            case ITEM_WEATHER:
                fragment.openWeatherSettings();
                break;
            case ITEM_RADAR:
                fragment.openRadar();
                break;
            case ITEM_SETTINGS:
                fragment.openOptionsActivity();
                break;
            case ITEM_SHARE:
                fragment.getShareService().share(formatShareText());
                break;
            case ITEM_RATE:
                fragment.getFiveStarRateDialog().show(!HostConfig.isFreeEdition());
                break;
            case ITEM_HELP:
                fragment.waitForWelcome();
                break;
            case ITEM_FEEDBACK:
                fragment.getReportMailer().sendSupportEmail();
                break;
        }
    }

    /**
     * The location, its current temperature and the website.
     */
    private String formatShareText() {
        Location location = fragment.getMainController().getModel().getLocation();
        String text = location.getInfo().formatTitle();
        if (location.weather.current.weather.have) {
            text += ", " + WeatherUtil.formatTemperature(location.weather.current.weather, false);
        }
        return text + ", " + HostConfig.getWebsiteUrl();
    }
}
