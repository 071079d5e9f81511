/*
 * Creates ten line objects on init, attaches each to one vertical page inside the inspector's
 * scrolled container, and keeps them in myLines. Update, scheme changes and disposal go through
 * that list in the same order. The inspector sizes itself to that single page, and the temperature
 * line's view is the temperature text handed to the base Inspector.
 */
package yo.lib.yogl.ui.inspector.classic;

import java.util.ArrayList;

import rs.lib.text.cache.FontStyle;
import rs.lib.text.cache.TextField;
import rs.lib.ui.button.LayoutControl;
import rs.lib.flow.VerticalFlowLayout;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.yogl.ui.inspector.Inspector;

/**
 * Classic (tablet) inspector: the weather of the moment as one list of lines, temperature first.
 * The creator sets the font styles before init.
 */
public class ClassicInspector extends Inspector {
	public FontStyle fontStyle;
	public FontStyle smallFontStyle;
	public FontStyle temperatureFontStyle;

	private final ArrayList<TabletInspectorLine> myLines = new ArrayList<TabletInspectorLine>();
	private TemperatureLine myTemperatureLine;

	public ClassicInspector(MomentModel momentModel) {
		super(momentModel);
		name = "classicInspector";
		setCrumbBarVisible(false);
	}

	@Override
	protected void doInit() {
		// Styles not set by the owner come from the stage's UI root.
		rs.lib.ui.button.RootContainer ui = stage.getUiManager().rootContainer;
		if (fontStyle == null) fontStyle = ui.getFontStyle();
		if (smallFontStyle == null) smallFontStyle = ui.getSmallFontStyle();
		if (temperatureFontStyle == null) temperatureFontStyle = ui.getMediumFontStyle();
		// The fallback styles are filled in before the lines are attached, so a line reading its
		// host's styles finds a value even when the owner set none.
		super.doInit();
		LayoutControl page = new LayoutControl(new VerticalFlowLayout());
		page.name = "page0";
		myTemperatureLine = new TemperatureLine();
		TabletInspectorLine[] lines = new TabletInspectorLine[] { myTemperatureLine, new WindLine(), new PressureLine(), new VisibilityLine(),
				new UvIndexLine(), new WaterLine(), new SunRiseSetLine(), new MoonPhaseLine(), new UpdateTimeLine(), new ProviderLine() };
		// The array order is the order in which the lines are added to the page.
		for (TabletInspectorLine line : lines) {
			line.attach(this, page);
			myLines.add(line);
		}
		// Registered as the only page, which doLayout reads back at index 0.
		myPages.add(page);
		myScrolledContainer.addChild(page);
	}

	@Override
	protected void doBeforeChildrenDispose() {
		// The lines detach their views while these are still in the tree.
		for (TabletInspectorLine line : myLines) line.detach();
		// Cleared so that later update or scheme calls reach no detached line.
		myLines.clear();
		super.doBeforeChildrenDispose();
	}

	@Override
	protected void doLayout() {
		LayoutControl page = (LayoutControl)myPages.get(0);
		// Validated first so the page size reflects the lines' current content before the
		// inspector copies it.
		page.validate();
		myScrolledContainer.setSize(page.getWidth(), page.getHeight());
		// The inspector takes exactly the page's size, so its width follows the page content.
		setSizeInternal(page.getWidth(), page.getHeight(), false);
	}

	public void update() {
		for (TabletInspectorLine line : myLines) line.update();
		// One invalidate after all lines have updated covers every changed value.
		invalidate();
	}

	@Override
	protected void doSchemeChange() {
		for (TabletInspectorLine line : myLines) line.onSchemeChange();
	}

	@Override
	protected TextField doGetTemperatureTxt() {
		// The cast needs the temperature line's view to be a TextField.
		return (TextField)myTemperatureLine.getView();
	}
}
