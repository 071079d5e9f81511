/*
 * Draws lightning sprites in the sky in step with the thunder model's bolt events. Listeners are
 * attached only while the content is visible. The first bolt start triggers a lazy atlas load.
 * Flash start then builds a sprite from the atlas, places it horizontally by the bolt's pan and
 * records it under the bolt's uin, and flash end removes that sprite and its map entry. doLayout
 * scales and places every sprite still in the map, and flashes that arrive before the atlas has
 * loaded, or after a load error, draw nothing.
 */
package yo.lib.yogl.stage.sky.lightening;

import java.util.HashMap;
import java.util.Iterator;

import rs.lib.Logger;
import rs.lib.display.DisplayObject2;
import rs.lib.display.TextureRegion;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.texture.TextureAtlas;
import rs.lib.texture.TextureAtlasLoadTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.util.TextUtil;

import yo.lib.yogl.stage.model.ThunderModel;
import yo.lib.yogl.stage.model.thunder.Thunderbolt;
import yo.lib.yogl.stage.model.thunder.ThunderboltEvent;
import yo.lib.yogl.stage.sky.Sky;
import yo.lib.yogl.stage.sky.SkyPartBox;

public class LighteningBox extends SkyPartBox {

    /**
     * Appended to the stage model's clipDir to form the atlas root path in preload().
     */
    private static final String TEXTURE_PATH = "stage/sky/lightening";
    /**
     * Upper bound for myLightningFrameIndex; reaching it wraps the index back to 1.
     */
    private static final int N_SAMPLES = 7;

    /**
     * Set only by onPreloadFinish after a load without error and null until then, which is what
     * isPreloaded reports.
     */
    private TextureAtlas myAtlas;

    /**
     * Null until the first preload(); the listeners treat null as the sign that loading has not
     * been requested yet.
     */
    private TextureAtlasLoadTask myPreloadTask;

    private EventListener onBoltStart = new EventListener() {
        @Override
        public void onEvent(Event e) {

            // The first bolt only starts loading the atlas; later starts find the task already set
            // and do nothing.
            if(myPreloadTask == null) {
                preload();
                return;
            }
        }
    };

    private EventListener onBoltFlashStart = new EventListener() {
        @Override
        public void onEvent(Event e) {

            if(myPreloadTask == null)
                return;

            Thunderbolt bolt = ((ThunderboltEvent)e).getBolt();

            // While the atlas is still loading, or after it failed to load, the flash is skipped
            // and no map entry is made, so the matching flash end finds nothing to remove.
            if(myPreloadTask.isRunning())
                return;

            if(myPreloadTask.getError() != null)
                return;

            if(myAtlas == null)
                Logger.logSevere("LighteningBox, myAtlas is null");

            // The frame name uses index + 1 and the index starts at 1, so the first frame is
            // lightening_02; the index rises to 6 (lightening_07) and on reaching 7 goes back to
            // 1, so the names cycle from 02 to 07.
            TextureRegion texture = myAtlas.createTextureRegion("lightening_" + TextUtil.twoDigits(myLightningFrameIndex + 1));
            DisplayObject2 body = new DisplayObject2(texture);
            myLightningFrameIndex++;

            if(myLightningFrameIndex == N_SAMPLES)
                myLightningFrameIndex = 1;

            Lightening lightening = new Lightening(body);

            if(myBoltToLightening.get(bolt.getUin()) != null)
                Logger.logSevere("LighteningBox.onBoltFlathStart(), myBoltToLightening map item is already reserved");

            // Keyed by uin so onBoltFlashEnd can find this sprite; an existing entry for the same
            // uin is logged and then replaced.
            myBoltToLightening.put(bolt.getUin(), lightening);

            addChild(lightening);
            // Centres the sprite on the pan point: pan -1 puts the centre at x 0, pan 0 at half
            // the width and pan 1 at the full width; e.g. width 800, pan 0.5 and body width 100
            // give 800 * 1.5 / 2 - 50 = 550.
            lightening.setX(myWidth * (1 + bolt.pan) / 2 - body.getWidth() / 2);

            invalidate();
        }
    };

