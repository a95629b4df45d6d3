// Stand-in for the support library's SwipeRefreshLayout (not in support-v4 r7): a FrameLayout that calls
// OnRefreshListener.onRefresh() when its content, scrolled to the top, is pulled down; setRefreshing ends/starts the state.
package android.support.v4.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {
	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener listener;
	private boolean refreshing;
	private float downY;

	public SwipeRefreshLayout(Context context) {
		super(context);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
	}

	// as the support library does for a list without nested scrolling: the list may not keep the pull from this layout
	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallow) {
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
			downY = ev.getY();
		else if (ev.getAction() == MotionEvent.ACTION_MOVE && !refreshing && listener != null && getChildCount() > 0
				&& !getChildAt(0).canScrollVertically(-1) && ev.getY() - downY > getHeight() / 4) {
			refreshing = true;
			listener.onRefresh();
		}
		return false;
	}
}
