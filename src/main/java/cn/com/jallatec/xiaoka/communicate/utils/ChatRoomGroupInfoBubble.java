/*
 * Renders a group-chat notice row as a single line of text. createViewHolder wraps the inflated
 * view in GroupInfoViewHolder, and bindView casts the holder back to that type, so the two methods
 * must stay paired. Text messages show their text and media messages show their file URL. Every
 * other message type starts a sender profile lookup, and its callback builds a localized notice
 * from the sender's name and the message time.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseCallback;

import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.IM800MediaChatMessage;
import com.m800.sdk.chat.IM800TextChatMessage;
import com.m800.sdk.contact.IM800UserProfile;

import java.text.SimpleDateFormat;

public class ChatRoomGroupInfoBubble extends ChatRoomBubble {

    /**
     * Private copy of the constructor's context. It hides the inherited field of the same name, so
     * code in this class reads this one.
     */
    private Context mContext;

    public ChatRoomGroupInfoBubble(Context context, IM800ChatMessage chatMessage){
        super(context, chatMessage);
        mContext = context;
    }


    @Override
    protected View inflateView(ViewGroup parent) {
        // Both directions inflate the same layout, so this branch does not change the result.
        if(mDirection == IM800ChatMessage.Direction.Incoming){
            return LayoutInflater.from(mContext).inflate(R.layout.chat_group_info_item, parent, false);
        }else{
            return LayoutInflater.from(mContext).inflate(R.layout.chat_group_info_item, parent, false);
        }
    }

    @Override
    protected ViewHolder createViewHolder(View convertView) {
        return new GroupInfoViewHolder(convertView);
    }


    @Override
    protected void bindView(ViewHolder viewHolder) {
        // The cast relies on createViewHolder having produced this holder type.
        GroupInfoViewHolder groupInfoViewHolder = (GroupInfoViewHolder) viewHolder;
        if(mM800ChatMessage instanceof IM800TextChatMessage){
            groupInfoViewHolder.mContentTextView.setText(((IM800TextChatMessage) mM800ChatMessage).getText());
        }else if(mM800ChatMessage instanceof IM800MediaChatMessage){
            // Media messages show the file URL as plain text, not the media itself.
            groupInfoViewHolder.mContentTextView.setText(((IM800MediaChatMessage) mM800ChatMessage).getMediaFileURL());
        }else {
            String senderJID = mM800ChatMessage.getSenderJID();
            BaseCallback<IM800UserProfile> baseCallback = new BaseCallback<IM800UserProfile>() {
                @Override
                public void callback(IM800UserProfile im800UserProfile) {
                    // A null profile leaves the text view untouched, so it keeps whatever it
                    // showed before.
                    if(im800UserProfile != null){
                        String senderName = im800UserProfile.getName();
                        String msg = null;
                        // The content type picks the string resource, and each resource takes the
                        // sender name as its format argument.
                        switch (mM800ChatMessage.getContentType()){
                            case GroupChatImage:
                                msg = mContext.getString(R.string.group_image,senderName);
                                break;
                            case GroupChatLeft:
                                msg = mContext.getString(R.string.group_left,senderName);
                                break;
                            case GroupChatJoined:
                                msg = mContext.getString(R.string.group_join,senderName);
                                break;
                            case GroupChatRoleAdmin:
                                msg = mContext.getString(R.string.group_admin,senderName);
                                break;
                            case GroupChatRoleMember:
                                msg = mContext.getString(R.string.group_member,senderName);
                                break;
                            case GroupChatSubject:
                                msg = mContext.getString(R.string.group_names,senderName);
                                break;
                            default:
                                break;
                        }
                        // HH:mm is a 24-hour format, so a message sent at 14:05 gets " (14:05)"
                        // appended after the notice text.
                        SimpleDateFormat sdformat = new SimpleDateFormat("HH:mm");
                        String time = sdformat.format(mM800ChatMessage.getDate());
                        msg = msg + " (" + time + ")";
                        groupInfoViewHolder.mContentTextView.setText(msg);
                    }
                }
            };
            // The row's text is set only when this lookup invokes the callback with a non-null
            // profile.
            FindInfoUtils.getIM800UserProgile(senderJID,baseCallback);

        }
    }

    @Override
    protected BubbleType getType() {
        return BubbleType.GroupChatInfo;
    }


    private class GroupInfoViewHolder extends ViewHolder{

        private TextView mContentTextView;

        protected GroupInfoViewHolder(View view){
            super(view);
            mContentTextView = (TextView) view.findViewById(R.id.group_info_text);
        }
    }
}
