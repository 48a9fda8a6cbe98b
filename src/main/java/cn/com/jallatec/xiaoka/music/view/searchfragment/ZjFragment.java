/*
 * Shows album search results for the hosting SearchActivity, which owns the shared albums list and
 * keyword that this fragment reads and fills. loadSearchResults fetches a page on a worker thread,
 * writes it into that list (page 1 replaces it, later pages append) and posts a result code to the
 * Handler, which updates the views on the Handler's thread. More pages are requested when an idle
 * list shows its last row, or on a "next page" command, and onResume starts again from page 1.
 * Voice commands select a row by spoken number or by title text, and both routes open the album
 * screen through openAlbum.
 */
package cn.com.jallatec.xiaoka.music.view.searchfragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.adapter.AudioListAdapter3;
import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.base.BaseFragment;
import cn.com.jallatec.xiaoka.domain.ListNumberBean;
import cn.com.jallatec.xiaoka.iflytek.BroadcastPhrases;
import cn.com.jallatec.xiaoka.music.utils.KaolaRequest;
import cn.com.jallatec.xiaoka.music.utils.NumberParser;
import cn.com.jallatec.xiaoka.music.view.AlbumActivity;
import cn.com.jallatec.xiaoka.music.view.SearchActivity;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.NetworkUtil;
import cn.com.jallatec.xiaoka.util.StringUtil;

import com.google.gson.Gson;

import java.util.List;

public class ZjFragment extends BaseFragment {

	/**
	 * Page number sent with the next request, starting at 1; it is incremented before each
	 * load-more fetch.
	 */
	public int		    page		= 1;

	ListView listView;
	
	AudioListAdapter3 adapter;
	
	FrameLayout emptyLayout;
	ImageView  emptyImage;
	TextView emptyText;

	private LayoutInflater inflater;

	private boolean isVisibleToUser;

