/*
 * Shows a holiday badge image with a day counter near a fixed December date, a later date for CIS
 * locations, using the time zone of the moment model's location. updateVisibility recomputes both
 * on day changes and on full moment model updates, and isActive reports the result to the
 * container. The static forced flag shows the image and the counter regardless of date.
 */
package yo.app.widget;

import java.util.Calendar;

import rs.lib.display.DisplayObject2;
import rs.lib.text.cache.TextField;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.time.CalendarUtils;
import rs.lib.time.TimeUtils;
import rs.lib.view.box.ScaleParams;
import rs.lib.ui.button.UiTheme;
import rs.lib.texture.TextureAtlas;

import yo.app.App;
import yo.lib.YoSession;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;

public class HolidayBadge extends BaseWidget {
    private DisplayObject2 image;
    /**
     * When set, updateVisibility takes the moment's local time and shows both image and counter.
     */
    public static boolean forced = false;
    private TextField label;
    private float labelSize;
    private App app;
    /**
     * Only deltas marked all trigger a recount; partial moment updates are ignored.
     */
    private EventListener modelChangeListener = new EventListener() {
        public void onEvent(Event e) {
            MomentModelDelta delta = (MomentModelDelta)((ObjectEvent)e).payload;
            if (delta.all) HolidayBadge.this.updateVisibility();
        }
    };
    private EventListener dayChangeListener = new EventListener() {
        public void onEvent(Event event) {
            HolidayBadge.this.updateVisibility();
        }
    };
    private boolean visible = false;

    public HolidayBadge(App app) {
        this.app = app;
        TextureAtlas engine = YoSession.getCurrent().uiAtlas;
        DisplayObject2 image = new DisplayObject2(engine.createTextureRegion("holy"));
        this.image = image;
        addChild(image);
        UiTheme style = app.getView().screen.stage.getUiManager().theme;
        TextField label = new TextField(style.getFontStyle());
        label.setText("?");
        label.alignment = 0;
        ScaleParams shadow = new ScaleParams(8947848, 0.8F);
        shadow.scaleY = 2.0F;
        shadow.scaleX = 2.0F;
        label.setShadow(shadow);
        addChild(label);
        this.label = label;
        // Label size is 0.89 of the text height, and the image is scaled so that 80% of its height
        // equals it: text height 30 gives 26.7, so an image 40 high scales by 26.7 / 32 ≈ 0.83.
        this.labelSize = (this.label.getTextHeight() * 0.89F);
        float scale = this.labelSize / (image.getHeight() * 0.8F);
        image.setScaleX(scale);
        image.setScaleY(scale);
        MomentModel momentModel = app.getModel().getMomentModel();
        momentModel.onChange.addListener(this.modelChangeListener);
        momentModel.day.onChange.addListener(this.dayChangeListener);
        updateVisibility();
    }

    protected void doDispose() {
        MomentModel momentModel = this.app.getModel().getMomentModel();
        momentModel.day.onChange.removeListener(this.dayChangeListener);
        momentModel.onChange.removeListener(this.modelChangeListener);
    }

    protected void doLayout() {
        this.image.setX(0.0F);
        this.image.setY(0.0F);
        // The label is centered at 45% of the image width and raised by 20% of the image height.
        this.label.setX(this.image.getWidth() * 0.45F - this.label.getTextWidth() / 2.0F);
        this.label.setY(-this.image.getHeight() * 0.2F);
        setSize(this.image.getWidth(), this.image.getHeight());
    }

    private void updateVisibility() {
        MomentModel momentModel = this.app.getModel().getMomentModel();
        long now = TimeUtils.getNowInZone(momentModel.moment.getTimeZone());
        if (forced) {
            now = momentModel.moment.getLocalTime();
        }
        // December 24th, or December 31st for CIS locations
        Calendar calendar = CalendarUtils.getThreadCalendar();
        calendar.set(2, 11);
        calendar.set(5, 24);
        if (momentModel.location.getInfo().isCis()) {
            calendar.set(2, 11);
            calendar.set(5, 31);
        }
        boolean wasVisible = forced;
        // day is TimeUtils.daysBetween from the holiday date to now. The image shows for -1..7 and
        // the number only for 1..7, so day 3 shows "3", day 0 shows the image alone and day 8
        // hides both.
        long day = TimeUtils.daysBetween(calendar.getTimeInMillis(), now);
        this.visible = ((day >= -1L) && (day <= 7L) || (forced));
        this.image.setVisible(this.visible);
        boolean countDown = ((day > 0L) && (day <= 7L) || (forced));
        this.label.setVisible(countDown);
        if (countDown) this.label.setText("" + day);
        invalidate();
    }

    public boolean isActive() {
        return this.visible;
    }
}
