/*
 * Shows a timed message as a bubble with its remaining seconds and a status label, and opens it in
 * ViewEphemeralActivity when tapped. The constructor keeps the show-time flag and row position
 * from the ChatMsgEntity. createView and createHolder set up the layout for the direction, and
 * bindHolder fills it and sets the listeners. Tap and long press are both on the same view. The
 * tap opens an incoming message that has not expired, and the long press opens the
 * MessageMenuDialog, whose delete action passes the position to the adapter.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.adapter.ChatAdapter;
import cn.com.jallatec.xiaoka.base.ResultCallback;
import cn.com.jallatec.xiaoka.communicate.constant.M800Keys;
import cn.com.jallatec.xiaoka.communicate.contact.PersonalActivity;
import cn.com.jallatec.xiaoka.communicate.msg.ViewEphemeralActivity;
import cn.com.jallatec.xiaoka.domain.ChatMsgEntity;
import cn.com.jallatec.xiaoka.util.LogUtils;

import com.bumptech.glide.Glide;
import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.TimedChatMessage;
import com.m800.sdk.contact.IM800UserProfile;

public class EphemeralBubble extends ChatRoomBubble implements MessageMenuDialog.MenuActionListener {

    private MessageMenuDialog menuDialog;
    private boolean showTime;
    private ChatAdapter.OnBubbleClickListener actionListener;
    private int position;

    public EphemeralBubble(Context context, ChatMsgEntity msgEntity, ChatAdapter.OnBubbleClickListener actionListener, int position) {
        super(context, msgEntity.getIM800ChatMessage());
        showTime = msgEntity.isShowTime();
        this.actionListener = actionListener;
        this.position = position;
    }

    @Override
    protected View createView(ViewGroup parent) {
        // Incoming messages use the _left layout and any other direction uses the _right one. Both
        // must contain the ids that EphemeralHolder reads.
        return direction == IM800ChatMessage.Direction.Incoming ? LayoutInflater.from(context).inflate(R.layout.chat_message_ephemeral_left, parent, false) : LayoutInflater.from(context).inflate(R.layout.chat_message_ephemeral_right, parent, false);
    }

    @Override
    protected ViewHolder createHolder(View view) {
        return new EphemeralHolder(view);
    }

    private class EphemeralHolder extends ViewHolder {
        private TextView ttlText,sendTimeText,failureText,nameText,infoText;
        private ImageView avatarView;
        private View timeView;
        private LinearLayout timeLayout;

        protected EphemeralHolder(View view) {
            super(view);
            ttlText = (TextView) view.findViewById(R.id.tv_ttl);
            avatarView = (ImageView) view.findViewById(R.id.iv_userhead);
            sendTimeText = (TextView) view.findViewById(R.id.tv_sendtime);
            failureText = (TextView) view.findViewById(R.id.send_failure);
            timeView = view.findViewById(R.id.v_time);
            timeLayout = (LinearLayout) view.findViewById(R.id.send_time_message);
            nameText = (TextView) view.findViewById(R.id.get_message_name);
            infoText = (TextView) view.findViewById(R.id.message_info);
        }
    }

    @Override
    protected void bindHolder(ViewHolder viewHolder) {
        LogUtils.debug("viewHolder=" + viewHolder);
        // A null holder, or one of another type, is logged and skipped, so the row stays unbound
        // instead of the cast below throwing.
        if (viewHolder == null || !(viewHolder instanceof EphemeralHolder)) {
            LogUtils.error("ChatRoomEphemeralBubble.bindView");
            return;
        }
        final EphemeralHolder holder = (EphemeralHolder) viewHolder;
        final TimedChatMessage chatMessage = (TimedChatMessage)message;
        // The message timestamp is read as the remaining seconds to live.
        long ttl = chatMessage.getTimestamp();
        String ttlString;

        // A positive value is shown in seconds, so 10 gives "10''", and an incoming message gets
        // the label 按住查看 (hold to view). Zero or a negative value shows "0''" and, for an incoming
        // message, 已过期 (expired). Outgoing messages get 已发送 (sent) in both cases.
        if (ttl > 0) {
            ttlString = String.valueOf(ttl) + "''";
            if (message.getDirection().equals(IM800ChatMessage.Direction.Incoming)) {
                holder.infoText.setText("按住查看");
            }else {
                holder.infoText.setText("已发送");
            }
        }else {
            ttlString = "0''";
            if (message.getDirection().equals(IM800ChatMessage.Direction.Incoming)) {
                holder.infoText.setText("已过期");
            }else {
                holder.infoText.setText("已发送");
            }
        }

        holder.ttlText.setText(ttlString);
        LogUtils.debug(ttlString);

        // A null profile result leaves the avatar unchanged. Otherwise Glide loads the profile
        // picture, with default_header as the placeholder and the error image.
        ResultCallback<IM800UserProfile> callback = new ResultCallback<IM800UserProfile>() {
            @Override
            public void onResult(IM800UserProfile result) {
                if (result != null) {
                    Glide.with(context.getApplicationContext()).load(result.getProfileImageURL()).placeholder(R.mipmap.default_header).error(R.mipmap.default_header).dontAnimate().into(holder.avatarView);
                }
            }
        };
        FindInfoUtils.loadProfile(message.getSenderId(), callback);

        // The time to live is read again at tap time instead of using ttl from above, so a message
        // that ran out after binding no longer opens. The activity receives the message id and
        // that value as the extras "messageID" and "initialTTL".
        holder.timeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only unexpired incoming messages can be opened
                if (chatMessage.getDirection() == IM800ChatMessage.Direction.Incoming && chatMessage.getTimestamp() > 0) {
                    Intent activity = new Intent(context, ViewEphemeralActivity.class);
                    activity.putExtra("messageID", chatMessage.getMessageId());
                    activity.putExtra("initialTTL", chatMessage.getTimestamp());
                    context.startActivity(activity);
                }
            }
        });

        holder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,PersonalActivity.class);
                // The profile is looked up by sender id when tapped and passed to PersonalActivity
                // under USER_PROFILE_KEY.
                IM800UserProfile userProfile = FindInfoUtils.getIM800UserProgile(message.getSenderId());
                intent.putExtra(M800Keys.USER_PROFILE_KEY,userProfile);
                context.startActivity(intent);
            }
        });

        // The name is shown only for incoming messages whose room id lacks "@" + the carrier. It is
        // hidden otherwise, or until a profile is found.
        holder.nameText.setVisibility(View.GONE);
        // This is a second profile load for the same sender, separate from the one for the avatar.
        if (message.getDirection().equals(IM800ChatMessage.Direction.Incoming) && !message.getRoomId().contains("@" + M800SDK.getInstance().getCarrier())) {
            ResultCallback<IM800UserProfile> userProfile = new ResultCallback<IM800UserProfile>() {
                @Override
                public void onResult(IM800UserProfile result) {
                    if (result != null) {
                        holder.nameText.setVisibility(View.VISIBLE);
                        holder.nameText.setText(result.getName());
                    }
                }
            };
            FindInfoUtils.loadProfile(message.getSenderId(), userProfile);
        }

        // Set in both branches, so the failure marker shows only for OutgoingDeliveryFailed.
        if (message.getStatus().equals(IM800ChatMessage.Status.OutgoingDeliveryFailed)) {
            holder.failureText.setVisibility(View.VISIBLE);
        }else {
            holder.failureText.setVisibility(View.GONE);
        }

        // Long press and tap share timeLayout. Returning true consumes the long press.
        holder.timeLayout.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Each long press creates a new dialog and keeps it in menuDialog, which onDelete
                // dismisses. onDelete therefore expects a long press to have come first.
                menuDialog = new MessageMenuDialog(context, EphemeralBubble.this, R.style.MyDialogStyle);
                menuDialog.setCanceledOnTouchOutside(true);
                menuDialog.getWindow().setAttributes(new WindowManager.LayoutParams());
                menuDialog.show();

                return true;
            }
        });

        // When showTime is true, the header shows the message date as formatted by DateUtils.
        if (showTime) {
            String sendTime = DateUtils.formatDetailedTime(message.getDate());
            holder.sendTimeText.setText(sendTime);
            holder.timeView.setVisibility(View.VISIBLE);
        }else {
            holder.timeView.setVisibility(View.GONE);
        }
    }
    @Override
    protected BubbleType getBubbleType() {
        return BubbleType.Ephemeral;
    }

    @Override
    public void onCopy() {
        message.getMessageId();
    }

    @Override
    public void onDelete() {
        // Closes the menu, makes the SDK call with this message id, then passes the stored row
        // position to the adapter's listener.
        menuDialog.dismiss();
        M800SDK.getInstance().getChatMessageManager().getRoomUnreadCount(message.getMessageId());
        actionListener.onBubbleClick(position);
    }
}
