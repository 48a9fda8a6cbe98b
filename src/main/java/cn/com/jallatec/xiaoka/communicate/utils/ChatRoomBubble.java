/*
 * Base for chat list bubbles: createBubble picks a concrete bubble from the message's content
 * type, and each bubble turns its kind and direction into a list view type. getView follows the
 * recycled-view pattern, building the view and its holder through createView and createHolder only
 * when no view is passed in, then always calling bindHolder to fill it. Subclasses supply the four
 * abstract steps, and getViewTypeCount tells the adapter how many view types this numbering can
 * produce.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.com.jallatec.xiaoka.adapter.ChatAdapter;
import cn.com.jallatec.xiaoka.domain.ChatMsgEntity;

import com.m800.sdk.chat.IM800ChatMessage;

public abstract class ChatRoomBubble {

    /**
     * Ordinals feed the view type numbers, so reordering or inserting values renumbers every view
     * type; getViewTypeCount grows with each value added.
     */
    protected enum BubbleType {
        Text, Image, Audio, GroupChatInfo, Ephemeral, Location, Video, Json
    }

    protected IM800ChatMessage.Direction direction;
    protected IM800ChatMessage message;
    protected Context context;
    protected int viewType;

    /**
     * getBubbleType is called here, before the subclass constructor body runs, so it must return a
     * constant and not read subclass fields.
     */
    protected ChatRoomBubble(Context context, IM800ChatMessage message) {
        this.message = message;
        this.context = context;

        this.direction = message.getDirection();
        // Each bubble type has two view types: incoming and outgoing
        int baseViewType = getBubbleType().ordinal() * 2;
        // Any direction other than Incoming takes the odd slot: Image, ordinal 1, gives 2 incoming
        // and 3 outgoing; Json, ordinal 7, gives 14 and 15.
        this.viewType = baseViewType
                + (direction == IM800ChatMessage.Direction.Incoming ? 0 : 1);
    }

    /**
     * Each group chat system type builds a GroupInfoBubble from the raw message alone, with no
     * listeners or tip flag; only ImageBubble receives the action listener, and any content type
     * not listed falls back to a TextBubble.
     */
    public static ChatRoomBubble createBubble(Context context, String userId, ChatMsgEntity messageEntity, ChatAdapter.OnBubbleActionListener onBubbleActionListener, ChatAdapter.OnBubbleClickListener onBubbleClickListener, int groupTipRowShow) {
        IM800ChatMessage.ContentType type = messageEntity.getIM800ChatMessage().getContentType();

        switch (type) {
            case Audio:
                return new AudioBubble(context, messageEntity, onBubbleClickListener, groupTipRowShow);

            case Text:
                return new TextBubble(context, userId, messageEntity, onBubbleClickListener, groupTipRowShow);

            case Video:
                return new ChatVideoBubble(context, messageEntity, onBubbleClickListener, groupTipRowShow);

            case Image:
                return new ImageBubble(context, messageEntity, onBubbleActionListener, onBubbleClickListener, groupTipRowShow);

            case Location:
                return new LocationBubble(context, messageEntity, onBubbleClickListener, groupTipRowShow);

            case Ephemeral:
                return new EphemeralBubble(context, messageEntity, onBubbleClickListener, groupTipRowShow);

            case Json:
                return new JsonBubble(context, messageEntity, onBubbleClickListener, groupTipRowShow);

            case GroupChatImage:
                return new GroupInfoBubble(context, messageEntity.getIM800ChatMessage());
            case GroupChatJoined:
                return new GroupInfoBubble(context, messageEntity.getIM800ChatMessage());
            case GroupChatLeft:
                return new GroupInfoBubble(context, messageEntity.getIM800ChatMessage());
            case GroupChatRoleAdmin:
                return new GroupInfoBubble(context, messageEntity.getIM800ChatMessage());
            case GroupChatRoleMember:
                return new GroupInfoBubble(context, messageEntity.getIM800ChatMessage());
            case GroupChatSubject:
                return new GroupInfoBubble(context, messageEntity.getIM800ChatMessage());
            case GroupChatTheme:
                return new GroupInfoBubble(context, messageEntity.getIM800ChatMessage());

            default:
                return new TextBubble(context, userId, messageEntity, onBubbleClickListener, groupTipRowShow);
        }
    }

    /**
     * Eight bubble kinds times two directions gives 16, one more than the highest view type, 15.
     */
    public static int getViewTypeCount() {
        return BubbleType.values().length * 2;
    }

    public int getViewType() {
        return viewType;
    }

    public View getView(View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = createView(parent);
            holder = createHolder(convertView);
            convertView.setTag(holder);

        } else {
            // Relies on the tag set when the view was first created; a recycled view whose tag is
            // not a ViewHolder makes this cast throw.
            holder = (ViewHolder) convertView.getTag();
        }

        bindHolder(holder);

        return convertView;
    }

    protected abstract View createView(ViewGroup parent);

    protected abstract BubbleType getBubbleType();

    protected abstract ViewHolder createHolder(View convertView);

    protected abstract void bindHolder(ViewHolder holder);

    protected class ViewHolder {

        protected ViewHolder(View convertView) {
        }
    }
}
