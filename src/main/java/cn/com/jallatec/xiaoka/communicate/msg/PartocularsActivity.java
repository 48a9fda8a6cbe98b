/*
 * Shows a group chat's details for the room id passed in the intent as "RoomId": its subject,
 * thumbnail, a grid of member profiles, a mute switch, and entries to rename, transfer admin or
 * leave. onCreate runs initViews, which registers a ChatRoomListener and wires the views, then
 * initBaseData, which fills the name, image and member grid. The members list is shared by the
 * profile callbacks, the grid's click handler and the listener, which edits it as people join,
 * leave or change role. The listener is removed in onDestroy, so SDK room events stop reaching
 * these views once the screen is destroyed.
 */
package cn.com.jallatec.xiaoka.communicate.msg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.base.ResultCallback;
import cn.com.jallatec.xiaoka.communicate.constant.M800Keys;
import cn.com.jallatec.xiaoka.communicate.contact.PersonalActivity;
import cn.com.jallatec.xiaoka.communicate.msg.adapter.MemberListAdapter;
import cn.com.jallatec.xiaoka.communicate.utils.FindInfoUtils;
import cn.com.jallatec.xiaoka.communicate.view.ChangeGroupNameActivity;
import cn.com.jallatec.xiaoka.communicate.view.DeleteFriendActivity;
import cn.com.jallatec.xiaoka.communicate.view.TransferAdminActivity;
import cn.com.jallatec.xiaoka.domain.SortModel;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.NetworkUtil;

import com.bumptech.glide.Glide;
import com.kyleduo.switchbutton.SwitchButton;
import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.muc.MultiUserChatRoom;
import com.m800.sdk.chat.muc.MultiUserChatRoomListener;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager;
import com.m800.sdk.chat.M800ChatRoomError;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;
import com.m800.sdk.contact.IM800UserProfile;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 群详细资料页面
 */
