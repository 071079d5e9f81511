/*
 * Holds the holiday, egg hunt and ball widgets in a horizontal flow and shows only those that
 * report active. Widgets are created in the constructor but become children in updateWidgets,
 * which also subscribes to their events; later WidgetEvents add or remove the sending widget. A
 * LayerManager places the container on a screen layer in applyLayout, and doDispose unsubscribes
 * and disposes each widget.
 */
package yo.app.widget;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.view.box.ActorSizer;
import rs.lib.ui.box.LayerManager;
import rs.lib.ui.button.LayoutControl;
import rs.lib.flow.HorizontalFlowLayout;

import yo.app.App;
import yo.app.alarm.AbstractLandscapeScreen;

public class WidgetContainer extends LayoutControl {
    private LayerManager layoutManager;

    /**
     * The sending widget's current isActive value decides, through ActorSizer.addOrRemove, whether
     * it stays in the container.
     */
    private EventListener widgetListener = new EventListener() {
        public void onEvent(Event e) {
            WidgetEvent event = (WidgetEvent)e;
            BaseWidget widget = event.widget;
            ActorSizer.addOrRemove(WidgetContainer.this, event.widget, widget.isActive());
        }
    };
    private ArrayList<BaseWidget> widgets = new ArrayList<>();

    private final App app;

    public WidgetContainer(App app) {
        super(createDefaultLayout());

        this.app = app;

        this.widgets.add(new HolidayBadge(app));
        this.widgets.add(new EggHuntWidget(app));
        this.widgets.add(new WorldCupBall(app));

        this.layoutManager = new LayerManager(this);
    }

    protected void doDispose() {
        int n = this.widgets.size();
        for (int i = 0; i < n; i++) {
            BaseWidget sprite = this.widgets.get(i);
            sprite.events.removeListener(this.widgetListener);
            sprite.dispose();
        }
        this.widgets.clear();
        this.widgets = null;
        // The layer manager is detached only when attached.
        if (this.layoutManager.isAttached()) {
            this.layoutManager.detach();
            this.layoutManager = null;
        }
        super.doDispose();
    }

    /**
     * Each widget refreshes through onActivate before isActive is read, so the check sees current
     * state.
     */
    public void updateWidgets() {
        int n = this.widgets.size();
        for (int i = 0; i < n; i++) {
            BaseWidget sprite = this.widgets.get(i);
            sprite.onActivate();
            sprite.events.addListener(this.widgetListener);
            if (sprite.isActive()) addChild(sprite);
        }
    }

    /**
     * Layer 1 is used for high layers and layer 2 otherwise; x is reset to 0 before placement.
     */
    public void applyLayout(boolean layoutOnHighLayers) {
        AbstractLandscapeScreen controller = this.app.getView().screen;
        setX(0.0F);

        LayerManager layoutManager = this.layoutManager;

        layoutManager.setScreen(controller);
        layoutManager.setLayer(layoutOnHighLayers?1:2);
        layoutManager.apply();
    }

    private static HorizontalFlowLayout createDefaultLayout() {
        HorizontalFlowLayout layout = new HorizontalFlowLayout();
        return layout;
    }
}
