/*
 * Shows the user's chat rooms in a list and lets voice commands page through it, pick a row or
 * search it by name. createContentView inflates the layout, attaches the adapter, binds
 * AppM800Service and registers a local receiver. From then on, both the service connection and the
 * receiver call refreshChatList, which takes the item list from the service. Voice replies arrive
 * as JSON and are turned into a 1-based row number by parseContactIndex. searchContacts speaks its
 * results and then installs a one-shot reply handler so the user's next answer picks a match.
 * onDestroy undoes the binding and the registration made in createContentView, so it relies on
 * that method having run first.
 */
package cn.com.jallatec.xiaoka.communicate.view.fragment;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseFragment;
import cn.com.jallatec.xiaoka.base.BaseListAdapter;
import cn.com.jallatec.xiaoka.communicate.msg.ChatActivity;
import cn.com.jallatec.xiaoka.communicate.service.AppM800Service;
import cn.com.jallatec.xiaoka.communicate.service.CleanupCallback;
import cn.com.jallatec.xiaoka.communicate.utils.EmojiManager;
import cn.com.jallatec.xiaoka.communicate.view.AiChatActivity;
import cn.com.jallatec.xiaoka.communicate.view.MLoginActivity;
import cn.com.jallatec.xiaoka.domain.ListNumberBean;
import cn.com.jallatec.xiaoka.iflytek.BroadcastPhrases;
import cn.com.jallatec.xiaoka.iflytek.IflytekManager;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrderActivity;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrderHandler;
import cn.com.jallatec.xiaoka.iflytek.MessageStore;
import cn.com.jallatec.xiaoka.iflytek.TextHandler;
import cn.com.jallatec.xiaoka.iflytek.bean.MaskMessage;
import cn.com.jallatec.xiaoka.music.utils.NumberParser;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.LoginUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.IM800ChatRoom;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own item-click listener so that tapping a row goes through onItemClick.
 */
