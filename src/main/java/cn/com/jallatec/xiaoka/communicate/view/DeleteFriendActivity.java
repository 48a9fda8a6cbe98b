/*
 * Lets the user pick participants of a multi-user chat room and remove them from it. On creation
 * it builds one SortModel list from the room's members plus every administrator other than the
 * current user. That list is shown in a ListView, and the picked entries are mirrored in a
 * horizontal RecyclerView. Both lists hold the same SortModel instances: each tap toggles a
 * model's click flag and refreshes both adapters so the two views agree. The delete button sends
 * one kick request per selected entry and closes the screen from the success callback of the last
 * one.
 */
package cn.com.jallatec.xiaoka.communicate.view;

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
import cn.com.jallatec.xiaoka.communicate.adapter.DeleteFriendAdapter;
import cn.com.jallatec.xiaoka.communicate.adapter.DeleteFriendSelectAdapter;
import cn.com.jallatec.xiaoka.domain.SortModel;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.NetworkUtil;

import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager;
import com.m800.sdk.chat.M800ChatRoomError;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;

import java.util.ArrayList;
import java.util.List;

public class DeleteFriendActivity extends BaseActivity {
    // 完成
    private TextView finishButton;
    // 删除
    private TextView deleteButton;
    // 联系人列表
    private ListView friendListView;
    // 已选择联系人列表
    private RecyclerView selectedRecyclerView;

    /**
     * sortModels holds every candidate shown in the list; selectedModels holds the subset whose
     * click flag is set, in the order they were picked.
     */
    private ArrayList<SortModel> sortModels;
    private ArrayList<SortModel> selectedModels;

    // 联系人适配器
    private DeleteFriendAdapter listAdapter;
    // 已选择联系人适配器
    private DeleteFriendSelectAdapter selectedAdapter;
    // room
    private String roomId;
    // 参与者
    private List<IM800MultiUserChatRoomParticipant> roomParticipants;

    /**
     * Administrators returned by the SDK for this room; only read while sortModels is being built.
     */
    private List<IM800MultiUserChatRoomParticipant> occupants;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_friend);
        setTopTitle(View.inflate(this, R.layout.delete_friend_top, null));
        initViews();
    }

    /**
     * roomId has to be read from the "roomid" extra before the SDK queries below, because both
     * member lookups are keyed by it.
     */
    private void initViews() {
        roomId = getIntent().getStringExtra("roomid");
        finishButton = (TextView) findViewById(R.id.delete_friend_finish);
        finishButton.setOnClickListener(this);

        deleteButton = (TextView) findViewById(R.id.delete_friend);
        deleteButton.setOnClickListener(this);

        sortModels = new ArrayList<SortModel>();
        // Each member becomes a SortModel carrying only its JID; the click flag starts unset.
        roomParticipants = M800SDK.getInstance().getMultiUserChatRoomManager().getMembers(roomId);
        for (int i = 0; i < roomParticipants.size(); i++) {
            SortModel sortModel = new SortModel();
            sortModel.setJID(roomParticipants.get(i).getMemberId());
            sortModels.add(sortModel);
        }

        // Administrators are appended after the members, except the one whose id equals the
        // logged-in user's JID. For example, admins A and the user give only A, so the user cannot
        // select themselves.
        occupants = M800SDK.getInstance().getMultiUserChatRoomManager().getAdministrators(roomId);
        for (int i = 0; i < occupants.size(); i++) {
            if (!occupants.get(i).getMemberId().equals(M800SDK.getInstance().getUserJID())) {
                SortModel sortModel = new SortModel();
                sortModel.setJID(occupants.get(i).getMemberId());
                sortModels.add(sortModel);
            }
        }

        friendListView = (ListView) findViewById(R.id.delete_friend_listview);
        listAdapter = new DeleteFriendAdapter(this, sortModels);
        friendListView.setAdapter(listAdapter);
        // 已选择列表
        selectedRecyclerView = (RecyclerView) findViewById(R.id.delete_friend_select);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        selectedRecyclerView.setLayoutManager(layoutManager);
        selectedModels = new ArrayList<SortModel>();
        selectedAdapter = new DeleteFriendSelectAdapter(this, selectedModels);
        selectedRecyclerView.setAdapter(selectedAdapter);

        // Tapping a chip in the selected strip clears the flag on every list entry with the same
        // JID. Only then does it drop the chip. The removal must come after the loop, because the
        // loop reads selectedModels.get(position).
        selectedAdapter.setOnItemClickLitener(new DeleteFriendSelectAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                for (int i = 0; i < sortModels.size(); i++) {
                    if (selectedModels.get(position).getJID().equals(sortModels.get(i).getJID())) {
                        sortModels.get(i).setOnClick(false);
                    }
                }
                selectedModels.remove(position);
                selectedAdapter.notifyDataSetChanged();
                listAdapter.notifyDataSetChanged();
            }
        });

        friendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's ViewHolder, stored as the view tag, lets the icon change at once;
                // notifyDataSetChanged then redraws all rows from the flags.
                DeleteFriendAdapter.ViewHolder viewHolder = (DeleteFriendAdapter.ViewHolder) view.getTag();

                SortModel sortModel = sortModels.get(position);
                if (sortModel.isOnClick()) {
                    sortModel.setOnClick(false);
                    viewHolder.mIsSelect.setImageResource(R.drawable.shape_select);
                } else {
                    sortModel.setOnClick(true);
                    viewHolder.mIsSelect.setImageResource(R.drawable.shape_default);
                }
                listAdapter.notifyDataSetChanged();
                // The selection list follows the new flag: the model is added when it became set
                // and removed when it was cleared. The removed object is the same one added
                // earlier.
                if(sortModel.isOnClick()){
                    selectedModels.add(sortModel);
                }else {
                    selectedModels.remove(sortModel);
                }
                selectedAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.delete_friend_finish:
                finish();
                break;
            case R.id.delete_friend:
                if (NetworkUtil.isNetworkConnected(getApplicationContext())) {
                    // Each selected JID gets its own kickMember call. The calls are not awaited
                    // one by one, so n captures the index for its callback.
                    for (int i = 0; i < selectedModels.size(); i++) {
                        final int n = i;
                        M800SDK.getInstance().getMultiUserChatRoomManager()
                                .kickMember(roomId, selectedModels.get(i).getJID(), new IM800MultiUserChatRoomManager.KickMemberCallback() {
                                    @Override
                                    public void complete(String chatRoomId, String userId) {
                                        LogUtils.debug("踢出成功");
                                        // Only the callback for the last index closes the screen.
                                        // With 3 selected, finish runs when index 2 completes,
                                        // whatever happened to 0 and 1.
                                        if (selectedModels.size() == (n + 1)) {
                                            finish();
                                        }
                                    }

                                    @Override
                                    public void error(String chatRoomId, String userId, M800ChatRoomError m800ChatRoomError, String reason) {
                                        // A failure only shows a toast; the screen stays open with
                                        // the selection unchanged.
                                        Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_SHORT).show();
                                    }
                                });
                    }
                } else {
                    // Without a network no request is sent, and the selection is kept.
                    Toast.makeText(getApplicationContext(), "网络无连接", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
