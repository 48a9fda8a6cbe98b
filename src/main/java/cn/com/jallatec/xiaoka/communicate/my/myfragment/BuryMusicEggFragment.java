/*
 * Lists the music eggs the user has dropped, ten per page, and lets the user open or delete each
 * one. loadData sets up the list and fetches page 1, and onLoadMore moves page forward before
 * fetching again. bindViews runs the request on a worker thread and merges the result into eggs on
 * the UI thread. eggs is the one list shared by the adapter, both click listeners and the delete
 * path. A delete starts in the adapter's deleteItem, calls the server on a worker thread and
 * removes the egg through handler once the server reports status "0".
 */
package cn.com.jallatec.xiaoka.communicate.my.myfragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.base.BaseFragment;
import cn.com.jallatec.xiaoka.base.BaseListAdapter;
import cn.com.jallatec.xiaoka.communicate.my.MusicEggDetailsActivity;
import cn.com.jallatec.xiaoka.domain.EggList;
import cn.com.jallatec.xiaoka.library.PullToRefreshSwipeMenuListView;
import cn.com.jallatec.xiaoka.library.pulltorefresh.listener.RefreshListener;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.ServerRequests;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class BuryMusicEggFragment extends BaseFragment implements RefreshListener {

    private PullToRefreshSwipeMenuListView listView;
    private RelativeLayout noDataLayout;
    BuryEggAdapter adapter = null;
    /**
     * Page number last requested. It starts at 1, rises on load-more and drops back by one when
     * that page comes back empty.
     */
    private int page = 1;
    private int pageSize = 10;
    /**
     * Backing list for BuryEggAdapter; it is changed only in bindViews's UI runnable and in
     * handler.
     */
    private List<EggList> eggs = new ArrayList<EggList>();
    /**
     * Saved by onCreateView and read by createContentView, so it must be set before
     * createContentView runs.
     */
    LayoutInflater inflater;
    TextView emptyText;
    ImageView emptyImage;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public View createContentView() {
        View view = inflater.inflate(R.layout.fragment_music_egg, null);
        listView = (PullToRefreshSwipeMenuListView) view.findViewById(R.id.lv_music_egg);
        noDataLayout = (RelativeLayout) view.findViewById(R.id.layout_no_data);
        emptyImage = (ImageView) view.findViewById(R.id.img);
        emptyText = (TextView) view.findViewById(R.id.tv);
        return view;
    }

    @Override
    public void loadData() {
        emptyText.setText("暂无内容");
        emptyImage.setImageResource(R.mipmap.box);
        setCheckNetStatus(true);
        // Only load-more is enabled here; this fragment registers itself as the listener, so the
        // view's events come back to onRefresh and onLoadMore.
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(true, false);
        listView.setXMListViewListener(this);
        listView.setOnItemClickListener(itemClickListener);
        adapter = new BuryEggAdapter();
        listView.setAdapter(adapter);
        LogUtils.debug("[投放的彩蛋X]"+listView.getScaleX()+"[投放的彩蛋Y]"+listView.getScaleY());
        // Resets paging each time loadData runs, so the first fetch replaces eggs rather than
        // appending to it.
        page = 1;
        bindViews();

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtils.debug("[BuryMusicEggFragment.setOnItemLongClickListener.position]"+position);
                // List position 0 has no egg, so position n maps to eggs index n - 1: a long press
                // on position 3 opens the menu for eggs[2], and position 0 is ignored.
                if (position-1 >= 0) {
                    adapter.showItemMenu(view, position - 1);
                }
                // Returning true consumes the long press, so the item click listener does not also
                // fire for it.
                return true;
            }
        });
    }

    @Override
    public void onRefresh() {
        page = 1;
        bindViews();
        LogUtils.debug("[BuryMusicEggFragment.onRefresh]");
    }

    @Override
    public void onLoadMore() {
        // Advances before fetching; if the new page is empty bindViews steps back, so page 2 going
        // to 3 with no results returns to 2, and the next load-more asks for 3 again.
        page++;
        bindViews();
        LogUtils.debug("[BuryMusicEggFragment.onLoadMore]");
    }

    /**
     * Fetches the current page on a new thread. Page 1 replaces eggs and later pages append to it.
     * A null or empty result leaves eggs unchanged, but the UI is still refreshed. Any exception
     * is logged, and the refresh and load-more indicators are still stopped.
     */
    public void bindViews() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<EggList> Lists = ServerRequests
                            .queryMyCommittedEggList(page, pageSize);
                    // getActivity() is null once the fragment is detached; the result is then
                    // dropped and the indicators are left as they are.
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (Lists != null && Lists.size() > 0) {
                                    // page is read here on the UI thread, after the fetch, to
                                    // choose between replacing and appending.
                                    if (page == 1) {
                                        eggs.clear();
                                        eggs.addAll(Lists);
                                    } else {
                                        eggs.addAll(Lists);
                                    }
                                }
                                // Undoes the onLoadMore increment when the requested page had
                                // nothing, but never goes below page 1.
                                if ((Lists == null || Lists.size() == 0) && page != 1) {
                                    page = page - 1;
                                    LogUtils.debug("pagenum---" + page);
                                }
                                // The empty layout appears only when eggs as a whole is empty, so
                                // an empty later page keeps the earlier rows on screen.
                                if (eggs != null && eggs.size() > 0) {
                                    listView.setVisibility(View.VISIBLE);
                                    noDataLayout.setVisibility(View.GONE);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    noDataLayout.setVisibility(View.VISIBLE);
                                    listView.setVisibility(View.GONE);
                                }
                                // Stops both indicators whatever the fetch returned, so the list
                                // does not stay in its loading state.
                                listView.stopRefresh();
                                listView.stopLoadMore(true);
                            }
                        });
                    }
                } catch (Exception e) {
                    LogUtils.logError("BuryMusicEggFragment.查询我提交的异常", e);
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listView.stopRefresh();
                                listView.stopLoadMore(true);
                            }
                        });
                    }
                }
            }
        }).start();

    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Uses the same index shift as the long press: position n opens eggs[n - 1]. eggmark
            // "0" marks an egg opened from this dropped list; the hit list sends "1".
            if (position - 1 >= 0) {
                String eggId = eggs.get(position - 1).egginfo.id;
                Intent musicEggDetails = new Intent(BaseApplication.getAppContext(), MusicEggDetailsActivity.class).putExtra("eggid", eggId).putExtra("eggmark", "0");
                startActivity(musicEggDetails);
            }
        }
    };

    /**
     * Removal happens here, on the thread that created the handler, not on the worker thread. what
     * == 1 means the server deleted the egg, and obj is the deleted egg.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // Removes by the egg object rather than by arg1, so positions shifting while the
                // request ran cannot remove a different row.
                eggs.remove((EggList) msg.obj);
                adapter.notifyDataSetChanged();
            }
        }
    };
    //删除我投放的彩蛋。
    public void deleteEgg(final int position) {
        // The egg is taken from eggs now, on the calling thread, so the request and the later
        // removal act on this object even if eggs changes meanwhile.
        final EggList egg = eggs.get(position);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> status = ServerRequests.deleteDroppedEgg(egg.egginfo.getId());
                    LogUtils.debug("我投放的彩蛋删除.status" + status.get("status") + "message" + status.get("stringStringMap"));
                    LogUtils.debug("开始处理item确认删除事件 position=" + position);
                    Message msg = new Message();
                    // Only status "0" counts as deleted (what 1); any other value sends what 0,
                    // which handler ignores, so the row stays.
                    msg.what = "0".equals(status.get("status")) ? 1 : 0;
                    msg.arg1 = position;
                    msg.obj = egg;
                    handler.sendMessage(msg);


                } catch (Exception e) {
                    // A failed request or a null status map sends no message, so the row stays in
                    // the list.
                    LogUtils.error("删除我的彩蛋异常" + e);
                }
            }
        }).start();
    }

    public class BuryEggAdapter extends BaseListAdapter {
        @Override
        public int getCount() {
            return eggs.size();
        }

        @Override
        public Object getItem(int position) {
            return eggs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are not used; every row reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            super.beforeGetView();

            BuryEggViewHolder viewHolder = null;
            // Views are inflated and looked up only for a new row; a recycled row reuses the
            // holder stored in its tag.
            if (convertView == null) {
                viewHolder = new BuryEggViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_music_egg, null);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.iv_egg_icon);
                viewHolder.addressText = (TextView) convertView.findViewById(R.id.tv_address_info);
                viewHolder.musicNameText = (TextView) convertView.findViewById(R.id.tv_music_name);
                viewHolder.percentText = (TextView) convertView.findViewById(R.id.tv_percent);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (BuryEggViewHolder) convertView.getTag();
            }
            Date date;
            // Subtime must match this pattern. It is shown as a two-digit year, month and day with
            // the time dropped, and a value that fails to parse leaves the date text empty.
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                date = sf.parse(eggs.get(position).egginfo.getSubtime());
                SimpleDateFormat format = new SimpleDateFormat("yy/MM/dd");
                String dateTime = format.format(date);
                viewHolder.percentText.setText(dateTime);
            } catch (ParseException e) {
                LogUtils.logException(e);
                viewHolder.percentText.setText("");
            }
            viewHolder.musicNameText.setText(eggs.get(position).eggplayinfo.getTITLE());
            // A null or empty address falls back to the unknown-place text.
            if (eggs.get(position).egginfo.getFulladdress() != null && !eggs.get(position).egginfo.getFulladdress().equals("")) {
                viewHolder.addressText.setText(eggs.get(position).egginfo.getFulladdress());
            } else {
                viewHolder.addressText.setText("未知地点");
            }
            return convertView;
        }

        @Override
        public void onSwipeMenuOpen(int pos) {
            super.onSwipeMenuOpen(pos);
        }

        @Override
        public void deleteItem(int pos) {
            // Calls the base class first, then asks the server to delete eggs[pos]; the row goes
            // away only when handler receives a success message.
            super.deleteItem(pos);
            // 删除操作。发送到服务器。

                deleteEgg(pos);

        }

        /**
         * Holds a row's looked-up views so getView does not search for them again on a recycled
         * row.
         */
        class BuryEggViewHolder {
            ImageView icon;
            TextView musicNameText, addressText, percentText;
        }
    }
}
