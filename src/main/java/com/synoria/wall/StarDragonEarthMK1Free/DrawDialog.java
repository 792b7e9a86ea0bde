/*
 * Shows a trial notice as a dialog over an activity with no layout of its own. The positive button
 * opens a store listing, while the negative button and cancelling both finish the activity through
 * the listener classes.
 */
package com.synoria.wall.StarDragonEarthMK1Free;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

public class DrawDialog extends Activity {
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(this.getResources().getString(R.string.trial_title));
		dialog.setMessage(this.getResources().getString(R.string.trial_text));
		dialog.setPositiveButton(this.getResources().getString(R.string.trial_ok), new GoToMarketListener(this));
		dialog.setNegativeButton(this.getResources().getString(R.string.trial_cancel), new FinishOnClickListener(this));
		dialog.setOnCancelListener(new FinishOnCancelListener(this));
		dialog.setCancelable(true);
		dialog.create().show();
	}
}
