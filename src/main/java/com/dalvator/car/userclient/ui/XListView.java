/*
 * Wraps a ListView with a header row that grows as the user drags down from the top, and a footer
 * row that loads the next page on a tap or when scrolling stops on it. onTouchEvent turns finger
 * movement into header height through setHeaderHeight, and on release either starts a refresh or
 * collapses the header. Refresh and load-more both report to one IXListViewListener. The caller
 * must end them with stopRefresh and stopLoadMore, because each flag blocks new gestures until it
 * is cleared. updateFooter derives the footer's visibility and text from the shared flags.
 */
package com.dalvator.car.userclient.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with a pull-to-refresh header row and a load-more footer row. The header is always the
 * first row, so adapter item i sits at list position i + 1.
 */
public class XListView extends ListView {
    /**
     * Divides finger travel to get header growth: a 90 px move adds 50 px of header.
     */
    private static final float OFFSET_RADIO = 1.8f; // 下拉阻尼

    private IXListViewListener listener;
    private LinearLayout linHeaderContent;
    private TextView tvHeaderState;
    private TextView tvHeaderTime;
    private TextView tvFooter;
    /**
     * The height the header must pass on release to start a refresh, and the height it is held at
     * while refreshing: 60 dp, so 120 px at density 2.
     */
    private int iHeaderHeight;
    /**
     * -1 means no drag is under way; it is set from the first event seen and reset on up or
     * cancel.
     */
    private float fLastY = -1;

    private boolean bPullRefresh = true;
    private boolean bPullLoad = false;
    /**
     * While this is set, drags no longer resize the header and load-more is refused, so a refresh
     * and a load never run together.
     */
    private boolean bRefreshing = false;
    private boolean bLoading = false;
    /**
     * Takes priority over the loading text in updateFooter and blocks startLoadMore until it is
     * cleared.
     */
    private boolean bNoMoreData = false;

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float fDensity = getResources().getDisplayMetrics().density;
        iHeaderHeight = (int) (60 * fDensity);

