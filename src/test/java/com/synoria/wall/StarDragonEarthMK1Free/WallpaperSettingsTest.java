/*
 * Checks the settings screen: it shows ten entries and fills the named settings file with their
 * defaults. Its reset entry rewrites the speed and both stop frames. Its share entry wraps a send
 * intent, holding the app name and market link, in a chooser. Each test builds the activity fresh
 * and reads the same named file the wallpaper engine tests use.
 */
package com.synoria.wall.StarDragonEarthMK1Free;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WallpaperSettingsTest {
	private WallpaperSettings settings;
	private SharedPreferences prefs;

	@Before
	public void open() {
		settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		// Same file name the engine tests read, so these defaults are the values a running
		// wallpaper starts from.
		prefs = settings.getSharedPreferences("com.synoria.wall.StarDragonEarthMK1Free.settings", Context.MODE_PRIVATE);
	}

	private void click(String key) {
		// Runs the preference's click path with the screen as its parent, as a tap on that entry
		// would.
		settings.findPreference(key).performClick(settings.getPreferenceScreen());
	}

	@Test
	public void showsEveryEntryWithItsDefaultInTheNamedFile() {
		assertEquals(10, settings.getPreferenceScreen().getPreferenceCount());
		assertEquals("1", prefs.getString("type_key", null));
		assertEquals("99", prefs.getString("count_key", null));
		assertEquals(true, prefs.getBoolean("auto_key", false));
		assertEquals(50, prefs.getInt("animespeed_key", 0));
		assertEquals(25, prefs.getInt("animestop2_key", 0));
		assertEquals(100, prefs.getInt("volume_key", 0));
	}

	@Test
	public void resetWritesSpeedAndStopFrames() {
		// Writes values that differ from the defaults first, so the reset is seen to overwrite
		// them: 120, 1 and 2 become 50, 8 and 25.
		prefs.edit().putInt("animespeed_key", 120).putInt("animestop1_key", 1).putInt("animestop2_key", 2).commit();
		click("animereset_key");
		assertEquals(50, prefs.getInt("animespeed_key", 0));
		assertEquals(8, prefs.getInt("animestop1_key", 0));
		assertEquals(25, prefs.getInt("animestop2_key", 0));
	}

	@Test
	public void shareOpensAChooserWithTheNameAndTheMarketLink() {
		click("share_key");
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Star Dragon Earth MK1 Free\nhttp://market.android.com/details?id=com.synoria.wall.StarDragonEarthMK1Free",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
