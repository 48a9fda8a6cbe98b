/*
 * Lists chat rooms from the M800 SDK and removes a room in onItemDeleteOk. Deleting first checks
 * whether the current user is a participant; if so it leaves the room and deletes it in the leave
 * callback, otherwise it deletes at once, and in every path the row is removed and the list
 * redrawn. getView fills name and avatar only for MultiUserChatRoom entries, fetching the current
 * room from the manager by id.
 */
package cn.com.jallatec.xiaoka.communicate.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseItemDeleteAdapter;

import com.bumptech.glide.Glide;
import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.IM800ChatRoom;
import com.m800.sdk.chat.M800ChatRoomError;
import com.m800.sdk.chat.muc.MultiUserChatRoom;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;

import java.io.File;
import java.util.List;

public class DianAdapter extends BaseItemDeleteAdapter {

    Context context;
    List<IM800ChatRoom> list;

    public DianAdapter(
            Context context, List<IM800ChatRoom> list) {
        super();

        this.context = context;
        this.list = list;
        // The manager is cached once here and reused by onItemDeleteOk; getView fetches it again
        // from the SDK each time.
        mMultiUserChatRoomManager = M800SDK.getInstance().getMultiUserChatRoomManager();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onItemDeleteOk(final int position) {
        // The base hook runs before anything is removed, while position still points at the same
        // entry.
        super.onItemDeleteOk(position);

        // 要先判断自己是不是room里面的一员，若是，则需要先退出room，再删除，否则直接删除room即可
        mParticipant = mMultiUserChatRoomManager.findParticipant(list.get(position).getRoomId(), M800SDK.getInstance().getUserJID());
        if (mParticipant != null) {  //若自己是room里的一员，则需要先主动退出，再删除
            // Deletion waits for the leave call to finish; position is captured so the callback
            // removes the index it was given.
            mMultiUserChatRoomManager.leaveRoom(list.get(position).getRoomId(), new IM800MultiUserChatRoomManager.LeaveRoomCallback() {
                @Override
                public void complete(String chatRoomId) {
                    mMultiUserChatRoomManager.deleteChatRoom(list.get(position).getRoomId());
                    list.remove(position);
                    notifyDataSetChanged();
                }

                @Override
                public void error(String chatRoomId, M800ChatRoomError m800ChatRoomError, String reason) {

                    // A failed leave still deletes the room and drops the row, so a delete request
                    // removes the item in every path.
                    mMultiUserChatRoomManager.deleteChatRoom(list.get(position).getRoomId());
                    list.remove(position);
                    notifyDataSetChanged();
                }
            });
        } else {    //若非room中的一员，则直接删除即可
            mMultiUserChatRoomManager.deleteChatRoom(list.get(position).getRoomId());
            list.remove(position);
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.dian_item, parent, false);
            holder.pic = (ImageView) convertView.findViewById(R.id.message_header);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.lastmsg = (TextView) convertView.findViewById(R.id.lastmsg);
            holder.messageCount = (TextView) convertView.findViewById(R.id.message_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The unread counter is hidden for every row, and time and last message are not filled
        // here.
        holder.messageCount.setVisibility(View.GONE);

        IM800ChatRoom iChatRoom = list.get(position);

        // Only MultiUserChatRoom entries get a name and avatar; other room types are returned as
        // inflated or recycled.
        if (iChatRoom instanceof MultiUserChatRoom) {
            MultiUserChatRoom iMultiUserChatRoom = (MultiUserChatRoom) iChatRoom;
            String roomID = iMultiUserChatRoom.getRoomId();
            if (roomID != null) {
                // The room is re-read by id from the manager so subject and avatar reflect its
                // current state rather than the list entry.
                mChatRoomById = M800SDK.getInstance().getMultiUserChatRoomManager().getChatRoomById(roomID);
                if (mChatRoomById != null) {
                    String roomName = mChatRoomById.getSubject();

                    //设置群名称
                    if (!TextUtils.isEmpty(roomName)) {
                        holder.name.setText(roomName);
                    } else {
                        // An empty subject clears the text explicitly so a recycled row does not
                        // keep another room's name.
                        holder.name.setText("");
                    }
                    // A missing avatar file falls back to the default group header through the
                    // placeholder and error images.
                    File roomIcon = mChatRoomById.getAvatarFile();
                    //设置群头像
                    Glide.with(context).load(roomIcon).placeholder(R.mipmap.default_group_header)
                            .error(R.mipmap.default_group_header).dontAnimate().into(holder.pic);
                }
            }
        }

        return convertView;
    }

    class ViewHolder {
        ImageView pic; // 头像
        TextView name; // 名字
        TextView time; // 时间
        TextView lastmsg; // 最后一条信息；
        TextView messageCount;  //等待处理的消息的数量
    }

    /**
     * Scratch fields shared across calls: mChatRoomById is overwritten by each getView, and
     * mParticipant by each delete.
     */
    private MultiUserChatRoom mChatRoomById;

    private IM800MultiUserChatRoomManager mMultiUserChatRoomManager;

    private IM800MultiUserChatRoomParticipant mParticipant;
}
