/*
 * mVisibleHeight records how far the header content is pulled open. Every change to it goes
 * through setVisibleHeight, which also sets the header's progress bar and hint from
 * mPullRefreshing. mPullRefreshing and mPullLoading are set when a refresh or load starts, which
 * blocks a second start. They are cleared by stopRefresh and stopLoadMore, and
 * setPullLoadEnable(true) also clears the load flag. Pull-refresh starts enabled and load-more
 * starts disabled.
 */
package com.melbevo.nursehome.userapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melbevo.nursehome.userapp.R;

/**
 * 下拉刷新、加载更多的ListView
 * <p>
 * Always holds one header row (the pull-to-refresh area, so adapter item i is at list position
 * i + 1) and one footer row for load-more. Pulling the list down past the header's height and
 * letting go calls {@link IXListViewListener#onRefresh()}; a click on the footer, or a scroll
 * that ends at the bottom, calls {@link IXListViewListener#onLoadMore()}. The listener ends
 * each with {@link #stopRefresh()} / {@link #stopLoadMore()}.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	/** Finger travel is divided by this, so the header grows slower than the drag. */
	private final static float OFFSET_RADIO = 1.8f;
	private final static int HEADER_HEIGHT_DP = 60;

	/**
	 * -1 means no drag is under way: it is set on down or on the first move, and cleared by any
	 * other action.
	 */
	private float mLastY = -1;
	private IXListViewListener mListViewListener;

	private LinearLayout mHeaderView;
	private View mHeaderContent;
	private TextView mHeaderHintView;
	private TextView mHeaderTimeView;
	private ProgressBar mHeaderProgressBar;
	private int mHeaderViewHeight;
	private int mVisibleHeight = 0;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;

	private LinearLayout mFooterView;
	private View mFooterContent;
	private TextView mFooterHintView;
	private ProgressBar mFooterProgressBar;
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		setOnScrollListener(this);
		LayoutInflater inflater = LayoutInflater.from(context);

		mHeaderView = (LinearLayout) inflater.inflate(R.layout.xlistview_header, this, false);
		mHeaderContent = mHeaderView.findViewById(R.id.xlistview_header_content);
		mHeaderHintView = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTimeView = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		mHeaderProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		// Refresh threshold in pixels, e.g. 120 at density 2.
		mHeaderViewHeight = (int) (HEADER_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
		// Not selectable, so a tap on it never reaches the caller's item listener.
		addHeaderView(mHeaderView, null, false);
		setVisibleHeight(0);

		mFooterView = (LinearLayout) inflater.inflate(R.layout.xlistview_footer, this, false);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterHintView = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgressBar = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(mFooterView, null, false);
		// Only the footer's content is hidden; the footer row stays, so getCount always counts
		// both header and footer.
		setPullLoadEnable(false);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		if (!enable) {
			setVisibleHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			// Enabling also drops a load still marked as running, so the next click or scroll can
			// start one.
			mPullLoading = false;
			mFooterContent.setVisibility(View.VISIBLE);
			setFooterLoading(false);
		} else {
			mFooterContent.setVisibility(View.GONE);
		}
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setVisibleHeight(0);
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			setFooterLoading(false);
		}
	}

	public void setRefreshTime(String time) {
		// Shown as the resource text followed by time exactly as given.
		mHeaderTimeView.setText(getContext().getString(R.string.xlistview_header_last_time) + time);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	private void setVisibleHeight(int height) {
		// Clamped so that dragging up past the top leaves the header collapsed rather than
		// negative.
		mVisibleHeight = Math.max(0, height);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
		lp.height = mVisibleHeight;
		mHeaderContent.setLayoutParams(lp);
		if (mPullRefreshing) {
			mHeaderProgressBar.setVisibility(View.VISIBLE);
			mHeaderHintView.setText(R.string.xlistview_header_hint_loading);
		} else {
			mHeaderProgressBar.setVisibility(View.INVISIBLE);
			// The hint shows ready only once the header is pulled strictly past the threshold, the
			// same test that triggers a refresh on release.
			mHeaderHintView.setText(mVisibleHeight > mHeaderViewHeight ? R.string.xlistview_header_hint_ready
					: R.string.xlistview_header_hint_normal);
		}
	}

	private void setFooterLoading(boolean loading) {
		mFooterProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
		mFooterHintView.setText(loading ? R.string.xlistview_header_hint_loading : R.string.xlistview_footer_hint_normal);
	}

	private void startLoadMore() {
		if (mEnablePullLoad && !mPullLoading) {
			mPullLoading = true;
			setFooterLoading(true);
			if (mListViewListener != null) {
				mListViewListener.onLoadMore();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A move with no recorded start measures from here, so its delta is zero.
			if (mLastY == -1) {
				mLastY = ev.getRawY();
			}
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// While the header is open, upward drags shrink it too, and the event is consumed so
			// the list does not scroll. For example, a single 90 px move down grows the header by
			// 50 px.
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (mVisibleHeight > 0 || deltaY > 0)) {
				// The header grows (or shrinks back) with the drag while the list is at its top.
				setVisibleHeight(mVisibleHeight + (int) (deltaY / OFFSET_RADIO));
				// Keeps the header row pinned at the top while its height changes.
				setSelection(0);
				return true;
			}
			break;
		default:
			// Up, cancel and pointer actions all end the drag. Only a plain ACTION_UP past the
			// threshold refreshes; any other of these collapses an open header.
			mLastY = -1;
			if (mEnablePullRefresh && !mPullRefreshing && mVisibleHeight > 0) {
				if (mVisibleHeight > mHeaderViewHeight && ev.getAction() == MotionEvent.ACTION_UP) {
					// Released past the threshold: the header stays open while refreshing.
					mPullRefreshing = true;
					// Snaps to exactly the threshold height and stays there until stopRefresh.
					setVisibleHeight(mHeaderViewHeight);
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				} else {
					setVisibleHeight(0);
				}
			}
			break;
		}
		// Unconsumed events reach ListView, so normal scrolling and item clicks keep working.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The last position is the footer: with 10 items getCount is 12, so a load starts when
		// scrolling stops with position 11 on screen. startLoadMore ignores this while load-more
		// is disabled or already loading.
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * 刷新和加载更多的回调
	 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
