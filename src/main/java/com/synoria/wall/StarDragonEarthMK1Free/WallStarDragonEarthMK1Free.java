/*
 * Wallpaper service that hands each new engine a MediaPlayer for the bgm raw resource.
 */
package com.synoria.wall.StarDragonEarthMK1Free;

import android.media.MediaPlayer;
import android.service.wallpaper.WallpaperService;

public class WallStarDragonEarthMK1Free extends WallpaperService {
	MediaPlayer player;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public Engine onCreateEngine() {
		// Must be set before the engine is built, because the engine's constructor reads this
		// field.
		this.player = MediaPlayer.create(this, R.raw.bgm);
		return new WallpaperEngine(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
