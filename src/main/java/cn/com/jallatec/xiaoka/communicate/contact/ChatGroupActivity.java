/*
 * Shows the user's multi-user chat rooms from the M800 SDK and opens ChatActivity for a room
 * chosen by tap or by voice. LoadRoomsTask fetches rooms off the UI thread, and showRooms swaps in
 * the new list and a new ChatRoomAdapter. The activity registers as a room listener in initViews,
 * reloads on several room events and removes itself in onDestroy. While resumed, it gives
 * IflytekOrderHandler numeric-keyed TextHandlers and a TextChecker, and clears the listener in
 * onPause. Voice selection counts from one, either among the visible rows or within a name
 * search's matches.
 */
package cn.com.jallatec.xiaoka.communicate.contact;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.communicate.adapter.ChatRoomAdapter;
import cn.com.jallatec.xiaoka.communicate.msg.ChatActivity;
import cn.com.jallatec.xiaoka.communicate.msg.CreateMultiRoomActivity;
import cn.com.jallatec.xiaoka.communicate.msg.MessageSearchActivity;
import cn.com.jallatec.xiaoka.domain.ListNumberBean;
import cn.com.jallatec.xiaoka.iflytek.BroadcastPhrases;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrderActivity;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrderHandler;
import cn.com.jallatec.xiaoka.iflytek.MessageStore;
import cn.com.jallatec.xiaoka.iflytek.TextChecker;
import cn.com.jallatec.xiaoka.iflytek.TextHandler;
import cn.com.jallatec.xiaoka.iflytek.bean.MaskMessage;
import cn.com.jallatec.xiaoka.iflytek.IflytekManager;
import cn.com.jallatec.xiaoka.music.utils.NumberParser;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.NetworkUtil;

import com.google.gson.Gson;
import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.muc.MultiUserChatRoom;
import com.m800.sdk.chat.muc.MultiUserChatRoomListener;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager;
import com.m800.sdk.chat.IM800ChatRoom;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 
 *群组列表
 */
public class ChatGroupActivity extends BaseActivity implements MultiUserChatRoomListener {
	private Button createGroupButton;
	private ImageView backButton;
	private LinearLayout searchLayout;
	
