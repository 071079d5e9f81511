/*
 * Places the tree sprite on the landscape only while the new-year monitor says garlands are shown.
 * Changes in garland visibility and day changes re-run updateContent. Creating content builds a
 * NewyearTree from the NewyearTreeSymbol sprite, and removing the content disposes that tree.
 */
package yo.lib.yogl.effects.newyearTree;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.texture.SpriteTree;

import yo.lib.yogl.stage.landscape.parts.SpriteTreePart;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class NewyearTreePart extends SpriteTreePart {
	private NewyearTree myTree;

	public NewyearTreePart(float distance, String variantName, String headerName) {
		super("stage/newyearTree", variantName, headerName);
		// Stored for the tree, which is created later in doCreateContent.
		myDistance = distance;
	}

	@Override
	protected void doAttach() {
		super.doAttach();
		stageModel.newYearMonitor.onGarlandsVisibleChange.add(onGarlandsVisibleChange);
	}

	@Override
	protected void doDetach() {
		stageModel.newYearMonitor.onGarlandsVisibleChange.remove(onGarlandsVisibleChange);
		super.doDetach();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.day) {
			updateContent();
		}
	}

	@Override
	protected void doPlay(boolean isPlay) {
		// Play changes can arrive while no content exists, so a missing tree is ignored.
		if (myTree == null) return;
		myTree.setPlay(isPlay);
	}

	@Override
	protected boolean doNeedContent() {
		return getLandscape().getStageModel().newYearMonitor.toShowGarlands();
	}

	@Override
	protected DisplayObjectContainer doCreateContent(SpriteTree sst) {
		sst.getTexture().borderX = 2;
	
		DisplayObjectContainer ob = (DisplayObjectContainer)sst.createDisplayObject("NewyearTreeSymbol");
		// Returns null without creating a tree when the symbol is missing.
		if (ob == null) {
			return null;
		}

		myTree = new NewyearTree(getLandscape(), ob);
		ob.setScaleX(scale);
		ob.setScaleY(scale);
		// Set after construction; the tree's constructor never calls updateLight itself, so the
		// distance is in place before any recolor.
		myTree.distance = myDistance;
		myTree.setPlay(isPlay());

		return ob;
	}

	@Override
	protected void doBeforeRemoveContent() {
		myTree.dispose();
		myTree = null;
	}

	@Override
	protected void doAfterAddContent() {
	}

	private EventListener onGarlandsVisibleChange = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			updateContent();
			
		}
	};
}
