/*
 * Links the image loader's pause and resume to a RecyclerView's scroll state; two flags choose
 * which kind of motion pauses loading.
 */
package com.garrivia.chineserecipes;

import android.support.v7.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

/** Pauses image loading while a list scrolls or flings, and resumes it when the list rests. */
public class ImageLoadScrollListener extends RecyclerView.OnScrollListener {
    private final ImageLoader imageLoader;
    private final boolean pauseOnScroll;
    private final boolean pauseOnFling;

    public ImageLoadScrollListener(ImageLoader imageLoader, boolean pauseOnScroll, boolean pauseOnFling) {
        this.imageLoader = imageLoader;
        this.pauseOnScroll = pauseOnScroll;
        this.pauseOnFling = pauseOnFling;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // Idle always resumes. Example: with pauseOnScroll true and pauseOnFling false, dragging
        // pauses loading, a fling's settling resumes it, and stopping keeps it running.
        if (newState == RecyclerView.SCROLL_STATE_IDLE
                || (newState == RecyclerView.SCROLL_STATE_DRAGGING && !pauseOnScroll)
                || (newState == RecyclerView.SCROLL_STATE_SETTLING && !pauseOnFling)) {
            imageLoader.resume();
        } else {
            imageLoader.pause();
        }
    }
}
