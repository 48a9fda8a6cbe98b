/*
 * Rows come from the caller's own room list, which the adapter keeps by reference and shrinks
 * itself after a successful leave. Each bind reuses a cached holder, fills name and picture only
 * for multi-user rooms, and asks the SDK's room manager for that room's members and
 * administrators. Deleting runs the base adapter's delete first, then sends the leave request; the
 * local chat room record and the list entry go only in its completion callback.
 */
package cn.com.jallatec.xiaoka.communicate.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseListAdapter;

import com.bumptech.glide.Glide;
import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.IM800ChatRoom;
import com.m800.sdk.chat.M800ChatRoomError;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager;
import com.m800.sdk.chat.muc.MultiUserChatRoom;

import java.util.List;

/**
 * My group chats: each row shows the group's picture, name and member count. Deleting a row from
 * its long-press menu leaves the group.
 */
public class ChatRoomAdapter extends BaseListAdapter {

    private final Context context;
    private final List<IM800ChatRoom> rooms;

    public ChatRoomAdapter(Context context, List<IM800ChatRoom> rooms) {
        this.context = context;
        this.rooms = rooms;
    }

    @Override
    public int getCount() {
        return rooms.size();
    }

    @Override
    public Object getItem(int position) {
        return rooms.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        beforeGetView();
        ViewHolder holder;
        // A fresh row is inflated and its three views are cached in a holder stored as the tag; a
        // recycled row just reads that holder back.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.dian_item, parent, false);
            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.message_header);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.count = (TextView) convertView.findViewById(R.id.lastmsg);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        IM800ChatRoom room = rooms.get(position);
        IM800MultiUserChatRoomManager manager = M800SDK.getInstance().getMultiUserChatRoomManager();
        // Only multi-user rooms set the name and picture; any other room type keeps whatever the
        // recycled row showed before.
        if (room instanceof MultiUserChatRoom) {
            MultiUserChatRoom group = (MultiUserChatRoom) room;
            holder.name.setText(group.getSubject());
            Glide.with(context).load(group.getAvatarFile()).placeholder(R.mipmap.default_group_header)
                    .error(R.mipmap.default_group_header).dontAnimate().into(holder.avatar);
        }
        // The count is members plus administrators, read again on every bind; for example, 5
        // members and 1 administrator show "6人".
        int members = manager.getMembers(room.getRoomId()).size() + manager.getAdministrators(room.getRoomId()).size();
        holder.count.setText(members + "人");
        return convertView;
    }

    @Override
    public void deleteItem(int position) {
        super.deleteItem(position);
        final IM800MultiUserChatRoomManager manager = M800SDK.getInstance().getMultiUserChatRoomManager();
        // The room is taken by position before the request goes out, and the callback removes that
        // object, not an index, so the right room goes even if positions shift meanwhile.
        final IM800ChatRoom room = rooms.get(position);
        // The row goes only once the server accepts the leave; a failed leave keeps it and says why.
        manager.leaveRoom(room.getRoomId(), new IM800MultiUserChatRoomManager.LeaveRoomCallback() {
            @Override
            public void complete(String chatRoomId) {
                // The local chat room record is deleted through the manager before the row leaves
                // the list and the view is refreshed.
                manager.deleteChatRoom(chatRoomId);
                rooms.remove(room);
                notifyDataSetChanged();
            }

            @Override
            public void error(String chatRoomId, M800ChatRoomError error, String reason) {
                // The server's reason text is shown as given; the list and the room stay as they
                // were.
                Toast.makeText(context, reason, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Caches a row's picture, name and count views so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView count;
    }
}
