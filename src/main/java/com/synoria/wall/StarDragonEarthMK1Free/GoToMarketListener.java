/*
 * Positive-button handler for the trial dialog. It opens a market: URI for a package id that
 * differs from this app's own, then finishes the dialog activity so it does not stay behind.
 */
package com.synoria.wall.StarDragonEarthMK1Free;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class GoToMarketListener implements android.content.DialogInterface.OnClickListener
{
	private DrawDialog activity;
	
	GoToMarketListener(DrawDialog activity)
	{
		this.activity = activity;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		// Go to Android Market
		Uri marketUri = Uri.parse("market://details?id=com.synoria.wall.StarDragonEarthMK1");
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, marketUri);
		activity.startActivity(goToMarket);
		activity.finish();
	}
}
