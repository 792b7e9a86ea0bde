/*
 * Runnable that calls the renderer's advanceFrame, so each posted instance runs one animation
 * tick.
 */
package com.synoria.wall.Library;

final class FrameTask implements Runnable {
    private LiveWallpaperRenderer renderer;

    FrameTask(LiveWallpaperRenderer renderer){
        this.renderer = renderer;

    }

    @Override
    public final void run() {
        this.renderer.advanceFrame();
    }
}
