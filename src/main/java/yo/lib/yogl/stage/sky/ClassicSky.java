/*
 * Builds the classic sky from a set of boxes added in a fixed order: gradient sheet, stars, moon,
 * sun, planes in their own container, clouds, overcast and lightning. init() gives the stage's sky
 * texture atlas to the sun, moon, horizon clouds and planes before initializing them, so it needs
 * that atlas to be loaded first. The sky's size and scale follow the SkyModel whenever a change
 * delta reports a size change or the content becomes visible. doLayout stretches every box child
 * to the full sky bounds.
 */
package yo.lib.yogl.stage.sky;

import rs.lib.event.ObjectEvent;
import rs.lib.texture.TextureAtlas;

import yo.lib.yogl.stage.YoStage;
import yo.lib.yogl.stage.sky.clouds.CloudsBox;
import yo.lib.yogl.stage.sky.clouds.OvercastBox;
import yo.lib.yogl.stage.sky.lightening.LighteningBox;
import yo.lib.yogl.stage.sky.model.SkyModel;
import yo.lib.yogl.stage.sky.model.SkyModelDelta;
import yo.lib.yogl.stage.sky.planes.PlaneBox;
import yo.lib.yogl.stage.sky.planes.PlaneBoxContainer;
import yo.lib.yogl.stage.sky.space.MoonBox;
import yo.lib.yogl.stage.sky.space.SunBox;
import yo.lib.yogl.stage.sky.star.StarBox;

public class ClassicSky extends Sky {
    public SkySheetBox sheet;
    public StarBox starBox;
    public MoonBox moonBox;
    public SunBox sunBox;
    public PlaneBox planeBox;
    public CloudsBox cloudsBox;
    public OvercastBox overcastBox;
    public LighteningBox lightening;

    public ClassicSky(YoStage stage, SkyModel model) {
        super(stage, model);
        name = "ClassicSky";

        sheet = new SkySheetBox(this);
        addChild(sheet);

        starBox = new StarBox(this);
        addChild(starBox);

        moonBox = new MoonBox(this);
        addChild(moonBox);

        sunBox = new SunBox(this);
        addChild(sunBox);

        PlaneBoxContainer planeBoxContainer = new PlaneBoxContainer(this);
        addChild(planeBoxContainer);

        planeBox = new PlaneBox(this);
        planeBoxContainer.addChild(planeBox);

        cloudsBox = new CloudsBox(this);
        addChild(cloudsBox);

        overcastBox = new OvercastBox(this);
        addChild(overcastBox);

        lightening = new LighteningBox(this);
        addChild(lightening);
    }

    public void init(){
        TextureAtlas skyAtlas = getYoStage().getTextureController().skyAtlasTask.getAtlas();

        // All the atlases are assigned first; the init() calls below run only after that.
        if(sunBox != null) sunBox.setAtlas(skyAtlas);
        if(moonBox != null) moonBox.setAtlas(skyAtlas);

        cloudsBox.horizonClouds.atlas = skyAtlas;

        planeBox.atlas = skyAtlas;

        if(sunBox != null) sunBox.init();
        if(moonBox != null) moonBox.init();

        cloudsBox.init();
        overcastBox.init();
    }

    @Override
    protected void doDispose() {
        super.doDispose();
    }

    @Override
    protected void doSkyModelChange(ObjectEvent e) {
        SkyModelDelta d = (SkyModelDelta) e.payload;
        if(d.size){
            float width = myModel.getWidth();
            // The height is rounded up to a whole pixel, for example 100.2 becomes 101, while the
            // width is kept as a float.
            var height = (int) Math.ceil((double) myModel.getHeight());
            setSize(width, height);
            setScale(myModel.getScale());
        }
    }

    @Override
    protected void doLayout() {
        // Every direct RsBox child gets the sky's full width and height.
        layoutExpandChildren();
    }

    @Override
    protected void doContentVisible(boolean value) {
        // Hiding changes nothing here. On becoming visible, the size is resynced because model
        // changes were not listened to while hidden.
        if(!value) return;

        setSize(myModel.getWidth(), myModel.getHeight());
        setScale(myModel.getScale());
    }
}