	private ListView roomListView;
	private IM800MultiUserChatRoomManager roomManager;
	/**
	 * The adapter's list, replaced whole by showRooms after each load. The click and voice
	 * handlers read it to turn positions into room IDs.
	 */
	private List<IM800ChatRoom> rooms = new ArrayList<IM800ChatRoom>();
	private ChatRoomAdapter roomAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_group);
        
		// The base-class network-check flag is set only when offline, and loading goes ahead
		// either way.
		if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
			setCheckNetStatus(true);
		}
		
		initViews();
		showSpeechInput();
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        
		// The loading indicator stays up until showRooms calls hideLoading after the task
		// finishes.
		showLoading();
		new LoadRoomsTask().execute(new Void[0]);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the addChatRoomListener call made in initViews.
		roomManager.removeChatRoomListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Maps numeric command codes to handlers. The map and the checker are handed over on every
		// resume, and onPause clears the listener, so registration follows the resumed state.
		HashMap<Integer, TextHandler> map = new HashMap<Integer, TextHandler>();
		map.put(2101, new CloseHandler());
		map.put(6101, new GoToRoomHandler());
		map.put(4101, new NextPageHandler());
		map.put(4102, new PreviousPageHandler());
		map.put(10010, new ScrollToTopHandler());
		map.put(10011, new ScrollToBottomHandler());
		
		HashMap<Integer, TextChecker> checker = new HashMap<Integer, TextChecker>();
		checker.put(1101, new RoomSearchCommand());
		IflytekOrderHandler.getInstance().setListener(checker);
		IflytekOrderHandler.getInstance().addReplyCallbacks(map);
	}

	@Override
	protected void onPause() {
		super.onPause();
		IflytekOrderHandler.getInstance().clearListener();
	}
	
	/**
	 * Reloads the full room list. onChatRoomRemoved, onCurrentUserLeft and
	 * onGroupNameChanged(String, String) do the same, while the other callbacks ignore the event.
	 */
	@Override
	public void onChatRoomCreated(String roomId) {
		showLoading();
		new LoadRoomsTask().execute(new Void[0]);
	}

	@Override
	public void onChatRoomRemoved(String roomId) {
		showLoading();
		new LoadRoomsTask().execute(new Void[0]);
	}

	@Override
	public void onCurrentUserLeft(String roomId) {
		showLoading();
		new LoadRoomsTask().execute(new Void[0]);
	}

	@Override
	public void onLastUpdateTimeChanged(String roomId, Date date) {
		
	}

	@Override
	public void onMemberJoined(String roomId,
			IM800MultiUserChatRoomParticipant participant) {
	}

	@Override
	public void onMemberLeft(String roomId,
			IM800MultiUserChatRoomParticipant participant) {
	}

	@Override
	public void onGroupThemeChanged(String roomId, String value) {
	}

	@Override
	public void onRoleChanged(String roomId,
			IM800MultiUserChatRoomParticipant participant) {
	}

	@Override
	public void onGroupImageChanged(String roomId) {
	}

	@Override
	public void onGroupNameChanged(String roomId, String value) {
		showLoading();
		new LoadRoomsTask().execute(new Void[0]);
	}

	private void initViews() {
		setTitle2("群组");
		
		// Each reload-triggering callback starts another LoadRoomsTask, so several loads can
		// overlap. The last onPostExecute to run sets the list.
		roomManager = M800SDK.getInstance().getMultiUserChatRoomManager();
		roomManager.addChatRoomListener(this);
		
		backButton = (ImageView) findViewById(R.id.iv_top_back);
		backButton.setOnClickListener(this);
		
		searchLayout = (LinearLayout) findViewById(R.id.group_search);
		searchLayout.setOnClickListener(this);
		
		roomListView = (ListView) findViewById(R.id.group_listview);
		// rooms is empty until the first load completes, so the position is checked first. A type
		// of 1 marks a group chat.
		roomListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (rooms != null && position < rooms.size()) {
					Intent intent = new Intent(ChatGroupActivity.this,ChatActivity.class);
					intent.putExtra("type", 1); // 1为群聊
					intent.putExtra("RoomID", rooms.get(position).getRoomId());
					startActivity(intent);
				}
			}
		});
		
		// Returning true consumes the long press, so the item click listener does not also open
		// the room.
		roomListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				roomAdapter.showItemMenu(view, position);
				return true;
			}
		});
		
		createGroupButton = (Button) findViewById(R.id.group_button);
		createGroupButton.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.group_search: // 查找
			Intent intent = new Intent(ChatGroupActivity.this, MessageSearchActivity.class);
			intent.putExtra("searchType", 0);// 0代表群组查找
			startActivity(intent);
			break;
		case R.id.group_button:
			startActivity(new Intent(ChatGroupActivity.this, CreateMultiRoomActivity.class));
			break;
		case R.id.iv_top_back:
			finish();
			break;
		}
	}
	
	/**
	 * Type 0 pages back and any other value pages forward. Back: first 10 and last 15 give step 5,
	 * so selection goes to 5. With first 3 the step exceeds it, so selection goes to 0, and at
	 * first 0 nothing moves. Forward: last 15 with 30 rooms selects 16, the row after the last
	 * visible one.
	 */
	private void scrollPage(int type) {
		Log.d("LOG", "下一页");
		int lastIndex = roomListView.getLastVisiblePosition();
		int firstIndex = roomListView.getFirstVisiblePosition();
		if (type == 0) {
			if (firstIndex > 0) {
				int step = lastIndex - firstIndex;
				if (firstIndex > step) {
					roomListView.setSelection(firstIndex - step);
				} else {
					roomListView.setSelection(0);
				}
			}
		} else {
			if (lastIndex < rooms.size()) {
				roomListView.setSelection(lastIndex + 1);
			}
		}
	}
	
	/**
	 * 滚动页面
	 */
	private class NextPageHandler implements TextHandler {
		@Override
		public void handle(String jsonString) {
			scrollPage(1);
		}
	}
	
	private class PreviousPageHandler implements TextHandler {
		@Override
		public void handle(String jsonString) {
			scrollPage(0);
		}
	}
	
	private class GoToRoomHandler implements TextHandler {
		@Override
		public void handle(String jsonString) {
			// do/while(false) works as a breakable block, so empty input skips the rest.
			do {
				if (jsonString == null || "".equals(jsonString)) {
					break;
				}
				LogUtils.debug("AlbumActivity mOrderContent " + jsonString);
				ListNumberBean listNumberBean = new Gson().fromJson(jsonString, ListNumberBean.class);
				int itemNumber = NumberParser.parseNumber(listNumberBean
						.getSemantic().getSlots().getParam().getNumber());
				// The spoken number counts from one among the visible rows, and -1 from
				// NumberParser means no number. Example: 3 with first visible 10 and 20 rooms
				// passes 13 <= 20 and opens index 12, the third visible row.
				if (itemNumber != -1 && itemNumber + roomListView.getFirstVisiblePosition() <= rooms.size()) {
					int index = itemNumber + roomListView.getFirstVisiblePosition() - 1;
					Intent intent = new Intent(ChatGroupActivity.this,ChatActivity.class);
					intent.putExtra("type", 1); // 1为群聊
					intent.putExtra("RoomID", rooms.get(index).getRoomId());
					startActivity(intent);
				}
			} while (false);
		} 
	}

	private class ScrollToTopHandler implements TextHandler {
		@Override
		public void handle(String jsonString) {
			roomListView.setSelection(0);
		}

	}

	private class ScrollToBottomHandler implements TextHandler {
		@Override
		public void handle(String jsonString) {
			roomListView.setSelection(rooms.size() - 1);
		}
	}
	
	private class CloseHandler implements TextHandler {
		@Override
		public void handle(String jsonString) {
			finish();
		}
	}
	
	private class RoomSearchCommand implements TextChecker {
		@Override
		public boolean check(String name) {
			// This local list hides the field and collects only rooms whose subject, looked up
			// again in the SDK by room ID, contains the spoken name. Each matching subject is also
			// added to MessageStore as an AI message.
			List<IM800ChatRoom> rooms = new ArrayList<IM800ChatRoom>();
			for (int i = 0; i < ChatGroupActivity.this.rooms.size(); i++) {
				String roomId = ChatGroupActivity.this.rooms.get(i).getRoomId();
				String subject = M800SDK
						.getInstance().getMultiUserChatRoomManager()
						.getChatRoomById(roomId).getSubject();
				if (subject.contains(name)) {
					MessageStore.getInstance().addMessage(
							new MaskMessage(subject, MaskMessage.UserType.AI));
					rooms.add(ChatGroupActivity.this.rooms.get(i));
				}
			}
			// The prompt states the match count and asks which one to message. When the TTS
			// callback fires, whatever its status, a reply handler for code 6101 is added and the
			// order list adapter is refreshed.
			BroadcastPhrases
					.speakWithCallback(
							"一共为您查到" + rooms.size() + "个"
									+ name + ",请说出您需要给第几个发消息",
							new IflytekManager.TtsCallback() {
								@Override
								public void onStatus(int status) {
									HashMap<Integer, TextHandler> map = new HashMap<Integer, TextHandler>();
									map.put(6101,new TextHandler() {

										@Override
										public void handle(String jsonString) {
											// Removes its own entry before acting, so it serves a
											// single reply.
											IflytekOrderHandler
													.getInstance().replyCallbacks
													.remove(Integer.valueOf(6101));
											int no = parseRoomIndex(jsonString);
											// The reply counts from one within the matches. Reply
											// 2 with 3 matches opens rooms.get(1), while 0, -1 or
											// a number above the count does nothing.
											if (no > 0 && rooms.size() >= no) {
												Intent intent = new Intent(
														ChatGroupActivity.this,
														ChatActivity.class);
												intent.putExtra("type", 1);
												intent.putExtra("RoomID",
														rooms.get(no - 1).getRoomId());
												startActivity(intent);
											}
										}
									});
									IflytekOrderHandler.getInstance()
											.addReplyCallbacks(map);
									IflytekOrderActivity.orderAdapter
											.refresh();
								}
							});
			// Returns false in every case, after scheduling the spoken prompt and the reply
			// handler.
			return false;
		} 
	}
	/**
	 * Returns -1 for null or empty input, otherwise the number NumberParser extracts from the
	 * parsed ListNumberBean's semantic slot.
	 */
	public int parseRoomIndex(String jsonString) {
		int no = -1;
		do {
			if (jsonString == null || "".equals(jsonString)) {
				break;
			}
			ListNumberBean listNumberBean = new Gson().fromJson(jsonString, ListNumberBean.class);
			no = NumberParser.parseNumber(listNumberBean
					.getSemantic().getSlots().getParam().getNumber());
		} while (false);
		return no;
	}
	
	/**
	 * Raw AsyncTask: doInBackground fetches through loadRooms on a background thread, and
	 * onPostExecute runs showRooms on the UI thread.
	 */
	public class LoadRoomsTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object[] params) {
			return loadRooms((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showRooms((List) result);
		}
		
		protected List loadRooms(Void... unused) {
			// A new list is built on every load, and showRooms assigns it and replaces the
			// previous adapter.
			List<IM800ChatRoom> loaded = new ArrayList<IM800ChatRoom>();
			
			List<MultiUserChatRoom> rooms = M800SDK.getInstance().getMultiUserChatRoomManager().getChatRooms();
			loaded.addAll(rooms);
			
			return loaded;
		}
		
		protected void showRooms(List rooms) {
			super.onPostExecute(rooms);
			// Each load gets a new list and a new adapter rather than updating the old ones, so
			// the list view shows the latest load.
			ChatGroupActivity.this.rooms = rooms;
			roomAdapter = new ChatRoomAdapter(ChatGroupActivity.this,rooms);
			roomListView.setAdapter(roomAdapter);
			roomAdapter.notifyDataSetChanged();
			
			hideLoading();
		}
	}
	
}
