/*
 * Screen for picking friends to add to an existing group chat. The current members arrive as the
 * "sortMode" intent extra and seed the selection count. The friend list loads asynchronously and
 * becomes SortModels grouped by an initial letter, sorted, with current members pre-marked.
 * Tapping rows toggles picks, which are mirrored in a horizontal strip. Tapping a strip entry
 * un-picks it. Confirm invites the picked JIDs to the "RoomId" room and registers a listener that
 * closes the screen once that many members have joined; onDestroy unregisters it.
 */
package cn.com.jallatec.xiaoka.communicate.msg;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.base.ResultCallback;
import cn.com.jallatec.xiaoka.communicate.utils.ContactData;
import cn.com.jallatec.xiaoka.communicate.utils.FriendListUtil;
import cn.com.jallatec.xiaoka.domain.SortModel;
import cn.com.jallatec.xiaoka.callback.AppConfig;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.NetworkUtil;
import cn.com.jallatec.xiaoka.util.SortModelComparator;
import cn.com.jallatec.xiaoka.view.SideBar;

import com.elvavo.pinyin.PinyinConverter;
import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.muc.MultiUserChatRoomListener;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager;
import com.m800.sdk.chat.M800ChatRoomError;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;
import com.m800.sdk.contact.IM800Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * * 为群聊添加成员activity
 */
public class AddGroupMemberActivity extends BaseActivity {

