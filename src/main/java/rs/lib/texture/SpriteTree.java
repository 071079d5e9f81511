/*
 * Turns a catalog tree of nodes into display objects drawn from one shared texture. The
 * constructor walks the tree once and indexes by name each node whose symbol string parses as
 * true, so createDisplayObject and getTextures can build those nodes on demand, while getRoot
 * builds the whole tree once and caches it. buildDisplayObject dispatches on the node type to an
 * image, a frame animation or a container, and recurses through container children. Each region is
 * a rectangle of the single texture. After dispose the index is gone, and name lookups log an
 * error and return null.
 */
package rs.lib.texture;

import java.util.ArrayList;
import java.util.HashMap;

import rs.lib.Logger;
import rs.lib.display.BaseTexture;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObject2;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.FrameAnimation;
import rs.lib.display.Rectangle;
import rs.lib.display.TextureRegion;
import rs.lib.util.CoreUtil;
import rs.lib.flatbuffers.Catalog;
import rs.lib.flatbuffers.CatalogItem;

public class SpriteTree {

	private Catalog rootNode;
	private BaseTexture texture;

	/**
	 * Nodes flagged for lookup, keyed by their name
	 */
	private HashMap<String, Catalog> nodesByName;
	private DisplayObjectContainer root;
	
	public float scale = 1;
	
	private boolean disposed;

	/**
	 * Creates instance of SpriteTree
	 * 
	 * @param texture
	 * @param rootNode
	 */
	public SpriteTree(BaseTexture texture, Catalog rootNode) {
		this.rootNode = rootNode;
		this.texture = texture;
		nodesByName = new HashMap<String, Catalog>();
		
		// Only the root's descendants are indexed. The root node itself never goes into the name
		// index.
		for(int i=0; i<rootNode.getChildCount();i++){
			indexNode(rootNode.getChild(i));
		}
	}
	
	/**
	 * Disposes this instance 
	 */
	public void dispose() {
		disposed = true;
		if(nodesByName != null) {
			nodesByName.clear();
			nodesByName = null;
		}
		root = null;
		// The texture is disposed here, so it is owned by this tree once it has been passed to the
		// constructor.
		texture.dispose();
		texture = null;
	}

	/**
	 * Children are indexed before their parent. With duplicate names, a parent therefore replaces
	 * its descendants, and among siblings the later subtree wins. Boolean.parseBoolean is true
	 * only for "true" in any case, and it is false for null.
	 */
	private void indexNode(Catalog node){
		for(int i=0; i<node.getChildCount();i++){
			indexNode(node.getChild(i));
		}
		
		if (Boolean.parseBoolean(node.getSymbol())){
			nodesByName.put(node.getName(), node);
		}
	}
	
	/**
	 * Each call builds a new object tree from the node. Nothing is cached, unlike getRoot.
	 */
	public DisplayObject createDisplayObject(String name) {
		if (nodesByName == null) {
			Logger.logSevere("mySymbolNameToNode is null");
			return null;
		}
		Catalog node = nodesByName.get(name);
		if (node == null){
			Logger.logSevere("SpriteTree.buildDobForKey(), node not found, key=" + name);
			return null;
		}
		return buildDisplayObject(node);
	}
	
	/**
	 * 
	 * @param name
	 * @return TextureRegion[]
	 */
	public TextureRegion[] getTextures(String name) {
		if (nodesByName == null) {
			Logger.logSevere("buildTexturesForKey(), mySymbolNameToNode is null");
			return null;
		}
		Catalog node = nodesByName.get(name);
		if (node == null){
			Logger.logSevere("SpriteTree.buildTexturesForKey(), node not found, key=" + name);
			return null;
		}
		// buildTextures returns null only for a null node, and that case is already excluded
		// above.
		ArrayList<TextureRegion> textures = buildTextures(node);
		return textures.toArray(new TextureRegion[textures.size()]);
	}

	/**
	 * Built on the first call and reused afterwards. The root node must not be typed image or
	 * movieClip, because the result is cast to a container.
	 */
	public DisplayObjectContainer getRoot(){
		if(root == null){
			root = (DisplayObjectContainer) buildDisplayObject(rootNode);
		}
		return root;
	}

	/**
	 * Builds a new TextureRegion of the sprite tree texture from the item's bounds.
	 * 
	 * @param item
	 * @return
	 */
	private TextureRegion toTextureRegion(CatalogItem item){
		float x = CoreUtil.parseFloatOrNAN(item.getX());
		float y = CoreUtil.parseFloatOrNAN(item.getY());
		float w = CoreUtil.parseFloatOrNAN(item.getWidth());
		float h = CoreUtil.parseFloatOrNAN(item.getHeight());
		return new TextureRegion(texture, new Rectangle(x, y, w, h));
	}

	private DisplayObject2 buildImage(Catalog node) {
		if (node == null) {
			Logger.logSevere("SpriteTree.buildImage(), node missing");
			return null;
		}

		// An image node without a region yields null. Containers skip null children, so such a
		// node simply does not appear.
		if(node.getRegion() == null) {
			Logger.logSevere("SpriteTreeLoadTask.buildImage(), \"region\" node missing, skipped");
			return null;
		}

		TextureRegion textureRegion = toTextureRegion(node.getRegion());
		DisplayObject2 image = new DisplayObject2(textureRegion); 
		// The name stays null when the node has none.
		image.name = null;
		if (node.getName() != null)
			image.name = node.getName();
		
		image.setX(CoreUtil.parseFloatOrNAN(node.getX()));
		image.setY(CoreUtil.parseFloatOrNAN(node.getY()));
		// The pivot is applied only when the attribute is present and parses to a non-NaN number.
		// Otherwise the object keeps its default pivot.
		if (node.getPivotX() != null) {
			float pivotX = CoreUtil.parseFloatOrNAN(node.getPivotX());
			if (!Float.isNaN(pivotX)) {
				image.setPivotX(pivotX);
			}
		}
		if (node.getPivotY() != null) {
			float pivotY = CoreUtil.parseFloatOrNAN(node.getPivotY());
			if (!Float.isNaN(pivotY)) {
				image.setPivotY(pivotY);
			}
		}
		return image;
	}

