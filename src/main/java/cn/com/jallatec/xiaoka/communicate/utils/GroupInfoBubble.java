/*
 * Shows a centred system line for group events, using one layout for both directions. Text
 * messages are filled at once with their text, and file messages with their URL. For every other
 * message the sender's profile is loaded, and the callback builds a sentence from a string
 * resource chosen by content type, inserts the name and appends the send time. Nothing is written
 * until that callback delivers a non-null profile.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.ResultCallback;

import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.FileChatMessage;
import com.m800.sdk.chat.ContentChatMessage;
import com.m800.sdk.contact.IM800UserProfile;

import java.text.SimpleDateFormat;

/**
 * Centered system line for group events. It shows plain text for ContentChatMessage and FileChatMessage messages, and a
 * sender-based sentence for everything else.
 */
public class GroupInfoBubble extends ChatRoomBubble {

    /**
     * Holds the constructor's context. It is used for inflating and for the event strings.
     */
    private Context context2;

    public GroupInfoBubble(Context context, IM800ChatMessage message) {
        super(context, message);
        context2 = context;
    }

    @Override
    protected View createView(ViewGroup parent) {
        // Both directions inflate chat_group_info_item, so the line looks the same whichever side
        // sent it.
        return direction == IM800ChatMessage.Direction.Incoming ? LayoutInflater.from(context2).inflate(R.layout.chat_group_info_item, parent,false) : LayoutInflater.from(context2).inflate(R.layout.chat_group_info_item, parent, false);
    }

    @Override
    protected ViewHolder createHolder(View view) {
        return new GroupInfoHolder(view);
    }

    private class GroupInfoHolder extends ViewHolder {
        private TextView infoText;

        protected GroupInfoHolder(View view) {
            super(view);
            infoText = (TextView) view.findViewById(R.id.group_info_text);
        }
    }

    @Override
    protected void bindHolder(ViewHolder viewHolder) {
        final GroupInfoHolder holder = (GroupInfoHolder) viewHolder;

        // The ContentChatMessage check comes first, so a message matching both types is shown through its ContentChatMessage
        // text.
        if (message instanceof ContentChatMessage) {
            String text = ((ContentChatMessage) message).getText();
            holder.infoText.setText(text);
        }else if (message instanceof FileChatMessage){
            String url = ((FileChatMessage) message).getFileUrl();
            holder.infoText.setText(url);
        }else {
            // The text is written only inside this callback and only for a non-null profile. Until
            // then the line keeps whatever the view already holds.
            ResultCallback<IM800UserProfile> callback = new ResultCallback<IM800UserProfile>() {
                @Override
                public void onResult(IM800UserProfile result) {
                    if (result != null) {
                        String name = result.getName();
                        String info = null;

                        // Each group event type maps to one format string that takes the sender's
                        // name.
                        switch (message.getContentType()) {
                            case GroupChatImage: {
                                info = context2.getString(R.string.group_image, name);
                                break;
                            }

                            case GroupChatLeft: {
                                info = context2.getString(R.string.group_left, name);
                                break;
                            }

                            case GroupChatJoined: {
                                info = context2.getString(R.string.group_join, name);
                                break;
                            }

                            case GroupChatRoleAdmin: {
                                info = context2.getString(R.string.group_admin, name);
                                break;
                            }

                            case GroupChatRoleMember: {
                                info = context2.getString(R.string.group_member, name);
                                break;
                            }

                            case GroupChatSubject: {
                                info = context2.getString(R.string.group_names, name);
                                break;
                            }
                        }

                        // The time uses SimpleDateFormat's default time zone in 24-hour form. For
                        // a join at 14:05 the line ends in " (14:05)".
                        String sendTime = new SimpleDateFormat("HH:mm").format(message.getDate());

                        info = info + " (" + sendTime + ")";

                        holder.infoText.setText(info);
                    }
                }
            };
            FindInfoUtils.loadProfile(message.getSenderId(), callback);
        }
    }

    @Override
    protected BubbleType getBubbleType() {
        return BubbleType.GroupChatInfo;
    }
}