        // 头部：外层行随内层高度伸缩，内层高度为0时整行不可见
        tvHeaderState = newText(context, 15);
        tvHeaderTime = newText(context, 12);
        linHeaderContent = new LinearLayout(context);
        linHeaderContent.setOrientation(LinearLayout.VERTICAL);
        linHeaderContent.setGravity(Gravity.CENTER);
        linHeaderContent.addView(tvHeaderState);
        linHeaderContent.addView(tvHeaderTime);
        LinearLayout linHeader = new LinearLayout(context);
        linHeader.setGravity(Gravity.BOTTOM);
        // From here on the layout params are LinearLayout.LayoutParams, which setHeaderHeight
        // casts to; the zero height hides the row until a drag.
        linHeader.addView(linHeaderContent, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0));
        // Not selectable, so a tap on the header is not an item click; adapter items start at list
        // position 1.
        addHeaderView(linHeader, null, false);
        setHeaderHeight(0);

        // 底部：点击加载更多
        tvFooter = newText(context, 15);
        int iPadding = (int) (12 * fDensity);
        tvFooter.setPadding(0, iPadding, 0, iPadding);
        tvFooter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        LinearLayout linFooter = new LinearLayout(context);
        linFooter.addView(tvFooter, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addFooterView(linFooter, null, false);
        // bPullLoad starts false, so the footer stays hidden until setPullLoadEnable(true).
        updateFooter();

        // 滚动停在最后一行（底部）时加载更多
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // getCount includes the header and footer, so this holds only when the footer row
                // itself is on screen: 20 items give a count of 22, and the footer is position 21.
                if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
                    startLoadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        });
    }

    private TextView newText(Context context, int iSp) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(iSp);
        tv.setTextColor(Color.GRAY);
        return tv;
    }

    public void setXListViewListener(IXListViewListener l) {
        listener = l;
    }

    public void setPullRefreshEnable(boolean enable) {
        bPullRefresh = enable;
    }

    /** A new adapter starts a fresh first page, so it clears the no-more-data state. */
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        bNoMoreData = false;
        updateFooter();
    }

    /**
     * Enabling also clears the no-more-data state.
     */
    public void setPullLoadEnable(boolean enable) {
        bPullLoad = enable;
        if (enable) {
            bNoMoreData = false;
        }
        updateFooter();
    }

    public void stopRefresh() {
        // Only an active refresh collapses the header; a pull that is still being dragged keeps
        // its height.
        if (bRefreshing) {
            bRefreshing = false;
            setHeaderHeight(0);
        }
    }

    public void stopLoadMore() {
        if (bLoading) {
            bLoading = false;
            updateFooter();
        }
    }

    public void setRefreshTime(String time) {
        tvHeaderTime.setText("最后更新：" + time);
    }

    /**
     * The footer shows "no more data" and loads nothing until the next pull refresh starts, a new
     * adapter is set or setPullLoadEnable(true). Callers call stopRefresh right after this, so
     * stopRefresh keeps it.
     */
    public void setNoMoreData() {
        // bLoading is not cleared here; the no-more text shows anyway, and stopLoadMore still
        // resets the flag.
        bNoMoreData = true;
        updateFooter();
    }

    private void startLoadMore() {
        // Each guard keeps loads to one at a time: pull-load disabled, a load already running,
        // past the last page, or a refresh in progress.
        if (!bPullLoad || bLoading || bNoMoreData || bRefreshing) {
            return;
        }
        // Set before the listener is called, so a second tap or scroll stop during the callback is
        // ignored.
        bLoading = true;
        updateFooter();
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    private void updateFooter() {
        tvFooter.setVisibility(bPullLoad ? View.VISIBLE : View.GONE);
        // The no-more text wins over the loading text, which wins over the idle load-more text.
        tvFooter.setText(bNoMoreData ? "没有更多数据" : bLoading ? "正在加载" : "加载更多");
    }

    private void setHeaderHeight(int iHeight) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) linHeaderContent.getLayoutParams();
        // Upward drags can push the sum below zero; the clamp keeps the height at 0.
        lp.height = Math.max(iHeight, 0);
        linHeaderContent.setLayoutParams(lp);
        if (!bRefreshing) {
            // While refreshing, the label set on release stays; otherwise the label flips once the
            // height passes the refresh threshold.
            tvHeaderState.setText(lp.height > iHeaderHeight ? "松开刷新" : "下拉刷新");
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // ACTION_DOWN may have gone to a child, so the first event seen starts the drag.
        if (fLastY == -1) {
            fLastY = ev.getRawY();
        }
        // Read before the switch, so the release decision uses the height the drag left behind,
        // not any change made by this event.
        int iVisible = linHeaderContent.getLayoutParams().height;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                fLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float fDeltaY = ev.getRawY() - fLastY;
                fLastY = ev.getRawY();
                // The header starts growing only on a downward move with the first row in view;
                // once it is open, upward moves shrink it.
                if (bPullRefresh && !bRefreshing && getFirstVisiblePosition() == 0
                        && (iVisible > 0 || fDeltaY > 0)) {
                    setHeaderHeight(iVisible + (int) (fDeltaY / OFFSET_RADIO));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                fLastY = -1;
                // A release with the header closed, or during a refresh, leaves the header as it
                // is.
                if (!bRefreshing && iVisible > 0) {
                    if (bPullRefresh && iVisible > iHeaderHeight) {
                        bRefreshing = true;
                        // A new refresh reloads from the first page, so the no-more state is
                        // cleared and the footer text is updated.
                        bNoMoreData = false;
                        updateFooter();
                        tvHeaderState.setText("正在刷新");
                        // Holds the header open at the threshold height until stopRefresh.
                        setHeaderHeight(iHeaderHeight);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    } else {
                        setHeaderHeight(0);
                    }
                }
                break;
        }
        // The event is always passed on, so the list still scrolls and handles taps during a pull.
        return super.onTouchEvent(ev);
    }
}
