/*
 * Opens the system live wallpaper picker by naming its component directly. Shows a long toast
 * built from three strings with the app name in the middle, then finishes so only the picker
 * remains.
 */
package com.synoria.wall.StarDragonEarthMK1Free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class OpenLiveWallpaperList extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = new Intent();
		intent.setClassName("com.android.wallpaper.livepicker", "com.android.wallpaper.livepicker.LiveWallpaperListActivity");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		
		Toast.makeText(this, this.getResources().getString(R.string.app_chooseF) + this.getResources().getString(R.string.app_name) + this.getResources().getString(R.string.app_chooseB), Toast.LENGTH_LONG).show();
		this.finish();
	}
}
