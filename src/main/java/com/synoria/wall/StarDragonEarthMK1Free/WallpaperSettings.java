/*
 * Settings screen for the wallpaper, bound to the same named preferences file the engine reads, so
 * edits made here reach the running engine. Two keyed entries act as buttons: one writes default
 * animation values, the other opens a share chooser.
 */
package com.synoria.wall.StarDragonEarthMK1Free;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

public class WallpaperSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before addPreferencesFromResource so the preferences load from and save to this
		// named file rather than the default one.
		getPreferenceManager().setSharedPreferencesName("com.synoria.wall.StarDragonEarthMK1Free.settings");
		addPreferencesFromResource(R.xml.settings);

		getPreferenceManager().getSharedPreferences().
				registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate so the preferences file stops holding this
		// activity once it is gone.
		getPreferenceManager().getSharedPreferences().
				unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		if (preference.getKey() != null) {
			if (preference.getKey().equals("animereset_key")) {
				final SharedPreferences prefs = this.getSharedPreferences(
						"com.synoria.wall.StarDragonEarthMK1Free.settings", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				// Resets the speed to 50 and the two stop values to 8 and 25. Commit writes them
				// at once and notifies listeners on this file, such as the engine.
				editor.putInt("animespeed_key", 50);
				editor.putInt("animestop1_key", 8);
				editor.putInt("animestop2_key", 25);
				editor.commit();
			} else if (preference.getKey().equals("share_key")) {
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, "");
				// Send in the name of the wallpaper (localized) and then the link to it
				// This assumes the wallpaper is on the Android Market under this package name
				intent.putExtra(Intent.EXTRA_TEXT, this.getResources().getString(R.string.app_name) + "\nhttp://market.android.com/details?id=" + this.getPackageName());
				this.startActivity(Intent.createChooser(intent, "Share"));
			}
		}
		// Reached on every click, including the two handled above, so default handling still runs.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}
}
