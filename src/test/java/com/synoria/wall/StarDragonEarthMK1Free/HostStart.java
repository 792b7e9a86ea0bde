/*
 * Drives the app the way the host would and prints what happens instead of asserting it. It starts
 * the launcher activity and prints its toast. It then takes a wallpaper engine through create,
 * surface, size, visibility, offsets, looper tasks and a tap, printing after each step whether the
 * service's player plays. Last it lists each settings entry with its stored value. The engine
 * calls follow the order in which the system brings an engine up.
 */
package com.synoria.wall.StarDragonEarthMK1Free;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.graphics.PixelFormat;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: Robolectric plays the host and starts the app as Android does, printing what it
 * shows. Run it with mvn test -Dtest=HostStart (see README.md); it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class HostStart {
	@Test
	public void start() {
		OpenLiveWallpaperList launcher = Robolectric.buildActivity(OpenLiveWallpaperList.class).setup().get();
		System.out.println("launcher started: " + shadowOf(launcher).getNextStartedActivity());
		System.out.println("launcher toast: " + ShadowToast.getTextOfLatestToast());

		// Registers a sixty-second length for the bundled music under its resource URI, so the
		// shadow player has media info to prepare that source from.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + launcher.getPackageName() + "/" + R.raw.bgm),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		WallStarDragonEarthMK1Free service = Robolectric.setupService(WallStarDragonEarthMK1Free.class);
		WallpaperEngine engine = (WallpaperEngine) service.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		music(service, "onCreate");
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		music(service, "onSurfaceCreated");
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, 480, 854);
		music(service, "onSurfaceChanged 480x854");
		engine.onVisibilityChanged(true);
		music(service, "onVisibilityChanged(true)");
		// An x step of 0.25 means five home pages, and offset 0 is the first of them.
		engine.onOffsetsChanged(0, 0, 0.25f, 0, 0, 0);
		music(service, "onOffsetsChanged, first page");
		// The surface gives no canvas here, so each frame waits on it; twenty frames take a few seconds.
		for (int i = 0; i < 20; i++) {
			shadowOf(getMainLooper()).runOneTask();
		}
		music(service, "20 looper tasks later");
		engine.onCommand(WallpaperManager.COMMAND_TAP, 240, 400, 0, null, false);
		music(service, "COMMAND_TAP");

		WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		PreferenceScreen screen = settings.getPreferenceScreen();
		// Each value comes from the entry's own shared preferences, so an entry that was never
		// written prints null.
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference entry = screen.getPreference(i);
			System.out.println("setting " + entry.getKey() + " (" + entry.getTitle() + "): "
					+ entry.getSharedPreferences().getAll().get(entry.getKey()));
		}
	}

	private static void music(WallStarDragonEarthMK1Free service, String step) {
		// Reads the player straight from the service field, so this only works after setupService
		// has run.
		System.out.println("wallpaper " + step + ": music " + (service.player.isPlaying() ? "plays" : "does not play"));
	}
}
