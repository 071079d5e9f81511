/*
 * Draws a bar with two text links over the landscape. The left link goes to a social page, or to
 * the photo's author for photo landscapes. The right link shows the forecast provider's name and
 * opens the provider's page when the forecast has a URL. The social target is picked at random
 * once in the constructor, while the labels, photoUrl and the forecast link's interactivity are
 * recomputed in doLayout, which location and landscape changes trigger through invalidate. Taps
 * count only on touch-up hits, and the URL opening is posted to the UI thread controller;
 * setPanelVisible toggles a shade quad behind the links.
 */
package yo.app.socialink;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.ScreenInfo;
import rs.lib.display.ColoredQuad;
import rs.lib.display.TouchInputEvent;
import rs.lib.text.cache.FontStyle;
import rs.lib.text.cache.TextField;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.ui.button.Control;
import rs.lib.ui.button.LabelButton;
import rs.lib.util.CoreUtil;
import rs.lib.util.UrlUtil;

import yo.app.alarm.AbstractLandscapeScreen;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.part.WeatherLink;
import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.stage.landscape.LandscapeInfo;

public class SocialLinkPanel extends Control {
    public FontStyle fontStyle;
    private LabelButton socialLink;
    private LabelButton forecastLink;
    private ColoredQuad shade;
    private int margin;
    /**
     * Location and landscape changes only invalidate; the relabeling itself happens on the next
     * doLayout.
     */
    private final EventListener landscapeListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            SocialLinkPanel.this.invalidate();
        }
    };
    private EventListener locationListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            SocialLinkPanel.this.invalidate();
        }
    };
    /**
     * photoUrl is read at tap time, so it reflects the last doLayout; a picture landscape whose
     * manifest names an author but gives no photo URL leaves it null, and the tap then does
     * nothing.
     */
    private EventListener socialMotionListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            if (!((TouchInputEvent)e).isUp()) return;
            if (!SocialLinkPanel.this.socialLink.isHit()) return;
            if (SocialLinkPanel.this.photoUrl == null) return;
            // The URL is opened from a runnable posted to the UI thread controller rather than
            // inside the touch callback.
            Runnable runnable = new Runnable() {
                public void run() {
                    UrlUtil.openUrl(SocialLinkPanel.this.photoUrl);
                }
            };
            App.getInstance().uiThreadController.post(runnable);
        }
    };
    private EventListener forecastMotionListener = new EventListener() {
        public void onEvent(Event e) {
            if (!((TouchInputEvent)e).isUp()) return;
            if (!SocialLinkPanel.this.forecastLink.isHit()) return;
            // The link is fetched again at tap time instead of relying on the state set in
            // updateForecastLink, so a forecast that lost its link since the last layout just
            // ignores the tap.
            WeatherLink link = SocialLinkPanel.this.location.weather.forecast.getWeatherLink();
            // A missing link object returns silently, while a link object without a URL is logged
            // as severe.
            if (link == null) return;final String url = link.getUrl();
            if (url == null) {
                Logger.logSevere("url missing");
                return;
            }
            Runnable runnable = new Runnable() {
                public void run() {
                    // Both failures are only logged: ActivityNotFoundException when no installed
                    // activity handles the view intent, SecurityException when the launch is not
                    // permitted.
                    try {
                        Intent i = new Intent("android.intent.action.VIEW");
                        i.setFlags(268435456);
                        i.setData(Uri.parse(url));
                        App.getInstance().getContext().startActivity(i);
                    }
                    catch (ActivityNotFoundException e) {
                        Logger.logException(e);
                    }
                    catch (SecurityException e) {
                        Logger.logException(e);
                    }
                }
            };
            App.getInstance().uiThreadController.post(runnable);
        }
    };
    /**
     * socialUrl and socialName are fixed by the constructor; photoUrl is what a social tap opens
     * and is reset from them on every layout.
     */
    private String socialUrl;
    private String socialName;
    private boolean shown = false;
    private AbstractLandscapeScreen controller;
    private String photoUrl;
    private Location location;

    /**
     * Subscribes to the location's and the stage's change signals; doDispose removes both, so the
     * panel must be disposed to stop receiving them.
     */
    public SocialLinkPanel(AbstractLandscapeScreen screenController) {
        this.controller = screenController;
        this.location = screenController.getApp().getModel().getLocation();
        this.location.onChange.addListener(this.locationListener);
        screenController.yoStage.onLandscapeChange.addListener(this.landscapeListener);
        // For a "ru" language code a separate draw with probability 0.5 selects the first
        // alternative pair; otherwise the single draw r splits into bands of 0.2 (r = 0.5 falls in
        // 0.4 to 0.6 and takes the third branch), and r of 0.8 or more keeps the default pair.
        String socialName = "Nimbus.example";
        String socialUrl = "http://nimbus.example?ref=android";
        double r = Math.random();
        String lang = RsLocale.toLanguageCode(RsLocale.getLocale());
        if ((CoreUtil.equalsNullSafe(lang, "ru")) && (Math.random() < 0.5D)) {
            socialName = "ВКонтакте/Nimbus";
            socialUrl = "http://vk.com/nimbusapp";
        }
        else if (r < 0.2D) {
            socialName = "Reddit/Nimbus";
            socialUrl = "https://www.reddit.com/r/NimbusApp";
        }
        else if (r < 0.4D) {
            socialName = "Instagram/Nimbus";
            socialUrl = "http://instagram.com/nimbusapp";
        }
        else if (r < 0.6D) {
            socialName = "facebook/Nimbus";
            socialUrl = "http://facebook.com/nimbusapp";
        }
        else if (r < 0.8D) {
            socialName = "Twitter/@Nimbus";
            socialUrl = "http://twitter.com/nimbusapp";
        }
        this.socialName = socialName;
        this.socialUrl = socialUrl;
    }

    /**
     * Must run after the panel is on a stage, since density comes from the stage's UI manager;
     * margin is 2 * density, e.g. 3 at density 1.5.
     */
    protected void doInit() {
        float density = this.stage.getUiManager().qualityScale;
        int color = getLinkColor();
        this.margin = ((int)(2.0F * density));
        TextField textField = new TextField(this.fontStyle);
        textField.setColor(color);
        LabelButton b = new LabelButton(null, textField);
        this.socialLink = b;
        addChild(b);
        b.setInteractive(true);
        b.name = "socialLink";
        b.buttonMode = true;
        // Both links get a minimum touch height of 44 * density, so a short line of text still has
        // a tall tap area.
        b.minTouchHeight = (density * 44.0F);
        b.onMotion.addListener(this.socialMotionListener);
        // The forecast link starts interactive with its listener attached; updateForecastLink
        // relies on this to know the listener is present whenever isInteractive() is true.
        textField = new TextField(this.fontStyle);
        textField.setColor(color);
        b = new LabelButton(null, textField);
        this.forecastLink = b;
        addChild(b);
        b.setInteractive(true);
        b.buttonMode = true;
        b.minTouchHeight = (density * 44.0F);
        b.onMotion.addListener(this.forecastMotionListener);
    }

    /**
     * Releases the subscriptions made in the constructor and doInit and nulls controller and
     * location, so doLayout must not run after disposal.
     */
    protected void doDispose() {
        this.controller.yoStage.onLandscapeChange.removeListener(this.landscapeListener);
        this.socialLink.onMotion.removeListener(this.socialMotionListener);
        this.socialLink = null;
        this.location.onChange.removeListener(this.locationListener);
        this.location = null;
        this.controller = null;
    }

    /**
     * The shade is created lazily and inserted at child index 0 so it sits behind both links; when
     * hidden it is detached but kept for the next show.
     */
    protected void doLayout() {
        if (this.shown) {
            ColoredQuad shade = getShade();
            if (shade.parent == null) addChildAt(shade, 0);
            shade.setX(0.0F);
            shade.setY(0.0F);
            shade.setSize(getWidth(), getHeight());
        }
        else if ((this.shade != null) &&
                (this.shade.parent != null)) {
            this.shade.parent.removeChild(this.shade);
        }
        float density = this.stage.getUiManager().qualityScale;
        LabelButton b = this.socialLink;
        // The links are shifted 2 * density from the vertical center, except on phones, where the
        // offset is zero.
        float controlsYOffset = ScreenInfo.isPhone?0.0F * density:2.0F * density;

        // Label and target default to the random social pair and are overridden only for a
        // landscape whose manifest type is "picture" and which names a photo author.
        String labelText = this.socialName;
        this.photoUrl = this.socialUrl;
        Landscape landscape = this.controller.yoStage.getLandscape();
        if (landscape != null) {
            LandscapeInfo landscapeInfo = landscape.info;
            // A landscape without info is treated as fatal; the message carries the landscape's
            // disposed and initialised state.
            if (landscapeInfo == null) throw new RuntimeException("lanscapeInfo is null, landscape=" + landscape + ", landscape.isDisposed()=" + landscape.isDisposed() + ", landscape.isInitialised()=" + landscape.isInitialised());
            if (CoreUtil.equalsNullSafe(landscapeInfo.getManifest().getType(), "picture")) {
                String socialNameOverride = landscapeInfo.getManifest().getPhotoAuthor();
                if (socialNameOverride != null) {
                    this.photoUrl = landscapeInfo.getManifest().getPhotoUrl();
                    labelText = socialNameOverride;
                }
            }
        }
        b.setLabelText(labelText);
        b.apply();
        b.setX((float)Math.floor(this.margin));
        // Centers the link around the offset line: with height 40, link height 20 and offset 0 the
        // link lands at y = 10.
        b.setY((float)Math.floor(getHeight() / 2.0F + controlsYOffset - b.getHeight() / 2.0F));
        int socialLinkEnd = (int)(b.getX() + b.getWidth());

        b = this.forecastLink;
        // The space left for the forecast label is the width minus the social link's right edge
        // and a 10 * density gap, e.g. 400 - (150 + 20) = 230 at density 2.
        updateForecastLink((int)(getWidth() - (socialLinkEnd + 10.0F * density)));
        b.apply();
        // Right-aligns the forecast link, using the same margin as the social link's left inset.
        b.setX((float)Math.floor(this.actualWidth - b.getWidth() - this.margin));
        b.setY((float)Math.floor(controlsYOffset + getHeight() / 2.0F - b.getHeight() / 2.0F));
    }

    /**
     * Sets the provider label on every layout. The listener, interactivity, touch height and color
     * change only when link availability differs from the current interactive state, which keeps
     * at most one copy of the listener attached.
     */
    private void updateForecastLink(int maxWidth) {
        float density = this.stage.getUiManager().qualityScale;
        String location = this.location.getId();
        // The location id goes to the location manager to resolve which provider serves
        // "forecast", and the result is formatted for display.
        String provider = WeatherUtil.formatForecastProvider(this.location.getManager().resolveProviderId(location, "forecast"));
        this.forecastLink.setLabelText(provider);
        WeatherLink link = this.location.weather.forecast.getWeatherLink();
        boolean isLinkAvailable = (link != null) && (link.getUrl() != null);
        if (this.forecastLink.isInteractive() != isLinkAvailable) {
            if (isLinkAvailable) {
                this.forecastLink.onMotion.addListener(this.forecastMotionListener);
            } else {
                this.forecastLink.onMotion.removeListener(this.forecastMotionListener);
            }
            this.forecastLink.setInteractive(isLinkAvailable);
            this.forecastLink.buttonMode = (isLinkAvailable);
            this.forecastLink.minTouchHeight = (density * 44.0F);
            int color = getLinkColor();
            this.forecastLink.getLabel().setColor(color);
        }
    }

    /**
     * Repeated calls with the same value are ignored; a real change triggers a relayout that adds
     * or removes the shade.
     */
    public void setPanelVisible(boolean visible) {
        if (this.shown == visible) return;
        this.shown = visible;
        invalidate();
    }

    /**
     * Vertices 0 and 1 share one color and vertices 2 and 3 another, giving a two-tone blend
     * across the quad.
     */
    private ColoredQuad getShade() {
        if (this.shade == null) {
            this.shade = new ColoredQuad();
            this.shade.setVertexColor24(0, 0);
            this.shade.setVertexColor24(1, 0);
            this.shade.setVertexColor24(2, -872415232);
            this.shade.setVertexColor24(3, -872415232);
        }
        return this.shade;
    }

    /**
     * The base color depends on whether the license is free; it is applied when a link's text
     * field is colored, in doInit and when the forecast link's interactivity flips.
     */
    private int getLinkColor() {
        int color = Host.getInstance().getModel().getLicenseManager().isFree()?10526880:5263440;
        // links get a lighter color while the shade is shown
        return this.shown?11184810:color;
    }
}