public class SmsFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    //聊天列表
    private ListView chatListView;
    //聊天列表适配器
    private ChatListAdapter adapter;
    //聊天数据列表
    private List<ChatRoomItem> chatItems;
    //关联服务
    private CleanupCallback chatService;
    //M800聊天室管理类
    private IM800MultiUserChatRoomManager multiUserChatRoomManager;
    //关联服务连接
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // The binder is cast to AppM800Service.LocalBinder, which works only because the service
        // runs in this process and hands back its own binder. Notifications are cleared before the
        // list is reloaded, so opening this screen counts as having seen them.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("chat", "onServiceConnected");

            AppM800Service.LocalBinder chatServiceBinder = (AppM800Service.LocalBinder) service;
            chatService = chatServiceBinder.getService();

            chatService.clearChatMessageNotification();
            refreshChatList();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("chat", "onServiceDisconnected");
            // With the reference cleared, refreshChatList does nothing until the service connects
            // again.
            chatService = null;
        }
    };
    /**
     * 布局加载器
     */
    private LayoutInflater layoutInflater;
    /**
     * 聊天列表为空
     */
    private LinearLayout emptyView;

    //广播接收
    private BroadcastReceiver chatListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("com.m800.demo.chat_list_updated")) {
                Log.d("chat", "Received ACTION_CHAT_LIST_UPDATED");
                // LocalBroadcastManager delivers on the main thread, so the list and the empty
                // view can be changed directly here.
                refreshChatList();
            }
        }
    };
    /**
     * 未登录布局
     */
    private LinearLayout notLoginView;
    private Button loginButton;

    /**
     * 页面销毁
     */
    @Override
    public void onDestroy() {
        // Releases the service binding and the receiver set up in createContentView.
        super.onDestroy();
        // Detach Chat service
        getActivity().unbindService(serviceConnection);

        // Unregister receiver
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(chatListReceiver);
    }

    /**
     * 列表item点击事件
     *
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The built-in assistant room is recognised only by this exact id and opens AiChatActivity
        // in a new task instead of the normal chat screen.
        if ("xiaoka@jallatec.m800-api.com(NATIVE)".equals(chatItems.get(position).roomId)) {
            Intent intent = new Intent(getContext(), AiChatActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } else {
            openChat(position);
        }
    }

    /**
     * 进入聊天界面
     *
     * @param position
     */
    private void openChat(int position) {
        ChatRoomItem clickedChatItem = chatItems.get(position);
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtra("RoomID", clickedChatItem.roomId);
        IM800ChatRoom.ChatRoomType type = clickedChatItem.roomType;
        // Turns the room type into the int extra ChatActivity reads: SUC gives 0, MUC gives 1,
        // SYSTEM gives 2, and any other type keeps the default 0.
        int i = 0;
        if (type == IM800ChatRoom.ChatRoomType.SUC) {
            i = 0;
        } else if (type == IM800ChatRoom.ChatRoomType.MUC) {
            i = 1;
        } else if (type == IM800ChatRoom.ChatRoomType.SYSTEM) {
            i = 2;
        }
        intent.putExtra("type", i);
        startActivity(intent);
    }

    /**
     * 初始化视图
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogUtils.debug("SmsFragment");
        // The inflater is saved before delegating to the base class so that createContentView can
        // inflate its layout with it.
        layoutInflater = inflater;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Login is checked again on every resume, so coming back from MLoginActivity after logging
        // in hides the not-logged-in overlay.
        if (!LoginUtil.checkLogin(getContext())){
            notLoginView.setVisibility(View.VISIBLE);
        }else{
            notLoginView.setVisibility(View.GONE);
        }
    }

    /**
     * 创建页面
     */
    @Override
    public View createContentView() {
        // The layout is inflated with no parent, so layout params in its root are not applied
        // against a container here.
        View contentView = layoutInflater.inflate(R.layout.fragment_dian, null);
        notLoginView = (LinearLayout) contentView.findViewById(R.id.communication_not_login);
        if (!LoginUtil.checkLogin(getContext())){
            notLoginView.setVisibility(View.VISIBLE);
        }else{
            notLoginView.setVisibility(View.GONE);
        }
        loginButton = (Button) contentView.findViewById(R.id.communication_go_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), MLoginActivity.class);
                startActivity(intent);
            }
        });
        //获取聊天为空的布局
        emptyView = (LinearLayout) contentView.findViewById(R.id.not_chat);
        //获取聊天列表
        chatListView = (ListView) contentView.findViewById(R.id.Phone_listview);
        //长按事件
        chatListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {
                // Returning true consumes the long press, so the normal item click does not also
                // fire for the same touch.
                adapter.showItemMenu(view, position);
                return true;
            }
        });
        //item点击事件
        chatListView.setOnItemClickListener(this);
        //初始化适配器
        adapter = new ChatListAdapter();
        //添加适配器
        chatListView.setAdapter(adapter);

        // Attach Chat service
        getActivity().bindService(new Intent(getActivity(), AppM800Service.class), serviceConnection, Context.BIND_AUTO_CREATE);

        // Register receiver
        // 注册监听器
        // 应用内部通信组件
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatListReceiver, new IntentFilter("com.m800.demo.chat_list_updated"));
        /**
         * 获取M800聊天室管理
         */
        multiUserChatRoomManager = M800SDK.getInstance().getMultiUserChatRoomManager();
        // BIND_AUTO_CREATE starts the service if it is not running. The list stays empty until
        // onServiceConnected calls refreshChatList.
        return contentView;
    }


    /**
     * 加载数据
     */
    @Override
    public void loadData() {
        setCheckNetStatus(true);
    }

    /**
     * 刷新聊天列表
     */
    private void refreshChatList() {
        // The fragment's list is replaced by the one the service returns, not merged with it. The
        // adapter reads chatItems directly, so notifying it is enough to show the new data.
        if (chatService != null) {
            this.chatItems = chatService.getSmsItems();
            adapter.notifyDataSetChanged();
            if (this.chatItems.size() == 0) {
                //显示聊天为空布局
                emptyView.setVisibility(View.VISIBLE);
            } else {
                //隐藏聊天为空布局
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 设置页面可见
     *
     * @param isVisibleToUser
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Speaks a random phrase only when the page becomes visible and the user is logged in.
        if (isVisibleToUser && LoginUtil.isLoggedIn()) {
            BroadcastPhrases.speak(BroadcastPhrases.randomPhrase(4354));
        }
    }

    /**
     * 列表翻页，direction为0时向上翻一页，否则向下翻一页
     *
     * @param direction
     */
    private void scrollPage(int direction) {
        // A page is the gap between the last and first visible rows. For example, with rows 5 to 9
        // visible, pageSize is 4: going up selects row 1, and going down selects row 10. When the
        // first visible row is 3, which is not above 4, going up selects row 0. When row 0 is
        // already at the top, going up does nothing.
        int lastVisiblePosition = chatListView.getLastVisiblePosition();
        int firstVisiblePosition = chatListView.getFirstVisiblePosition();
        if (direction == 0) {
            if (firstVisiblePosition > 0) {
                int pageSize = lastVisiblePosition - firstVisiblePosition;
                // Clamping to 0 keeps the selection from going negative when less than a full page
                // lies above.
                if (firstVisiblePosition > pageSize) {
                    chatListView.setSelection(firstVisiblePosition - pageSize);
                } else {
                    chatListView.setSelection(0);
                }
            }
        } else if (lastVisiblePosition < chatItems.size()) {
            // Going down puts the row just after the last visible one at the top of the list.
            chatListView.setSelection(lastVisiblePosition + 1);
        }
    }

    /**
     * 向下翻页
     */
    public void nextPage() {
        scrollPage(1);
    }

    /**
     * 向上翻页
     */
    public void previousPage() {
        scrollPage(0);
    }

    /**
     * 滚动到列表顶部
     */
    public void scrollToTop() {
        chatListView.setSelection(0);
    }

    /**
     * 滚动到列表底部
     */
    public void scrollToBottom() {
        // Selecting the final index brings the last row into view.
        chatListView.setSelection(chatItems.size() - 1);
    }

    /**
     * 根据语音指令中的序号进入聊天
     *
     * @param mOrderContent
     */
    public void openChatByOrder(String mOrderContent) {
        // The spoken number is 1-based and counts from the first visible row. For example, with
        // row 3 at the top, saying "2" gives index 5, which passes the check against the list size
        // and opens position 4, the second row on screen.
        if (mOrderContent != null && !"".equals(mOrderContent)) {
            LogUtils.debug("AlbumActivity mOrderContent " + mOrderContent);
            int index = parseContactIndex(mOrderContent);
            // A parse result of -1 is rejected. The size check is done before the offset is added
            // to index.
            if (index != -1 && index + chatListView.getFirstVisiblePosition() <= chatItems.size()) {
                index = index + chatListView.getFirstVisiblePosition();
                openChat(index - 1);
            }
        }
    }

    /**
     * 搜索联系人
     *
     * @param name
     */
    public void searchContacts(String name) {
        // A row matches when its display name contains the query as a substring. Each match is
        // also posted to MessageStore as an AI message, so the user sees the candidates listed.
        final List<ChatRoomItem> matchedItems = new ArrayList<>();
        for (int i = 0; i < chatItems.size(); i++) {
            if (name != null && chatItems.get(i).displayName != null && chatItems.get(i).displayName.contains(name)) {
                MessageStore.getInstance().addMessage(new MaskMessage(chatItems.get(i).displayName, MaskMessage.UserType.AI));
                matchedItems.add(chatItems.get(i));
            }
        }
        LogUtils.error("smsfragment+一共为您查到");
        if (matchedItems.size() == 0) {
            // With no match, a "not found" prompt is spoken. It uses a fixed wording when name is
            // null.
            MessageStore.getInstance().addMessageAndSpeak(new MaskMessage("没有找到" + (name == null ? "您说" : name) + "的联系人,请再说一次", MaskMessage.UserType.AI), true);
        } else {
            // The reply handler is installed only from the TTS callback, whatever status code it
            // reports, so a reply is handled only once the prompt has been spoken.
            BroadcastPhrases.speakWithCallback("一共为您查到" + matchedItems.size() + "个" + name + ",请说出您需要给第几个发消息", new IflytekManager.TtsCallback() {
                @Override
                public void onStatus(int code) {
                    LogUtils.error("smsfragment+success code=" + code);
                    HashMap<Integer, TextHandler> map = new HashMap<>();
                    map.put(6101, new TextHandler() {
                        @Override
                        public void handle(String mOrderContent) {
                            // The handler removes itself before it parses anything, so only the
                            // first reply after the prompt is routed here, even if that reply
                            // holds no usable number.
                            IflytekOrderHandler.getInstance().replyCallbacks.remove(Integer.valueOf(6101));
                            int index = parseContactIndex(mOrderContent);
                            // The number is a 1-based index into the matches, not into the whole
                            // list. Saying "2" opens matchedItems.get(1). Values of 0 and -1 are
                            // rejected.
                            if (index > 0 && matchedItems.size() >= index) {
                                Intent intent = new Intent(getActivity(),
                                        ChatActivity.class);
                                intent.putExtra("RoomID", matchedItems.get(index - 1).roomId);
                                // Here the room type comes from the room id: ids containing the
                                // m800 domain are sent as 0 and all others as 1.
                                intent.putExtra("type", (matchedItems.get(index - 1).roomId.contains("@jallatec.m800-api.com") ? 0 : 1));
                                // NEW_TASK is added because the handler may run while this
                                // fragment's activity is not the one in front.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        }
                    });
                    IflytekOrderHandler.getInstance().addReplyCallbacks(map);
                    IflytekOrderActivity.orderAdapter.refresh();
                }
            });
        }
        LogUtils.error("smsfragment+结束");
    }

    /**
     * 获取进入聊天的序号
     *
     * @param mOrderContent
     * @return
     */
    public int parseContactIndex(String mOrderContent) {
        // Returns -1 for null or empty input, or a reply without a number slot. Otherwise it
        // returns the parser's result, which may also be -1.
        if (mOrderContent != null && !"".equals(mOrderContent)) {
            Gson gson = new Gson();
            // Malformed JSON makes Gson throw JsonSyntaxException, which is not caught here. Valid
            // JSON without the expected nesting falls through to the null checks below.
            ListNumberBean signUpBean = gson.fromJson(mOrderContent, ListNumberBean.class);
            // Each level of the nested reply is checked in order, because any of them may be
            // missing from a reply of a different kind.
            if (signUpBean == null || signUpBean.getSemantic() == null || signUpBean.getSemantic().getSlots() == null
                    || signUpBean.getSemantic().getSlots().getParam() == null
                    || signUpBean.getSemantic().getSlots().getParam().getNumber() == null) {
                return -1;
            }
            String number = signUpBean.getSemantic().getSlots().getParam().getNumber();
            int index = NumberParser.parseNumber(number);
            return index;
        }
        return -1;
    }

    /**
     * 聊天列表适配器
     */
    private class ChatListAdapter extends BaseListAdapter {


        @Override
        public int getCount() {
            // chatItems is null until the service first connects, so the count falls back to 0.
            return chatItems != null ? chatItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            if (chatItems == null || chatItems.size() == 0) {
                return null;
            }
            return chatItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids are not stable across refreshes.
            return position;
        }

        @Override
        public void deleteItem(int position) {
            super.deleteItem(position);
            // The room id is read before the entry is removed on the next line. The room is
            // deleted through the multi-user chat manager and then removed from the list the
            // adapter shows.
            multiUserChatRoomManager.deleteChatRoom(chatItems.get(position).roomId);
            chatItems.remove(position);
            adapter.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            ChatRoomItem chatItem = (ChatRoomItem) getItem(position);
            // This is the view-holder pattern: lookups run only when a row view is first created,
            // and recycled views reuse the holder stored in their tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.message_item, parent, false);
                viewHolder.headerView = (ImageView) convertView.findViewById(R.id.message_header);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
                viewHolder.lastMsgView = (TextView) convertView.findViewById(R.id.lastmsg);
                viewHolder.timeView = (TextView) convertView.findViewById(R.id.time);
                viewHolder.countView = (TextView) convertView.findViewById(R.id.message_count);
                convertView.setTag(viewHolder);
            } else
                viewHolder = (ViewHolder) convertView.getTag();
            // The avatar depends on the room type. The assistant room and system rooms use bundled
            // images. Other one-to-one rooms and group rooms load iconUrl from disk cache or
            // network, with a different fallback image for each.
            if (IM800ChatRoom.ChatRoomType.SUC.equals(chatItem.roomType)) {
                if ("xiaoka@jallatec.m800-api.com(NATIVE)".equals(chatItem.roomId)) {
                    Glide.with(getActivity()).load(R.mipmap.chat_xiaoka).into(viewHolder.headerView);
                } else {
                    Glide.with(getActivity()).load(chatItem.iconUrl).diskCacheStrategy(DiskCacheStrategy.ALL).error(R.mipmap.default_header).dontAnimate().into(viewHolder.headerView);

                }
            } else if (IM800ChatRoom.ChatRoomType.MUC.equals(chatItem.roomType)) {
                Glide.with(getActivity()).load(chatItem.iconUrl).diskCacheStrategy(DiskCacheStrategy.ALL).error(R.mipmap.default_group_header).dontAnimate().into(viewHolder.headerView);
            } else if (IM800ChatRoom.ChatRoomType.SYSTEM.equals(chatItem.roomType)) {
                Glide.with(getActivity()).load(R.mipmap.logo_image).into(viewHolder.headerView);
            }
            // A missing display name falls back to a fixed label for the assistant room. Other
            // rooms get null text, which blanks any name left over from a recycled view.
            if (chatItem.displayName != null) {
                viewHolder.nameView.setText(chatItem.displayName);
            } else {
                if ("xiaoka@jallatec.m800-api.com(NATIVE)".equals(chatItem.roomId)) {
                    viewHolder.nameView.setText("小咖");
                } else {
                    viewHolder.nameView.setText(null);
                }
            }
            // The assistant room never shows a last-message preview. For other rooms, the summary
            // is run through EmojiManager so that emoji codes show as images.
            if (!TextUtils.isEmpty(chatItem.lastMessageSummary)) {
                if (chatItem.roomId.equals("xiaoka@jallatec.m800-api.com(NATIVE)")) {
                    viewHolder.lastMsgView.setText("");
                } else {
                    String emojiText = chatItem.lastMessageSummary;
                    try {
                        SpannableString sp = EmojiManager.getInstance().buildExpressionText(getActivity(), emojiText);
                        viewHolder.lastMsgView.setText(sp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                viewHolder.lastMsgView.setText("");
            }
            viewHolder.timeView.setText(chatItem.lastUpdateText);
            // Badge rule: counts below 1 hide it, 1 to 99 are shown as the number, and 100 or more
            // is shown as "99+". For example, 150 shows "99+".
            if (chatItem.unreadCount < 1) {
                viewHolder.countView.setVisibility(View.GONE);
            } else {
                if (chatItem.unreadCount < 100) {
                    viewHolder.countView.setVisibility(View.VISIBLE);
                    viewHolder.countView.setText(String.valueOf(chatItem.unreadCount));
                } else {
                    viewHolder.countView.setVisibility(View.VISIBLE);
                    viewHolder.countView.setText("99+");
                }
            }
            return convertView;
        }

        /**
         * Holds the row's child views so that getView does not look them up again for recycled
         * rows.
         */
        private class ViewHolder {

            private ImageView headerView;
            private TextView nameView;
            private TextView lastMsgView;
            private TextView timeView;
            private TextView countView;
        }
    }

    /**
     * item实体类
     */
    public static class ChatRoomItem {
        /**
         * The room id is the key passed to ChatActivity and deleteChatRoom. It is also compared
         * against the assistant room's id to special-case that row.
         */
        public String roomId;
        /**
         * The room type chooses the avatar in getView and the type extra in openChat.
         */
        public IM800ChatRoom.ChatRoomType roomType;
        public String displayName;
        public String iconUrl;
        /**
         * This preformatted text is shown as-is in the time column.
         */
        public String lastUpdateText;
        public Date lastUpdateTime;
        /**
         * The unread count drives the badge, which is capped at "99+".
         */
        public int unreadCount;
        public boolean hasLeft;
        public IM800ChatMessage lastMessage;
        public String lastMessageSummary;
    }
}
