/*
 * Extends ListView with a pull-down-to-refresh header, a pull-up-to-load-more footer, and tap and
 * left-swipe detection that report through its own listener interfaces. The header and footer are
 * inflated from the same layout and hidden by a negative padding equal to their measured height.
 * Touch moves turn half the drag distance into padding and drive two state machines, PullDownState
 * and PullUpState, whose switchViewState methods update the arrow, progress image and texts. On
 * release into the loading stage the matching listener fires and scrolling is locked. MyAsynTask
 * then steps the padding back 15 pixels at a time. Callers finish a cycle with onRefreshComplete,
 * onLoadMoreComplete or loadOrRefreshFailed, which animate the view closed and restore scrolling.
 */
package com.dalnovex.tiaohuo.view;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravetec.lib.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CustomListView extends ListView implements AbsListView.OnScrollListener, View.OnClickListener {

    /**
     * Header state machine. The state field changes only inside switchViewState(PullDownState),
     * after that method has updated the header views.
     */
    private enum PullDownState {
        LV_NORMAL,              //没有刷新
        LV_PULL_REFRESH,        //已经下拉，但未到刷新状态
        LV_RELEASE_REFRESH,     //超过了一定距离，松开会刷新
        LV_LOADING              //下拉刷新状态
    }

    /**
     * Footer counterpart of PullDownState; its state changes only inside
     * switchViewState(PullUpState).
     */
    private enum PullUpState {
        LV_NORMAL,              //未加载
        LV_PULL_LOAD,           //已经上拉，但未到加载状态
        LV_RELEASE_LOAD,        //超过了一定距离，松开会加载
        LV_LOADING              //加载状态
    }

    /**
     * Kept current by onScroll and stays -1 until the first scroll callback. A value of 0 means
     * the header row, which occupies list position 0, is showing, so a pull-down may start.
     */
    private int mFirstItemIndex = -1; //当前界面第一个元素的位置
    /**
     * Equals firstVisibleItem + visibleItemCount, one past the last visible position. It is
     * compared with getCount(), which counts the header and footer, to detect that the footer row
     * is showing; e.g. 3 rows visible from position 7 with getCount() 10 gives 10.
     */
    private int mLastItemIndex = -1; //当前界面最后一个元素的位置
    /**
     * Makes mStartY be captured only once per gesture at the top; doActionUp and doActionUp_B
     * clear it.
     */
    private boolean mIsRecord = false; //是否记录才开始滑动时的坐标

    /**
     * Bottom twin of mIsRecord, likewise cleared by both release methods.
     */
    private boolean mIsRecord_B = false; //(这里为底部)是否记录才开始滑动时的坐标

    /**
     * Set on the way back from a release state and cleared by switchViewState when it plays the
     * reverse arrow animation, or by either release method.
     */
    private boolean mBack = false; //用于从释放刷新状态变为下拉刷新状态时,箭头的方向改变(向下变为向上),如果不设置此变量，则向上滑出屏幕外再松开，箭头的方向不会变化

    /**
     * Y where tracking began, shared by header and footer tracking; both set it from the current
     * event's Y.
     */
    private int mStartY;
    private int mMoveY;

    private PullDownState mPullDownState = PullDownState.LV_NORMAL;
    private PullUpState mPullUpState = PullUpState.LV_NORMAL;

    private ImageView mArrowIv;
    private ImageView mHeadProgressIv;
    private ImageView mFootArrowIv;
    private ImageView mFootProgressIv;
    private TextView mRefreshTv;
    private TextView mFootRefreshTv;
    private TextView mLastUpdateTv;
    private TextView mFootLastUpdateTv;
    private Animation animation;
    private Animation reverseAnimation;
    private Animation footAnimation;
    private Animation footReverseAnimation;
    private View mHeadView;
    private View mFootView;

    //下面是设置头部和底部的尺寸
    private int mHeadViewHeight;
    private int mFootViewHeight;

    /**
     * Drag pixels are divided by this before becoming padding, so a 200-pixel drag exposes 100
     * pixels.
     */
    private static final int RATIO = 2;     //拖动距离比例

    //更新上次刷新时间
    private SimpleDateFormat sdf;
    /**
     * When false, onTouchEvent consumes events without passing them to ListView, so the list
     * cannot scroll during loading. It is set back to true by the final step of a HEAD_DOWN or
     * FOOT_UP task.
     */
    private boolean isScroller = true;
    /**
     * When true, onTouchEvent skips all footer tracking.
     */
    private boolean haveLoadAll = false;

    private Context context;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    /**
     * Set true by the listener setter; header movement in doActionMove and doActionUp happens only
     * while it is true.
     */
    private boolean refresh;
    /**
     * Set true by setOnLoadMoreListener; gates the footer movement in the same way.
     */
    private boolean loadMore;
    /**
     * Time of the last completed refresh, formatted by sdf. While it is null or blank the
     * last-update line stays hidden.
     */
    private String refreshLastUpdate;
    private String loadMoreLastUpdate;
    private boolean itemClick;
    private boolean slid;
    private float startX;
    private float startY;
    private float endX;
    private float endY;
    private ItemClickListener itemClickListener;
    private onSlidListener slidListener;
    /**
     * List position under the down point. It counts the header, which is why callbacks receive
     * startPos - 1.
     */
    private int startPos;
    private int endPos;

    /**
     * Passes null attributes to the superclass, then builds the header, footer and scroll hook.
     */
    public CustomListView(Context context) {
        super(context, null);
        this.context = context;
        this.initDragListView(context);
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.initDragListView(context);
    }

    /**
     * Registering the listener also enables the pull-down gesture.
     */
    public void setOnRefreshListener(OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
        this.refresh = true;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
        this.loadMore = true;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        itemClick = true;
    }

    public void setOnSlidListener(onSlidListener slidListener) {
        this.slidListener = slidListener;
        slid = true;
    }

    /**
     * 设置是否已加载完所有数据
     */
    public void setLoadAll(boolean haveLoadAll) {
        this.haveLoadAll = haveLoadAll;
    }

    /**
     * Without the scroll listener mFirstItemIndex and mLastItemIndex stay -1 and no pull can ever
     * begin. The header is added first, so it sits at position 0.
     */
    public void initDragListView(Context context) {
        this.initHeadView(context);
        this.initFooterView(context);
        setOnScrollListener(this);
    }

    /**
     * 初始化头部的东西:一个图片旋转动画，两个文字提示，进度条
     */
    public void initHeadView(Context context) {
        mHeadView = LayoutInflater.from(context).inflate(R.layout.listview_head_foot, null);
        mArrowIv = (ImageView) mHeadView.findViewById(R.id.arrowIv);
        mArrowIv.setMinimumWidth(60);
        mHeadProgressIv = (ImageView) mHeadView.findViewById(R.id.progressIv);
        mRefreshTv = (TextView) mHeadView.findViewById(R.id.tipsTv);
        mLastUpdateTv = (TextView) mHeadView.findViewById(R.id.lastUpdateTv);
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        measureView(mHeadView);
        mHeadViewHeight = mHeadView.getMeasuredHeight();
        addHeaderView(mHeadView, null, false);
        mHeadView.setPadding(0, mHeadViewHeight * -1, 0, 0);
        this.initAnimation();
    }

    /**
     * 初始化底部加载更多的view
     */
    private void initFooterView(Context context) {
        mFootView = LayoutInflater.from(context).inflate(R.layout.listview_head_foot, null);
        mFootArrowIv = (ImageView) mFootView.findViewById(R.id.arrowIv);
        mFootArrowIv.setImageDrawable(context.getResources().getDrawable(R.drawable.refresh));
        mFootArrowIv.setRotation(180);
        mFootArrowIv.setMinimumWidth(60);
        mFootProgressIv = (ImageView) mFootView.findViewById(R.id.progressIv);
        mFootRefreshTv = (TextView) mFootView.findViewById(R.id.tipsTv);
        mFootRefreshTv.setText(R.string.upCanLoadMore);
        mFootLastUpdateTv = (TextView) mFootView.findViewById(R.id.lastUpdateTv);
        this.measureView(mFootView);
        mFootViewHeight = mFootView.getMeasuredHeight();
        this.addFooterView(mFootView, null, false);
        mFootView.setPadding(0, 0, 0, mFootViewHeight * -1);
    }

    /**
     * 初始化动画
     */
    private void initAnimation() {
        animation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f
                , RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(200);
        animation.setFillAfter(true);
        reverseAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f
                , RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        reverseAnimation.setInterpolator(new LinearInterpolator());
        reverseAnimation.setDuration(200);
        reverseAnimation.setFillAfter(true);
        footAnimation = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f
                , RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        footAnimation.setInterpolator(new LinearInterpolator());
        footAnimation.setDuration(200);
        footAnimation.setFillAfter(true);
        footReverseAnimation = new RotateAnimation(180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f
                , RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        footReverseAnimation.setInterpolator(new LinearInterpolator());
        footReverseAnimation.setDuration(200);
        footReverseAnimation.setFillAfter(true);
    }

    /**
     * A positive fixed layout height is measured exactly. Otherwise the height is UNSPECIFIED, so
     * getMeasuredHeight reports the content's natural height.
     */
    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                startX = ev.getX();
                startY = ev.getY();
                startPos = pointToPosition((int) startX, (int) startY);
                if (!haveLoadAll) {
                    doActionDown_B(ev);
                }
                doActionDown(ev);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!haveLoadAll) {
                    doActionMove_B(ev);
                }
                doActionMove(ev);
                break;
            }
            case MotionEvent.ACTION_UP: {
                endX = ev.getX();
                endY = ev.getY();
                endPos = pointToPosition((int) endX, (int) endY);
                if (itemClick && startPos != AdapterView.INVALID_POSITION && Math.abs(startX - endX) < 10 && Math.abs(startY - endY) < 10) {
                    // The adapter from getAdapter wraps the header, so startPos itself is passed
                    // to getView. A fresh row view is built with null convertView and parent.
                    itemClickListener.onItemClick(startPos - 1, getAdapter().getView(startPos, null, null));
                } else if (slid && startPos != AdapterView.INVALID_POSITION && startPos == endPos && startX - endX > 40) { //向左滑动
                    slidListener.onSlid(startPos - 1, getAdapter().getView(startPos, null, null));
                } else {
                    if (!haveLoadAll) {
                        doActionUp_B(ev);
                    }
                    doActionUp(ev);
                }
                break;
            }
        }
        // While loading, the event is swallowed and ListView never scrolls.
        return isScroller ? super.onTouchEvent(ev) : true;
    }

    /**
     * 1.当开始滑动的点是整个Listview的第一个item时，得到第一个item滑动的开始坐标
     */
    void doActionDown(MotionEvent event) {
        if (!mIsRecord && mFirstItemIndex == 0) {
            mStartY = (int) event.getY();
            mIsRecord = true;
        }
    }

    /**
     * Starts footer tracking only when the footer row is the last visible position.
     */
    void doActionDown_B(MotionEvent event) {
        if (!mIsRecord_B && mLastItemIndex == this.getCount()) {
            mStartY = (int) event.getY();
            mIsRecord_B = true;
        }
    }

    /**
     * Also starts tracking on a move, so a drag that reaches the top midway measures from that
     * point. Top padding is offset minus height. With a height of 80, a 100-pixel drag gives
     * offset 50 and padding -30; a 200-pixel drag gives offset 100, which is past 80, so the state
     * becomes release.
     */
    void doActionMove(MotionEvent event) {
        mMoveY = (int) event.getY();
        if (!mIsRecord && mFirstItemIndex == 0) {
            mStartY = (int) event.getY();
            mIsRecord = true;
        }
        if (mIsRecord && mPullDownState != PullDownState.LV_LOADING) {
            int offset = (mMoveY - mStartY) / RATIO;
            switch (mPullDownState) {
                case LV_NORMAL: {
                    if (offset > 0 && refresh) {
                        mHeadView.setPadding(0, offset - mHeadViewHeight, 0, 0);
                        switchViewState(PullDownState.LV_PULL_REFRESH);
                    }
                    break;
                }
                case LV_PULL_REFRESH: {
                    // Keeps the list pinned at the top while the header grows.
                    setSelection(0);
                    if (refresh) {
                        mHeadView.setPadding(0, offset - mHeadViewHeight, 0, 0);
                        if (offset < 0) {
                            switchViewState(PullDownState.LV_NORMAL);
                        } else if (offset > mHeadViewHeight) {
                            switchViewState(PullDownState.LV_RELEASE_REFRESH);
                        }
                    }
                    break;
                }
                case LV_RELEASE_REFRESH: {
                    setSelection(0);
                    if (refresh) {
                        mHeadView.setPadding(0, offset - mHeadViewHeight, 0, 0);
                        // Dragging back within the header height sets mBack, so the arrow plays
                        // its reverse turn.
                        if (offset >= 0 && offset <= mHeadViewHeight) {
                            mBack = true;
                            switchViewState(PullDownState.LV_PULL_REFRESH);
                        } else if (offset < 0) {
                            switchViewState(PullDownState.LV_NORMAL);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Mirror of doActionMove for upward drags, where the offset is negative. A count above 2 in
     * the wrapping adapter, which includes header and footer, means at least one data row.
     */
    void doActionMove_B(MotionEvent event) {
        mMoveY = (int) event.getY();
        if (!mIsRecord_B && mLastItemIndex == this.getCount()) {
            mStartY = (int) event.getY();
            mIsRecord_B = true;
        }
        if (mIsRecord_B && mPullUpState != PullUpState.LV_LOADING) {
            int offset = (mMoveY - mStartY) / RATIO;
            switch (mPullUpState) {
                case LV_NORMAL: {
                    if (offset < 0 && loadMore && this.getAdapter().getCount() > 2) {
                        int distance = Math.abs(offset);
                        mFootView.setPadding(0, 0, 0, distance - mFootViewHeight);
                        switchViewState(PullUpState.LV_PULL_LOAD);
                    }
                    break;
                }
                case LV_PULL_LOAD: {
                    this.setSelection(this.getCount() - 1);
                    // Data rows without header and footer. The footer follows the finger only when
                    // this is a positive multiple of 10: 20 rows proceed, while 23 leave the
                    // footer and the state unchanged.
                    int count = getAdapter().getCount() - 2;
                    if (loadMore && count > 0 && count % 10 == 0) {
                        int distance = Math.abs(offset);
                        mFootView.setPadding(0, 0, 0, distance - mFootViewHeight);
                        if (offset > 0) {
                            switchViewState(PullUpState.LV_NORMAL);
                        } else if (offset < -mFootViewHeight) {
                            switchViewState(PullUpState.LV_RELEASE_LOAD);
                        }
                    }
                    break;
                }
                case LV_RELEASE_LOAD: {
                    this.setSelection(this.getCount() - 1);
                    if (loadMore && getAdapter().getCount() > 2) {
                        int distance = Math.abs(offset);
                        mFootView.setPadding(0, 0, 0, distance - mFootViewHeight);
                        if (offset <= 0 && offset >= -mFootViewHeight) {
                            mBack = true;
                            switchViewState(PullUpState.LV_PULL_LOAD);
                        } else if (offset > 0) {
                            switchViewState(PullUpState.LV_NORMAL);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * 当松手时会调用
     */
    public void doActionUp(MotionEvent event) {
        mIsRecord = false;
        mIsRecord_B = false;
        mBack = false;
        if (mPullDownState != PullDownState.LV_LOADING) {
            switch (mPullDownState) {
                case LV_NORMAL: {
                    break;
                }
                case LV_PULL_REFRESH: {
                    if (refresh) {
                        switchViewState(PullDownState.LV_NORMAL);
                    }
                    break;
                }
                case LV_RELEASE_REFRESH: {
                    isScroller = false;
                    if (refresh) {
                        switchViewState(PullDownState.LV_LOADING);
                        this.onRefresh();
                    }
                    break;
                }
            }
            myAsynTask = new MyAsynTask();
            myAsynTask.execute(LIST_PULL_DOWN);
        }
    }

    /**
     * A new task is created for each animation because an AsyncTask instance can execute only
     * once.
     */
    private MyAsynTask myAsynTask;

    /**
     * Footer counterpart of doActionUp. It has no LV_NORMAL case, so a normal footer gets only the
     * LIST_PULL_UP retraction.
     */
    private void doActionUp_B(MotionEvent event) {
        mIsRecord = false;
        mIsRecord_B = false;
        mBack = false;
        if (mPullUpState != PullUpState.LV_LOADING) {
            switch (mPullUpState) {
                case LV_PULL_LOAD:
                    if (loadMore && getAdapter().getCount() - 2 > 0) {
                        switchViewState(PullUpState.LV_NORMAL);
                    }
                    break;
                case LV_RELEASE_LOAD:
                    isScroller = false;
                    if (loadMore && getAdapter().getCount() > 2) {
                        switchViewState(PullUpState.LV_LOADING);
                        this.onLoadMore();
                    }
                    break;
            }
            myAsynTask = new MyAsynTask();
            myAsynTask.execute(LIST_PULL_UP);
        }
    }

    /**
     * LV_NORMAL only clears the animations and resets the arrow image; the next pull state sets
     * visibility and text again. Only the default branch returns without storing the state.
     */
    private void switchViewState(PullDownState state) {
        switch (state) {
            case LV_NORMAL: {
                mArrowIv.clearAnimation();
                mHeadProgressIv.clearAnimation();
                mArrowIv.setImageResource(R.drawable.refresh);
                break;
            }
            case LV_PULL_REFRESH: {
                mHeadProgressIv.setVisibility(View.GONE);
                mArrowIv.setVisibility(View.VISIBLE);
                mRefreshTv.setText(R.string.downCanRefresh);
                mArrowIv.clearAnimation();
                if (isEmpty(refreshLastUpdate)) {
                    mLastUpdateTv.setVisibility(View.GONE);
                } else {
                    mLastUpdateTv.setVisibility(View.VISIBLE);
                }
                if (mBack) {
                    mBack = false;
                    mArrowIv.clearAnimation();
                    mArrowIv.startAnimation(reverseAnimation);
                }
                break;
            }
            case LV_RELEASE_REFRESH: {
                mHeadProgressIv.setVisibility(View.GONE);
                mArrowIv.setVisibility(View.VISIBLE);
                mRefreshTv.setText(R.string.releaseToRefresh);
                mArrowIv.clearAnimation();
                mArrowIv.startAnimation(animation);
                if (isEmpty(refreshLastUpdate)) {
                    mLastUpdateTv.setVisibility(View.GONE);
                } else {
                    mLastUpdateTv.setVisibility(View.VISIBLE);
                }
                break;
            }
            case LV_LOADING: {
                mHeadProgressIv.setVisibility(View.VISIBLE);
                mArrowIv.setVisibility(View.GONE);
                mRefreshTv.setText(R.string.loading);
                if (isEmpty(refreshLastUpdate)) {
                    mLastUpdateTv.setVisibility(View.GONE);
                } else {
                    mLastUpdateTv.setVisibility(View.VISIBLE);
                }
                break;
            }
            default: {
                return;
            }
        }
        mPullDownState = state;
    }

    /**
     * Same view updates as the header version, applied to the footer views and footer animations.
     */
    private void switchViewState(PullUpState state) {
        switch (state) {
            case LV_NORMAL: {
                mFootArrowIv.clearAnimation();
                mFootProgressIv.clearAnimation();
                mFootArrowIv.setImageResource(R.drawable.refresh);
                break;
            }
            case LV_PULL_LOAD: {
                mFootProgressIv.setVisibility(View.GONE);
                mFootArrowIv.setVisibility(View.VISIBLE);
                mFootRefreshTv.setText(R.string.upCanLoadMore);
                mFootArrowIv.clearAnimation();
                if (isEmpty(loadMoreLastUpdate)) {
                    mFootLastUpdateTv.setVisibility(View.GONE);
                } else {
                    mFootLastUpdateTv.setVisibility(View.VISIBLE);
                }
                if (mBack) {
                    mBack = false;
                    mFootArrowIv.clearAnimation();
                    mFootArrowIv.startAnimation(footReverseAnimation);
                }
                break;
            }
            case LV_RELEASE_LOAD: {
                mFootProgressIv.setVisibility(View.GONE);
                mFootArrowIv.setVisibility(View.VISIBLE);
                mFootRefreshTv.setText(R.string.releaseToLoadMore);
                mFootArrowIv.clearAnimation();
                mFootArrowIv.startAnimation(footAnimation);
                if (isEmpty(loadMoreLastUpdate)) {
                    mFootLastUpdateTv.setVisibility(View.GONE);
                } else {
                    mFootLastUpdateTv.setVisibility(View.VISIBLE);
                }
                break;
            }
            case LV_LOADING: {
                Log.e("!!!!!!!!!!!", "convert to IListViewState.LVS_LOADING");
                mFootProgressIv.setVisibility(View.VISIBLE);
                mFootArrowIv.setVisibility(View.GONE);
                mFootRefreshTv.setText(R.string.loading);
                if (isEmpty(loadMoreLastUpdate)) {
                    mFootLastUpdateTv.setVisibility(View.GONE);
                } else {
                    mFootLastUpdateTv.setVisibility(View.VISIBLE);
                }
                break;
            }
            default: {
                return;
            }
        }
        mPullUpState = state;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Stores the visible range that the down and move handlers test before they start tracking.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mFirstItemIndex = firstVisibleItem;
        mLastItemIndex = firstVisibleItem + visibleItemCount;
    }

    @Override
    public void onClick(View v) {
    }

    /*************************************下面是刷新*********************************************/

    /**
     * 刷新
     */
    private void onRefresh() {
        if (refreshListener != null && refresh) {
            refreshListener.onRefresh();
        }
    }

    /**
     * 刷新完毕
     */
    public void onRefreshComplete() {
        mHeadProgressIv.clearAnimation();
        mRefreshTv.setText(R.string.refreshDone);
        refreshLastUpdate = sdf.format(new Date());
        mLastUpdateTv.setText(context.getString(R.string.lastUpdate) + ":" + refreshLastUpdate);
        myAsynTask = new MyAsynTask();
        myAsynTask.execute(HEAD_DOWN);
    }

    /*************************************下面是加载*********************************************/

    /**
     * 加载更多
     */
    private void onLoadMore() {
        if (loadMoreListener != null && loadMore && this.getAdapter().getCount() > 2) {
            loadMoreListener.onLoadMore();
        }
    }

    /**
     * 加载完毕
     */
    public void onLoadMoreComplete() {
        mFootProgressIv.clearAnimation();
        mFootRefreshTv.setText(R.string.loadMoreDone);
        loadMoreLastUpdate = sdf.format(new Date());
        mFootLastUpdateTv.setText(context.getString(R.string.lastUpdate) + ":" + loadMoreLastUpdate);
        myAsynTask = new MyAsynTask();
        myAsynTask.execute(FOOT_UP);
    }

    /**
     * HEAD_DOWN updates the header text and any other flag updates the footer's. The flag is then
     * run as the task mode, so HEAD_DOWN or FOOT_UP give the delayed collapse and the return to
     * normal.
     */
    public void loadOrRefreshFailed(int flag) {
        if (flag == HEAD_DOWN) {
            mHeadProgressIv.clearAnimation();
            mRefreshTv.setText(R.string.refreshFail);
        } else {
            mFootProgressIv.clearAnimation();
            mFootRefreshTv.setText(R.string.loadMoreFail);
        }
        myAsynTask = new MyAsynTask();
        myAsynTask.execute(flag);
    }

    /**
     * Starts a refresh from code: it shows the whole header with padding 0, locks scrolling,
     * enters loading and notifies the listener, so onRefreshComplete must follow.
     */
    public void startRefresh() {
        this.setSelection(0);
        mHeadView.setPadding(0, 0, 0, 0);
        isScroller = false;
        switchViewState(PullDownState.LV_LOADING);
        onRefresh();
    }

    /**
     * Task modes. The LIST_PULL values retract quickly right after a release; HEAD_DOWN and
     * FOOT_UP collapse slowly after completion and also serve as the final progress marker.
     */
    public static final int LIST_PULL_DOWN = 1;
    public static final int LIST_PULL_UP = 2;
    public static final int HEAD_DOWN = 3;
    public static final int FOOT_UP = 4;

    /**
     * doInBackground only sleeps and works out the step count from the current padding. Each
     * publishProgress reaches onProgressUpdate on the UI thread, which moves the padding by STEP.
     */
    private class MyAsynTask extends AsyncTask<Integer, Integer, Void> {
        /**
         * Milliseconds between steps; completion collapses use six times this, 48 ms.
         */
        private final static int TIME = 8;
        private final static int STEP = 15;
        private int upOrDown;
        private int number;
        private int distance;
        private int disPadding;

        @Override
        protected Void doInBackground(Integer... params) {
            try {
                upOrDown = params[0];
                switch (upOrDown) {
                    case LIST_PULL_DOWN:
                        if (mPullDownState == PullDownState.LV_LOADING) {
                            distance = mHeadView.getPaddingTop();
                        } else {
                            distance = mHeadView.getPaddingTop() + Math.abs(mHeadViewHeight);
                        }
                        break;
                    case LIST_PULL_UP:
                        if (mPullUpState == PullUpState.LV_LOADING) {
                            distance = mFootView.getPaddingBottom();
                        } else {
                            distance = mFootView.getPaddingBottom() + Math.abs(mFootViewHeight);
                        }
                        break;
                    case HEAD_DOWN:
                        Thread.sleep(500);
                        distance = Math.abs(mHeadViewHeight);
                        break;
                    case FOOT_UP:
                        Thread.sleep(500);
                        distance = Math.abs(mFootViewHeight);
                        break;
                }
                // Ceiling division, so a distance of 50 becomes 4 steps rather than 3.
                if (distance % STEP == 0) {
                    number = distance / STEP;
                } else {
                    number = distance / STEP + 1;
                }
                for (int i = 0; i < number; i++) {
                    if (upOrDown == HEAD_DOWN || upOrDown == FOOT_UP) {
                        Thread.sleep(TIME * 6);
                    } else {
                        Thread.sleep(TIME);
                    }
                    publishProgress(STEP);
                }
                // The final publish carries the mode itself instead of STEP (15), which matches no
                // case in the second switch; only this value resets the state. The padding switch
                // runs once more, but the clamp keeps the padding at its minimum.
                if (upOrDown == HEAD_DOWN) {
                    publishProgress(HEAD_DOWN);
                } else if (upOrDown == FOOT_UP) { //加载FIN
                    publishProgress(FOOT_UP);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Each update moves the padding by STEP, and Math.max keeps it from dropping below the
            // clamp value.
            switch (upOrDown) {
                case LIST_PULL_DOWN:
                    disPadding = Math.max(mHeadView.getPaddingTop() - STEP, mHeadViewHeight * -1);
                    mHeadView.setPadding(0, disPadding, 0, 0);
                    break;
                case LIST_PULL_UP:
                    disPadding = Math.max(mFootView.getPaddingBottom() - STEP, mHeadViewHeight * -1);
                    mFootView.setPadding(0, 0, 0, disPadding);
                    break;
                case HEAD_DOWN:
                    disPadding = Math.max(mHeadView.getPaddingTop() - STEP, mHeadViewHeight * -1);
                    mHeadView.setPadding(0, disPadding, 0, 0);
                    break;
                case FOOT_UP:
                    disPadding = Math.max(mFootView.getPaddingBottom() - STEP, mHeadViewHeight * -1);
                    mFootView.setPadding(0, 0, 0, disPadding);
                    break;
            }
            // Acts only on the final marker: it re-enables scrolling and switches the matching end
            // back to normal.
            switch (values[0]) {
                case HEAD_DOWN:
                    isScroller = true;
                    switchViewState(PullDownState.LV_NORMAL);
                    break;
                case FOOT_UP:
                    isScroller = true;
                    switchViewState(PullUpState.LV_NORMAL);
                    break;
            }
        }
    }

    /**
     * True for null or whitespace-only text; it keeps the last-update line hidden until a first
     * completion.
     */
    private boolean isEmpty(String str) {
        return str == null || str.trim().equals("");
    }

    public interface OnRefreshListener {
        /**
         * 重新刷新
         */
        void onRefresh();
    }

    public interface OnLoadMoreListener {
        /**
         * 加载更多
         */
        void onLoadMore();
    }

    /**
     * position is the data index, startPos - 1, and view is a newly built row.
     */
    public interface ItemClickListener {
        void onItemClick(int position, View view);
    }

    /**
     * Called for a left swipe that begins and ends on the same row, with the same position and
     * view as ItemClickListener.
     */
    public interface onSlidListener {
        void onSlid(int position, View view);
    }

}
