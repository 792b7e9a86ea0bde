/*
 * Negative-button handler for the trial dialog; it only finishes the activity that hosts the
 * dialog.
 */
package com.synoria.wall.StarDragonEarthMK1Free;

import android.content.DialogInterface;

final class FinishOnClickListener implements android.content.DialogInterface.OnClickListener
{
	private DrawDialog activity;
	
	FinishOnClickListener(DrawDialog activity)
	{
		this.activity = activity;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
			activity.finish();
	}
}
