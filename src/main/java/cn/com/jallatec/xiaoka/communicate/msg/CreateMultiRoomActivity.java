/*
 * Lets the user pick contacts and start a conversation: one picked contact opens a direct chat,
 * and two or more create a multi-user chat room. Contacts from the friend-list callback become
 * SortModel entries with a sort letter and are sorted, and each tap on a row toggles it in and out
 * of selectedModels, which the horizontal strip shows and lets the user remove from again.
 * selectedCount tracks the picked people plus the user and is shown in the title. The activity
 * listens for room events from onCreate until onDestroy, keeps the new room's id from the create
 * callback, and counts that room's participant events to know when to open the chat screen.
 */
package cn.com.jallatec.xiaoka.communicate.msg;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.base.ResultCallback;
import cn.com.jallatec.xiaoka.communicate.utils.MsgUtil;
import cn.com.jallatec.xiaoka.communicate.utils.FriendListUtil;
import cn.com.jallatec.xiaoka.communicate.view.MessageHelper;
import cn.com.jallatec.xiaoka.domain.SortModel;
import cn.com.jallatec.xiaoka.callback.AppConfig;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.NetworkUtil;
import cn.com.jallatec.xiaoka.util.SortModelComparator;
import cn.com.jallatec.xiaoka.view.loadingpage.LoadingPageManager;

import com.bumptech.glide.Glide;
import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.muc.MultiUserChatRoomListener;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager;
import com.m800.sdk.chat.M800ChatRoomError;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;
import com.m800.sdk.contact.IM800Contact;
import com.m800.sdk.contact.IM800UserProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 多人聊天
 *
 */