    private SortedContactAdapter adapter;
    private AppConfig pinyinHelper;
    private SortModelComparator pinyinComparator;
    private ListView contactListView;
    private TextView titleText;
    private List<SortModel> sortModels;
    private MucSelectAdapter selectedAdapter;
    private TextView finishButton, confirmButton;
    private RecyclerView selectedRecyclerView;
    private List<SortModel> selectedModels;
    private ContactData contactHelper;
    private RoomEventListener roomListener;
    private TextView chooseTip;
    /**
     * Current members plus new picks, so the title shows, for example, "5)" for 3 members and 2
     * picks.
     */
    private int selectedCount;
    private List<SortModel> existingMembers;
    /**
     * Count of onMemberJoined events since the invite, compared against the number of new picks.
     */
    private int joinedCount;
    String roomId;
    private SideBar sideBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_group_member);
        View v = View.inflate(this, R.layout.add_member_top, null);
        setTopTitle(v);

        // Runs before the friend list request because the callback reads existingMembers,
        // pinyinComparator and contactListView.
        initViews();
        FriendListUtil.getJallatecFriendList(true, new ResultCallback<List<IM800Contact>>() {
            @Override
            public void onResult(List<IM800Contact> result) {
                sortModels = buildSortModels(result);

                Collections.sort(sortModels, pinyinComparator);
                for (int i = 0; i < sortModels.size(); i++) {
                    // Each contact is compared by JID with every current member. A match is marked
                    // both selected and clicked, but is not added to selectedModels, so it is
                    // never re-invited.
                    for (int j = 0; j < existingMembers.size(); j++) {
                        //如果sizemodels里的jid等于成员里的jid，设置选中状态为true，点击状态为true
                        if (sortModels.get(i).getIM800Contact().getUserProfile().getJID()
                                .equals(existingMembers.get(j).getJID())) {
                            sortModels.get(i).setSelect(true);
                            sortModels.get(i).setOnClick(true);
                        }
                    }
                }
                adapter = new SortedContactAdapter(AddGroupMemberActivity.this, sortModels,existingMembers);
                contactListView.setAdapter(adapter);
            }
        });
    }

    private void initViews() {
        disableSlideRight();

        contactHelper = new ContactData();
        selectedModels = new ArrayList<>();
        //返回已存在成员的model对象
        existingMembers = (List<SortModel>) getIntent().getSerializableExtra("sortMode");

        // The count starts at the member total, and picks are added on top of it.
        selectedCount = existingMembers.size();

        roomListener = new RoomEventListener();
        selectedRecyclerView = (RecyclerView) findViewById(R.id.create_muc_select);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        selectedRecyclerView.setLayoutManager(mLayoutManager);
        selectedAdapter = new MucSelectAdapter(this, selectedModels);
        selectedAdapter.setOnItemClickListener(new MucSelectAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // Finds the list row with the same JID as the tapped strip entry and clears its
                // clicked flag, so the row's icon resets on the next notify. This uses position
                // before the remove below shifts the indexes.
                for (int i = 0; i < sortModels.size(); i++) {
                    if (selectedModels.get(position).getIM800Contact().getUserProfile().getJID()
                            .equals(sortModels.get(i).getIM800Contact().getUserProfile().getJID())) {
                        sortModels.get(i).setOnClick(false);
                    }
                }
                selectedModels.remove(position);
                selectedCount--;
                titleText.setText("" + selectedCount + ")");
                selectedAdapter.notifyDataSetChanged();
                adapter.notifyDataSetChanged();
            }
        });
        selectedRecyclerView.setAdapter(selectedAdapter);
        finishButton = (TextView) findViewById(R.id.creat_muc_finish);
        finishButton.setOnClickListener(this);
        confirmButton = (TextView) findViewById(R.id.creat_muc);
        confirmButton.setOnClickListener(this);

        titleText = (TextView) findViewById(R.id.chat_top_name);
        titleText.setText("" + selectedCount + ")");

        pinyinHelper = AppConfig.getInstance();
        pinyinComparator = new SortModelComparator();
        sideBar = (SideBar)findViewById(R.id.sidebar2);

        chooseTip= (TextView)findViewById(R.id.tv_chooseTip1);
        sideBar.setTextView(chooseTip);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    contactListView.setSelection(position);
                }
            }
        });
        contactListView = (ListView) findViewById(R.id.rv_carModel1);
        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The icon is set on the tapped view's holder straight away, and
                // notifyDataSetChanged then rebinds every row from the models.
                SortedContactAdapter.ContactViewHolder holder = (SortedContactAdapter.ContactViewHolder) view.getTag();
                SortModel model = sortModels.get(position);
                if (model.isOnClick()) {
                    model.setOnClick(false);
                    holder.selectIcon.setImageResource(R.drawable.shape_default);
                } else {
                    model.setOnClick(true);
                    holder.selectIcon.setImageResource(R.drawable.shape_purple_20);
                }
                adapter.notifyDataSetChanged();
                // The model's new clicked state decides whether it enters or leaves the strip
                // list. The count and title move by one either way.
                if (model.isOnClick()) {
                    selectedModels.add(model);
                    selectedCount++;
                    titleText.setText("" + selectedCount + ")");
                } else {
                    selectedModels.remove(model);
                    selectedCount--;
                    titleText.setText("" + selectedCount + ")");
                }
                selectedAdapter.notifyDataSetChanged();
            }
        });
        contactListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    /**
     * Wraps each contact in a SortModel with nothing selected and the profile name. The first
     * character of the converted name, upper-cased, becomes the sort letter. Anything outside A–Z,
     * or an empty conversion, becomes "#". For example, "zhang" gives "Z", and a conversion
     * starting with "3" gives "#".
     */
    private List<SortModel> buildSortModels(List<IM800Contact> contacts) {
        List<SortModel> sortModels = new ArrayList<>();
        for (int i = 0; i < contacts.size(); i++) {
            SortModel sortModel = new SortModel();
            sortModel.setIM800Contact(contacts.get(i));
            sortModel.setOnClick(false);
            sortModel.setSelect(false);
            sortModel.setName(contacts.get(i).getUserProfile().getName());

            String pinyin = PinyinConverter.convert(contacts.get(i).getUserProfile().getName());
            String sortString = pinyin.isEmpty() ? "#" : pinyin.substring(0, 1).toUpperCase();
            if (sortString.matches("[A-Z]")) {
                sortModel.setSortLetters(sortString.toUpperCase());
            } else {
                sortModel.setSortLetters("#");
            }
            sortModels.add(sortModel);
        }
        return sortModels;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the listener added on confirm, so room events stop reaching a destroyed
        // activity.
        M800SDK.getInstance().getMultiUserChatRoomManager().removeChatRoomListener(roomListener);
    }

    /**
     * Only member joins are acted on. The other room callbacks are left empty.
     */
    private class RoomEventListener implements MultiUserChatRoomListener {

        @Override
        public void onChatRoomCreated(String mucRoomId) {

        }

        @Override
        public void onChatRoomRemoved(String mucRoomId) {

        }

        @Override
        public void onLastUpdateTimeChanged(String mucRoomId, Date messageTime) {

        }

        @Override
        public void onGroupNameChanged(String mucRoomId, String value) {

        }

        @Override
        public void onGroupImageChanged(String mucRoomId) {

        }

        @Override
        public void onGroupThemeChanged(String mucRoomId, String value) {

        }

        @Override
        public void onMemberJoined(String mucRoomId, IM800MultiUserChatRoomParticipant participant) {
            // 所有新成员加入后关闭页面
            joinedCount++;
            // selectedCount minus the member total equals the number of new picks. For example,
            // with 3 members and 2 picks the screen finishes on the 2nd join.
            if (joinedCount == selectedCount - existingMembers.size()) {
                AddGroupMemberActivity.this.finish();
            }
        }

        @Override
        public void onMemberLeft(String mucRoomId, IM800MultiUserChatRoomParticipant participant) {

        }

        @Override
        public void onRoleChanged(String mucRoomId, IM800MultiUserChatRoomParticipant participant) {

        }

        @Override
        public void onCurrentUserLeft(String mucRoomId) {

        }
    }


    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.creat_muc_finish:
                // Leaves without inviting anyone.
                AddGroupMemberActivity.this.finish();
                break;
            case R.id.creat_muc:
                // The button is not re-enabled in this method, so one screen sends at most one
                // invite batch.
                confirmButton.setEnabled(false);

                // The room id comes from the launching intent and is read only at confirm time.
                roomId = getIntent().getStringExtra("RoomId");

                // Only models picked on this screen are invited, because current members were
                // never put in selectedModels.
                String[] invitees = new String[selectedModels.size()];
                for (int i = 0; i < selectedModels.size(); i++) {
                    invitees[i] = selectedModels.get(i).getIM800Contact().getUserProfile().getJID();
                }
                if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {

                    // The listener is registered before the invite is sent, so join events for
                    // this room reach the counter that closes the page.
                    M800SDK.getInstance().getMultiUserChatRoomManager().addChatRoomListener(roomId, roomListener);

                    M800SDK.getInstance().getMultiUserChatRoomManager().inviteMembers(roomId, invitees, new IM800MultiUserChatRoomManager.InviteMembersCallback() {
                        @Override
                        public void complete(String chatRoomId, String[] inviteUserIds) {

                            // Success is only logged. The page closes later, through
                            // onMemberJoined, once every invitee has joined.
                            LogUtils.debug("添加成员成功");

                        }

                        @Override
                        public void error(String chatRoomId, String[] inviteUserIds, M800ChatRoomError m800ChatRoomError, String reason) {

                            // On failure the user sees a toast, and the page stays open with the
                            // confirm button still disabled.
                            Toast.makeText(getApplicationContext(), "添加成员失败", Toast.LENGTH_SHORT).show();

                        }

                    });

                } else {
                    Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
