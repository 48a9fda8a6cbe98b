/*
 * Searches either the chat-room list or the call history by contact name, with the mode chosen by
 * the searchType intent extra (0 messages, 1 calls). In message mode it binds AppM800Service and
 * copies the service's chat-room items into smsRecords when the service connects and on each local
 * chat-list broadcast. In call mode a background task reads call-log rows from AppDB, groups them
 * by remote party and UTC day, and onCreate waits for that result. Each edit of the search field
 * trims the text into keyword, and applySearchFilter rebuilds the filtered list for the active
 * mode; that list backs the visible rows and the item click handlers. Tapping a message opens
 * ChatActivity, and tapping a call group dials the other party on-net or off-net.
 */
package cn.com.jallatec.xiaoka.communicate.msg;

import com.bumptech.glide.Glide;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.base.BaseAsyncTask;
import cn.com.jallatec.xiaoka.communicate.Bean.AppDB;
import cn.com.jallatec.xiaoka.communicate.Bean.CallLogGroup;
import cn.com.jallatec.xiaoka.communicate.Bean.DBCallLog;
import cn.com.jallatec.xiaoka.communicate.msg.adapter.CallGroupAdapter;
import cn.com.jallatec.xiaoka.communicate.service.AppM800Service;
import cn.com.jallatec.xiaoka.communicate.service.CleanupCallback;
import cn.com.jallatec.xiaoka.communicate.utils.CallManager;
import cn.com.jallatec.xiaoka.communicate.view.fragment.SmsFragment;
import cn.com.jallatec.xiaoka.util.LogUtils;

import com.m800.msme.api.M800Call;
import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.group.GroupRoomRegistry;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager;
import com.m800.sdk.chat.IM800ChatRoom;
import com.m800.sdk.contact.IM800Contact;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

/**
 * Serves as its own TextWatcher for the search field and as the click listener that initViews
 * registers on the finish, search and clear views.
 */
public class MessageSearchActivity extends BaseActivity implements TextWatcher {
    private EditText searchInput;
    private ListView messageListView;
    private ListView callListView;

    private TextView typeTitle;
    private ImageView clearButton;
    private ImageView searchIcon;
    private TextView finishButton;

    /**
     * Null until the call-log task returns, and it stays null in message mode, so
     * applySearchFilter skips call matching there.
     */
    private List<CallLogGroup> callLogGroups;
    /**
     * Handed to callLogAdapter through setGroups and indexed by click position in the call list,
     * so adapter rows and click targets share this one list.
     */
    private List<CallLogGroup> filteredCallLogGroups = new ArrayList<>();
    private CallGroupAdapter callLogAdapter;
    /**
     * Holds a copy of the service's chat items, and each successful refresh replaces the whole
     * list.
     */
    private List<SmsFragment.ChatRoomItem> smsRecords = new ArrayList<>();
    /**
     * Holds the keyword matches; the message click handler indexes into it by row position, which
     * lines up with the adapter rows when MessageFilter passes this list through unchanged.
     */
    private List<SmsFragment.ChatRoomItem> filteredSmsRecords = new ArrayList<>();
    private SearchResultAdapter smsAdapter;

    /**
     * Passed as the constraint to the adapter's filter; when it is null or empty, MessageFilter
     * publishes filteredSmsRecords without further narrowing.
     */
    private String filterText;

