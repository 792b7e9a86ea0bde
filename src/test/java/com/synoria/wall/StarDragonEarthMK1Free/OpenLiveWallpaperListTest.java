/*
 * Verifies that launching OpenLiveWallpaperList starts the system live wallpaper picker, shows a
 * toast naming the entry to choose, and finishes itself.
 */
package com.synoria.wall.StarDragonEarthMK1Free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OpenLiveWallpaperListTest {
	@Test
	public void opensTheLiveWallpaperPickerWithAToastAndFinishes() {
		// setup() runs create, start and resume, so the launch and the toast have already happened
		// by this point.
		OpenLiveWallpaperList activity = Robolectric.buildActivity(OpenLiveWallpaperList.class).setup().get();
		Intent picker = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.android.wallpaper.livepicker.LiveWallpaperListActivity", picker.getComponent().getClassName());
		// Comparing the whole flag value means NEW_TASK must be the only flag set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, picker.getFlags());
		assertEquals("Choose Star Dragon Earth MK1 Free in the list to set it as your live wallpaper.", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
