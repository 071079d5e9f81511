/*
 * Loads landscapes through LandscapeLoadTaskFactory: the built-in valley by its id, photo
 * landscapes from a folder in the app's files dir given as a file URI, and photo landscapes from
 * the local landscape server's URLs. load is the shared path: it runs the task, asserts success,
 * selects the landscape on the stage, lets three frames pass, and checks that the stage and the
 * landscape point at each other. Photo folders hold a zip named landscape.ywlj whose one entry of
 * the same name carries the manifest JSON, next to photo.jpg and mask.png drawn from a solid 64x48
 * bitmap.
 */
package yo.lib.yogl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import localserver.LocalServer;
import rs.lib.display.DisplayObjectContainer;

import yo.lib.model.server.LandscapeServer;
import yo.lib.yogl.landscape.LandscapeIds;
import yo.lib.yogl.landscapes.valley.ValleyLandscape;
import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.stage.landscape.LandscapeLoadTask;
import yo.lib.yogl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.yogl.stage.landscape.photo.PhotoLandscape;

@RunWith(RobolectricTestRunner.class)
public class LandscapeLoadTest {
	/**
	 * Each test creates it before starting the stage; tearDown disposes it.
	 */
	private YoglTestSupport t;

	@After
	public void tearDown() throws Exception {
		t.dispose();
	}

	@Test
	public void builtInLandscapeLoadsWithItsSeasonAndAttaches() throws Exception {
		t = new YoglTestSupport();
		t.createStage();
		Landscape landscape = load(LandscapeIds.VALLEY);
		assertTrue(landscape instanceof ValleyLandscape);
		// the season's sprite tree is shown: the house of the valley stands in the land
		DisplayObjectContainer season = t.onGl(() -> landscape.getLand().seasonBook.getContentContainer());
		// Finding house_mc by name shows that the season's sprite tree was loaded and built, not
		// just an empty container.
		assertNotNull(season.getChildByName("house_mc"));
	}

	@Test
	public void photoLandscapeLoadsFromItsFilesAndAttaches() throws Exception {
		t = new YoglTestSupport();
		t.createStage();
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo1");
		dir.mkdirs();
		// The try-with-resources closes the zip before loading starts, so the manifest entry is
		// complete on disk when the task reads it.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "landscape.ywlj")))) {
			zip.putNextEntry(new ZipEntry("landscape.ywlj"));
			// Width and height match the 64x48 bitmaps that writeImage produces.
			zip.write("{\"name\":\"Garden\",\"type\":\"picture\",\"width\":64,\"height\":48,\"horizonLevel\":20}".getBytes("UTF-8"));
			zip.closeEntry();
		}
		writeImage(new File(dir, "photo.jpg"), Bitmap.CompressFormat.JPEG);
		writeImage(new File(dir, "mask.png"), Bitmap.CompressFormat.PNG);
		// The file URI string of the folder serves as the landscape id, which is how the factory
		// gets a photo landscape from local files.
		Landscape landscape = load(Uri.fromFile(dir).toString());
		assertTrue(landscape instanceof PhotoLandscape);
		assertEquals("Garden", landscape.info.getManifest().getName());

		// a place's nearby landscape, downloaded from the (local) landscape server: manifest, photo and mask
		for (LocalServer.Place place : LocalServer.getPlaces()) {
			// Places without a landscape id have nothing to download and are skipped.
			if (place.landscapeId == null) continue;
			Landscape near = load(LandscapeServer.resolvePhotoLandscapeUrl(place.landscapeId));
			assertEquals(place.landscapeName, near.info.getManifest().getName());
			long end = System.currentTimeMillis() + 20000;
			// The photo sprite arrives after load and attach have finished, so this polls one
			// frame at a time for up to 20 s.
			while (t.onGl(() -> ((PhotoLandscape) near).getPhotoLand().getPhotoSprite()) == null) {
				assertTrue("photo not loaded", System.currentTimeMillis() < end);
				t.frames(1);
			}
		}
	}

	@Test
	public void photoLandscapeWithADepthMapShowsItsPhoto() throws Exception {
		t = new YoglTestSupport();
		t.createStage();
		// The extra fields are spliced in after horizonLevel. Here the manifest becomes
		// {..."horizonLevel":20,"depthMap":{"farMeters":2000}}, so callers pass whole JSON members
		// with no leading or trailing comma.
		File dir = writePhotoLandscape("photo2", "\"depthMap\":{\"farMeters\":2000}");
		writeImage(new File(dir, "depth_map.jpg"), Bitmap.CompressFormat.JPEG);
		Landscape landscape = load(Uri.fromFile(dir).toString());
		waitForPhoto((PhotoLandscape) landscape);
	}

	@Test
	public void photoLandscapeWithAParallaxMapWithoutRadiusFactorShowsItsPhoto() throws Exception {
		t = new YoglTestSupport();
		t.createStage();
		// The parallax map gives only a focus, so this covers a manifest with no radius factor
		// still reaching a shown photo.
		File dir = writePhotoLandscape("photo3", "\"parallaxMap\":{\"focus\":0.5}");
		Landscape landscape = load(Uri.fromFile(dir).toString());
		waitForPhoto((PhotoLandscape) landscape);
	}

	/**
	 * A picture landscape in the files dir: the manifest (with the given extra fields), photo and mask.
	 */
	private static File writePhotoLandscape(String name, String fields) throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		dir.mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "landscape.ywlj")))) {
			zip.putNextEntry(new ZipEntry("landscape.ywlj"));
			zip.write(("{\"name\":\"Garden\",\"type\":\"picture\",\"width\":64,\"height\":48,\"horizonLevel\":20," + fields + "}").getBytes("UTF-8"));
			zip.closeEntry();
		}
		writeImage(new File(dir, "photo.jpg"), Bitmap.CompressFormat.JPEG);
		writeImage(new File(dir, "mask.png"), Bitmap.CompressFormat.PNG);
		return dir;
	}

	/**
	 * Waits until the photo is loaded and its sprite is on the stage.
	 */
	private void waitForPhoto(PhotoLandscape landscape) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// Both conditions are needed: the sprite has to exist and also be attached to a stage
		// before the photo counts as shown.
		while (t.onGl(() -> landscape.getPhotoLand().getPhotoSprite() == null || landscape.getPhotoLand().getPhotoSprite().stage == null)) {
			assertTrue("photo not shown", System.currentTimeMillis() < end);
			t.frames(1);
		}
	}

	private Landscape load(String id) throws Exception {
		// The task is built inside onGl and then run through the support object; its result is
		// only read after run returns.
		LandscapeLoadTask task = t.onGl(() -> LandscapeLoadTaskFactory.build(t.stage, id));
		t.run(task);
		// The task's error goes into the message so a failed load says why.
		assertTrue("load failed: " + task.getError(), task.isSuccess());
		Landscape landscape = task.landscape;
		t.onGl(() -> {
			t.stage.selectLandscape(landscape);
			return null;
		});
		t.frames(3);
		assertSame(landscape, t.stage.getLandscape());
		// The landscape's stage is compared with the renderer's stage object, not with t.stage.
		assertSame(t.renderer.stage, landscape.stage);
		return landscape;
	}

	private static void writeImage(File file, Bitmap.CompressFormat format) throws Exception {
		// Each image is a 64x48 ARGB_8888 bitmap filled with one color; quality 90 affects only
		// the JPEG, since PNG compression ignores it.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff508050);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(format, 90, out);
		}
	}
}