public class PartocularsActivity extends BaseActivity {
    private TextView groupNameView;
    private TextView groupNameLabel;
    private TextView creatorNameView;
    private RelativeLayout groupNameLayout;
    private RelativeLayout transferAdminLayout;
    private SwitchButton muteSwitch;
    private GridView memberGrid;
    /**
     * Read from the "RoomId" extra in initViews and passed to every SDK call on this screen; it
     * stays null if the extra is absent.
     */
    private String roomId;
    /**
     * Profiles in the order onResult delivers them; grid positions 0 to size-1 map to these
     * entries, and the two positions after them are the add and remove tiles.
     */
    private List<IM800UserProfile> members;
    private Button finishButton;
    private EditText nameInput;
    private ImageView headImage;
    /**
     * Null until the first full set of profiles has loaded, then replaced with a new adapter on
     * each reload and on each leave event.
     */
    private MemberListAdapter memberAdapter;
    /**
     * Registered for roomId in initViews and removed in onDestroy.
     */
    private ChatRoomListener chatRoomListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.info("PartocularsActivity:onCreate");
        setContentView(R.layout.activity_particulars);
        setTitle2("群资料");
        // Adds this activity to BaseApplication's wait-finish list; the leave button makes the
        // same call again before it opens the delete dialog.
        BaseApplication.getInstance().addWaitFinishActivity(this);
        initViews();
        initBaseData();
    }

    /**
     * Sets the transfer-admin row and the mute switch from the SDK's local room state as it is at
     * this moment; later role changes are handled by the listener.
     */
    private void initViews() {
        roomId = getIntent().getStringExtra("RoomId");
        chatRoomListener = new ChatRoomListener();
        // The listener is attached before any member data is loaded, so join and leave events can
        // already change members while the first profiles are still loading.
        M800SDK.getInstance().getMultiUserChatRoomManager().addChatRoomListener(roomId, chatRoomListener);
        members = new ArrayList<>();
        transferAdminLayout = (RelativeLayout) findViewById(R.id.group_transfer_admin);

        List<IM800MultiUserChatRoomParticipant> adminParticipants = M800SDK.getInstance().getMultiUserChatRoomManager().getAdministrators(roomId);
        // The transfer-admin row is shown only when the user's own JID appears in the list
        // returned by getAdministrators(roomId). Otherwise it keeps the visibility set in the layout.
        for (int i = 0; i < adminParticipants.size(); i++) {
            if (M800SDK.getInstance().getUserJID().equals(adminParticipants.get(i).getMemberId())) {
                transferAdminLayout.setVisibility(View.VISIBLE);
            }
        }
        transferAdminLayout.setOnClickListener(this);
        groupNameLayout = (RelativeLayout) findViewById(R.id.group_name_relative);
        groupNameLayout.setOnClickListener(this);
        groupNameLabel = (TextView) findViewById(R.id.group_name);
        creatorNameView = (TextView) findViewById(R.id.info_creatgroup_name);
        groupNameView = (TextView) findViewById(R.id.info_group_name);
        groupNameView.setOnClickListener(this);
        memberGrid = (GridView) findViewById(R.id.info_man);
        muteSwitch = (SwitchButton) findViewById(R.id.info_switch);
        // The switch is set to the room's current mute mode before its change listener is
        // attached, so this setChecked does not send a request to the SDK.
        boolean isLocked = M800SDK.getInstance().getMultiUserChatRoomManager().isMuteModeEnabled(roomId);
        muteSwitch.setChecked(isLocked);
        headImage = (ImageView) findViewById(R.id.my_info_head);

        muteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOpen) {
                // The mute change is sent only when a network is available. Both SDK callbacks
                // only log, so the switch keeps the position the user chose whatever the outcome.
                if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {

                    muteSwitch.setChecked(isOpen);
                    M800SDK.getInstance().getMultiUserChatRoomManager().setMuteModeEnabled(roomId, isOpen, new IM800MultiUserChatRoomManager.SetMuteModeCallback() {
                                @Override
                                public void complete(String roomId, boolean locked) {
                                    LogUtils.debug("免打扰设置成功");
                                }

                                @Override
                                public void error(String roomId, M800ChatRoomError chatroomError, String message) {
                                    LogUtils.debug("免打扰失败");
                                }
                            });
                } else {
                    Toast.makeText(getApplicationContext(), "网络无连接", Toast.LENGTH_SHORT).show();
                }
            }
        });

        finishButton = (Button) findViewById(R.id.info_finish_group);
        finishButton.setOnClickListener(this);
    }

    /**
     * This must run after initViews, because it relies on roomId, the members list and the
     * views found there.
     */
    private void initBaseData() {
        // getChatRoomById is used without a null check, so the room must already exist in the SDK
        // for roomId.
        MultiUserChatRoom room = M800SDK.getInstance().getMultiUserChatRoomManager().getChatRoomById(roomId);
        String roomName = room.getSubject();
        groupNameView.setText(roomName);
        groupNameLabel.setText(roomName);
        // Glide shows default_header while loading and default_group_header if the thumbnail file
        // cannot be loaded.
        Glide.with(this).load(room.getThumbnailFile()).placeholder(R.mipmap.default_header).error(R.mipmap.default_group_header).dontAnimate().into(headImage);
        final List<IM800MultiUserChatRoomParticipant> participants = M800SDK.getInstance().getMultiUserChatRoomManager()
                .getMembers(roomId);
        // Participants from getAdministrators(roomId) are appended to the getMembers(roomId) list. The grid then counts
        // both groups, and the expected total is the combined size.
        participants.addAll(M800SDK.getInstance().getMultiUserChatRoomManager().getAdministrators(roomId));//将管理员也算上
        // Each non-null profile is appended to members, and the adapter is built only when
        // members.size() reaches participants.size(). For example, with 3 members and 1 admin,
        // participants holds 4 entries and the grid is filled on the fourth non-null profile. A
        // null profile is not counted, so the sizes then never match and this callback does not
        // fill the grid.
        ResultCallback<IM800UserProfile> im800UserProfileResultCallback = new ResultCallback<IM800UserProfile>() {
            @Override
            public void onResult(IM800UserProfile profile) {
                if (profile != null) {
                    members.add(profile);
                    if (participants.size() == members.size()) {
                        memberAdapter = new MemberListAdapter(PartocularsActivity.this, members, roomId);
                        memberGrid.setAdapter(memberAdapter);
                        memberAdapter.notifyDataSetChanged();
                    }
                }
            }
        };
        // One loadProfile call per participant, all sharing the callback above; the grid order
        // follows the order in which onResult is called.
        for (int i = 0; i < participants.size(); i++) {
            FindInfoUtils.loadProfile((participants.get(i)).getMemberId(), im800UserProfileResultCallback);
            LogUtils.debug("getIM800UserProgilepartocul");
        }
        memberGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions past the member entries are the extra tiles. With 5 members, positions
                // 0 to 4 open a profile, 5 opens AddGroupMemberActivity and 6 opens
                // DeleteFriendActivity.
                if (position == members.size() + 1) {
                    Intent remove = new Intent(PartocularsActivity.this, DeleteFriendActivity.class);
                    remove.putExtra("roomid", roomId);
                    startActivity(remove);
                } else if (position == members.size()) {
                    // 添加成员
                    Intent intent = new Intent(PartocularsActivity.this, AddGroupMemberActivity.class);
                    intent.putExtra("RoomId", roomId);
                    // The current members are passed as SortModel entries that carry only the JID,
                    // with both flags false, so the add screen receives who is already in the
                    // room.
                    List<SortModel> sortModels = new ArrayList<>();
                    for (int i = 0; i < members.size(); i++) {
                        SortModel sortModel = new SortModel();
                        sortModel.setJID(members.get(i).getJID());
                        sortModel.setSelect(false);
                        sortModel.setOnClick(false);
                        sortModels.add(sortModel);
                    }
                    intent.putExtra("sortMode", (Serializable) sortModels);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(PartocularsActivity.this, PersonalActivity.class);
                    // The profile handed to PersonalActivity is looked up again through
                    // FindInfoUtils by the member's JID.
                    IM800UserProfile iM800UserProfile = FindInfoUtils.getIM800UserProgile(members.get(position).getJID());
                    intent.putExtra(M800Keys.USER_PROFILE_KEY, iM800UserProfile);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Acts on the view id. The name text opens an inline rename dialog, the name row opens
     * ChangeGroupNameActivity, the transfer row opens TransferAdminActivity, and the finish button
     * opens DeleteChatDialog. Screens opened here get the room id under the lower-case key
     * "roomid", not the "RoomId" key this activity reads.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.info_group_name:
                // The rename layout is inflated with alter_group as its root. The current subject
                // is shown only as a hint, so the field starts empty.
                View inflate = this.getLayoutInflater().inflate(R.layout.alter_group_name,
                        (ViewGroup) findViewById(R.id.alter_group));
                nameInput = (EditText) inflate.findViewById(R.id.alter_group_name);
                String subject = M800SDK.getInstance().getMultiUserChatRoomManager().getChatRoomById(roomId).getSubject();
                nameInput.setHint(subject);
                new AlertDialog.Builder(this).setTitle("修改群名").setView(inflate)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // An empty name, or one made only of spaces, is rejected with a
                                // toast. Both SDK callbacks are empty, so the shown name changes
                                // only when listener onGroupNameChanged(roomId, subject) reports the new subject.
                                String name = nameInput.getText().toString();
                                if (name.isEmpty() || isBlankName(name)) {
                                    Toast.makeText(PartocularsActivity.this, "群名称格式不正确", Toast.LENGTH_SHORT).show();
                                } else {
                                    M800SDK.getInstance().getMultiUserChatRoomManager().changeChatRoomName(roomId, name, new IM800MultiUserChatRoomManager.ChangeChatRoomNameCallback() {
                                        @Override
                                        public void complete(String roomId, String subject) {

                                        }

                                        @Override
                                        public void error(String roomId, String subject, M800ChatRoomError chatroomError, String message) {

                                        }
                                    });
                                }
                            }
                        }).setNegativeButton("取消", null).show();
                break;
            case R.id.group_name_relative:
                Intent groupname = new Intent(this, ChangeGroupNameActivity.class);
                groupname.putExtra("roomid", roomId);
                startActivity(groupname);
                break;
            case R.id.group_transfer_admin:
                Intent transferAdmin = new Intent(this, TransferAdminActivity.class);
                transferAdmin.putExtra("roomid", roomId);
                startActivity(transferAdmin);
                break;
            case R.id.info_finish_group:
                // Without a network only a toast is shown, and no dialog opens.
                if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                    BaseApplication.getInstance().addWaitFinishActivity(this);
                    DeleteChatDialog.showDeleteChatDialog(PartocularsActivity.this, roomId);
                } else {
                    Toast.makeText(getApplicationContext(), "网络无连接", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Counts ' ' characters and returns true when every character is one. "  " gives 2 == 2, true;
     * "a b" gives 1 != 3, false. The empty string gives 0 == 0 and so also returns true. Tabs and
     * other whitespace count as content.
     */
    public boolean isBlankName(String name) {
        char[] chars = name.toCharArray();
        int number = 0;
        for (int j = 0; j < chars.length; j++) {
            if (chars[j] == ' ') {
                number = number + 1;
            }
        }
        if (number == chars.length) {
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After this, SDK room events no longer reach this activity's views.
        M800SDK.getInstance().getMultiUserChatRoomManager().removeChatRoomListener(chatRoomListener);
    }

    /**
     * Only the name, image, membership and role callbacks act; the others are empty.
     */
    private class ChatRoomListener implements MultiUserChatRoomListener {

        @Override
        public void onChatRoomCreated(String roomId) {

        }

        @Override
        public void onChatRoomRemoved(String roomId) {

        }

        @Override
        public void onLastUpdateTimeChanged(String roomId, Date date) {

        }

        @Override
        public void onGroupNameChanged(String roomId, String subject) {
            // Both the value text and the header label show the subject, so both are set.
            groupNameView.setText(subject);
            groupNameLabel.setText(subject);
        }

        @Override
        public void onGroupImageChanged(String roomId) {
            // 更新群头像
            File thumbnailFile = M800SDK.getInstance().getMultiUserChatRoomManager().getChatRoomById(roomId).getThumbnailFile();
            Glide.with(PartocularsActivity.this).load(thumbnailFile).placeholder(R.mipmap.default_header).error(R.mipmap.default_group_header).dontAnimate().into(headImage);

        }

        @Override
        public void onGroupThemeChanged(String roomId, String participantId) {

        }

        @Override
        public void onMemberJoined(String roomId, IM800MultiUserChatRoomParticipant participant) {
            // 被添加
            for (int i = 0; i < members.size(); i++) {
                if (members.get(i).getJID().equals(participant.getMemberId())) {
                    return;
                }
            }
            // The profile is returned directly by FindInfoUtils. The grid is then bound again to
            // the current adapter so that it redraws.
            IM800UserProfile profile = FindInfoUtils.getIM800UserProgile(participant.getMemberId());
            members.add(profile);
            memberGrid.setAdapter(memberAdapter);
        }

        @Override
        public void onMemberLeft(String roomId, IM800MultiUserChatRoomParticipant participant) {
            // 退出群
            for (int i = 0; i < members.size(); i++) {
                if (members.get(i).getJID().equals(participant.getMemberId())) {
                    members.remove(i);
                }
            }
            memberAdapter = null;
            memberGrid.setAdapter(memberAdapter);
            memberAdapter = new MemberListAdapter(PartocularsActivity.this, members, roomId);
            memberGrid.setAdapter(memberAdapter);
            memberAdapter.notifyDataSetChanged();
        }

        @Override
        public void onRoleChanged(final String roomId, IM800MultiUserChatRoomParticipant participant) {
            // Only events about the current user trigger a reload. The transfer row is hidden
            // first and shown again only if the user's JID is still in getAdministrators(roomId).
            if (M800SDK.getInstance().getUserJID().equals(participant.getMemberId())) {
                transferAdminLayout.setVisibility(View.GONE);
                // PartocularsActivity.this.roomId is written out because the roomId parameter
                // hides the field.
                List<IM800MultiUserChatRoomParticipant> adminParticipants = M800SDK.getInstance().getMultiUserChatRoomManager().getAdministrators(PartocularsActivity.this.roomId);
                for (int i = 0; i < adminParticipants.size(); i++) {
                    if (M800SDK.getInstance().getUserJID().equals(adminParticipants.get(i).getMemberId())) {
                        transferAdminLayout.setVisibility(View.VISIBLE);
                    }
                }
                // The grid is then rebuilt from scratch the same way as in initBaseData: members
                // is emptied, members and administrators are combined, and the adapter is created
                // once the count of loaded profiles matches.
                members.clear();
                final List<IM800MultiUserChatRoomParticipant> participants = M800SDK.getInstance().getMultiUserChatRoomManager()
                        .getMembers(PartocularsActivity.this.roomId);
                participants.addAll(M800SDK.getInstance().getMultiUserChatRoomManager().getAdministrators(PartocularsActivity.this.roomId));
                ResultCallback<IM800UserProfile> im800UserProfileResultCallback = new ResultCallback<IM800UserProfile>() {
                    @Override
                    public void onResult(IM800UserProfile profile) {
                        if (profile != null) {
                            members.add(profile);
                            if (participants.size() == members.size()) {
                                memberAdapter = new MemberListAdapter(PartocularsActivity.this, members, PartocularsActivity.this.roomId);
                                memberGrid.setAdapter(memberAdapter);
                                memberAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                };
                for (int i = 0; i < participants.size(); i++) {
                    FindInfoUtils.loadProfile((participants.get(i)).getMemberId(), im800UserProfileResultCallback);
                    LogUtils.debug("getIM800UserProgilepartocul");
                }
            }
        }

        @Override
        public void onCurrentUserLeft(String roomId) {
            // Drops only the current user's own entry and rebuilds the adapter the same way as
            // onMemberLeft, so the other members stay listed.
            for (int i = 0; i < members.size(); i++) {
                if (members.get(i).getJID().equals(M800SDK.getInstance().getUserJID())) {
                    members.remove(i);
                }
            }
            memberAdapter = null;
            memberGrid.setAdapter(memberAdapter);
            memberAdapter = new MemberListAdapter(PartocularsActivity.this, members, roomId);
            memberGrid.setAdapter(memberAdapter);
            memberAdapter.notifyDataSetChanged();

        }
    }

}
