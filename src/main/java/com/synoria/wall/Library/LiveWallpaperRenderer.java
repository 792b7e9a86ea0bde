/*
 * Drives an animated live wallpaper made of two frame sequences. The public methods take the
 * wallpaper engine's surface, offset, touch, tap, visibility and preference events, and each of
 * them can draw to the engine's surface. Slots 0 and 1 each hold a frame sequence, a current frame
 * id and a decoded bitmap: portrait shows one slot full-screen and landscape shows both side by
 * side. Playback loops on its own: advanceFrame draws, steps the frame, decodes the next one and
 * posts a FrameTask, which calls advanceFrame again while state stays playing. A looping
 * MediaPlayer starts and pauses with the animation, and stored timestamps shut everything off once
 * a day has passed since saveFirstRunTime.
 */
package com.synoria.wall.Library;

import android.app.WallpaperManager;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public final class LiveWallpaperRenderer {
	
	/**
	 * Source image size that the crop rectangle in onSurfaceChanged is computed against.
	 */
	private int designWidth;
	private int designHeight;
	
	private String packageName;
	
	/**
	 * advanceFrame removes pending callbacks before each post, so at most one tick is queued.
	 */
	private final Handler handler = new Handler();

	private final Runnable frameRunnable = new FrameTask(this);
	/**
	 * True after the player is created or stopped. playMusic prepares once and clears it, and
	 * every pause call checks it first.
	 */
	private boolean needsPrepare = true;
	
	private WallpaperService.Engine engine;
	private SharedPreferences prefs;
	private Resources resources;
	private int screenHeight;
	// values above dualThreshold mean two tiles are drawn side by side
	private int wallpaperType = -1;
	private int frameDelay;
	
	/**
	 * Screen width in portrait and half of it in landscape. Each frame is scaled to this width,
	 * and it is the unit for scroll positions.
	 */
	private int tileWidth;
	
	/**
	 * wallpaperType % dualThreshold gives the mode 1 to 4 read from type_key. onSurfaceChanged
	 * adds or removes this offset when the orientation changes, and onPreferenceChanged keeps it.
	 */
	private final int dualThreshold = 10;
	private final int modeSingle = 1;
	private final int modeDouble = 2;
	private final int modeTriple = 3;
	private final int modeQuad = 4;
	
	/**
	 * -1 until the first event. advanceFrame only runs a tick in statePlaying and marks
	 * stateDrawing while it works.
	 */
	private int state = -1;
	private final int statePlaying = 1;
	private final int stateWaiting = 2;
	private final int stateDrawing = 3;
	private final int stateSwiping = 4;
	private final int stateFinished = 5;
	private final int statePaused = 6;
	
	/**
	 * Crop taken from every source image, set in onSurfaceChanged. srcY stays -1 until then, and
	 * onPreferenceChanged checks for that.
	 */
	private int srcX;
	
	private int drawHeight = 0;
	private int srcY[] = { -1, -1 };
	private int drawWidth;
	
	/**
	 * Per-slot drawable resource ids for the frame to rest on, the first frame and the current
	 * frame; frameCounts below holds each sequence length.
	 */
	private int stopFrames[] = new int[2];
	private int startFrames[] = new int[2];
	private int currentFrames[] = new int[2];
	private Bitmap bitmaps[] = new Bitmap[2];
	private int currentIndex = 0;
	
	/**
	 * 1 crops from the top of the image, 3 from the bottom, and any other value centres the crop
	 * vertically.
	 */
	private int anchorModes[] = new int[2];
	
	/**
	 * Recent xPixels values in the range 0 to -tileWidth. lastOffset is pinned to 0 or -tileWidth
	 * when the view snaps to an edge, and lastXOffsetStep stays -1 until a positive step arrives.
	 */
	private int lastOffset = -1;
	private int prevOffset = -1;
	private float lastXOffsetStep = -1;
	
	private boolean touchReleased = true;
	private boolean edgeReached = false;
	/**
	 * loopCount counts passes through the stop frame. A repeatCount of 99 turns stopping off.
	 */
	private int loopCount;
	private int repeatCount;
	private boolean autoPlay = false;
	private boolean scrollEnabled = false;
	private int animSpeed = 105;
	private boolean firstLoad = true;
	
	/**
	 * Lets onVisibilityChanged return true only for the first expired check in a row.
	 */
	private int expiredCount = 0;
	private boolean expired = false;
	private MediaPlayer mediaPlayer;
	private int ringerMode;

	/**
	 * Swipe detection for offset calls without a positive xOffsetStep: the finger's down and up x
	 * positions are compared with the change in xPixels.
	 */
	private boolean swipePending = false;
	private int swipeXPixels = -1;
	private float touchDownX = -1;
	private float touchUpX = -1;
	
	private int topAnchor;
	private int secAnchor;
	private int stopOffset1;
	private int stopOffset2;
	private int topFrameCount;
	private int secFrameCount;
	
	private int secBaseId;
	private int topBaseId;
	
	/**
	 * Sets the fixed animation values: two 28-frame sequences starting at top00 and sec00, rest
	 * offsets 8 and 25, centred anchors, a 480x854 source and a 3000 ms cycle.
	 */
	public LiveWallpaperRenderer(WallpaperService.Engine engine, Resources resources, SharedPreferences prefs, String packageName, MediaPlayer mediaPlayer, int ringerMode) {
		this.engine = engine;
		this.resources = resources;
		this.prefs = prefs;
		this.packageName = packageName;

		this.topAnchor = 2;
		this.secAnchor = 2;
		this.stopOffset1 = 8;
		this.stopOffset2 = 25;
		this.topFrameCount = 28;
		this.secFrameCount = 28;
		this.topBaseId = com.synoria.wall.StarDragonEarthMK1Free.R.drawable.top00;
		this.secBaseId = com.synoria.wall.StarDragonEarthMK1Free.R.drawable.sec00;
		this.designWidth = 480;
		this.designHeight = 854;
		this.frameDelay = 3000;
		
		this.mediaPlayer = mediaPlayer;
		this.ringerMode = ringerMode;
		
		this.mediaPlayer.setLooping(true);
	}
	
	private int frameCounts[] = new int[2];
	
	/**
	 * Rewinds a slot to its stop frame and decodes that frame, after recycling the old bitmap.
	 * Exceptions are swallowed.
	 */
	private void loadBitmap(int index) {
		try {
			if (bitmaps[index] != null && ! bitmaps[index].isRecycled()) {
				bitmaps[index].recycle();
			}
			
			currentFrames[index] = stopFrames[index];
			bitmaps[index] = BitmapFactory.decodeResource(resources, currentFrames[index]);
		} catch (Exception ex) {
			
		}
	}
	
	/**
	 * Draws the current slot cropped and scaled into the left tile, and in landscape the other
	 * slot into the right tile. The canvas is posted in finally whenever it was locked.
	 */
	private void drawFrame() {
		Canvas canvas = null;
		
		SurfaceHolder holder = engine.getSurfaceHolder();
		
		try { 
			canvas = holder.lockCanvas();
			if (canvas != null) {
				if (wallpaperType > dualThreshold) {
					canvas.drawBitmap(bitmaps[currentIndex], new Rect(srcX, srcY[currentIndex], srcX + drawWidth, srcY[currentIndex] + drawHeight), new Rect(0, 0, tileWidth, screenHeight), null);
					int otherIndex = currentIndex == 0 ? 1 : 0;
					canvas.drawBitmap(bitmaps[otherIndex], new Rect(srcX, srcY[otherIndex], srcX + drawWidth, srcY[otherIndex] + drawHeight), new Rect(tileWidth, 0, tileWidth * 2, screenHeight), null);
				} else {
					canvas.drawBitmap(bitmaps[currentIndex], new Rect(srcX, srcY[currentIndex], srcX + drawWidth, srcY[currentIndex] + drawHeight), new Rect(0, 0, tileWidth, screenHeight), null);
				}
			} 
		}
		catch (Exception ex) {
		} finally {
			if (canvas != null) {
				holder.unlockCanvasAndPost(canvas);
			}
		}
	}	
	
	/**
	 * Starts the track only when it is idle and the ringer is normal. After a stop the player must
	 * be prepared again before start.
	 */
	private void playMusic() {
		if ( ! mediaPlayer.isPlaying() && ringerMode == AudioManager.RINGER_MODE_NORMAL) {
			if (needsPrepare) {
				needsPrepare = false;
				try {
					mediaPlayer.prepare();
				} catch (Exception ex) {
				}
			}
			mediaPlayer.start();				
		}
	}	
	
	/**
	 * Stores the first-run time in both keys only when none is stored. time1 anchors the one-day
	 * window, and onVisibilityChanged later moves time2 forward.
	 */
	public final void saveFirstRunTime() {
		long time1 = prefs.getLong("time1", 0);
		if (time1 == 0) {
			SharedPreferences.Editor editor = prefs.edit();
			
			long now = System.currentTimeMillis();
			
			editor.putLong("time1", now);
			editor.putLong("time2", now);
			
			editor.commit();
		}
	}	
	
	/**
	 * The first call with a positive step picks the slot from the page number. Calls without a
	 * step fall back to touch-based swipes. Later calls slide the two tiles and, once the finger
	 * is released, settle on a page. A yOffsetStep below -90 marks internal calls that pass their
	 * own xPixels.
	 */
	public final void onOffsetChanged(float xOffset, float xOffsetStep, float yOffsetStep, int xPixels) {
		// For launcher calls xPixels is rebuilt from xOffset, so it spans 0 to -tileWidth: xOffset
		// 0.5 with tileWidth 1080 gives -540.
		if (yOffsetStep > -90) {
			xPixels = -Math.round(xOffset * tileWidth);
		}
	
		if (expired) return;
		
		// lastXOffsetStep is -1 until a positive step arrives, so this branch handles the first
		// real step and step-less launchers.
		if(lastXOffsetStep <= 0) {
			if(xOffsetStep > 0) {
				// Modes 3 and 4 use slot 0. Modes 1 and 2 pick by page parity: tileWidth 1080,
				// step 0.25 and xPixels -540 give page 540/270 = 2, which is even, so slot 0.
				if (wallpaperType % dualThreshold == modeQuad || wallpaperType % dualThreshold == modeTriple) {
					currentIndex = 0;
				} else {
					int page = Math.round(-xPixels / (tileWidth * xOffsetStep));
					if (page % 2 == 0) {
						currentIndex = 0;
					} else {
						currentIndex = 1;
					}
				}
				
				if (xOffset == 0 || xOffset == 1) {
					edgeReached = true;
				}
				
				drawFrame();
				
				loopCount = 1;
				
				if (autoPlay) {
					state = statePlaying;
					playMusic();
					advanceFrame();
				}
			
				lastOffset = xPixels;
				prevOffset = xPixels;
				lastXOffsetStep = xOffsetStep;
			} else if (swipePending) {
				if (touchReleased) {
					if (touchDownX != touchUpX && touchDownX != -1 && touchUpX != -1) { 
						if ((touchDownX - touchUpX < 0 && swipeXPixels - xPixels < 0) || (touchDownX - touchUpX > 0  && swipeXPixels - xPixels > 0)) {
							if (wallpaperType == modeSingle || wallpaperType == modeDouble) {
								// Clearing both positions makes one gesture flip only once.
								touchDownX = -1;
								touchUpX = -1;
								
								loadBitmap(0);
								loadBitmap(1);
							
								loopCount = 1;
								
								if (currentIndex == 1) {
									currentIndex = 0;
								} else {
									currentIndex = 1;
								}
								
								if (scrollEnabled) {
									state = statePlaying;
									playMusic();
									advanceFrame();
								} else {
									if ( ! needsPrepare) {
										mediaPlayer.pause();
									}
									
									state = statePaused;

									drawFrame();
								}
							}
						}
					}
				} else {
					swipeXPixels = xPixels;
				}
			} else if (xOffsetStep <= 0 && ! touchReleased) {
				swipePending = true;
			}
		} else {
			lastXOffsetStep = xOffsetStep;
			
			// Release calls marked -99.9f skip this filter. Other calls ignore a repeated position
			// and movement past an edge the view is already pinned to.
			if(yOffsetStep != -99.9f) {
				if ((lastOffset == xPixels || (lastOffset == 0 && prevOffset <= xPixels) || (lastOffset == -tileWidth && prevOffset >= xPixels))) {
					return;
				}
			}
			
			if (wallpaperType == modeSingle || wallpaperType == modeDouble) {
				// Scrolling interrupts playback: playing, drawing or paused becomes swiping, and
				// waiting becomes finished.
				if (state == statePlaying || state == stateDrawing || state == statePaused) {
					state = stateSwiping;
				} else if (state == stateWaiting) {
					state = stateFinished;
				}
				
				// Each page width of scroll (tileWidth * xOffsetStep) moves the tiles one full
				// tile, and adding half a page rounds to the nearest page: tileWidth 1080, step
				// 0.25 and xPixels -324 give 1.7, so ipage is 1.
				float page = (-xPixels + ((tileWidth * xOffsetStep) / 2)) / (tileWidth * xOffsetStep);
				int ipage = (int)page;
				
				int left = 0;
				int right = 0;
				
				// Example: xPixels -108 gives ipage 0, begin 0, end 270 and factor -4, so left is
				// -432 and right is 648. Slot 0 slides out to the left while slot 1 enters from
				// the right.
				if (ipage % 2 == 0) {
					if (-xPixels > tileWidth * xOffsetStep * ipage) {
						int begin = Math.round(tileWidth * xOffsetStep * ipage);
						int end = Math.round(tileWidth * xOffsetStep * (ipage + 1));
						int factor = -tileWidth / (end - begin);
						
						left = (-xPixels - begin) * factor;
						right = left + tileWidth;
					} else {
						int begin = Math.round(tileWidth * xOffsetStep * ipage);
						int end = Math.round(tileWidth * xOffsetStep * (ipage - 1));
						int factor = tileWidth / (end - begin);
						
						right = (-xPixels - begin) * factor;
						right -= tileWidth;
						
						left = right + tileWidth;
					}
				} else {
					// Example: xPixels -324 gives begin 270, end 540 and factor 4, so right
					// becomes 216, then left 864 and right -216. Slot 1 leaves to the left and
					// slot 0 enters from the right.
					if (-xPixels > tileWidth * xOffsetStep * ipage) {
						int begin = Math.round(tileWidth * xOffsetStep * ipage);
						int end = Math.round(tileWidth * xOffsetStep * (ipage + 1));
						int factor = tileWidth / (end - begin);
						
						right = (-xPixels - begin) * factor;
						left = -(right - tileWidth);
						right = left - tileWidth;
					} else {
						int begin = Math.round(tileWidth * xOffsetStep * ipage);
						int end = Math.round(tileWidth * xOffsetStep * (ipage - 1));
						int factor = tileWidth / (end - begin);
						
						right = factor * (-xPixels - begin);
						left = right - tileWidth;
					}
				}
			
				// Both tiles are drawn here at the computed positions rather than through
				// drawFrame's fixed layout.
				SurfaceHolder holder = engine.getSurfaceHolder();
				Canvas canvas = null;
				
				try { 
					canvas = holder.lockCanvas();
					if (canvas != null) {
						canvas.drawBitmap(bitmaps[0], new Rect(srcX, srcY[0], srcX + drawWidth, srcY[0] + drawHeight), new Rect(left, 0, left + tileWidth, screenHeight), null);
						canvas.drawBitmap(bitmaps[1], new Rect(srcX, srcY[1], srcX + drawWidth, srcY[1] + drawHeight), new Rect(right, 0, right + tileWidth, screenHeight), null);
					}
				}
				catch (Exception ex) {
				} finally {
					if (canvas != null) {
						holder.unlockCanvasAndPost(canvas);
					}
				}
			
				// -99.8f marks the recursive snap call below, which only redraws the tiles and
				// skips this settle logic.
				if (yOffsetStep != -99.8f) {
					float pageWidth = tileWidth * xOffsetStep;
					int direction = (-xPixels) * 2 + lastOffset; // determine swipe direction
					
					prevOffset = xPixels;
					
					if (touchReleased) {
						if ((xOffset < xOffsetStep || xOffset > 1.0 - xOffsetStep) && (direction <= 0 || direction >= tileWidth)) { // on right or left extreme side of first or last page and swipe over threshold
							if (direction <= 0) {
								// Pins the position to the left end (0) or the right end
								// (-tileWidth).
								lastOffset = 0;
							} else {
								lastOffset = -tileWidth;
							}
							
							// Rewinds the current slot on first arrival at an edge, and every time
							// when scrolling does not animate.
							if ( ! edgeReached || ! scrollEnabled) {
								loadBitmap(currentIndex);
							}
							
							edgeReached = true;
							
							// lastOffset 0 gives page 0. -tileWidth with step 0.25 gives page 4,
							// so slot 0, while step 0.2 gives page 5, so slot 1.
							int edgePage = Math.round(-lastOffset / pageWidth);
							
							if (edgePage % 2 == 0) {
								if (currentIndex != 0) {
									currentIndex = 0;
									drawFrame();
									loadBitmap(currentIndex);
								}
							} else if (currentIndex != 1) {
								currentIndex = 1;
								drawFrame();
								loadBitmap(currentIndex);
							}
							
							loopCount = 1;
							
							// With scroll_key on, settling resumes the animation and music;
							// otherwise the music pauses and the still frame is drawn.
							if (scrollEnabled) {
								state = statePlaying;
								
								playMusic();
								advanceFrame();
							} else {
								if ( ! needsPrepare) {
									mediaPlayer.pause();
								}
								
								state = statePaused;
								
								drawFrame();
							}
						} else {
							// A left or right edge of exactly 0 means one tile fills the screen.
							// The hidden slot is rewound and the visible slot becomes current.
							if (left == 0 || right == 0) {
								edgeReached = false;
								
								if (left == 0) {
									loadBitmap(1);
									if (currentIndex != 0 || ! scrollEnabled) {
										currentIndex = 0;
										loadBitmap(currentIndex);
									}
								} else {
									loadBitmap(0);
									if (currentIndex != 1 || ! scrollEnabled) {
										currentIndex = 1;
										loadBitmap(currentIndex);
									}
								}
								
								loopCount = 1;
								
								if (scrollEnabled) {
									state = statePlaying;
									playMusic();
									advanceFrame();
								} else {
									if ( ! needsPrepare) {
										mediaPlayer.pause();
									}
									
									state = statePaused;
									
									drawFrame();
								}
							}
							
							// Kept for the duplicate filter and the direction test on the next
							// call.
							lastOffset = xPixels;
						}
					} else {
						// While the finger is still down past an edge, the recursive call redraws
						// the tiles snapped to that edge and lastOffset is pinned.
						if ((xOffset < xOffsetStep || xOffset > 1.0 - xOffsetStep) && (direction <= 0 || direction >= tileWidth)) { 
							if (direction <= 0) {
								onOffsetChanged(0, lastXOffsetStep, -99.8f, 0);
								lastOffset = 0;
							} else {
								onOffsetChanged(1, lastXOffsetStep, -99.8f, -tileWidth);
								lastOffset = -tileWidth;
							}
						} else {
							lastOffset = xPixels;
						}
					}
				}
			} else if (scrollEnabled) {
				loopCount = 1;
				
				if (state == statePaused) {
					state = statePlaying;
					
					playMusic();
					advanceFrame();
				}
			}
		}
	}
	
	/**
	 * Computes the tile width and crop for the new size, then rewinds both slots, redraws, and
	 * leaves playback paused with the music stopped and no tick queued.
	 */
	public final void onSurfaceChanged(int width, int height) {
		if (width > height) {
			tileWidth = width / 2;
			if (wallpaperType < dualThreshold) {
				wallpaperType += dualThreshold;
			}
		} else {
			tileWidth = width;
			if (wallpaperType > dualThreshold) {
				wallpaperType -= dualThreshold;
			}
		}

		screenHeight = height;
		// Source rows needed to fill the screen at full source width: 1080x1920 gives
		// 480*1920/1080 = 853, which fits in 854, so only rows are cropped.
		drawHeight = designWidth * screenHeight / tileWidth;
		
		if (drawHeight <= designHeight) {
			drawWidth = designWidth;
			srcX = 0;
			
			if (anchorModes[0] == 1) {
				srcY[0] = 0;
			} else if (anchorModes[0] == 3) {
				srcY[0] = designHeight - drawHeight;
			} else {
				// Example: landscape 1920x1080 has tileWidth 960 and drawHeight 540, so the
				// centred srcY is (854-540)/2 = 157.
				srcY[0] = (designHeight - drawHeight) / 2;
			}
			
			if (anchorModes[1] == 1) {
				srcY[1] = 0;
			} else if (anchorModes[1] == 3) {
				srcY[1] = designHeight - drawHeight;
			} else {
				srcY[1] = (designHeight - drawHeight) / 2;
			}
		} else {
			// Taller screens crop columns instead: 720x1560 gives drawHeight 1040 > 854, so
			// drawWidth is 854*720/1560 = 394 and srcX is 43.
			drawWidth = designHeight * tileWidth / screenHeight;
			drawHeight = designHeight;
			srcX = (designWidth - drawWidth) / 2;
			srcY[0] = 0;
			srcY[1] = 0;
		}
		
		loadBitmap(0);
		loadBitmap(1);
		
		drawFrame();
		
		state = statePaused;
		
		mediaPlayer.stop();
		
		needsPrepare = true;
		
		handler.removeCallbacks(frameRunnable);
	}	
	
	/**
	 * Releasing during a swipe replays the last offset with the -99.9f marker. onOffsetChanged
	 * then runs its release handling at that position despite the duplicate filter.
	 */
	public final void onTouchEvent(MotionEvent event) {
		if (expired) return;
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchReleased = false;
			touchDownX = event.getX();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			touchReleased = true;
			touchUpX = event.getX();

			if (state == stateSwiping) {
				onOffsetChanged((float)lastOffset / tileWidth, lastXOffsetStep, -99.9f, lastOffset);
			}
		}
	}
	
	/**
	 * A tap while paused resumes playback. A tap while playing or mid-tick pauses and steps back
	 * one frame.
	 */
	public final void onWallpaperCommand(String action) {
		if (action.equals(WallpaperManager.COMMAND_TAP)) {
			if (expired) return;
			if (state == statePaused) {
				state = statePlaying;
				
				playMusic();
				advanceFrame();
			} else if (state == statePlaying || state == stateDrawing) {
				if ( ! needsPrepare) {
					mediaPlayer.pause();
				}
				
				state = statePaused;
				
				// During playback a slot's bitmap is decoded one frame ahead of the frame drawn
				// last. Stepping back, with a wrap from the first frame to the last (start+27 for
				// 28 frames), makes the paused image and the resume point match what was shown.
				if (currentFrames[currentIndex] == startFrames[currentIndex]) {
					currentFrames[currentIndex] += frameCounts[currentIndex] - 1;
				} else {
					--currentFrames[currentIndex];
				}
				
				bitmaps[currentIndex].recycle();
				bitmaps[currentIndex] = BitmapFactory.decodeResource(resources, currentFrames[currentIndex]);
				
				// In landscape the other slot is stepped back the same way.
				if (wallpaperType > dualThreshold) {
					int otherIndex = currentIndex == 0 ? 1 : 0;
				
					if (currentFrames[otherIndex] == startFrames[otherIndex]) {
						currentFrames[otherIndex] += frameCounts[otherIndex] - 1;
					} else {
						--currentFrames[otherIndex];
					}		
				
					bitmaps[otherIndex].recycle();
					bitmaps[otherIndex] = BitmapFactory.decodeResource(resources, currentFrames[otherIndex]);
				}
			}
		}
	}	
	
	/**
	 * Outside the window, playback stops, both slots rewind and input is ignored; it returns true
	 * only for the first such call in a row. Inside the window, hiding stops music and ticks and
	 * enters waiting, and showing again plays if autoPlay is on, otherwise pauses.
	 */
	public final boolean onVisibilityChanged(boolean visible, int ringerMode) {
		this.ringerMode = ringerMode;
		
		long now = System.currentTimeMillis();
		
		long time1 = prefs.getLong("time1", 0);
		long diff = now - time1;
		
		// usable for one day after the first run, and only while the clock moves forward
		if (diff > (86400000) || now < time1 || prefs.getLong("time2", 0) > now) {
			expired = true;
			autoPlay = false;
			
			mediaPlayer.stop();
			handler.removeCallbacks(frameRunnable);

			currentIndex = 0;
			loadBitmap(0);
			loadBitmap(1);
			
			drawFrame();
			
			if (expiredCount == 0) {
				++expiredCount;
				
				return true;
			}
		} else {
			expiredCount = 0;
			expired = false;
			
			SharedPreferences.Editor editor = prefs.edit();
			// Moving time2 forward on each check lets the test above catch a clock set earlier
			// than this moment.
			editor.putLong("time2", now);
		
			editor.commit();
			
			if ( ! visible) {
				if (state != stateWaiting) {
					mediaPlayer.stop();
					needsPrepare = true;
					state = stateWaiting;
					handler.removeCallbacks(frameRunnable);
		
					loadBitmap(0);
					loadBitmap(1);
					drawFrame();
						
					loopCount = 1;
				}
			} else {
				if (state == stateWaiting) {
					if (autoPlay) {
						state = statePlaying;
						
						playMusic();
						advanceFrame();
					} else {
						state = statePaused;
					}
				}
			}
		}
		
		return false;
	}	
	
	/**
	 * Frees both bitmaps and cancels the queued tick; the music player is not touched.
	 */
	public final void release() {
		if (bitmaps[0] != null) {
			bitmaps[0].recycle();
		}
		
		if (bitmaps[1] != null) {
			bitmaps[1].recycle();
		}
		
		handler.removeCallbacks(frameRunnable);
	}
	
	/**
	 * Re-reads all settings whatever key changed. It keeps the landscape offset, adds the type_key
	 * mode, and maps the sequences to slots: modes 1 and 3 put top in slot 0, modes 2 and 4 put it
	 * in slot 1. A non-numeric string makes parseInt throw, which abandons the rest of the update.
	 */
	public final void onPreferenceChanged(String key) {
		try {
			if (wallpaperType > dualThreshold) {
				wallpaperType = dualThreshold;
			} else {
				wallpaperType = 0;
			}
			
			// Maps 0 to 100 onto 0 to 1, so 75 becomes 0.75.
			float vol = prefs.getInt("volume_key", 100) / 100f;
			mediaPlayer.setVolume(vol, vol);
			
			wallpaperType += Integer.parseInt(prefs.getString("type_key", "1"));
			repeatCount = Integer.parseInt(prefs.getString("count_key", "99"));
			autoPlay = prefs.getBoolean("auto_key", true);
			scrollEnabled = prefs.getBoolean("scroll_key", true);
			animSpeed = prefs.getInt("animespeed_key", 50);
			
			if (wallpaperType % dualThreshold == modeTriple || wallpaperType % dualThreshold == modeSingle) {
				// Stop frames are resource ids offset from the first frame, for example top00 + 8
				// by default.
				stopFrames[0] = topBaseId + prefs.getInt("animestop1_key", stopOffset1);
				stopFrames[1] = secBaseId + prefs.getInt("animestop2_key", stopOffset2);
			
				startFrames[0] = topBaseId;
				startFrames[1] = secBaseId;
				
				frameCounts[0] = topFrameCount;
				frameCounts[1] = secFrameCount;
				
				anchorModes[0] = topAnchor;
				anchorModes[1] = secAnchor;
				
				loadBitmap(0);
				loadBitmap(1);
			} else if (wallpaperType % dualThreshold == modeQuad || wallpaperType % dualThreshold == modeDouble) {
				stopFrames[1] = topBaseId + prefs.getInt("animestop1_key", stopOffset1);
				stopFrames[0] = secBaseId + prefs.getInt("animestop2_key", stopOffset2);
				
				startFrames[1] = topBaseId;
				startFrames[0] = secBaseId;
				
				frameCounts[1] = topFrameCount;
				frameCounts[0] = secFrameCount;
				
				anchorModes[1] = topAnchor;
				anchorModes[0] = secAnchor;
				
				loadBitmap(0);
				loadBitmap(1);
			}
			
			// Before the first onSurfaceChanged drawHeight is unknown, so the anchors are applied
			// there instead.
			if (srcY[0] != -1 && srcY[1] != -1) {
				if (anchorModes[0] == 1) {
					srcY[0] = 0;
				} else if (anchorModes[0] == 3) {
					srcY[0] = designHeight - drawHeight;
				} else {
					srcY[0] = (designHeight - drawHeight) / 2;
				}
				
				if (anchorModes[1] == 1) {
					srcY[1] = 0;
				} else if (anchorModes[1] == 3) {
					srcY[1] = designHeight - drawHeight;
				} else {
					srcY[1] = (designHeight - drawHeight) / 2;
				}
			}
			
			if (wallpaperType % dualThreshold == modeQuad || wallpaperType % dualThreshold == modeTriple) {
				currentIndex = 0;
			} else {
				// Page parity comes from the last offset, and only after a positive step has been
				// seen.
				if (lastXOffsetStep > 0) {
					int page = Math.round(-lastOffset / (tileWidth * lastXOffsetStep));
					if (page % 2 == 0) {
						currentIndex = 0;
					} else {
						currentIndex = 1;
					}
				}
			}		
			
			// Only keys that change the still image trigger a redraw.
			if (key.equals("type_key") || key.equals("animestop1_key") || key.equals("animestop2_key")) {
				drawFrame();
			}

		} catch (Exception ex) {
		
		}
	}
	
	/**
	 * One tick: draws, steps the frame ids, decodes the next frames and reposts itself. It
	 * reschedules only when state is playing on entry and still drawing at the end.
	 */
	public final void advanceFrame() {
		long startLoadTime = System.currentTimeMillis();
		
		if (state != statePlaying) return;
		
		state = stateDrawing;
		
		drawFrame();
		
		// 3000/28 = 107, minus 55, gives 52 ms before animSpeed and load time are added.
		int frameInterval = frameDelay / frameCounts[currentIndex] - 55;
		
		// Wraps within the sequence: start S, 28 frames and current S+27 give (28 % 28) + S = S.
		currentFrames[currentIndex] = (currentFrames[currentIndex] + 1 - startFrames[currentIndex]) % frameCounts[currentIndex] + startFrames[currentIndex];
		
		if (wallpaperType > dualThreshold) {
			int otherIndex = currentIndex == 0 ? 1 : 0;
			currentFrames[otherIndex] = (currentFrames[otherIndex] + 1 - startFrames[otherIndex]) % frameCounts[otherIndex] + startFrames[otherIndex];
		}

		handler.removeCallbacks(frameRunnable);
		
		// Example with repeatCount 1: reaching the stop frame raises loopCount from 1 to 2. On the
		// next tick the stop frame is drawn, the id moves past it, and 2 > 1 pauses, leaving the
		// stop frame on screen. Callbacks were already removed above, so nothing is queued.
		if (repeatCount != 99) { 
			if (currentFrames[currentIndex] == stopFrames[currentIndex]) {
				++loopCount;
			} else if (currentFrames[currentIndex] == (stopFrames[currentIndex] + 1 - startFrames[currentIndex]) % frameCounts[currentIndex] + startFrames[currentIndex]) {
				if (loopCount > repeatCount) {
					if ( ! needsPrepare) {
						mediaPlayer.pause();
					}
					
					state = statePaused;
					
					loopCount = 1;
					
					return;
				}
			}
		}
		
		try {
			// Frames are only decoded here until one tick's decoding takes under 10 ms. After
			// that, decoding happens while the canvas is locked.
			if (firstLoad) {
				long start = System.currentTimeMillis();

				if (wallpaperType > dualThreshold) {
					int otherIndex = currentIndex == 0 ? 1 : 0;
					bitmaps[otherIndex].recycle();
					bitmaps[otherIndex] = BitmapFactory.decodeResource(resources, currentFrames[otherIndex]);
				}

				bitmaps[currentIndex].recycle();
				bitmaps[currentIndex] = BitmapFactory.decodeResource(resources, currentFrames[currentIndex]);

				long end = System.currentTimeMillis();

				if (end - start < 10) firstLoad = false;
			} else {
				SurfaceHolder holder = engine.getSurfaceHolder();
				Canvas canvas = null;

				try { 
					canvas = holder.lockCanvas();
					if (canvas != null) {
						if (wallpaperType > dualThreshold) {
							canvas.drawBitmap(bitmaps[currentIndex], new Rect(srcX, srcY[currentIndex], srcX + drawWidth, srcY[currentIndex] + drawHeight), new Rect(0, 0, tileWidth, screenHeight), null);
							int otherIndex = currentIndex == 0 ? 1 : 0;
							canvas.drawBitmap(bitmaps[otherIndex], new Rect(srcX, srcY[otherIndex], srcX + drawWidth, srcY[otherIndex] + drawHeight), new Rect(tileWidth, 0, tileWidth * 2, screenHeight), null);
							
							// The next frames are decoded right after the current ones are drawn,
							// and a 1x1 corner of each is drawn before posting.
							bitmaps[0].recycle();
							bitmaps[1].recycle();
							bitmaps[0] = BitmapFactory.decodeResource(resources, currentFrames[0], null);
							bitmaps[1] = BitmapFactory.decodeResource(resources, currentFrames[1], null);
							
							canvas.drawBitmap(bitmaps[0], new Rect(0, 0, 1, 1), new Rect(0, 0, 1, 1), null);
							canvas.drawBitmap(bitmaps[1], new Rect(0, 0, 1, 1), new Rect(0, 0, 1, 1), null);
						} else {
							canvas.drawBitmap(bitmaps[currentIndex], new Rect(srcX, srcY[currentIndex], srcX + drawWidth, srcY[currentIndex] + drawHeight), new Rect(0, 0, tileWidth, screenHeight), null);
							
							bitmaps[currentIndex].recycle();
							bitmaps[currentIndex] = BitmapFactory.decodeResource(resources, currentFrames[currentIndex], null);
							canvas.drawBitmap(bitmaps[currentIndex], new Rect(0, 0, 1, 1), new Rect(0, 0, 1, 1), null);
						}
					} 
				}
				catch (Exception ex) {
				} finally {
					if (canvas != null) {
						holder.unlockCanvasAndPost(canvas);
					}
				}
			}
		} catch (Exception ex) {
		}
		
		// If state left drawing during the tick, no next tick is queued.
		if (state != stateDrawing) return;
		
		state = statePlaying;

		long endLoadTime = System.currentTimeMillis();
		
		// The delay subtracts this tick's own elapsed time, for example 52 + 50 - 30 ms = 72 ms.
		handler.postDelayed(frameRunnable, frameInterval + animSpeed - (endLoadTime - startLoadTime));
	}
	
}
