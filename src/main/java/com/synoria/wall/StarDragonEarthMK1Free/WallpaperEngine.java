/*
 * Forwards the wallpaper's lifecycle, touch, offset, command and preference events to a
 * LiveWallpaperRenderer. It listens for changes on the settings file it shares with the settings
 * screen. The renderer's answer to a visibility change decides whether the trial dialog activity
 * is launched.
 */
package com.synoria.wall.StarDragonEarthMK1Free;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.synoria.wall.Library.LiveWallpaperRenderer;

final class WallpaperEngine extends WallpaperService.Engine implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	private WallStarDragonEarthMK1Free service;
	private SharedPreferences preferences;
	private LiveWallpaperRenderer controller;

	public WallpaperEngine(final WallStarDragonEarthMK1Free wallpaperService) {
		// The engine is an inner class of WallpaperService, so its superclass constructor needs
		// this qualified call on the outer service instance.
		wallpaperService.super();
		service = wallpaperService;

		this.preferences = wallpaperService.getSharedPreferences(
				"com.synoria.wall.StarDragonEarthMK1Free.settings", Context.MODE_PRIVATE);

		// grab a handle to the audio system
		final AudioManager audioManager = (AudioManager) wallpaperService
				.getSystemService(Context.AUDIO_SERVICE);

		// The ringer mode is read once here; later values reach the renderer only through
		// visibility changes.
		this.controller = new LiveWallpaperRenderer(this,
				wallpaperService.getResources(), this.preferences,
				wallpaperService.getPackageName(), wallpaperService.player,
				audioManager.getRingerMode());

		// Registering before the forced call below means later edits from the settings screen also
		// reach the renderer. The forced call passes a null key rather than a real one.
		this.preferences
				.registerOnSharedPreferenceChangeListener(this);

		// force a preference update
		this.onSharedPreferenceChanged(this.preferences, null);
	}

	@Override
	public final Bundle onCommand(final String action, int x, int y, int z,
			Bundle extras, boolean resultRequested) {
		this.controller.onWallpaperCommand(action);
		return super.onCommand(action, x, y, z, extras, resultRequested);
	}

	@Override
	public final void onCreate(final SurfaceHolder surfaceHolder) {
		super.onCreate(surfaceHolder);
		// Without this the system does not deliver touches to onTouchEvent.
		this.setTouchEventsEnabled(true);
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		this.preferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public final void onOffsetsChanged(float xOffset, float yOffset,
			float xOffsetStep, float yOffsetStep, int xPixelOffset,
			int yPixelOffset) {
		super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep,
				xPixelOffset, yPixelOffset);
		// Only the horizontal offset, both step sizes and the x pixel offset are passed on;
		// yOffset and yPixelOffset are dropped.
		this.controller.onOffsetChanged(xOffset, xOffsetStep, yOffsetStep,
				xPixelOffset);
	}

	public final void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		this.controller.onPreferenceChanged(key);
	}

	@Override
	public final void onSurfaceChanged(final SurfaceHolder holder, final int format,
			final int width, final int height) {
		super.onSurfaceChanged(holder, format, width, height);
		this.controller.onSurfaceChanged(width, height);
	}

	@Override
	public final void onSurfaceCreated(SurfaceHolder holder) {
		super.onSurfaceCreated(holder);
		this.controller.saveFirstRunTime();
	}

	@Override
	public final void onSurfaceDestroyed(SurfaceHolder holder) {
		super.onSurfaceDestroyed(holder);
		// The renderer is released here, when the surface goes away, not in onDestroy.
		this.controller.release();
	}

	@Override
	public final void onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		this.controller.onTouchEvent(event);
	}

	@Override
	public final void onVisibilityChanged(boolean visible) {
		super.onVisibilityChanged(visible);
		final AudioManager audioManager = (AudioManager) service
				.getSystemService(Context.AUDIO_SERVICE);
		// The ringer mode is fetched fresh on each change, and a true result launches the trial
		// dialog. The new-task flag is needed because a service, not an activity, starts it.
		if (this.controller.onVisibilityChanged(visible,
				audioManager.getRingerMode())) {
			// Show the trial dialog
			Intent trial = new Intent();
			trial.setClassName("com.synoria.wall.StarDragonEarthMK1Free", "com.synoria.wall.StarDragonEarthMK1Free.DrawDialog");
			trial.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			service.startActivity(trial);
		}
	}
}
