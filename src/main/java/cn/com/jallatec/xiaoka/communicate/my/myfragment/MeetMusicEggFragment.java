/*
 * Lists the music eggs the user has hit, ten per page, using the same setup, paging and delete
 * flow as the dropped-egg list but with different server calls. bindViews records the page number,
 * fetches that page on a worker thread and merges the result into eggs on the UI thread.
 * onLoadMore moves page forward, while onRefresh and onResume reset it to 1. Each row shows the
 * song title, the date and a user name. A delete runs on a worker thread, and handler removes the
 * egg when the server returns status "0".
 */
package cn.com.jallatec.xiaoka.communicate.my.myfragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class MeetMusicEggFragment extends BaseFragment implements RefreshListener {
    private PullToRefreshSwipeMenuListView listView;
    private RelativeLayout noDataLayout;
    private MeetEggAdapter adapter = null;
    /**
     * Page number last requested. It rises on load-more and drops back by one on the worker thread
     * when that page comes back empty.
     */
    private int page = 1;
    private int pageSize = 10;
    /**
     * Backing list for MeetEggAdapter; it is changed only in bindViews's UI runnable and in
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
        listView.setPullRefreshEnable(false);
        // Only load-more is enabled here; this fragment registers itself as the listener, so the
        // view's events come back to onRefresh and onLoadMore.
        listView.setPullLoadEnable(true, false);
        listView.setXMListViewListener(this);
        listView.setOnItemClickListener(itemClickListener);

        adapter = new MeetEggAdapter();
        listView.setAdapter(adapter);
        // Resets paging so the first fetch replaces eggs rather than appending to it.
        page = 1;
        bindViews();
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtils.debug("[MeetMusicEggFragment.setOnItemLongClickListener.position]" + position);
                // List position 0 has no egg, so position n maps to eggs index n - 1, and position
                // 0 is ignored.
                if (position - 1 >= 0) {
                    adapter.showItemMenu(view, position - 1);
                }
                // Returning true consumes the long press, so the item click listener does not also
                // fire for it.
                return true;
            }
        });

    }

    /**
     * Fetches the current page on a new thread. Page 1 replaces eggs and later pages append to it.
     * A null or empty result leaves eggs unchanged, but the UI is still refreshed. Exceptions are
     * logged, and then the indicators are still stopped.
     */
    private void bindViews() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The page is captured before the request, so the UI runnable tests the page
                    // that was actually fetched even if page changes while the request runs. For
                    // example, a fetch of page 1 still replaces eggs after a later load-more has
                    // moved page to 2.
                    final int loadedPage = page;
                    final List<EggList> myEggList = ServerRequests.queryMyHitEggList(loadedPage, pageSize);
                    // Rolls back here on the worker thread, before the UI runnable runs: an empty
                    // page 3 sets page back to 2, so the next load-more asks for 3 again.
                    if ((myEggList == null || myEggList.size() == 0) && page != 1) {
                        page = page - 1;
                        LogUtils.debug("pagenum---" + page);
                    }

                    // getActivity() is null once the fragment is detached; the result is then
                    // dropped and the indicators are left as they are.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (myEggList != null && myEggList.size() > 0) {
                                    if (loadedPage == 1) {
                                        eggs.clear();
                                        eggs.addAll(myEggList);
                                    } else {
                                        eggs.addAll(myEggList);
                                    }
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
                                // Stops both indicators whatever the fetch returned.
                                listView.stopRefresh();
                                listView.stopLoadMore(true);

                            }
                        });
                    }
                } catch (Exception e) {
                    // Errors are only logged and the indicators stopped; eggs is left as it was.
                    LogUtils.info("MeetMusicEggFragment" + e);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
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

    /**
     * Fetches again on every resume, starting again from page 1.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Resets paging, so returning to this fragment replaces eggs with page 1 instead of
        // keeping later pages.
        page = 1;
        bindViews();
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LogUtils.debug("[ListView点击事件].position" + position);
            // Position n opens eggs[n - 1]. eggmark "1" marks an egg opened from this hit list;
            // the dropped list sends "0".
            if (position - 1 >= 0) {
                String eggId = eggs.get(position - 1).egginfo.id;
                Intent musicEggDetails = new Intent(BaseApplication.getAppContext(), MusicEggDetailsActivity.class).putExtra("eggid", eggId).putExtra("eggmark", "1");
                startActivity(musicEggDetails);
            }

        }
    };

    @Override
    public void onRefresh() {
        page = 1;
        bindViews();
    }

    @Override
    public void onLoadMore() {
        page++;
        bindViews();
    }

    /**
     * Removal runs on the handler's thread, not the worker. what == 1 means the server deleted the
     * egg, and obj is the deleted egg.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // Removes by the egg object rather than by arg1, so positions shifting while the
                // request ran cannot remove a different row.
                eggs.remove(msg.obj);
                adapter.notifyDataSetChanged();
            }
        }
    };

    //删除我命中的彩蛋。
    private void deleteEgg(final int position) {
        // The egg is taken from eggs now, on the calling thread, so the request and the later
        // removal act on this object even if eggs changes meanwhile.
        final EggList egg = eggs.get(position);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> status = ServerRequests.deleteMetEgg(egg.egginfo.getId());
                LogUtils.debug("我命中的彩蛋删除.status" + status.get("status") + "message" + status.get("stringStringMap"));
                LogUtils.debug("开始处理item确认删除事件 position=" + position);
                Message msg = new Message();
                // Only status "0" counts as deleted (what 1); any other value sends what 0, which
                // handler ignores, so the row stays.
                msg.what = "0".equals(status.get("status")) ? 1 : 0;
                msg.arg1 = position;
                msg.obj = egg;
                handler.sendMessage(msg);
            }
        }).start();
    }

    public class MeetEggAdapter extends BaseListAdapter {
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
            MeetEggViewHolder viewHolder = null;
            // Views are inflated and looked up only for a new row; a recycled row reuses the
            // holder stored in its tag.
            if (convertView == null) {
                viewHolder = new MeetEggViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_meet_egg, null);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.iv_egg_icon);
                viewHolder.addressText = (TextView) convertView.findViewById(R.id.tv_address_info);
                viewHolder.musicNameText = (TextView) convertView.findViewById(R.id.tv_music_name);
                viewHolder.percentText = (TextView) convertView.findViewById(R.id.tv_percent);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (MeetEggViewHolder) convertView.getTag();
            }

            Date date;
            // Subtime must match "yyyy-MM-dd HH:mm:ss". It is shown as "yy/MM/dd". On a parse
            // failure the date text is cleared.
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                date = sf.parse(eggs.get(position).egginfo.getSubtime());
                LogUtils.debug("命中彩蛋时间" + eggs.get(position).egginfo.getSubtime());
                SimpleDateFormat format = new SimpleDateFormat("yy/MM/dd");
                String dateTime = format.format(date);
                viewHolder.percentText.setText(dateTime);
            } catch (ParseException e) {
                LogUtils.logException(e);
                viewHolder.percentText.setText("");
            }

            viewHolder.musicNameText.setText(eggs.get(position).eggplayinfo.getTITLE());
            LogUtils.debug("歌曲" + eggs.get(position).eggplayinfo.getTITLE());
            // A null or empty user name falls back to the unknown-user text.
            if (eggs.get(position).UserInfoDTO.getUsername() != null && !eggs.get(position).UserInfoDTO.getUsername().equals("")) {
                LogUtils.debug("命中彩蛋网友" + eggs.get(position).UserInfoDTO.getUsername());
                viewHolder.addressText.setText(eggs.get(position).UserInfoDTO.getUsername());
            } else {
                viewHolder.addressText.setText("未知网友");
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
            LogUtils.debug("开始处理item确认删除事件 position=" + pos);
            deleteEgg(pos);
        }

        class MeetEggViewHolder {
            ImageView icon;
            TextView musicNameText, addressText, percentText;
        }
    }
}
