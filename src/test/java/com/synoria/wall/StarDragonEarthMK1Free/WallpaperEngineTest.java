/*
 * Tests the wallpaper engine under Robolectric: the frames it shows, the music player's state,
 * trial expiry and live settings changes. Each test binds a fresh service and writes any
 * preferences it needs into the named settings file before show brings an engine up. It then
 * drives offsets, touches, taps and looper tasks. It asserts on the player's shadow state and on
 * the renderer's current frame ids, read by reflection. Tests run looper tasks by hand to move the
 * animation on.
 */
package com.synoria.wall.StarDragonEarthMK1Free;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.preference.CheckBoxPreference;
import android.preference.SeekBarPreference;
import android.view.MotionEvent;
import com.synoria.wall.Library.LiveWallpaperRenderer;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class WallpaperEngineTest {
	/**
	 * Milliseconds in one day, used to back-date the first-run time past the trial.
	 */
	private static final long DAY = 86400000;
	private WallStarDragonEarthMK1Free service;
	private SharedPreferences prefs;
	private WallpaperEngine engine;

	@Before
	public void bindService() {
		// Gives the music a one-second length, so a loop can finish within the few dozen looper
		// tasks a test runs.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.synoria.wall.StarDragonEarthMK1Free/" + R.raw.bgm),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		service = Robolectric.setupService(WallStarDragonEarthMK1Free.class);
		// Same file name the settings screen writes to, so values put here are the ones the
		// service reads.
		prefs = service.getSharedPreferences("com.synoria.wall.StarDragonEarthMK1Free.settings", Context.MODE_PRIVATE);
	}

	/** Creates an engine and brings it up as the system does. */
	private void show(int width, int height) {
		engine = (WallpaperEngine) service.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, width, height);
		engine.onVisibilityChanged(true);
		shadowOf(getMainLooper()).idle();
	}

	/** A home screen of five pages. */
	private void page(float xOffset) {
		engine.onOffsetsChanged(xOffset, 0, 0.25f, 0, 0, 0);
	}

	private void touch(int action) {
		// A down reports x 300 and every other action x 100, so a down followed by an up reads as
		// a 200-pixel drag to the left.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? 300 : 100, 400, 0));
	}

	private void tap() {
		// A tap at x 240, the middle of a 480-wide screen, and y 400.
		engine.onCommand(WallpaperManager.COMMAND_TAP, 240, 400, 0, null, false);
	}

	private void frames(int count) {
		for (int i = 0; i < count; i++) {
			shadowOf(getMainLooper()).runOneTask();
		}
	}

	/** Runs the looper until a frame moves on; the player's own events may come first. */
	private void nextFrame() throws ReflectiveOperationException {
		// Gives up after five tasks, so a frame that never changes cannot hang the test.
		int first = frame(0);
		int second = frame(1);
		for (int i = 0; i < 5 && frame(0) == first && frame(1) == second; i++) {
			shadowOf(getMainLooper()).runOneTask();
		}
	}

	private ShadowMediaPlayer.State music() {
		return shadowOf(service.player).getState();
	}

	// The surface gives no canvas here, so the frame on show is read from the renderer.
	private int frame(int index) throws ReflectiveOperationException {
		// Index 0 holds a top drawable and index 1 a sec drawable in the asserts below.
		Field controller = WallpaperEngine.class.getDeclaredField("controller");
		controller.setAccessible(true);
		Field frames = LiveWallpaperRenderer.class.getDeclaredField("currentFrames");
		frames.setAccessible(true);
		return ((int[]) frames.get(controller.get(engine)))[index];
	}

	@Test
	public void firstOffsetsStartTheAnimationAndTheMusic() throws Exception {
		// Stop frame 26 is shown before any offsets arrive, and the first run must already stamp
		// time1. The first offsets start the music and step the top to 27; the next frame wraps it
		// to 00 while the second shows 25.
		prefs.edit().putInt("animestop1_key", 26).commit();
		show(480, 854);
		assertTrue(prefs.getLong("time1", 0) > 0);
		assertEquals(R.drawable.top26, frame(0));
		assertEquals(ShadowMediaPlayer.State.STOPPED, music());

		page(0);
		assertEquals(ShadowMediaPlayer.State.STARTED, music());
		assertEquals(R.drawable.top27, frame(0));
		nextFrame();
		assertEquals(R.drawable.top00, frame(0));
		assertEquals(R.drawable.sec25, frame(1));
	}

	@Test
	public void landscapeStepsBothTilesAndPortraitOne() throws Exception {
		show(854, 480);
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, 854, 480);
		page(0);
		// From the default stop frames 08 and 25, the first offsets in landscape step both tiles,
		// to 09 and 26.
		assertEquals(R.drawable.top09, frame(0));
		assertEquals(R.drawable.sec26, frame(1));

		// After returning to portrait and tapping, the top keeps 09 while the second is back on
		// 25.
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, 480, 854);
		tap();
		assertEquals(R.drawable.top09, frame(0));
		assertEquals(R.drawable.sec25, frame(1));
	}

	@Test
	public void aRepeatCountStopsTheMusicAfterThatManyLoops() throws Exception {
		// With a count of "1", the loop counts how often the top lands on stop frame 08 while the
		// player is STARTED. It gives up after 40 tasks, and in the end the player is paused.
		prefs.edit().putString("count_key", "1").commit();
		show(480, 854);
		page(0);
		int stops = 0;
		for (int i = 0; i < 40 && music() == ShadowMediaPlayer.State.STARTED; i++) {
			frames(1);
			if (frame(0) == R.drawable.top08) {
				stops++;
			}
		}
		assertEquals(1, stops);
		assertEquals(ShadowMediaPlayer.State.PAUSED, music());
	}

	@Test
	public void countNinetyNineLoopsForEver() {
		// The default count of "99" still has the player running thirty tasks after the music
		// starts.
		show(480, 854);
		page(0);
		frames(30);
		assertEquals(ShadowMediaPlayer.State.STARTED, music());
	}

	@Test
	public void tapTogglesBetweenPlayAndPause() throws Exception {
		show(480, 854);
		page(0);
		// The first tap pauses, and after idling the top is back on 08; the second tap resumes and
		// steps it to 09.
		tap();
		assertEquals(ShadowMediaPlayer.State.PAUSED, music());
		shadowOf(getMainLooper()).idle();
		assertEquals(R.drawable.top08, frame(0));
		tap();
		assertEquals(ShadowMediaPlayer.State.STARTED, music());
		assertEquals(R.drawable.top09, frame(0));
	}

	@Test
	public void swipeToTheNextPagePlaysTheOtherAnimation() throws Exception {
		show(480, 854);
		page(0);
		// Down, a partial scroll, up, then the rest of the way to 0.25 form a one-page swipe. With
		// scrolling left at its default, the second tile steps to 26, the top stays on 08 and the
		// music keeps playing.
		touch(MotionEvent.ACTION_DOWN);
		page(0.1f);
		touch(MotionEvent.ACTION_UP);
		page(0.2f);
		page(0.25f);
		assertEquals(R.drawable.sec26, frame(1));
		assertEquals(R.drawable.top08, frame(0));
		assertEquals(ShadowMediaPlayer.State.STARTED, music());
	}

	@Test
	public void withoutScrollKeyASwipeStopsOnTheOtherAnimation() throws Exception {
		// With scroll_key off, reaching the next page leaves the second tile on 25 and pauses the
		// music.
		prefs.edit().putBoolean("scroll_key", false).commit();
		show(480, 854);
		page(0);
		page(0.1f);
		page(0.25f);
		assertEquals(R.drawable.sec25, frame(1));
		assertEquals(ShadowMediaPlayer.State.PAUSED, music());
	}

	@Test
	public void hiddenStopsAndResetsShownPlaysOn() throws Exception {
		show(480, 854);
		page(0);
		nextFrame();
		// After a frame has moved, hiding stops the player and puts the top back on 08; showing
		// again restarts the music.
		engine.onVisibilityChanged(false);
		assertEquals(ShadowMediaPlayer.State.STOPPED, music());
		assertEquals(R.drawable.top08, frame(0));
		engine.onVisibilityChanged(true);
		assertEquals(ShadowMediaPlayer.State.STARTED, music());
	}

	@Test
	public void musicPlaysOnlyWhileTheRingerIsNormal() throws Exception {
		AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
		// In vibrate mode the frames still step to 09 but nothing plays. The player plays once the
		// ringer is normal again and the engine has been hidden and shown.
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		show(480, 854);
		page(0);
		assertEquals(R.drawable.top09, frame(0));
		assertFalse(service.player.isPlaying());
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		engine.onVisibilityChanged(false);
		engine.onVisibilityChanged(true);
		assertTrue(service.player.isPlaying());
	}

	@Test
	public void aDayAfterTheFirstRunTheWallpaperFreezesAndShowsTheTrialDialogOnce() {
		show(480, 854);
		assertNull(shadowOf(service).getNextStartedActivity());
		// Back-dates time1 by one day and one second. The hide then starts the dialog activity,
		// the show that follows does not start it again, and a later tap does not start the music.
		prefs.edit().putLong("time1", System.currentTimeMillis() - DAY - 1000).commit();
		engine.onVisibilityChanged(false);
		assertEquals(DrawDialog.class.getName(), shadowOf(service).getNextStartedActivity().getComponent().getClassName());
		engine.onVisibilityChanged(true);
		assertNull(shadowOf(service).getNextStartedActivity());
		page(0);
		tap();
		assertFalse(service.player.isPlaying());
	}

	@Test
	public void aClockThatWentBackEndsTheTrialToo() {
		// Here time1 is one second old but time2 is an hour ahead; showing alone starts the
		// dialog, and the first offsets leave the music off.
		prefs.edit().putLong("time1", System.currentTimeMillis() - 1000)
				.putLong("time2", System.currentTimeMillis() + 3600000).commit();
		show(480, 854);
		assertEquals(DrawDialog.class.getName(), shadowOf(service).getNextStartedActivity().getComponent().getClassName());
		page(0);
		assertFalse(service.player.isPlaying());
	}

	@Test
	public void settingsChangesReachTheRunningEngine() throws Exception {
		show(480, 854);
		WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		((SeekBarPreference) settings.findPreference("volume_key")).setProgress(40);
		assertEquals(0.4f, shadowOf(service.player).getLeftVolume(), 0.001f);
		((SeekBarPreference) settings.findPreference("animestop1_key")).setProgress(3);
		assertEquals(R.drawable.top03, frame(0));
		((CheckBoxPreference) settings.findPreference("auto_key")).setChecked(false);
		page(0);
		assertEquals(ShadowMediaPlayer.State.STOPPED, music());
	}
}