public class CreateMultiRoomActivity extends BaseActivity implements MultiUserChatRoomListener {
    /**
     * Vertical, letter-sorted list of all contacts; its rows read each entry's onClick flag, so it
     * is refreshed after every toggle.
     */
    private SortedContactAdapter contactAdapter;
    /**
     * Horizontal strip showing selectedModels in selection order; tapping an entry deselects it.
     */
    private MucSelectAdapter selectedAdapter;
    private TextView tipText, finishButton, createButton, titleText,myNameText;
    /**
     * contacts stays null until the friend-list callback fills it, and both click handlers index
     * into it; selectedModels holds the same SortModel objects found in contacts, so a removal by
     * object matches by identity.
     */
    private List<SortModel> contacts, selectedModels;
    private ListView contactListView;
    private AppConfig appConfig;
    private SortModelComparator pinyinComparator;
    private ImageView myHeaderImage;
    private cn.com.jallatec.xiaoka.communicate.view.MessageHelper tipToast;
    /**
     * Both counts start at 1 to include the current user. Selecting 3 contacts makes selectedCount
     * 4; joinedCount then reaches 4 on the new room's third participant event, which opens the room.
     */
    private int selectedCount = 1,joinedCount = 1;
    /**
     * Set only by ChatRoomCreateCallback.complete; until then no participant event can match it.
     */
    private String newRoomId;
    private RecyclerView selectedList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch_chat);
        // Registered before any room is created so that participant events for the new room reach
        // onMemberJoined.
        M800SDK.getInstance().getMultiUserChatRoomManager().addChatRoomListener(this);
        setTopTitle(View.inflate(this, R.layout.create_muc_top, null));
        initViews();
        // The contact list is filled asynchronously, and it stays empty until onResult runs.
        cn.com.jallatec.xiaoka.communicate.utils.FriendListUtil.getJallatecFriendList(true, new cn.com.jallatec.xiaoka.base.ResultCallback<List<IM800Contact>>() {
            @Override
            public void onResult(List<IM800Contact> contacts1) {
                // Contacts whose profile or pinyin name is null are dropped here, so contacts can
                // be shorter than the list passed in.
                contacts = convertToSortModels(contacts1);
                // 根据a-z进行排序
                Collections.sort(contacts, pinyinComparator);
                // The adapter gets the same list object that the click handlers toggle, so flag
                // changes show after notifyDataSetChanged.
                contactAdapter = new SortedContactAdapter(CreateMultiRoomActivity.this, contacts, null);
                contactListView.setAdapter(contactAdapter);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the SDK would keep calling a destroyed activity on later room events.
        M800SDK.getInstance().getMultiUserChatRoomManager().removeChatRoomListener(this);
    }

    private void initViews() {
        disableSlideRight();
        tipToast = MessageHelper.getInstance();
        selectedModels = new ArrayList<>();
        myHeaderImage = (ImageView) findViewById(R.id.my_header);
        myNameText = (TextView) findViewById(R.id.my_name);
        myNameText.setText(M800SDK.getInstance().getAccountManager().getUserId());
        Glide.with(this).load(M800SDK.getInstance().getAccountManager().getProfileImageUrl()).placeholder(R.mipmap.default_header).error(R.mipmap.default_header).dontAnimate().into(myHeaderImage);
        selectedList = (RecyclerView) findViewById(R.id.create_muc_select);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        selectedList.setLayoutManager(layoutManager);
        // The adapter shares selectedModels, so each add or remove elsewhere needs only a
        // notifyDataSetChanged on it.
        selectedAdapter = new MucSelectAdapter(this, selectedModels);
        selectedAdapter.setOnItemClickListener(new MucSelectAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Clears the selection flag on every contact with the same JID as the removed
                // entry, so its row in the full list shows as unselected again; this must run
                // before remove(position) because it reads that entry.
                for (int i=0; i<contacts.size(); i++) {
                    if (selectedModels.get(position).getIM800Contact().getUserProfile().getJID().equals( contacts.get(i).getIM800Contact().getUserProfile().getJID())) {
                        contacts.get(i).setOnClick(false);
                    }
                }
                // Removing by position keeps this list, selectedCount and the title in step: for
                // example, with 2 contacts picked the title goes from (3) to (2).
                selectedModels.remove(position);
                selectedCount--;
                titleText.setText("发起聊天(" + selectedCount + ")");
                selectedAdapter.notifyDataSetChanged();
                contactAdapter.notifyDataSetChanged();
            }
        });
        selectedList.setAdapter(selectedAdapter);

        finishButton = (TextView) findViewById(R.id.creat_muc_finish);
        finishButton.setOnClickListener(this);
        createButton = (TextView) findViewById(R.id.creat_muc);
        createButton.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.chat_top_name);

        appConfig = AppConfig.getInstance();
        pinyinComparator = new SortModelComparator();
        tipText = (TextView) findViewById(R.id.tv_chooseTip1);
        contactListView = (ListView) findViewById(R.id.rv_carModel1);
        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row view carries its holder as a tag, so the icon can change at once before
                // the adapter redraws.
                SortedContactAdapter.ContactViewHolder viewHolder = (SortedContactAdapter.ContactViewHolder) view.getTag();
                final SortModel item = contacts.get(position);
                if (item.isOnClick()) {
                    item.setOnClick(false);
                    viewHolder.selectIcon.setImageResource(R.drawable.shape_purple_20);
                } else {
                    item.setOnClick(true);
                    viewHolder.selectIcon.setImageResource(R.drawable.shape_default);
                }
                contactAdapter.notifyDataSetChanged();
                // The flag just set decides whether the item joins or leaves selectedModels and
                // whether selectedCount goes up or down by one.
                if (item.isOnClick()) {
                    selectedModels.add(item);
                    selectedCount++;
                    titleText.setText("发起聊天(" + selectedCount + ")");
                } else {
                    selectedModels.remove(item);
                    selectedCount--;
                    titleText.setText("发起聊天(" + selectedCount + ")");
                }
                selectedAdapter.notifyDataSetChanged();
            }
        });
        contactListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    /**
     * Builds one SortModel per contact, all starting unselected, with the sort letter taken from
     * the pinyin name: a pinyin of "zhang" gives "Z", and a first character outside A to Z, such
     * as "1", gives "#".
     */
    private List<SortModel> convertToSortModels(final List<IM800Contact> contacts) {
        List<SortModel> SortModels = new ArrayList<SortModel>();

        for (int i = 0; i < contacts.size(); i++) {
            SortModel SortModel = new SortModel();
            SortModel.setIM800Contact(contacts.get(i));
            SortModel.setOnClick(false);
            SortModel.setSelect(false);
            String pinyin = null;
            IM800UserProfile profile = contacts.get(i).getUserProfile();
            if (profile != null) {
                SortModel.setName(profile.getName());
                pinyin = profile.getPinYinName();
            }
            // A contact without pinyin is skipped, so it never appears in the list and cannot be
            // selected.
            if (pinyin == null) {
                continue;
            }
            String sortString;

            // Any exception from taking the first letter is logged and the entry still gets "#",
            // so one bad name does not stop the conversion.
            try {
                sortString = pinyin.substring(0, 1).toUpperCase();
                if (sortString.matches("[A-Z]")) {
                    SortModel.setSortLetters(sortString.toUpperCase());
                } else {
                    SortModel.setSortLetters("#");
                }
            } catch (Exception e) {
                LogUtils.logException(e);
                SortModel.setSortLetters("#");
            }
            SortModels.add(SortModel);
        }
        return SortModels;
    }

    /**
     * This handler hides the loading page, keeps the new room's id, and on failure shows a message.
     * The room is opened from the participant handler once joinedCount reaches selectedCount.
     */
    public class ChatRoomCreateCallback implements IM800MultiUserChatRoomManager.CreateMultiUserChatRoomCallback {
        @Override
        public void complete(String tempRoomId, String name, String[] userIds) {
            // Stored so that onMemberJoined can tell this room's events from those of other rooms.
            newRoomId = tempRoomId;
            LoadingPageManager.getInstance().dismiss();
            LogUtils.debug("[CreateMultiRoomActivity.MUCCallBack.complete] 创建群组聊天完成，s=" + tempRoomId + ", s1=" + name + ", strings=" + userIds);
        }

        @Override
        public void error(String name, String[] userIds, M800ChatRoomError m800ChatRoomError, String reason) {
            // On failure the loading page is hidden and the user stays on this screen with the
            // selection kept, so they can try again.
            LoadingPageManager.getInstance().dismiss();
            tipToast.showMessage(getApplicationContext(), (ViewGroup) findViewById(R.id.message_layout), "创建失败!");
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.creat_muc_finish:
                finish();
                break;

            case R.id.creat_muc:
                // The room name and the invite list are built before the network and count checks,
                // even if they are not used.
                String roomName = new String();
                // Holds one JID per picked contact, in the same order as selectedModels.
                String[] buddyToInvite = new String[selectedModels.size()];
                // The name lists the user's id and then each picked contact's name, separated by
                // "、": with user "me" and contacts A and B it becomes "me、A、B", and the last name
                // gets no separator.
                roomName += M800SDK.getInstance().getAccountManager().getUserId()+"、";
                for (int i = 0; i < selectedModels.size(); i++) {
                    String name = selectedModels.get(i).getIM800Contact().getUserProfile().getName();
                    if (i < selectedModels.size() - 1) {
                        roomName += name + "、";
                    } else if (i == selectedModels.size() - 1) {
                        roomName += name;
                    }
                    buddyToInvite[i] = selectedModels.get(i).getIM800Contact().getUserProfile().getJID();
                }
                if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                    if (selectedModels.isEmpty()) {
                        Toast.makeText(getApplicationContext(), "请选择联系人", Toast.LENGTH_SHORT).show();
                    } else if (selectedModels.size() == 1) {
                        cn.com.jallatec.xiaoka.communicate.utils.MsgUtil.chat(this, selectedModels.get(0).getIM800Contact().getUserProfile().getJID());
                        finish();
                    } else {
                        // Two or more contacts create a room; the result arrives later in
                        // ChatRoomCreateCallback, and opening the chat waits for participant
                        // events in onMemberJoined.
                        M800SDK.getInstance().getMultiUserChatRoomManager().createChatRoom(roomName, buddyToInvite, new CreateMultiRoomActivity.ChatRoomCreateCallback());
                        LogUtils.debug("CreateMultiRoomActivitycreateChatRoom" + selectedModels.size());
                        // The loading page stays up until the create callback dismisses it, on
                        // success or on error.
                        LoadingPageManager.getInstance().show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "网络无连接", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * The listener methods below do nothing here; only onMemberJoined is used, to open the new
     * room.
     */
    @Override
    public void onChatRoomCreated(String roomID) {

    }

    @Override
    public void onChatRoomRemoved(String roomID) {

    }

    @Override
    public void onLastUpdateTimeChanged(String roomID, Date date) {

    }

    @Override
    public void onGroupNameChanged(String roomID, String newSubject) {

    }

    @Override
    public void onGroupImageChanged(String roomID) {

    }

    @Override
    public void onGroupThemeChanged(String roomID, String oldJID) {

    }

    @Override
    public void onMemberJoined(String roomID, IM800MultiUserChatRoomParticipant newParticipant) {
        // Each participant event of the new room adds one; other rooms' events are ignored. The
        // chat screen opens only when the count equals selectedCount, and any later events do nothing.
        if (!roomID.equals(newRoomId)) {
            return;
        }
        joinedCount++;
        if (joinedCount == selectedCount) {
            // type 1 and the room id tell ChatActivity which room to show, and finish removes this
            // screen from the back stack.
            Intent startChatIntent = new Intent(this, ChatActivity.class);
            startChatIntent.putExtra("type", 1);
            startChatIntent.putExtra("RoomID", roomID);
            startChatIntent.putExtra("changeicon", "changeicon");
            startActivity(startChatIntent);
            finish();
        }
    }

    @Override
    public void onMemberLeft(String roomID, IM800MultiUserChatRoomParticipant leftParticipant) {

    }

    @Override
    public void onRoleChanged(String roomID, IM800MultiUserChatRoomParticipant changedParticipant) {

    }

    @Override
    public void onCurrentUserLeft(String roomID) {

    }
}
