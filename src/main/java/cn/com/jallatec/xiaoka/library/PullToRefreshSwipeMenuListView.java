package cn.com.jallatec.xiaoka.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.library.pulltorefresh.listener.RefreshListener;

/**
 * ListView with a refresh header row (always position 0, which callers skip) and a "load more"
 * footer row. A tap on the header asks for a refresh when pull refresh is enabled; the footer asks
 * for the next page when tapped, or on reaching the end of the list when auto-load is on. The
 * listener is told once per request until stopRefresh / stopLoadMore.
 */
public class PullToRefreshSwipeMenuListView extends ListView implements AbsListView.OnScrollListener {

    private TextView headerView;
    private TextView footerView;
    private RefreshListener listener;
    private boolean refreshEnabled;
    private boolean loadEnabled;
    private boolean autoLoad;
    private boolean refreshing;
    private boolean loading;
    private boolean hasMore = true;

    public PullToRefreshSwipeMenuListView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshSwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullToRefreshSwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        headerView = new TextView(context);
        headerView.setGravity(Gravity.CENTER);
        headerView.setText("刷新");
        headerView.setVisibility(View.GONE);
        headerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startRefresh();
            }
        });
        addHeaderView(headerView, null, false);

        footerView = new TextView(context);
        footerView.setGravity(Gravity.CENTER);
        footerView.setPadding(0, 20, 0, 20);
        footerView.setText("加载更多");
        footerView.setVisibility(View.GONE);
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        addFooterView(footerView, null, false);
        setOnScrollListener(this);
    }

    public void setXMListViewListener(RefreshListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        refreshEnabled = enable;
        headerView.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * enable shows the footer; autoLoad also asks for the next page on reaching the end.
     */
    public void setPullLoadEnable(boolean enable, boolean autoLoad) {
        loadEnabled = enable;
        this.autoLoad = autoLoad;
        footerView.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void stopRefresh() {
        refreshing = false;
        headerView.setText("刷新");
    }

    /**
     * Ends a page request; hasMore false marks the last page.
     */
    public void stopLoadMore(boolean hasMore) {
        loading = false;
        this.hasMore = hasMore;
        footerView.setText(hasMore ? "加载更多" : "没有更多了");
    }

    private void startRefresh() {
        if (refreshEnabled && !refreshing && listener != null) {
            refreshing = true;
            headerView.setText("正在刷新...");
            listener.onRefresh();
        }
    }

    private void startLoadMore() {
        if (loadEnabled && hasMore && !loading && !refreshing && listener != null) {
            loading = true;
            footerView.setText("正在加载...");
            listener.onLoadMore();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (autoLoad && scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
            startLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
