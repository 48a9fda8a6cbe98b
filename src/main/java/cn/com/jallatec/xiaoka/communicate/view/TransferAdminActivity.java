/*
 * Lists the room's members and administrators together, each row marked as the signed-in user or
 * not, and lets one row be picked. Confirm asks the chat room manager to promote the picked
 * participant; only when that succeeds does it demote the current user and close the screen, while
 * a failure keeps the screen and shows a toast. UI work from the SDK callbacks is posted with
 * runOnUiThread.
 */
package cn.com.jallatec.xiaoka.communicate.view;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.communicate.Bean.GroupMemberBean;
import cn.com.jallatec.xiaoka.communicate.adapter.TransferAdminAdapter;

import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.M800ChatRoomError;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the group owner's role to another member of the group (extra "roomid"): the picked member
 * is made an administrator, then the current user steps down to member.
 */
public class TransferAdminActivity extends BaseActivity {

    private String roomId;
    /**
     * Rows in list order; the adapter reads this same list, and the select flag on each entry is
     * the only record of the pick.
     */
    private final ArrayList<GroupMemberBean> members = new ArrayList<>();
    private TransferAdminAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_admin);
        setTitle2("转让群主");
        roomId = getIntent().getStringExtra("roomid");
        IM800MultiUserChatRoomManager manager = M800SDK.getInstance().getMultiUserChatRoomManager();
        String selfJid = M800SDK.getInstance().getUserJID();
        // Copied into a new list, so adding the administrators leaves the list the manager
        // returned unchanged.
        List<IM800MultiUserChatRoomParticipant> participants = new ArrayList<>(manager.getMembers(roomId));
        participants.addAll(manager.getAdministrators(roomId));
        for (IM800MultiUserChatRoomParticipant participant : participants) {
            // The second argument marks the signed-in user's row, compared by member id.
            members.add(new GroupMemberBean(participant, selfJid.equals(participant.getMemberId())));
        }
        adapter = new TransferAdminAdapter(this, members);
        ListView listView = (ListView) findViewById(R.id.transfer_admin_listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for (int i = 0; i < members.size(); i++) {
                    // Clears every other row, so at most one row is selected at a time.
                    members.get(i).setSelect(i == position);
                }
                adapter.notifyDataSetChanged();
            }
        });
        findViewById(R.id.transfer_admin_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() != R.id.transfer_admin_confirm) {
            return;
        }
        GroupMemberBean picked = null;
        // Takes the selected row; the click handler above keeps at most one.
        for (GroupMemberBean member : members) {
            if (member.isSelect()) {
                picked = member;
            }
        }
        // With no pick yet, only a toast is shown and the manager is not called.
        if (picked == null) {
            showToast("请选择新群主");
            return;
        }
        final IM800MultiUserChatRoomManager manager = M800SDK.getInstance().getMultiUserChatRoomManager();
        manager.promoteMember(roomId, picked.getIM800MultiUserChatRoomParticipant().getMemberId(),
                new IM800MultiUserChatRoomManager.PromoteMemberCallback() {
                    @Override
                    public void complete(String chatRoomId, String userId) {
                        // The caller steps down only after the promotion has succeeded, so the
                        // room still has an administrator; the null callback means the outcome of
                        // this step is not reported.
                        manager.demoteAdministrator(chatRoomId, M800SDK.getInstance().getUserJID(), null);
                        // finish touches the activity, so it is posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    }

                    @Override
                    public void error(String chatRoomId, String userId, M800ChatRoomError error, String reason) {
                        // A failed promotion changes nothing and the screen stays open for another
                        // try.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showToast("转让失败");
                            }
                        });
                    }
                });
    }
}