	/**
	 * Builds a DisplayObject for the node: an image, a movie clip or a container
	 * 
	 * @param node
	 * @return DisplayObject
	 */
	private DisplayObject buildDisplayObject(Catalog node) {
		//build the display object based on the node type; default - a container
		//node could be an image
		if(node.getType() != null) {
				String nodeType = node.getType();
				if("image".equals(nodeType)){
					return buildImage(node);
					
				}
				// node could be a movie clip
				else if ("movieClip".equals(nodeType)){
					return  buildMovieClip(node);
				}
		}

		// nodes other than movie clips and images
		DisplayObjectContainer container = new DisplayObjectContainer();

		container.name = null;
		if (node.getName() != null)
			container.name = node.getName();
		
		// The position is set only when x is present, but y is then read even if it is absent.
		if(node.getX() != null) {
			container.setX(CoreUtil.parseFloatOrNAN(node.getX()));
			container.setY(CoreUtil.parseFloatOrNAN(node.getY()));
		}
		if (node.getPivotX() != null) {
			float pivotX = CoreUtil.parseFloatOrNAN(node.getPivotX());
			if (!Float.isNaN(pivotX)) {
				container.setPivotX(pivotX);
			}
		}
			
		if (node.getPivotY() != null) {
			float pivotY = CoreUtil.parseFloatOrNAN(node.getPivotY());
			if (!Float.isNaN(pivotY)) {
				container.setPivotY(pivotY);
			}
		}
		
		// Rotation is applied only to containers. Images and movie clips built above never read
		// it.
		if (node.getRotation() != null) {
			float rot = CoreUtil.parseFloatOrNAN(node.getRotation());
			if (!Float.isNaN(rot)) {
				container.setRotation(rot);
			}
		}
		
		if(node.getChildCount() > 0){
			for (int i = 0; i < node.getChildCount(); i++) {
				Catalog child = node.getChild(i);
				// Any child that has a symbol attribute, even one that is not "true", is left out
				// of the container. Children flagged true are reachable only by name through the
				// index.
				if (child.getSymbol() == null) {
					DisplayObject childDisplayObject = buildDisplayObject(child);
					if (childDisplayObject != null)
						container.addChild(childDisplayObject);
				}
			}
		}

		return container;
	}

	private FrameAnimation buildMovieClip(Catalog node) {
		if (node == null) {
			Logger.logSevere("SpriteTree.buildMovieClip(), node missing");
			return null;
		}

		ArrayList<TextureRegion> frames = buildTextures(node);
		FrameAnimation mc = new FrameAnimation(frames.toArray(new TextureRegion[frames.size()]));
		// Unlike images and containers, the name is copied without a null check, so it may be
		// null.
		mc.name = node.getName();
		mc.setX(CoreUtil.parseFloatOrNAN(node.getX()));
		mc.setY(CoreUtil.parseFloatOrNAN(node.getY()));
		if (node.getPivotX() != null) {
			float pivotX = CoreUtil.parseFloatOrNAN(node.getPivotX());
			if (!Float.isNaN(pivotX)) {
				mc.setPivotX(pivotX);
			}
		}
		if (node.getPivotY() != null) {
			float pivotY = CoreUtil.parseFloatOrNAN(node.getPivotY());
			if (!Float.isNaN(pivotY)) {
				mc.setPivotY(pivotY);
			}
		}
		return mc;
	}

	private ArrayList<TextureRegion> buildTextures(Catalog node) {
		if (node == null) {
			Logger.logSevere("SpriteTree.buildTexturesForNode(), node missing");
			return null;
		}
		ArrayList<TextureRegion> frames = new ArrayList<TextureRegion>();

		// With no frame list, the single region becomes the only frame; that region is expected to be
		// non-null in this case.
		int frameCount = node.getFrameCount();
		// Frames keep their catalog order. Example: a frameCount of 3 gives three regions for
		// frames 0, 1 and 2.
		if (frameCount != 0) {
			for (int counter = 0; counter < frameCount; counter++) {
				CatalogItem item = node.getFrame(counter);
				float x = CoreUtil.parseFloatOrNAN(item.getX());
				float y = CoreUtil.parseFloatOrNAN(item.getY());
				float w = CoreUtil.parseFloatOrNAN(item.getWidth());
				float h = CoreUtil.parseFloatOrNAN(item.getHeight());
				frames.add(new TextureRegion(texture, new Rectangle(x, y, w, h)));
			}
		} else{
			CatalogItem item = node.getRegion();
			float x = CoreUtil.parseFloatOrNAN(item.getX());
			float y = CoreUtil.parseFloatOrNAN(item.getY());
			float w = CoreUtil.parseFloatOrNAN(item.getWidth());
			float h = CoreUtil.parseFloatOrNAN(item.getHeight());
			frames.add(new TextureRegion(texture, new Rectangle(x, y, w, h)));
		}
		return frames;
	}
	
	public BaseTexture getTexture()
	{
		return texture;
	}
}
