/*
 * Base for the wallpaper layouts: a root container carries the YoStage and is moved vertically,
 * and a content control added after it holds the location title, the background layer and subclass
 * views. The constructor makes the containers; initialize, which needs yoStage set beforehand,
 * builds the children, hooks listeners and then calls createContent. Listeners on the layer
 * invalidate the box, while the stage model listener refreshes the dark glass alpha; all are
 * removed in doBeforeChildrenDispose.
 */
package yo.wallpaper.view2;

import rs.lib.App;
import rs.lib.animator.ObjectAnimator;
import rs.lib.display.ColoredQuad;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.TexturePanel;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.ui.ActivityViews;
import rs.lib.util.MathUtil;
import rs.lib.view.box.ActorSizer;
import rs.lib.view.box.RsBox;
import rs.lib.ui.button.Control;
import yo.app.alarm.LandscapePanel;
import yo.lib.yogl.stage.YoStage;
import yo.lib.yogl.stage.model.YoStageModel;
import yo.wallpaper.Wallpaper;

/**
 * Controller manages layout between inspector, landscape panel and
 * overlay views.
 *
 */
abstract public class WallpaperViewController extends RsBox {
	public YoStage yoStage;
	protected Wallpaper.Engine wallpaper;
	
	/**
	 * Screen top inset
	 */
	protected int topInset;
	protected DisplayObjectContainer rootContainer;
	protected TexturePanel landscapeContainer;
	
	protected LocationTitleView titleView;
	protected ColoredQuad topCover;
    protected ColoredQuad bottomCover;

    /**
	 * Semi-transparent rectangle darkening the landscape
	 */
	protected ColoredQuad darkGlass;

    private float yOffset = 0;
	private ObjectAnimator animator;

	protected LandscapePanel layer;
	protected Control content;
    protected boolean inactive;

    public WallpaperViewController(Wallpaper.Engine wallpaper) {
		this.wallpaper = wallpaper;
		this.bottomCover = new ColoredQuad();
		this.bottomCover.name = "bottom_cover";

		this.rootContainer = new DisplayObjectContainer();
		addChild(rootContainer);
		
		// Vertices 0 and 1 get one color and vertices 2 and 3 another, so the quad shades between
		// the two pairs.
		this.bottomCover.setVertexColor24(0, 0x0);
		this.bottomCover.setVertexColor24(1, 0x0);
		this.bottomCover.setVertexColor24(2, 0xff000000);
		this.bottomCover.setVertexColor24(3, 0xff000000);
	}

    public void initialize() {
		// Read once here; PhoneViewController starts its content below this inset.
		topInset = ActivityViews.getTopInset(App.getInstance().getContext());
		
		rootContainer.addChild(yoStage);
		
		content = new Control();
		addChild(content);

		titleView = new LocationTitleView(this);
		ActorSizer.addOrRemove(content, titleView, true);

		landscapeContainer = new TexturePanel();
		// The texture panel is masked by the stage's landscape container; subclass layouts decide
		// whether it is attached.
		landscapeContainer.setMask(yoStage.getLandscapeContainer());

		layer = new StageBackgroundLayer(yoStage);
		content.addChild(layer);

		layer.onVisibleChange.add(visibleListener);
		layer.onResize.add(resizeListener);
		yoStage.getStageModel().onChange.add(stageListener);

		// Subclass content is made last, after the title and layer exist.
		createContent();

        getThreadController().getQueue().flush();
	}
	
	@Override
	protected void doBeforeChildrenDispose() {
		if (layer != null) {
			layer.onVisibleChange.remove(visibleListener);
			layer.onResize.remove(resizeListener);
		}
		
		// The stage listener is removed only when registered, which holds once initialize has run.
		YoStageModel model = yoStage.getStageModel();
		if (model.onChange.has(stageListener)) {
			model.onChange.remove(stageListener);
		}
	}

	public void setInactive(boolean b) {
		// Repeating the current value does nothing; a change invalidates the box.
		if (this.inactive == b) {
			return;
		}
		this.inactive = b;
		invalidate();
	}

	protected ColoredQuad getTopCover() {
		// Built on first use and cached; subclass layouts attach or detach it according to status
		// bar visibility.
		if (this.topCover != null) return this.topCover;
		this.topCover = new ColoredQuad();
		this.topCover.name = "top_cover";
		this.topCover.setVertexColor24(0, 0x80000000);
		this.topCover.setVertexColor24(1, 0x80000000);
		this.topCover.setVertexColor24(2, 0x0);
		this.topCover.setVertexColor24(3, 0x0);
		
		return this.topCover;
	}
	
	protected ColoredQuad getDarkGlass() {
		// Built on first use with the same color on all four vertices; it stays null until first
		// needed, which the stage listener checks.
		ColoredQuad quad = darkGlass;
		if (quad == null) {
			darkGlass = quad = new ColoredQuad();
			quad.name = "darkGlass";

			quad.setVertexColor24(0, 0x60000000);
			quad.setVertexColor24(1, 0x60000000);
			quad.setVertexColor24(2, 0x60000000);
			quad.setVertexColor24(3, 0x60000000);
		}
			
		return quad;
	}
	
	protected void setYOffset(float value) {
		// Equal values are ignored. The first call sets y directly and creates a 250 ms animator;
		// later calls retarget it, cancelling any running animation first.
		if (yOffset == value) return;
		yOffset = value;
		
		if (animator == null) {
			// the first offset is applied immediately, later ones are animated
			animator = ObjectAnimator.ofFloat(rootContainer, "y", new float[0]);
			animator.setDuration(250L);
			rootContainer.setY(value);
			return;
		}	
		
		animator.setFloatValues(new float[]{value});
		if (animator.isRunning()) animator.cancel();
		animator.start();
	}

	protected void applyAstroAlpha(ColoredQuad screen) {
		YoStageModel model = this.yoStage.getStageModel();
		// Alpha follows the sun's elevation, passed to MathUtil.map with source bounds 3 and 5 and
		// target bounds 0 and 1.
		screen.setAlpha(MathUtil.map((float) model.getAstro().sunMoonState.sunPoint.elevation,3,5,0,1));
	}

	public Wallpaper.Engine getWallpaper() {
		return this.wallpaper;
	}

	protected abstract void createContent();

	/**
	 * Stage model changes refresh the dark glass alpha, but only once the glass exists.
	 */
	private EventListener stageListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			if (darkGlass == null) return;
			applyAstroAlpha(darkGlass);
		}
	};
	
	/**
	 * Layer visibility and size changes invalidate the controller so its layout runs again.
	 */
	private EventListener visibleListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			invalidate();
		}
	};
	
	private EventListener resizeListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			invalidate();
		}
	};
}
