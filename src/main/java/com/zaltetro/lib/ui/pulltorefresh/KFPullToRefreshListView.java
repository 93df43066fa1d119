package com.zaltetro.lib.ui.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaltetro.lib.utils.KFResUtil;

/**
 * 下拉刷新的ListView
 *
 * Position 0 is a header view built here. It has no height until the user pulls down while the
 * list is at its top; pulled past the header's full height and released, it stays open with a
 * progress bar and OnRefreshListener.onRefresh is called. onRefreshComplete closes it again.
 * Because of the header, adapter row n is list position n + 1.
 */
public class KFPullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int STATE_DONE = 0; // header closed
	private static final int STATE_PULL = 1; // pulled, not far enough yet
	private static final int STATE_RELEASE = 2; // pulled far enough: releasing refreshes
	private static final int STATE_REFRESHING = 3; // waiting for onRefreshComplete

	/** The finger moves this many pixels for each pixel the header opens. */
	private static final float PULL_RESISTANCE = 2.0f;

	private static final float NO_Y = -1f;

	private LinearLayout headerContainer; // its height is the visible part of the header
	private ProgressBar headerProgress;
	private TextView headerText;
	/** Full header height, also the distance to pull before a release refreshes. */
	private int headerContentHeight;

	private int state = STATE_DONE;
	private int headerHeight = 0;
	private float pullDistance = 0;
	private boolean pulling = false;
	private float lastY = NO_Y;

	private OnRefreshListener refreshListener;
	private OnScrollListener scrollListener;

	public KFPullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		headerContentHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56,
				getResources().getDisplayMetrics());

		// Progress bar and text, centred, at the full header height
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.HORIZONTAL);
		content.setGravity(Gravity.CENTER);
		headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		headerProgress.setIndeterminate(true);
		headerProgress.setVisibility(View.GONE);
		content.addView(headerProgress, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		headerText = new TextView(context);
		headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		headerText.setText(KFResUtil.getResofR(context).getString("zaltetro_pull_to_refresh_pull"));
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textParams.leftMargin = headerContentHeight / 6;
		content.addView(headerText, textParams);

		// The container clips the content to the visible height, showing its bottom part
		headerContainer = new LinearLayout(context);
		headerContainer.setOrientation(LinearLayout.VERTICAL);
		headerContainer.setGravity(Gravity.BOTTOM);
		headerContainer.addView(content, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, headerContentHeight));

		// ListView measures a header of height 0 as unspecified, so the exact height is set on
		// the container inside a wrap_content root.
		LinearLayout header = new LinearLayout(context);
		header.setOrientation(LinearLayout.VERTICAL);
		header.addView(headerContainer, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0));
		header.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addHeaderView(header, null, false);

		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollListener != null) {
					scrollListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// Not passed on while the header is open: a listener that moves the selection
				// would push the header out of sight in the middle of a pull.
				if (scrollListener != null && state == STATE_DONE && !pulling) {
					scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
			}
		});
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.refreshListener = listener;
	}

	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		this.scrollListener = listener;
	}

	/**
	 * Closes the header after a refresh.
	 */
	public void onRefreshComplete() {
		state = STATE_DONE;
		pullDistance = 0;
		headerProgress.setVisibility(View.GONE);
		headerText.setText(KFResUtil.getResofR(getContext()).getString("zaltetro_pull_to_refresh_pull"));
		applyHeaderHeight(0);
	}

	public void scrollToBottom() {
		int count = getCount();
		if (count > 0) {
			setSelection(count - 1);
		}
	}

	public void scrollToTop() {
		showHeaderAtTop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A row may take the down event, so it is recorded here as well.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			lastY = ev.getRawY();
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE: {
			float y = ev.getRawY();
			if (lastY == NO_Y) {
				lastY = y;
			}
			float deltaY = y - lastY;
			lastY = y;
			if (state != STATE_REFRESHING && (pulling || (deltaY > 0 && isAtTop()))) {
				if (!pulling) {
					pulling = true;
					// The list stops tracking this gesture: no scroll, click or long press.
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
				}
				pullDistance = Math.max(0, pullDistance + deltaY);
				updatePull();
				return true;
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastY = NO_Y;
			if (pulling) {
				pulling = false;
				if (state == STATE_RELEASE && ev.getActionMasked() == MotionEvent.ACTION_UP) {
					startRefresh();
				} else if (state != STATE_REFRESHING) {
					onRefreshComplete();
				}
				return true;
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * True when the first message row (or the header) is fully shown at the top.
	 */
	private boolean isAtTop() {
		if (getChildCount() == 0) {
			return true;
		}
		return getFirstVisiblePosition() <= getHeaderViewsCount()
				&& getChildAt(0).getTop() >= getListPaddingTop();
	}

	private void updatePull() {
		int height = (int) (pullDistance / PULL_RESISTANCE);
		// The header opens at most to three times its height
		height = Math.min(height, headerContentHeight * 3);
		applyHeaderHeight(height);
		showHeaderAtTop();

		if (height >= headerContentHeight) {
			if (state != STATE_RELEASE) {
				state = STATE_RELEASE;
				headerText.setText(KFResUtil.getResofR(getContext()).getString("zaltetro_pull_to_refresh_release"));
			}
		} else if (height > 0) {
			if (state != STATE_PULL) {
				state = STATE_PULL;
				headerText.setText(KFResUtil.getResofR(getContext()).getString("zaltetro_pull_to_refresh_pull"));
			}
		} else {
			state = STATE_DONE;
		}
	}

	private void startRefresh() {
		state = STATE_REFRESHING;
		pullDistance = 0;
		applyHeaderHeight(headerContentHeight);
		headerProgress.setVisibility(View.VISIBLE);
		headerText.setText(KFResUtil.getResofR(getContext()).getString("zaltetro_pull_to_refresh_refreshing"));
		showHeaderAtTop();
		if (refreshListener != null) {
			refreshListener.onRefresh();
		} else {
			onRefreshComplete();
		}
	}

	/**
	 * Scrolls to the very top, the open part of the header included. The header is not
	 * selectable, so outside touch mode setSelection(0) would skip it: the first row is placed
	 * below it instead.
	 */
	private void showHeaderAtTop() {
		if (getCount() > getHeaderViewsCount()) {
			setSelectionFromTop(getHeaderViewsCount(), headerHeight);
		} else {
			setSelection(0);
		}
	}

	private void applyHeaderHeight(int height) {
		if (height == headerHeight) {
			return;
		}
		headerHeight = height;
		ViewGroup.LayoutParams params = headerContainer.getLayoutParams();
		params.height = height;
		headerContainer.setLayoutParams(params);
	}
}
