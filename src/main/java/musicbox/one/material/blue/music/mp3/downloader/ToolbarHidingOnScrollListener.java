package musicbox.one.material.blue.music.mp3.downloader;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Slides the toolbar container up as the list scrolls down and back down as it scrolls up, by as
 * many pixels as the list moved. The band that hides runs from the top of toolbar to the bottom
 * of lastToolbarView; whatever the container holds below it stays in sight.
 */
public class ToolbarHidingOnScrollListener extends RecyclerView.OnScrollListener {
	private View	mToolbarContainer;
	private View	mToolbar;
	private View	mLastToolbarView;
	/**
	 * A view outside the container, such as a shadow, that moves with it; may be null.
	 */
	private View	mShadowView;

	public ToolbarHidingOnScrollListener(View toolbarContainer, View toolbar, View lastToolbarView, View shadowView) {
		mToolbarContainer = toolbarContainer;
		mToolbar = toolbar;
		mLastToolbarView = lastToolbarView;
		mShadowView = shadowView;
	}

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		int hidden = mLastToolbarView.getBottom() - mToolbar.getTop();
		float translation = Math.max(-hidden, Math.min(0, mToolbarContainer.getTranslationY() - dy));
		mToolbarContainer.setTranslationY(translation);
		if (mShadowView != null)
			mShadowView.setTranslationY(translation);
	}
}
