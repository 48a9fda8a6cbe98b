package cn.com.jallatec.xiaoka.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.com.jallatec.xiaoka.communicate.utils.ChatRoomBubble;
import cn.com.jallatec.xiaoka.domain.ChatMsgEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat screen's message list: each row is the bubble that fits its message's content type
 * and direction.
 */
public class ChatAdapter extends BaseAdapter {

    /** A bubble's main action (an image bubble opens the gallery at its position). */
    public interface OnBubbleActionListener {
        void onBubbleAction(int position);
    }

    /** A bubble's message was deleted; the row at the position leaves the list. */
    public interface OnBubbleClickListener {
        void onBubbleClick(int position);
    }

    private final Context context;
    private final OnBubbleActionListener actionListener;
    private final OnBubbleClickListener clickListener;
    private final String sessionId;
    private final List<ChatMsgEntity> messages = new ArrayList<>();

    public ChatAdapter(Context context, OnBubbleActionListener actionListener,
                       OnBubbleClickListener clickListener, String sessionId) {
        this.context = context;
        this.actionListener = actionListener;
        this.clickListener = clickListener;
        this.sessionId = sessionId;
    }

    /** Appends a message; the caller refreshes the list. */
    public void add(ChatMsgEntity entity) {
        messages.add(entity);
    }

    public void remove(ChatMsgEntity entity) {
        messages.remove(entity);
        notifyDataSetChanged();
    }

    public ChatMsgEntity getMessage(int position) {
        return messages.get(position);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return ChatRoomBubble.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return bubble(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bubble(position).getView(convertView, parent);
    }

    private ChatRoomBubble bubble(int position) {
        return ChatRoomBubble.createBubble(context, sessionId, messages.get(position), actionListener,
                clickListener, position);
    }
}
