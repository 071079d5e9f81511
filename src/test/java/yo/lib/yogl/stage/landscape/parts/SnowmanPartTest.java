package yo.lib.yogl.stage.landscape.parts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.flatbuffers.FlatBufferBuilder;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.RsTestSupport;
import rs.lib.display.BaseTexture;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.FrameAnimation;
import rs.lib.display.TextureRegion;
import rs.lib.flatbuffers.Catalog;
import rs.lib.texture.SpriteTree;
import rs.lib.util.DelayTimer;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.yogl.stage.model.YoStageModel;

@RunWith(RobolectricTestRunner.class)
public class SnowmanPartTest {

	@Test
	public void eyesOpenAgainAfterABlink() throws Exception {
		RsTestSupport.initApp();
		SnowmanPart part = new SnowmanPart("snowman");
		part.stageModel = new YoStageModel(new MomentModel(new Location(new LocationManager(), "test"), "test"), null);

		// a snowman whose head holds two eyes of 12 frames; frame 11 is the closed one
		DisplayObjectContainer content = new DisplayObjectContainer();
		DisplayObjectContainer head = add(content, new DisplayObjectContainer(), "head");
		FrameAnimation leftEye = add(head, new FrameAnimation(new TextureRegion[12]), "leftEye");
		add(head, new FrameAnimation(new TextureRegion[12]), "rightEye");
		// an empty catalog: the tree hands out the snowman above
		FlatBufferBuilder b = new FlatBufferBuilder();
		b.startObject(1);
		b.finish(b.endObject());
		part.doCreateContent(new SpriteTree(new BaseTexture(null) {}, Catalog.getRootAsCatalog(b.dataBuffer())) {
			public DisplayObject createDisplayObject(String name) {
				return content;
			}
		});

		// the blink timer, as the awake snowman starts it
		Field timer = SnowmanPart.class.getDeclaredField("myBlinkTimer");
		timer.setAccessible(true);
		((DelayTimer) timer.get(part)).start();
		// the blink starts after 1 s and closes the eyes within half a second; the next one waits 1.5 s at least
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
		assertEquals(0, leftEye.getFrameIndex());
	}

	private static <T extends DisplayObject> T add(DisplayObjectContainer parent, T child, String name) {
		child.name = name;
		parent.addChild(child);
		return child;
	}
}
