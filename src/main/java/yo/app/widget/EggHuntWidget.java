/*
 * Shows an egg icon with the number of eggs still missing in the egg hunt, plus an idea bulb drawn
 * over the egg that lights up after a delay. eggCountListener follows the stage's egg hunt model:
 * it restarts the delay timer, tracks completion and the first find, and refreshes the view.
 * Tapping the widget offers a restart when nothing is missing; otherwise it shows a hint dialog
 * and highlights the guide button until that button is clicked. refresh reports changes of the
 * model's enabled flag as a WidgetEvent so the owning container can add or remove the widget, and
 * dialogs are shown through the UI thread controller.
 */
package yo.app.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.google.android.gms.analytics.HitBuilders;

import rs.lib.ScreenInfo;
import rs.lib.display.DisplayObject2;
import rs.lib.display.TouchInputEvent;
import rs.lib.text.cache.TextField;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.view.box.ScaleParams;
import rs.lib.view.box.TapListener;
import rs.lib.ui.button.Button2;
import rs.lib.ui.button.HighlightButton;
import rs.lib.ui.button.UiTheme;
import rs.lib.texture.TextureAtlas;
import rs.lib.util.DelayTimer;

import yo.app.App;
import yo.app.alarm.AbstractLandscapeScreen;
import yo.host.Host;
import yo.lib.YoSession;
import yo.lib.yogl.effects.eggHunt.Egg;
import yo.lib.yogl.effects.eggHunt.EggHuntModel;
import yo.lib.yogl.stage.YoStage;
import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeInfoCollection;

