/*
 * Checks the dialog that DrawDialog shows when the trial has ended. The positive button must send
 * a view intent for the full app's market page and finish the activity. The negative button and a
 * cancel must only finish it. Each check runs the main looper after the click, so work posted by
 * the click is done before the asserts.
 */
package com.synoria.wall.StarDragonEarthMK1Free;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DrawDialogTest {
	private DrawDialog activity;

	/**
	 * Keeps the activity in the field because the asserts read started intents and the finishing
	 * flag from it; the dialog returned is whichever alert dialog was shown last.
	 */
	private AlertDialog open() {
		activity = Robolectric.buildActivity(DrawDialog.class).setup().get();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void positiveButtonOpensTheFullVersionInTheMarket() {
		AlertDialog dialog = open();
		assertEquals("Trial ended", shadowOf(dialog).getTitle());
		assertEquals("Get full version", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.synoria.wall.StarDragonEarthMK1", market.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void negativeButtonAndBackOnlyFinish() {
		open().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.isFinishing());

		// Builds a fresh activity so the cancel is checked apart from the one the negative button
		// already finished.
		open().cancel();
		shadowOf(getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.isFinishing());
	}
}