    //0 是消息 1 是通话
    private int searchType;
    /**
     * The trimmed search text; an empty keyword matches nothing, so clearing the field leaves both
     * result lists empty.
     */
    private String keyword;
    /**
     * Null until onServiceConnected and again after a disconnect; refreshMessageRecords checks it
     * before reading chat items.
     */
    private CleanupCallback messageService;
    private IM800MultiUserChatRoomManager multiChatRoomManager;
    private GroupRoomRegistry singleChatRoomManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the search bar is set as the top title first, searchType is read before
        // initSearchMode branches on it, and views are bound before initSearchMode sets their text and
        // visibility.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_search);
        initSearchBar();
        initBaseData();
        initViews();
        initSearchMode();
    }

    /**
     * Binds to get the service instance for refreshMessageRecords and also starts it, so it keeps
     * running if the binding drops. The local receiver then re-copies chat items on every
     * chat-list broadcast.
     */
    private void bindChatService() {
        Intent serviceIntent;
        serviceIntent = new Intent(this, AppM800Service.class);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        startService(serviceIntent);

        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("com.m800.demo.chat_list_updated"));

        multiChatRoomManager = M800SDK.getInstance().getMultiUserChatRoomManager();
        singleChatRoomManager = M800SDK.getInstance().getSingleUserChatRoomManager();
    }

    private void initBaseData() {
        Intent intent = getIntent();
        // Falls back to -1 when the extra is missing; neither branch of initSearchMode or
        // applySearchFilter handles -1, so the screen then shows no results.
        searchType = intent.getIntExtra("searchType", -1);
    }

    private void initSearchBar() {
        // The inflated bar holds the search field and buttons that initViews looks up, so
        // setTopTitle must run before those lookups.
        View searchBar = View.inflate(this, R.layout.telt_sou, null);
        setTopTitle(searchBar);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * 控件初始化
     **/
    private void initViews() {
        typeTitle = (TextView)findViewById(R.id.contact_type);
        searchInput = (EditText)findViewById(R.id.et_name);
        clearButton = (ImageView)findViewById(R.id.clear);
        searchIcon = (ImageView)findViewById(R.id.iv_chaxun);
        finishButton = (TextView)findViewById(R.id.search_finish);
        messageListView = (ListView)findViewById(R.id.listview_que);
        callListView = (ListView)findViewById(R.id.Phone_listview);

        // onClick handles the finish and clear ids; the search icon has no case there and only
        // reaches BaseActivity's onClick.
        finishButton.setOnClickListener(this);
        searchIcon.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        searchInput.addTextChangedListener(this);

        callLogAdapter = new CallGroupAdapter(this.getApplicationContext());
        smsAdapter = new SearchResultAdapter(this.getApplicationContext());
        // The message adapter starts empty, and rows appear only after a text change runs
        // applySearchFilter.
        messageListView.setAdapter(smsAdapter);
        callListView.setAdapter(callLogAdapter);
        //  手指点击信息会话列表进入会话界面
        messageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 点击事件处理

                SmsFragment.ChatRoomItem chatItem = filteredSmsRecords.get(position);

                String strChatroomID = chatItem.roomId;
                IM800ChatRoom.ChatRoomType chatroomType = chatItem.roomType;
                Intent intent;
                // Starts at 0, so any room type other than MUC opens ChatActivity as a single-user
                // chat.
                int type = 0;
                intent = new Intent(MessageSearchActivity.this, ChatActivity.class);
                intent.putExtra("RoomID", strChatroomID);
                if (chatroomType == IM800ChatRoom.ChatRoomType.SUC) {
                    type = 0;
                } else if (chatroomType == IM800ChatRoom.ChatRoomType.MUC) {
                    type = 1;
                }
                intent.putExtra("type", type);
                startActivity(intent);
            }
        });
        callListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CallLogGroup callLogGroup = filteredCallLogGroups.get(position);
                // Uses the group's first child; rows are read newest first, so this is the
                // earliest-added and therefore latest call of that group.
                DBCallLog childItem = callLogGroup.getChildItem(0);
                M800Call.M800CallDirection direction = childItem.getCallDirection();
                // The direction decides whom to call back: the caller for incoming calls, the
                // callee for outgoing; a null or any other direction does nothing.
                if (direction != null) {
                    String name = direction.name();
                    if ("Incoming".equals(name)) {
                        String jid;
                        // On-net calls need a contact matching the number and only log a line when
                        // none exists; off-net calls dial the number directly.
                        if ("Onnet".equals(childItem.getCallType().name())) {
                            jid = childItem.getCaller();
                            IM800Contact contact = M800SDK.getInstance().getContactManager().getContactByPhoneNumber(jid);
                            if (contact != null) {
                                String userName = contact.getUserProfile().getName();
                                CallManager.makeOnnetCall(MessageSearchActivity.this, jid);
                            } else {
                                LogUtils.info("[拨打电话]拨打电话失败,jid是空的");
                            }
                        } else {
                            jid = childItem.getCaller();
                            CallManager.makeOffnetCall(MessageSearchActivity.this, jid);
                        }
                    } else if ("Outgoing".equals(name)) {
                        if ("Onnet".equals(childItem.getCallType().name())) {
                            String jid = childItem.getCallee();
                            IM800Contact contact = M800SDK.getInstance().getContactManager().getContactByPhoneNumber(jid);
                            if (contact != null) {
                                String userName = contact.getUserProfile().getName();
                                CallManager.makeOnnetCall(MessageSearchActivity.this, jid);
                            } else {
                                LogUtils.info("[拨打电话]拨打电话失败,jid是空的");
                            }
                        } else {
                            String jid = childItem.getCallee();
                            CallManager.makeOffnetCall(MessageSearchActivity.this, jid);
                        }
                    }
                }
            }
        });
    }

    private void initSearchMode() {
        if (searchType == 0) {
            // The list stays empty until the service connects and the user types, because binding
            // and refreshing are asynchronous.
            bindChatService();
            typeTitle.setText("历史消息");
            messageListView.setVisibility(View.VISIBLE);
            callListView.setVisibility(View.GONE);
        } else if (searchType == 1) {
            typeTitle.setText("历史通话");
            // get() blocks onCreate until the query finishes; if it throws, the error is logged
            // and callLogGroups stays null, so call filtering finds nothing.
            AsyncTask<Void, Void, List<CallLogGroup>> task = new CallLogLoadTask().execute();
            try {
                callLogGroups = task.get();
                if (callLogGroups != null){
                    LogUtils.info("[消息搜索]查询所有消息记录成功,共查询到" + callLogGroups.size() + "条数据");
                }
            } catch (Exception e) {
                LogUtils.logError("[消息搜索]查询所有消息记录失败,失败原因:", e);
            }
            messageListView.setVisibility(View.GONE);
            callListView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Runs BaseActivity's handling first for every clicked view.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.search_finish:
                finish();
                break;
            case R.id.clear:
                // Setting empty text fires the TextWatcher, which rebuilds the lists with an empty
                // keyword and so empties them.
                searchInput.setText("");
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Both onTextChanged and afterTextChanged read the field and refilter, so each edit runs
        // applySearchFilter twice with the same keyword.
        keyword = searchInput.getText().toString().trim();
        applySearchFilter();
    }

    @Override
    public void afterTextChanged(Editable s) {
        keyword = searchInput.getText().toString().trim();
        applySearchFilter();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works because the service hands back its LocalBinder; the first refresh
            // runs as soon as the binding exists.
            messageService = ((AppM800Service.LocalBinder)service).getService();
            refreshMessageRecords();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            messageService = null;
        }
    };

    /**
     * Copies the service's chat items into smsRecords but does not rerun applySearchFilter, so the
     * visible results change only on the next edit. A null service or null item list leaves
     * smsRecords as it was.
     */
    private void refreshMessageRecords() {
        if (messageService != null) {
            List<SmsFragment.ChatRoomItem> chatItems = messageService.getSmsItems();
            if (chatItems != null) {
                smsRecords.clear();
                smsRecords.addAll(chatItems);
                LogUtils.info("[消息记录]消息记录数据刷新,当前数量" + smsRecords.size() + "个");
            } else {
                LogUtils.info("[消息记录]消息记录数据刷新失败");
            }
        } else {
            LogUtils.info("[消息记录]service绑定失败");
        }
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matches the action registered in bindChatService.
            if (intent.getAction().equals("com.m800.demo.chat_list_updated")) {
                refreshMessageRecords();
            }
        }
    };

    /**
     * In message mode it keeps records whose displayName contains the keyword, case-sensitively,
     * so "Li" matches "Lily" but not "lily". It then clears the adapter and runs the asynchronous
     * Filter to refill it. In call mode it matches contact names for each group's first child and
     * hands the result to callLogAdapter.
     */
    private void applySearchFilter() {
        if (searchType == 0) {
            if (smsRecords != null) {
                filteredSmsRecords.clear();
                // The adapter is emptied synchronously here; publishResults refills it later on
                // the UI thread, or leaves it empty when nothing matches.
                smsAdapter.clear();
                for (int i = 0; i < smsRecords.size(); i++) {
                    String chatItem = smsRecords.get(i).displayName;
                    // An empty keyword adds nothing, so the result list stays empty.
                    if (!"".equals(keyword)) {
                        if (chatItem.contains(keyword)) {
                            filteredSmsRecords.add(smsRecords.get(i));
                        }
                    }
                }
                smsAdapter.getFilter().filter(filterText);
                smsAdapter.notifyDataSetChanged();
            }
        } else if (searchType == 1) {
            if (callLogGroups != null) {
                filteredCallLogGroups.clear();
                for (int i = 0; i < callLogGroups.size(); i++) {
                    // Only the first child of each group is looked at, and every child shares the
                    // same remote party because of how groups are keyed.
                    String callee = callLogGroups.get(i).getChildItem(0).getCallee();
                    String caller = callLogGroups.get(i).getChildItem(0).getCaller();
                    if (!"".equals(keyword)) {
                        LogUtils.debug("Message" + callee + "[caller]" + caller);
                        IM800Contact contact = M800SDK.getInstance().getContactManager().getContactByPhoneNumber(callee);
                        IM800Contact userProfile = M800SDK.getInstance().getContactManager().getContactByPhoneNumber(caller);
                        // When the callee has a contact, only that contact's name is tested, even
                        // if it fails to match; the caller's contact is tried only when the callee
                        // has none.
                        if (contact != null) {
                            String name = contact.getUserProfile().getName();
                            if (name.contains(keyword)) {
                                filteredCallLogGroups.add(callLogGroups.get(i));
                            }
                        } else {
                            if (userProfile!= null) {
                                String name = userProfile.getUserProfile().getName();
                                if (name.contains(keyword)) {
                                    filteredCallLogGroups.add(callLogGroups.get(i));
                                }
                            }
                        }

                    }
                }
            }
            // Runs outside the null check, so the call adapter is refreshed with an empty list
            // when callLogGroups is null.
            callLogAdapter.setGroups(filteredCallLogGroups);
            callLogAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Draws rows from its own internal item list, which MessageFilter fills from
     * filteredSmsRecords, instead of reading that field directly.
     */
    private class SearchResultAdapter extends ArrayAdapter<SmsFragment.ChatRoomItem> {

        private MessageFilter filter = new MessageFilter();

        public SearchResultAdapter(Context context) {
            super(context, R.layout.dian_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            SmsFragment.ChatRoomItem chatItem = getItem(position);
            // Inflates a row and caches its child views in a ViewHolder tag the first time;
            // recycled rows reuse the cached views.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.dian_item, parent, false);
                viewHolder.headerImage = (ImageView)convertView.findViewById(R.id.message_header);
                viewHolder.nameView = (TextView)convertView.findViewById(R.id.name);
                viewHolder.lastMsgView = (TextView)convertView.findViewById(R.id.lastmsg);
                viewHolder.timeView = (TextView)convertView.findViewById(R.id.time);
                viewHolder.countView = (TextView)convertView.findViewById(R.id.message_count);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }
            // Shows the default header while loading and when the icon URL fails to load;
            // dontAnimate skips Glide's fade-in on recycled rows.
            Glide.with(getContext()).load(chatItem.iconUrl).placeholder(R.mipmap.default_header).error(R.mipmap.default_header).dontAnimate().into(viewHolder.headerImage);
            viewHolder.nameView.setText(chatItem.displayName);
            viewHolder.lastMsgView.setText(chatItem.lastMessageSummary);
            viewHolder.timeView.setText(chatItem.lastUpdateText);
            // Badge rule: hidden below 1, the exact number from 1 to 99, and "99+" from 100 up, so
            // 150 unread shows "99+".
            if (chatItem.unreadCount < 1) {
                viewHolder.countView.setVisibility(View.GONE);
            } else if (chatItem.unreadCount < 100) {
                viewHolder.countView.setVisibility(View.VISIBLE);
                viewHolder.countView.setText(String.valueOf(chatItem.unreadCount));
            } else {
                viewHolder.countView.setVisibility(View.VISIBLE);
                viewHolder.countView.setText("99+");
            }
            return convertView;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        private class ViewHolder {
            private ImageView headerImage;
            private TextView nameView;
            private TextView lastMsgView;
            private TextView timeView;
            private TextView countView;
        }

        /**
         * performFiltering runs on the Filter's worker thread and publishResults on the UI thread.
         */
        private class MessageFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                if (filteredSmsRecords == null) {
                    return results;
                }

                // With a constraint, an item is kept when its displayName contains it, ignoring
                // case, or else when its last message summary does; the else branch stops an item
                // from being added twice.
                if (!TextUtils.isEmpty(constraint)) {
                    List<SmsFragment.ChatRoomItem> list = new ArrayList<>();

                    for (SmsFragment.ChatRoomItem chatItem : filteredSmsRecords) {
                        String name = chatItem.displayName;
                        if (!TextUtils.isEmpty(name) && name.toLowerCase().contains(constraint.toString().toLowerCase())) {
                            list.add(chatItem);
                        } else {
                            if (!TextUtils.isEmpty(chatItem.lastMessageSummary) && (chatItem.lastMessageSummary.toLowerCase().contains(constraint.toString().toLowerCase()))) {
                                list.add(chatItem);
                            }
                        }
                    }

                    results.values = list;
                    results.count = list.size();
                } else {
                    // Passes the same list object through; publishResults copies its items into
                    // the adapter with addAll.
                    results.values = filteredSmsRecords;
                    results.count = filteredSmsRecords.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A zero count leaves the adapter as applySearchFilter cleared it and only signals
                // the invalidated data set.
                if (results.count > 0) {
                    clear();
                    addAll((List<SmsFragment.ChatRoomItem>)results.values);
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in bindChatService. LocalBroadcastManager does nothing for a
        // receiver that was never registered, as in call mode.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    /**
     * initSearchMode reads the result through get(), and deliverResult does nothing with it.
     */
    private class CallLogLoadTask extends BaseAsyncTask<Void, Void, List<CallLogGroup>> {
        @Override
        protected List<CallLogGroup> doInBackground(Void... params) {
            return queryCallLogs(params);
        }

        protected List<CallLogGroup> queryCallLogs(Void[] params) {
            // Maps a key of remote party plus UTC day start to the group that collects that day's
            // calls with that party.
            Hashtable<String, CallLogGroup> callLogGroupHashtable = new Hashtable();

            // Rows come newest first, so each group receives its calls in descending end-time
            // order.
            String sql = "SELECT * FROM CallLog ORDER BY CALL_END_TIME DESC";
            Cursor cursor = AppDB.rawQuery(sql, new String[0]);
            if (cursor != null && cursor.moveToFirst()) {
                LogUtils.debug("[DianFragment.LoadCallLogTask] cursor.getCount()=" + cursor.getCount());
                do {
                    DBCallLog callLog = new DBCallLog();
                    callLog.load(cursor);
                    String remoteUserId = null;
                    M800Call.M800CallDirection callDirection = callLog.getCallDirection();
                    // Rows with no direction or an empty remote party are skipped. Outgoing calls
                    // use the callee, and every other direction uses the caller.
                    if (callDirection != null) {
                        if (callDirection == M800Call.M800CallDirection.Outgoing) {
                            remoteUserId = callLog.getCallee();
                        } else {
                            remoteUserId = callLog.getCaller();
                        }
                        LogUtils.debug("remoteUserId=" + remoteUserId);
                        if (!TextUtils.isEmpty(remoteUserId)) {

                            // Truncates the end time to midnight UTC; for example an end time of
                            // 1,000,000,000 ms becomes 950,400,000 ms, which is 11 whole days of
                            // 86,400,000 ms.
                            Calendar callTimeUTCCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                            callTimeUTCCalendar.setTimeInMillis(callLog.getCallEndTime());
                            // Reset time to 00:00:00.000 because we use it as a part of map's key
                            callTimeUTCCalendar.set(Calendar.HOUR_OF_DAY, 0);
                            callTimeUTCCalendar.set(Calendar.MINUTE, 0);
                            callTimeUTCCalendar.set(Calendar.SECOND, 0);
                            callTimeUTCCalendar.set(Calendar.MILLISECOND, 0);
                            // A key such as "12345_950400000" puts all calls with number 12345 on
                            // that UTC day into one group.
                            String key = remoteUserId + "_" + callTimeUTCCalendar.getTimeInMillis();

                            LogUtils.debug("key=" + key);

                            CallLogGroup callGroup = null;
                            // The first row for a key creates the group with its remote party, and
                            // later rows with the same key join that group.
                            if (!callLogGroupHashtable.containsKey(key)) {
                                callGroup = new CallLogGroup(remoteUserId);
                                callLogGroupHashtable.put(key, callGroup);
                            } else {
                                callGroup = callLogGroupHashtable.get(key);
                            }

                            LogUtils.debug("callLogGroupHashtable=" + callLogGroupHashtable);
                            // add call log to call group
                            callGroup.addChildItem(callLog);
                            LogUtils.debug("callLogGroup=" + callGroup);
                        }
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }

            // Hashtable iteration order is unspecified, so the groups are collected here and
            // sorted below.
            List<CallLogGroup> updatedData = new ArrayList<>();
            if (callLogGroupHashtable.size() > 0) {
                for (String key : callLogGroupHashtable.keySet()) {
                    updatedData.add(callLogGroupHashtable.get(key));
                }
            }

            LogUtils.debug("updatedData=" + updatedData);

            // Sorts groups newest first by last call end time; with A at 5000 and B at 3000,
            // compare(A, B) returns -1, so A comes first.
            Collections.sort(updatedData, new Comparator() {
                // Sort by last call end time
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareByLastCallEndTime((CallLogGroup)lhs, (CallLogGroup)rhs);
                }

                public int compareByLastCallEndTime(CallLogGroup lhs, CallLogGroup rhs) {
                    long lhsTimestamp = lhs.getLastCallEndTime();
                    long rhsTimestamp = rhs.getLastCallEndTime();
                    // Explicit comparisons return -1, 1 or 0 without subtracting the longs, so no
                    // overflow can arise when they are cast to int.
                    return lhsTimestamp > rhsTimestamp ? -1 : (lhsTimestamp < rhsTimestamp) ? 1 : 0;
                }
            });

            LogUtils.debug("updatedData2=" + updatedData);

            return updatedData;
        }

        @Override
        protected void deliverResult(List<CallLogGroup> callLogGroup) {

        }
    }
}