public class EggHuntWidget extends BaseWidget {
    private DisplayObject2 eggImage;
    private TextField countLabel;
    /**
     * Mirrors findMissingEggsCount and is updated only in doStageAdded and eggCountListener, so
     * changes are detected against the last known value.
     */
    private int missingCount;
    private TapListener tapListener = new TapListener();
    private boolean enabled = false;
    /**
     * True while the guide button is highlighted and carries hintModeListener.
     */
    private boolean hintMode = false;
    private final EventListener refreshListener = new EventListener() {
        public void onEvent(Event event) {
            EggHuntWidget.this.refresh();
        }
    };
    /**
     * Registered only while the widget is on stage; a change that leaves the missing count
     * unchanged is ignored.
     */
    private EventListener eggCountListener = new EventListener() {
        public void onEvent(Event event) {
            int missingCount = getEggHuntModel().findMissingEggsCount();
            if (missingCount == EggHuntWidget.this.missingCount) return;
            EggHuntWidget.this.missingCount = missingCount;
            // Any change resets the hint delay: the timer restarts only while eggs remain, and the
            // bulb stays dark until it fires again.
            EggHuntWidget.this.timer.stop();
            if (missingCount != 0) EggHuntWidget.this.startTimer();
            EggHuntWidget.this.ideaBulb.setEnabled(false);
            if (EggHuntWidget.this.hintMode) EggHuntWidget.this.disableHintMode();
            // Zero missing means the hunt is complete: the license manager is notified, the
            // completion dialog shown and the event tracked, all in one posted runnable.
            if (missingCount == 0) {
                Runnable runnable = new Runnable() {
                    public void run() {
                        Host.getInstance().getModel().getLicenseManager().onEggHuntComplete();

                        EggHuntWidget.this.showCompleteDialog();

                        Host.getInstance().getTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("eggHunt").setAction("complete").build());

                    }
                };
                rs.lib.App.getInstance().uiThreadController.post(runnable);
            }
            else if (missingCount == 9) {
                Runnable runnable = new Runnable() {
                    public void run() {
                        Host.getInstance().getTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("eggHunt").setAction("firstEggFound").build());
                    }
                };
                rs.lib.App.getInstance().uiThreadController.post(runnable);
            }
            EggHuntWidget.this.refresh();
        }
    };
    private EventListener modelListener = new EventListener() {
        public void onEvent(Event event) {
            EggHuntWidget.this.refresh();
        }
    };
    /**
     * With nothing missing the tap offers a restart; otherwise it opens the hint dialog, which
     * posts its own UI work.
     */
    private final TapListener.Handler hintHandler = new TapListener.Handler() {
        public void handle(TouchInputEvent e) {
            if (EggHuntWidget.this.missingCount == 0) {
                Runnable runnable = new Runnable() {
                    public void run() {
                        EggHuntWidget.this.showRestartDialog();
                    }
                };
                rs.lib.App.getInstance().uiThreadController.post(runnable);
                return;
            }
            EggHuntWidget.this.showIdeaDialog();
        }
    };
    /**
     * Fires when the delay set in startTimer elapses and lights the bulb.
     */
    private final EventListener tickerListener = new EventListener() {
        public void onEvent(Event event) {
            EggHuntWidget.this.ideaBulb.setEnabled(true);
        }
    };
    /**
     * Any click on the guide button ends hint mode and its highlight.
     */
    private EventListener hintModeListener = new EventListener() {
        public void onEvent(Event event) {
            EggHuntWidget.this.disableHintMode();
        }
    };
    private DelayTimer timer;
    private IdeaBulb ideaBulb;
    private App app;
    public static boolean alwaysShow;

    /**
     * The touch area is at least 48 * density on both axes; the egg is drawn at scale 0.5, or 0.75
     * on tablets, and the bulb takes the same scale.
     */
    public EggHuntWidget(App app) {
        this.app = app;
        TextureAtlas engine = YoSession.getCurrent().uiAtlas;
        this.minTouchWidth = (this.minTouchHeight = (48.0F * ScreenInfo.density));
        DisplayObject2 image = new DisplayObject2(engine.createTextureRegion("egg"));
        float scale = ScreenInfo.isTablet?(float)(0.5D * 1.5D):0.5F;
        image.setScaleX(scale);
        image.setScaleY(scale);
        this.eggImage = image;
        addChild(this.eggImage);
        UiTheme style = app.getView().getStage().getUiManager().theme;
        TextField label = new TextField(style.getFontStyle());
        label.setText("?");
        label.alignment = 0;
        ScaleParams shadow = new ScaleParams(8947848, 0.8F);
        shadow.scaleY = 2.0F;
        shadow.scaleX = 2.0F;
        label.setShadow(shadow);
        addChild(label);
        this.countLabel = label;
        YoStage stage = app.getView().screen.yoStage;

        this.ideaBulb = new IdeaBulb(stage.getModel().ticker);
        addChild(this.ideaBulb.bulbImage);
        float s = this.eggImage.getScaleX();
        this.ideaBulb.bulbImage.setScaleX(s);
        this.ideaBulb.bulbImage.setScaleY(s);
        this.ideaBulb.setEnabled(false);
        // Created here but started only by startTimer, which sets the real delay.
        this.timer = new DelayTimer(16L, 1);
        this.timer.onTick.addListener(this.tickerListener);
        setInteractive(true);
        this.tapListener.attach(this, this.hintHandler);
        // Day changes and the model's enabled-flag changes both lead to refresh; these
        // subscriptions last from construction to disposal, unlike eggCountListener.
        app.getModel().getMomentModel().day.onChange.addListener(this.refreshListener);
        getEggHuntModel().onEnabledChange.addListener(this.modelListener);
    }

    protected void doDispose() {
        this.app.getModel().getMomentModel().day.onChange.removeListener(this.refreshListener);
        getEggHuntModel().onEnabledChange.removeListener(this.modelListener);
        this.tapListener.detach();
        super.doDispose();
    }

    public void onActivate() {
        refresh();
    }

    /**
     * A WidgetEvent is dispatched only when the enabled flag differs from the cached one, so the
     * container reacts once per transition; the count label is hidden at zero and shows the number
     * otherwise.
     */
    private void refresh() {
        this.app.getModel().getMomentModel();
        boolean enabled = this.app.getView().screen.yoStage.getModel().eggHuntModel.isEnabled();
        if (this.enabled != enabled) {
            this.enabled = enabled;
            WidgetEvent e = new WidgetEvent(this);
            this.events.dispatch(e);
        }
        boolean visible = this.missingCount != 0;
        this.countLabel.setVisible(visible);
        if (visible) this.countLabel.setText("" + this.missingCount);
        invalidate();
    }

    /**
     * The egg sits at x 0, raised by 2.5 * density, with the count label to its right, centered on
     * the egg's middle. The widget's size is the egg width plus the label width, e.g. 40 + 12 = 52
     * wide, and as tall as the egg.
     */
    protected void doLayout() {
        float density = this.stage.getUiManager().qualityScale;
        this.eggImage.setX(0.0F);
        this.eggImage.setY(-2.5F * density);
        float padding = 0.0F * density;
        this.countLabel.setX(this.eggImage.getWidth() + padding);
        this.countLabel.setY(this.eggImage.getY() + this.eggImage.getHeight() / 2.0F - this.countLabel.getTextHeight() / 2.0F);
        DisplayObject2 bulbImage = this.ideaBulb.bulbImage;
        bulbImage.setX(this.eggImage.getX());
        bulbImage.setY(this.eggImage.getY() + this.eggImage.getHeight() / 2.0F - bulbImage.getHeight() / 2.0F);
        setSize(this.eggImage.getWidth() + padding + this.countLabel.getTextWidth(), this.eggImage.getHeight());
        super.doLayout();
    }

    public boolean isActive() {
        return this.enabled;
    }

    /**
     * The count is re-read on every stage entry because eggCountListener is detached while the
     * widget is off stage; the timer runs only while eggs remain.
     */
    protected void doStageAdded() {
        EggHuntModel model = getEggHuntModel();
        model.onChange.addListener(this.eggCountListener);
        this.missingCount = model.findMissingEggsCount();
        if (this.missingCount != 0) startTimer();
        refresh();
    }

    /**
     * Leaving the stage stops the timer, darkens the bulb and ends hint mode, so no highlight or
     * guide-button listener outlives the visible widget.
     */
    protected void doStageRemoved() {
        EggHuntModel model = getEggHuntModel();
        model.onChange.removeListener(this.eggCountListener);
        this.ideaBulb.setEnabled(false);
        this.timer.stop();
        if (this.hintMode) disableHintMode();
    }

    /**
     * Cancels, sets the delay to 30000 and starts again, so each call begins a full countdown.
     */
    private void startTimer() {
        this.timer.cancel();
        this.timer.setDelay(30000L);
        this.timer.start();
    }

    /**
     * Hint mode turns on before the dialog, so the guide button is highlighted even when no hint
     * exists; the hint is computed on the calling thread and captured for the posted runnable,
     * with ":(" when it is null.
     */
    private void showIdeaDialog() {
        if (!this.hintMode) enableHintMode();
        final String hint = getHintText();
        Runnable runnable = new Runnable() {
            public void run() {
                String title = RsLocale.localize("Idea");
                String text = hint != null?hint:":(";
                AlertDialog.Builder b = new AlertDialog.Builder(EggHuntWidget.this.app.getContext());
                b.setTitle(title).setMessage(text).setCancelable(true);
                b.create().show();
            }
        };
        rs.lib.App.getInstance().uiThreadController.post(runnable);
    }

    /**
     * Uses the current landscape's id as the starting point for findHint; a landscape must be
     * loaded.
     */
    private String getHintText() {
        YoStage stage = this.app.getView().screen.yoStage;
        Landscape landscape = stage.getLandscape();
        String landscapeId = landscape.info.getId();
        return findHint(landscapeId);
    }

    /**
     * Casts the guide button's up content to HighlightButton; the click listener added here is
     * removed in disableHintMode.
     */
    private void enableHintMode() {
        this.hintMode = true;
        Button2 b = this.app.getView().screen.getPromptLayoutController().getGuideButton().getButton();
        b.onClick.addListener(this.hintModeListener);
        ((HighlightButton)b.getUpContent()).startHighlight();
    }

    /**
     * Clears the flag first, then returns early when the screen has no prompt layout controller.
     */
    private void disableHintMode() {
        this.hintMode = false;
        AbstractLandscapeScreen screen = this.app.getView().screen;
        if (screen.getPromptLayoutController() == null) return;
        Button2 b = screen.getPromptLayoutController().getGuideButton().getButton();
        b.onClick.removeListener(this.hintModeListener);
        ((HighlightButton)b.getUpContent()).stopHighlight();
    }

    /**
     * The reward line appears only for a free license and names a 7-day period; the dialog closes
     * with OK or back but not by touching outside it.
     */
    private void showCompleteDialog() {
        String title = RsLocale.localize("Easter egg hunt");
        String text = RsLocale.localize("You have found all the eggs!") + "\n";
        text = text + RsLocale.localize("Good job.") + "\n";
        if (Host.getInstance().getModel().getLicenseManager().isFree()) {
            String reward = RsLocale.localize("Your reward");
            int days = 7;
            String daysLabel = RsLocale.format("No advertising for {0} days", new String[]{days + ""});
            text = text + "\n" + reward + " - " + daysLabel;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(this.app.getContext());
        b.setTitle(title).setMessage(text).setCancelable(true)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog dialog = b.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Yes tracks a restart and posts the model restart to the GL thread; the disposed check skips
     * it if the widget was disposed before the runnable ran.
     */
    private void showRestartDialog() {
        String title = RsLocale.localize("Easter egg hunt");
        String text = RsLocale.localize("Play again?");
        AlertDialog.Builder b = new AlertDialog.Builder(this.app.getContext());
        b.setTitle(title).setMessage(text).setCancelable(true);
        b.setPositiveButton(RsLocale.localize("Yes"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {


                Host.getInstance().getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("eggHunt").setAction("restart").build());


                EggHuntWidget.this.app.glThreadController.post(new Runnable() {
                    public void run() {
                        if (EggHuntWidget.this.myIsDisposed) return;
                        EggHuntWidget.this.getEggHuntModel().restart();
                    }
                });
            }
        });
        b.create().show();
    }

    /**
     * Reads the model through the app's current screen on every call instead of caching it.
     */
    private EggHuntModel getEggHuntModel() {
        App app = this.app;
        AbstractLandscapeScreen screen = app.getView().screen;
        YoStage stage = screen.yoStage;
        return stage.getModel().eggHuntModel;
    }

    /**
     * The parameter receives a landscape id from getHintText. Returns null when no missing egg is
     * found or the egg has no landscape id; otherwise it returns a localized sentence naming that
     * egg's landscape.
     */
    public String findHint(String location) {
        Egg egg = getEggHuntModel().findNextMissingEgg(location);
        if (egg == null) return null;
        String landscapeId = egg.landscapeId;
        if (landscapeId == null) return null;
        LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId);
        return RsLocale.format("Look for eggs in {0} landscape", new String[]{RsLocale.localize(landscapeInfo.getManifest().getName())});
    }
}
