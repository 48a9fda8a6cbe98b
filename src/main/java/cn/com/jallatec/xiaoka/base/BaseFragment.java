/*
 * Base fragment that puts a subclass's content view into a shared layout beside an error panel
 * with a refresh button. onCreateView inflates the base layout, binds both containers, hides the
 * error panel, adds the subclass view and calls loadData. On each resume, the network state
 * decides which of the two is visible, and page start and end are reported to the analytics agent
 * under the class's simple name.
 */
package cn.com.jallatec.xiaoka.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.NetworkUtil;

import com.umeng.analytics.MobclickAgent;

public abstract class BaseFragment extends Fragment {

    ViewGroup rootLayout;
    ViewGroup contentLayout;
    View fragmentView;
    ViewGroup errorLayout;

    /**
     * Off by default, so the error panel appears only after setCheckNetStatus(true), and only
     * while no network is available.
     */
    private boolean checkNetStatus = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = (ViewGroup) inflater.inflate(R.layout.base_fragment, container, false);
        bindViews();
        initErrorLayout();
        View v = createContentView();
        // A null content view is not added and leaves fragmentView null; updateNetworkState and
        // retryLoad then return early.
        if (v != null) {
            fragmentView = v;
            contentLayout.addView(v);
        }
        loadData();
        return rootLayout;
    }

    /**
     * <br>
     * function: 声明变量，绑定控件
     */
    private void bindViews() {
        contentLayout = (ViewGroup) rootLayout.findViewById(R.id.base_fragment_layout);
        errorLayout = (ViewGroup) rootLayout.findViewById(R.id.base_error_layout);
    }

    private void initErrorLayout() {
        errorLayout.setVisibility(View.GONE);
        errorLayout.findViewById(R.id.base_btn_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.debug("[base_fragment_error btn_refreshBaseClick]");
                retryLoad();
            }
        });
    }

    private void updateNetworkState() {
        if (fragmentView == null || errorLayout == null)
            return;
        LogUtils.debug("isFragmentCheckNetStatus=" + checkNetStatus);
        if (!NetworkUtil.isNetworkAvailable(BaseApplication.getAppContext()) && checkNetStatus) {
            fragmentView.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
        } else {
            fragmentView.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateNetworkState();
        MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
    }

    /**
     * Retrying does nothing while offline, so the error panel stays until a tap finds a network.
     * Then the content is shown again and loadData runs a second time.
     */
    private void retryLoad() {
        if (!NetworkUtil.isNetworkAvailable(getContext()))
            return;
        if (fragmentView == null || errorLayout == null)
            return;
        fragmentView.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        loadData();
    }

    /**
     * The new flag takes effect at once instead of waiting for the next resume.
     */
    public void setCheckNetStatus(boolean checkNetStatus) {
        this.checkNetStatus = checkNetStatus;
        updateNetworkState();
    }

    /**
     * <br>
     * function: 创建view
     */
    public abstract View createContentView();

    /**
     * <br>
     * function: 加载数据
     */
    public abstract void loadData();

}
