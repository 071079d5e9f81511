/*
 * Drives a Tween, a colour Tween and an ObjectAnimator on the Robolectric main looper. The looper
 * clock is advanced by set amounts, and the values and events are checked at each step. A Box bean
 * provides the alpha, x and color properties that the animations set by name.
 */
package rs.lib.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import rs.lib.animator.Animator;
import rs.lib.animator.ObjectAnimator;
import rs.lib.app.HandlerThreadController;

@RunWith(RobolectricTestRunner.class)
public class TweenTest {
	/**
	 * Each property exists as a get/set pair under the name the animations are given.
	 */
	public static class Box {
		private float alpha = 1;
		private float x;
		private int color = 0x000000;

		public float getAlpha() { return alpha; }
		public void setAlpha(float value) { alpha = value; }
		public float getX() { return x; }
		public void setX(float value) { x = value; }
		public int getColor() { return color; }
		public void setColor(int value) { color = value; }
	}

	@Test
	public void tweensAndAnimatorsAdvanceWithTime() {
		// Created on a main-looper Handler before any animation. The animations in this test
		// advance only as that looper's clock is moved on.
		new HandlerThreadController(new Handler(Looper.getMainLooper()));
		Box box = new Box();
		final StringBuilder events = new StringBuilder();

		Tween fade = Tween.create(box, "alpha");
		fade.setDuration(400);
		fade.addListener(new TweenAdapter() {
			@Override
			public void onTweenStart(TweenEvent event) { events.append("start "); }

			@Override
			public void onTweenEnd(TweenEvent event) { events.append("end"); }
		});
		fade.setTargets(0);
		fade.start();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		// 200 of 400 ms is halfway from 1 to 0, so alpha is about 0.5. The 0.06 tolerance leaves
		// room for where the last frame fell.
		assertEquals(0.5f, box.getAlpha(), 0.06f);
		assertTrue(fade.isRunning());
		// 450 ms in total passes the 400 ms duration, so alpha sits exactly on the target. The
		// tween has stopped, having reported start and then end, once each.
		ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
		assertEquals(0, box.getAlpha(), 0);
		assertFalse(fade.isRunning());
		assertEquals("start end", events.toString());

		// ColorEvaluator interpolates the int colour. After 200 ms the 100 ms tween has finished
		// at 0xffffff.
		Tween tint = Tween.create(box, "color", new ColorEvaluator());
		tint.setDuration(100);
		tint.setEndValue(Integer.valueOf(0xffffff));
		tint.start();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals(0xffffff, box.getColor());

		// an android-like animator: cancelled half way it stays there and reports cancel, then end
		ObjectAnimator slide = ObjectAnimator.ofFloat(box, "x", new float[0]);
		// Created with no values and then given 100 as its only value, so x moves from its current
		// 0 towards 100 over 1000 ms.
		slide.setDuration(1000);
		slide.setFloatValues(new float[] {100});
		final StringBuilder animatorEvents = new StringBuilder();
		slide.addListener(new Animator.AnimatorListener() {
			public void onAnimationStart(Animator value) { animatorEvents.append("start "); }
			public void onAnimationEnd(Animator value) { animatorEvents.append("end"); }
			public void onAnimationCancel(Animator value) { animatorEvents.append("cancel "); }
			public void onAnimationRepeat(Animator value) { }
		});
		slide.start();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		slide.cancel();
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		// Halfway through 1000 ms gives 0 + 0.5 × 100 = 50, within 3. The extra 600 ms after
		// cancel leave x where it stopped.
		assertEquals(50, box.getX(), 3);
		assertEquals("start cancel end", animatorEvents.toString());
	}
}
