package cn.com.jallatec.xiaoka.library.pulltorefresh.listener;

/**
 * Told by PullToRefreshSwipeMenuListView when the user pulls to refresh or asks for the next
 * page.
 */
public interface RefreshListener {
    void onRefresh();

    void onLoadMore();
}
