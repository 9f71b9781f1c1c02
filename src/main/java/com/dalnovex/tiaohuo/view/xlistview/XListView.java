/*
 * Adds pull-down refresh and pull-up or tap load-more to a ListView by resizing two rows it builds
 * itself: a header whose text view's height grows with the drag, and a footer whose bottom padding
 * stretches. onTouchEvent turns move deltas, divided by OFFSET_RADIO, into these sizes and on
 * release either starts the action or closes the row. mPullRefreshing and mPullLoading block new
 * pulls until the owner calls stopRefresh or stopLoadMore.
 */
package com.dalnovex.tiaohuo.view.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravetec.lib.R;

/**
 * 下拉刷新/上拉加载的ListView. A header row (position 0, so item positions run one ahead of the
 * adapter) grows while the list is pulled down at its top; released past its full height it calls
 * onRefresh. A footer row ("load more") calls onLoadMore when tapped or pulled up past its
 * height. The owner ends each with stopRefresh()/stopLoadMore().
 */
public class XListView extends ListView {

	/** Drag is damped so the header moves slower than the finger. */
	private static final float OFFSET_RADIO = 1.8f;

	/**
	 * Last raw Y of the gesture; -1 means none, so the next event seeds it.
	 */
	private float mLastY = -1;
	private IXListViewListener mListViewListener;

	private LinearLayout mHeaderView;
	private TextView mHeaderContent;
	private int mHeaderViewHeight;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;

	private LinearLayout mFooterView;
	private TextView mFooterContent;
	private int mFooterPull;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;
	private boolean mIsFooterReady = false;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		// 60 dp rounded to pixels, e.g. 180 at density 3; a pull past this height refreshes, and a
		// pull past half of it loads more.
		mHeaderViewHeight = (int) (60 * density + 0.5f);

		mHeaderView = new LinearLayout(context);
		mHeaderContent = new TextView(context);
		mHeaderContent.setGravity(Gravity.CENTER);
		mHeaderContent.setText(R.string.downCanRefresh);
		// The header text starts with zero height, so the header is hidden until pulled.
		mHeaderView.addView(mHeaderContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(mHeaderView, null, false);

		mFooterView = new LinearLayout(context);
		mFooterContent = new TextView(context);
		mFooterContent.setGravity(Gravity.CENTER);
		mFooterContent.setText(R.string.upCanLoadMore);
		mFooterView.addView(mFooterContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mHeaderViewHeight * 3 / 4));
		mFooterContent.setVisibility(View.GONE);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer goes in once, as the last footer row.
		if (!mIsFooterReady) {
			// The flag stops a second copy of the footer being added when the adapter is replaced.
			mIsFooterReady = true;
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	/** Turns pull-to-refresh on or off. */
	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		if (!enable) {
			setHeaderHeight(0);
		}
	}

	/** Shows or hides the "load more" footer. */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (!mEnablePullLoad) {
			mFooterContent.setVisibility(View.GONE);
			mFooterContent.setOnClickListener(null);
		} else {
			// Enabling clears a pending load flag, so a pull or tap can start a new load.
			mPullLoading = false;
			mFooterContent.setText(R.string.upCanLoadMore);
			mFooterContent.setVisibility(View.VISIBLE);
			mFooterContent.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		}
	}

	/** Ends a refresh: the header closes. */
	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
		}
		mHeaderContent.setText(R.string.downCanRefresh);
		setHeaderHeight(0);
	}

	/** Ends a load-more: the footer shows "load more" again. */
	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
		}
		mFooterContent.setText(R.string.upCanLoadMore);
		setFooterPull(0);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	private int getHeaderHeight() {
		return ((LinearLayout.LayoutParams) mHeaderContent.getLayoutParams()).height;
	}

	private void setHeaderHeight(int height) {
		if (height < 0) {
			height = 0;
		}
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
		// setLayoutParams asks for a new layout, so it is skipped when the height is unchanged.
		if (lp.height != height) {
			lp.height = height;
			mHeaderContent.setLayoutParams(lp);
		}
	}

	private void setFooterPull(int pull) {
		if (pull < 0) {
			pull = 0;
		}
		mFooterPull = pull;
		// The pull is shown as bottom padding, so the footer row grows below its text.
		mFooterContent.setPadding(0, 0, 0, pull);
	}

	private void updateHeaderHeight(float delta) {
		int height = (int) delta + getHeaderHeight();
		setHeaderHeight(height);
		if (mEnablePullRefresh && !mPullRefreshing) {
			mHeaderContent.setText(height > mHeaderViewHeight ? R.string.releaseToRefresh : R.string.downCanRefresh);
		}
		// Keeps the list scrolled to the header so it stays in view while growing.
		setSelection(0);
	}

	private void updateFooterPull(float delta) {
		int pull = mFooterPull + (int) delta;
		setFooterPull(pull);
		if (mEnablePullLoad && !mPullLoading) {
			// Compares against half the header height: with a 180 px header, pulls over 90 arm
			// loading.
			mFooterContent.setText(mFooterPull > mHeaderViewHeight / 2 ? R.string.releaseToLoadMore : R.string.upCanLoadMore);
		}
	}

	private void startRefresh() {
		mPullRefreshing = true;
		mHeaderContent.setText(R.string.loading);
		setHeaderHeight(mHeaderViewHeight);
		if (mListViewListener != null) {
			mListViewListener.onRefresh();
		}
	}

	private void startLoadMore() {
		// Guards both the tap and the release path against a second load while one runs.
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		mFooterContent.setText(R.string.loading);
		setFooterPull(0);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mLastY == -1) {
			// Seeds the Y when a gesture reaches here without a DOWN having set it.
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header path needs the header row to be the first visible one and either an open
			// header or a downward move, so pushing up shrinks it again; e.g. a 90 px move grows
			// it by 50.
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || deltaY > 0)) {
				// At the top and pulled down: the header opens.
				updateHeaderHeight(deltaY / OFFSET_RADIO);
				// Returning early keeps the ListView from scrolling its items during the pull.
				return true;
			} else if (mEnablePullLoad && !mPullLoading && getLastVisiblePosition() == getCount() - 1
					&& (mFooterPull > 0 || deltaY < 0)) {
				// At the bottom and pulled up: the footer stretches.
				updateFooterPull(-deltaY / OFFSET_RADIO);
			}
			break;
		default:
			// UP, CANCEL and any other action end the gesture: the Y is cleared, and each row
			// either starts its action or closes.
			mLastY = -1;
			if (getFirstVisiblePosition() == 0 && getHeaderHeight() > 0 && !mPullRefreshing) {
				// Released taller than the full header height starts a refresh; a shorter pull
				// just closes the header.
				if (mEnablePullRefresh && getHeaderHeight() > mHeaderViewHeight) {
					startRefresh();
				} else {
					setHeaderHeight(0);
				}
			}
			if (mFooterPull > 0) {
				if (mEnablePullLoad && mFooterPull > mHeaderViewHeight / 2) {
					startLoadMore();
				} else {
					setFooterPull(0);
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * 下拉刷新和上拉加载的回调
	 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