    private EventListener onBoltFlashEnd = new EventListener() {
        @Override
        public void onEvent(Event e) {

            if(myPreloadTask == null)
                return;

            Thunderbolt bolt = ((ThunderboltEvent)e).getBolt();

            // A bolt whose flash start was skipped has no entry, so its end is ignored.
            Lightening lightening = myBoltToLightening.get(bolt.getUin());

            if(lightening == null)
                return;

            if(lightening.parent != null) {
                removeChild(lightening);
            }
            else {
                Logger.logSevere("LighteningBox.onBoltFinish(), lightening parent not found, uin=" + bolt.getUin());
            }

            // The entry is dropped even when the sprite had no parent, so this flash leaves
            // nothing behind in the map.
            myBoltToLightening.remove(bolt.getUin());
        }
    };

    private EventListener onBoltFinish = new EventListener() {
        @Override
        public void onEvent(Event e) {

            if(myPreloadTask == null)
                return;


        }
    };

    private Task.FinishListener onPreloadFinish = new Task.FinishListener() {
        @Override
        public void onFinish(TaskEvent e) {

            // On error myAtlas stays null and flash start skips every later flash, because
            // preload() never starts a second task.
            if(myPreloadTask.getError() == null) {
                myAtlas = myPreloadTask.getAtlas();


            } else {
                Logger.logSevere("LighteningBox texture load error...\n" + myPreloadTask.getError());
            }
        }
    };

    private int myLightningFrameIndex = 1;

    /**
     * Sprites currently shown, keyed by bolt uin; entries are added on flash start, removed on
     * flash end and walked by doLayout.
     */
    private HashMap<String, Lightening> myBoltToLightening = new HashMap<String, Lightening>();

    public LighteningBox(Sky sky) {
        super(sky);
    }

    @Override
    protected void doContentVisible(boolean value) {

        ThunderModel model = getSkyModel().stageModel.thunder;

        // Listeners are attached only while visible, so bolts that start while hidden neither
        // start loading nor create sprites.
        if(value) {

            model.onStart.add(onBoltStart);
            model.onFlashStart.add(onBoltFlashStart);
            model.onFlashEnd.add(onBoltFlashEnd);
            model.onFinish.add(onBoltFinish);

        } else {

            model.onStart.remove(onBoltStart);
            model.onFlashStart.remove(onBoltFlashStart);
            model.onFlashEnd.remove(onBoltFlashEnd);
            model.onFinish.remove(onBoltFinish);
        }
    }

    @Override
    protected void doLayout() {

        Iterator<String> iter = myBoltToLightening.keySet().iterator();

        while(iter.hasNext()) {

            String key = iter.next();
            Lightening lightining = myBoltToLightening.get(key);

            float multiplier = 0.05f;
            // The scale makes the body 5% taller than the box; e.g. box height 600 and body height
            // 300 give (600 + 30) / 300 = 2.1.
            float s = (myHeight + multiplier * myHeight) / lightining.getBody().getHeight();

            // Some bolts are randomly drawn shorter
            if(Math.random() < 0.4f)
                s -= Math.random() / 2;

            // The random shortening is drawn again on every layout pass, so a bolt's size can
            // change between passes; using the same s on both axes keeps the aspect ratio.
            lightining.setScaleX(s);
            lightining.setScaleY(s);

            // Offsets y by minus a tenth of the unscaled body height, e.g. -30 for a body 300
            // high.
            lightining.setY(-0.1f * lightining.getBody().getHeight());
        }
    }

    /**
     * The first call starts the load and every later call returns the same task, whether it is
     * running, done or failed.
     */
    public TextureAtlasLoadTask preload() {

        if(myPreloadTask != null)
            return myPreloadTask;

        String rootUrl = getSkyModel().stageModel.clipDir + "/" + TEXTURE_PATH;
        myPreloadTask = new TextureAtlasLoadTask(stage.renderer, rootUrl);
        myPreloadTask.onFinishCallback = onPreloadFinish;
        myPreloadTask.start();

        return myPreloadTask;
    }

    public boolean isPreloaded() {
        return myAtlas != null;
    }

    /**
     * Uses i directly as the frame number, with no +1 offset as in flash start; myAtlas must be
     * loaded, so isPreloaded() must be true.
     */
    public Lightening createLightening(int i) {

        TextureRegion texture = myAtlas.createTextureRegion("lightening_" + TextUtil.twoDigits(i));
        DisplayObject2 body = new DisplayObject2(texture);
        Lightening lightening = new Lightening(body);

        return lightening;
    }
}