	/**
	 * Created with the looper of the thread that constructs the fragment, so worker-thread results
	 * reach the views only through these messages; codes 1 to 3 show the list with the current
	 * albums, 4 shows the empty placeholder.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			LogUtils.debug("ZjFragment case "+msg.what);
			switch (msg.what) {
			case 1:
				emptyLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				LogUtils.debug("ZjFragment case 1");
				if(getSearchActivity()!=null&&getSearchActivity().albums!=null){
					adapter.setAudios(getSearchActivity().albums);
				}
				break;
			case 2:
				emptyLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				LogUtils.debug("ZjFragment case 2");
				if(getSearchActivity()!=null&&getSearchActivity().albums!=null){
					adapter.setAudios(getSearchActivity().albums);
				}
				break;
			case 3:
				emptyLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				LogUtils.debug("ZjFragment case 3");
				if(getSearchActivity()!=null&&getSearchActivity().albums!=null){
					adapter.setAudios(getSearchActivity().albums);
				}
				break;
			case 4:
				LogUtils.debug("ZjFragment case 4");
				emptyLayout.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				emptyImage.setImageResource(R.mipmap.nor_search);
				emptyText.setText("没有找到相关东西哦");
				break;
			}
		}
	};
	View rootView = null;
	boolean isViewShown = false;
	boolean isNeedShow = false;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept because createContentView takes no inflater and reads this field; it must be set
		// before super runs.
		this.inflater = inflater;
		return super.onCreateView(inflater, container, savedInstanceState);
	}


	@Override
	public View createContentView() {
		LogUtils.debug("ZjFragment initView ");
		rootView = inflater.inflate(R.layout.fm_search, null);
		return rootView;
	}


	@Override
	public void loadData() {
		// Only sets a flag; the first fetch happens in onResume.
		setCheckNetStatus(true);


	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		LogUtils.debug("ZjFragment onViewCreated ");

		emptyLayout = (FrameLayout) view.findViewById(R.id.fl);
		emptyImage = (ImageView) view.findViewById(R.id.img);
		emptyText = (TextView) view.findViewById(R.id.tv);
		listView = (ListView) view.findViewById(R.id.lv);
		
		adapter = new AudioListAdapter3(getActivity(),2);

		// isViewShown is only written and logged, never used to decide anything.
		if(listView!=null&&emptyLayout!=null){
			isViewShown = true;
		}

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (NetworkUtil.isNetworkConnected(getActivity().getApplicationContext())) {
					openAlbum(position);
				} else {
					Toast.makeText(getActivity().getApplicationContext(), "无法连接到网络", Toast.LENGTH_LONG).show();
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case 0:
					LogUtils.debug("SCROLL_STATE_IDLE");
					// With 10 rows loaded, going idle while row 9 is the last visible row requests
					// the next page.
					if (view.getLastVisiblePosition() == adapter.getCount() - 1) {
						page++;
						if(getSearchActivity()!=null){
							loadSearchResults(getSearchActivity().keyword, page);
						}
					}
					break;
				default:
					break;
				}
			}
		});

	}







	/**
	 * 打开专辑列表页
	 * 
	 * @param position
	 */
	private void openAlbum(int position) {
		// Ignores positions outside the albums list and passes the chosen album's aid to
		// AlbumActivity as "albumId".
		if(getSearchActivity()!=null&&getSearchActivity().albums!=null)
		{
			if(position>=0&&position<getSearchActivity().albums.size())
			{
				Intent intent = new Intent(getActivity(), AlbumActivity.class);
				intent.putExtra("albumId", getSearchActivity().albums.get(position).aid);
				startActivity(intent);
			}
		}
	}
	/**
	 * Requests 10 results of type "0" per page, then mutates the activity's albums list from the
	 * worker thread before notifying the handler.
	 */
	public void loadSearchResults(final String keywords, final int pageNo) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				int pageNumber=pageNo;
				String keyword=keywords;
				boolean connected = NetworkUtil.isNetworkConnected(getActivity());
				LogUtils.debug("iii进入之前---page--"+String.valueOf(pageNumber)+"---keywords---"+keyword+"---types---0---networlConected---"+connected);
				if (connected) {
					List list = KaolaRequest.searchAudios(BaseApplication.getAppContext(), keyword, "0", String.valueOf(pageNumber), "10");

					// isViewShown and isNeedShow are only logged in onResume.
					if (emptyLayout != null  && listView != null ) {
						isViewShown = true;
					} else {
						isViewShown = false;
					}
					if (list != null && list.size() > 0) {
						isNeedShow = true;
					} else {
						isNeedShow = false;
					}
					if (list != null && list.size() > 0) {
						LogUtils.debug("ZjFragment list "+list.size());
						if (pageNo == 1) {
							// 刷新
							LogUtils.debug("iii刷新");
							if(getSearchActivity()!=null)
							{
								// Clearing before addAll makes a page-1 result replace, not
								// extend, earlier results.
								if (getSearchActivity().albums!= null && getSearchActivity().albums.size() > 0) {
									getSearchActivity().albums.clear();
								}
								getSearchActivity().albums.addAll(list);
							}
							handler.sendEmptyMessage(1);
						} else {
							// 加载
							LogUtils.debug("iii加载");
							if(getSearchActivity()!=null&&getSearchActivity().albums!=null)
								getSearchActivity().albums.addAll(list);
							handler.sendEmptyMessage(2);
						}
					} else {
						// 无数据
						LogUtils.debug("ZjFragment page="+pageNo);
						// An empty later page keeps the existing list (code 3); an empty first
						// page shows the placeholder (code 4).
						if(pageNo!=1){
							LogUtils.debug("ZjFragment page!=1");
							handler.sendEmptyMessage(3);
						}else{
							LogUtils.debug("ZjFragment page==1");
							handler.sendEmptyMessage(4);
						}
					}
				} else {
					// No case handles -1, so the views are left as they were when offline.
					handler.sendEmptyMessage(-1);
					LogUtils.debug("ZjFragment 无网络  ");
				}
			}
		}).start();

	}


	@Override
	public void onResume() {
		super.onResume();
		LogUtils.debug("isViewshow="+isViewShown+"-- isNeedShow="+isNeedShow);
		if (getSearchActivity()!=null) {
			// Reloads from page 1, which replaces the list rather than appending to it.
			page = 1;
			loadSearchResults(getSearchActivity().keyword,page);
		}

	}


	@Override
	public void onPause() {
		super.onPause();

	}

	public void scrollToBottom() {
		// Targets the index of the last album; getSearchActivity is not checked here.
		listView.smoothScrollToPosition(getSearchActivity().albums.size() - 1);
		
	}
	
	public void scrollToTop() {
		listView.setSelection(0);
		
	}

	/**
	 * Parses the command JSON, reads semantic.slots.param.number and converts it with
	 * NumberParser, where -1 means no number; any exception along this chain is caught and logged.
	 */
	public void handleVoiceOrder(String orderContent){
		try{
			LogUtils.debug("[语音指令]mOrderContent "+orderContent);
			if(StringUtil.isNotEmpty(orderContent)){
				LogUtils.debug("AlbumActivity mOrderContent "+orderContent);
				ListNumberBean bean = new Gson().fromJson(orderContent, ListNumberBean.class);
				String number = bean.getSemantic().getSlots().getParam().getNumber();
				int spokenIndex = NumberParser.parseNumber(number);
				if(spokenIndex != -1){
					LogUtils.debug("AlbumActivity number1 "+spokenIndex);
					int firstVisiblePosition = listView.getFirstVisiblePosition();
					
					LogUtils.debug("AlbumActivity firstVisiblePosition "+firstVisiblePosition);
					
					// The spoken number counts from 1 within the visible rows: first visible 5 and
					// "3" give position 8, and openAlbum(7) opens the third visible row.
					int position =firstVisiblePosition+spokenIndex;
					LogUtils.debug("AlbumActivity position "+position);
					if (!NetworkUtil.isNetworkConnected(getActivity())) {
						Toast.makeText(getActivity(), "无法连接到网络", Toast.LENGTH_LONG).show();
					}else if (NetworkUtil.isNetworkConnected(getActivity())) {
						openAlbum(position-1);
					}
				}
			}
		}catch(Exception e){
			LogUtils.error("命令词解析异常");
		}
	}


	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Announces the prompt only when there are results to choose from.
		if (getUserVisibleHint()) {
			if(getSearchActivity()!=null&&getSearchActivity().albums!=null&&getSearchActivity().albums.size()>0){
				BroadcastPhrases.speak("已为您找到歌曲，想听第几个");
			}
			LogUtils.debug("进入语音");
			this.isVisibleToUser = true;
		} else {
			this.isVisibleToUser = false;
		}

	}
	
	/**
	 * Opens the first album whose title contains the spoken text; the equals test is already
	 * covered by contains.
	 */
	public void onBlurredSearch(String mOrderContent) {
		
			LogUtils.debug("BlurredSearchCallBack mOrderContent "+mOrderContent);
			if(getSearchActivity()!=null&&getSearchActivity().albums!=null){
				// A quick precheck against the list's combined string form, which depends on each
				// album's toString; the loop below does the real title match.
				boolean contains = getSearchActivity().albums.toString().contains(mOrderContent);
				LogUtils.debug("BlurredSearchCallBack contains "+contains);
				if(contains){
					for (int i = 0; i < getSearchActivity().albums.size(); i++)
					{
						if (getSearchActivity().albums.get(i) != null)
						{
							if(StringUtil.isNotEmpty(getSearchActivity().albums.get(i).title)&&StringUtil.isNotEmpty(mOrderContent)){
								if(getSearchActivity().albums.get(i).title.contains(mOrderContent) || mOrderContent.equals(getSearchActivity().albums.get(i).title)){
									LogUtils.debug("BlurredSearchCallBack i "+i);
									playAtPosition(i);
									break;
								}
							}
						}
					}
				}
			}
		
	}
	
	
	/**
	 * Applies the same range check as openAlbum, then shows a toast instead of opening when
	 * offline.
	 */
	public void playAtPosition(int position){
		if(getSearchActivity()!=null&&getSearchActivity().albums!=null)
		{
			if(position>=0&&position<getSearchActivity().albums.size())
			{
				if (NetworkUtil.isNetworkConnected(getActivity().getApplicationContext())) {
					openAlbum(position);
				} else {
					Toast.makeText(getActivity().getApplicationContext(), "无法连接到网络", Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	/**
	 * Direction 0 moves back one screen; any other value loads the next page and jumps past the
	 * last visible row.
	 */
	public void scrollByDirection(int direction) {
		Log.d("LOG", "下一页");
		int lastVisiblePosition = listView.getLastVisiblePosition();
		int firstVisiblePosition = listView.getFirstVisiblePosition();
		LogUtils.debug("lastVisiblePosition  "+lastVisiblePosition+"  firstVisiblePosition "+firstVisiblePosition);
		if(direction == 0){
			LogUtils.debug("上一页 direction==0");
			// With rows 12 to 17 visible, needCount is 5 and the selection moves to 7; when the
			// first visible row is 5 or less it moves to the top.
			int needCount = lastVisiblePosition-firstVisiblePosition;
			if (firstVisiblePosition > needCount) {
				listView.setSelection(firstVisiblePosition-needCount);
			} else {
				listView.setSelection(0);
			}
		}else if (getSearchActivity()!=null&&getSearchActivity().albums != null ) {
			// Loads another page only while the last visible row lies within the albums list.
			if ( lastVisiblePosition < getSearchActivity().albums.size()) {
				LogUtils.debug("下一页 direction==1");
				page++;
				loadSearchResults(getSearchActivity().keyword,page);
				listView.setSelection(lastVisiblePosition+1);
				// Scrolls by one pixel over one millisecond after setSelection.
				listView.smoothScrollBy(1, 1);
			}
		}
	}
	/**
	 * Returns null when the host is missing, finishing or not a SearchActivity; callers other than
	 * scrollToBottom check for this before reading albums or keyword.
	 */
	public SearchActivity getSearchActivity(){
		Activity activity = getActivity();
		if(activity!=null&&!activity.isFinishing()&&activity instanceof SearchActivity){
			return (SearchActivity)activity;
		}else{
			return null;
		}
	}
}
