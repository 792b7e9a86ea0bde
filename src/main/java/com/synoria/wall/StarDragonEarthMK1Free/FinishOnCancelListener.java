/*
 * Finishes the trial dialog's host activity when the dialog is cancelled, such as by the back key.
 */
package com.synoria.wall.StarDragonEarthMK1Free;

import android.content.DialogInterface;

final class FinishOnCancelListener implements
android.content.DialogInterface.OnCancelListener
{
	private DrawDialog activity;

	FinishOnCancelListener(DrawDialog activity)
	{
		this.activity = activity;
	}

	public final void onCancel(DialogInterface dialog)
	{
		activity.finish();
	}
}
