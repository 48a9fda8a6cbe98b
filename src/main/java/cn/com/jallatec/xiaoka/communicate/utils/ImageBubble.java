/*
 * Shows an image message as a picture bubble with the sender's avatar, an optional sender name, a
 * failure marker and a time header. The constructor takes two listeners. The
 * OnBubbleActionListener gets the row position when the picture is tapped, and the
 * OnBubbleClickListener gets it from onDelete after the long-press menu. bindHolder loads the
 * picture and avatar with Glide and connects both listeners. The tap listener is attached only
 * when the sender's profile lookup calls back.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.adapter.ChatAdapter;
import cn.com.jallatec.xiaoka.base.ResultCallback;
import cn.com.jallatec.xiaoka.communicate.constant.M800Keys;
import cn.com.jallatec.xiaoka.communicate.contact.PersonalActivity;
import cn.com.jallatec.xiaoka.domain.ChatMsgEntity;

import com.bumptech.glide.Glide;
import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.FileChatMessage;
import com.m800.sdk.contact.IM800UserProfile;

public class ImageBubble extends ChatRoomBubble implements MessageMenuDialog.MenuActionListener {

    /**
     * Receives the row position when the picture is tapped.
     */
    private ChatAdapter.OnBubbleActionListener imageListener;
    private int position;
    private MessageMenuDialog menuDialog;
    private boolean showTime;
    /**
     * Receives the row position from onDelete.
     */
    private ChatAdapter.OnBubbleClickListener actionListener;

    public ImageBubble(Context context, ChatMsgEntity msgEntity, ChatAdapter.OnBubbleActionListener actionListener, ChatAdapter.OnBubbleClickListener actionListener2,int position) {
        super(context, msgEntity.getIM800ChatMessage());
        this.imageListener = actionListener;
        this.position = position;
        showTime = msgEntity.isShowTime();
        this.actionListener = actionListener2;
    }

    @Override
    protected View createView(ViewGroup parent) {
        // Incoming messages use chat_image_left and any other direction uses chat_image_right.
        // Both must contain the ids that ImageHolder reads.
        return direction == IM800ChatMessage.Direction.Incoming ? LayoutInflater.from(context).inflate(R.layout.chat_image_left, parent, false) : LayoutInflater.from(context).inflate(R.layout.chat_image_right, parent, false);
    }

    @Override
    protected ViewHolder createHolder(View view) {
        return new ImageHolder(view);
    }

    @Override
    protected void bindHolder(ViewHolder viewHolder) {
        // A holder of another type is skipped silently, so the cast below cannot fail.
        if (!(viewHolder instanceof ImageHolder)) {
            return;
        }

        final ImageHolder holder = (ImageHolder) viewHolder;

        FileChatMessage fileMessage = (FileChatMessage)message;

        // The picture is loaded from the message's file URL, with moren shown while it loads and
        // if loading fails.
        Glide.with(context).load(fileMessage.getFileUrl()).placeholder(R.mipmap.moren).error(R.mipmap.moren).dontAnimate().into(holder.imageView);

        ResultCallback<IM800UserProfile> callback = new ResultCallback<IM800UserProfile>() {
            @Override
            public void onResult(IM800UserProfile result) {
                if (result != null) {
                    Glide.with(context.getApplicationContext()).load(result.getProfileImageURL()).placeholder(R.mipmap.default_header).error(R.mipmap.default_header).dontAnimate().into(holder.avatarView);
                }

                // The tap handler is set inside the profile callback whatever the result, so taps
                // on the picture do nothing until the lookup has answered.
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imageListener.onBubbleAction(position);
                    }
                });
            }
        };
        FindInfoUtils.loadProfile(message.getSenderId(), callback);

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

        // Both branches set the visibility, so the marker shows only for OutgoingDeliveryFailed.
        if (message.getStatus().equals(IM800ChatMessage.Status.OutgoingDeliveryFailed)) {
            holder.failureText.setVisibility(View.VISIBLE);
        }else {
            holder.failureText.setVisibility(View.GONE);
        }

        // The name is shown only for incoming messages whose room id lacks "@" + the carrier. It is
        // hidden otherwise, or until a profile is found.
        holder.nameText.setVisibility(View.GONE);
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

        // The long press is bound to the picture itself, the same view as the tap. Returning true
        // consumes it.
        holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // A new dialog is created on every long press and kept in menuDialog. onDelete
                // dismisses it, so a long press must come before onDelete.
                menuDialog = new MessageMenuDialog(context, ImageBubble.this, R.style.MyDialogStyle);
                menuDialog.setCanceledOnTouchOutside(true);
                menuDialog.getWindow().setAttributes(new WindowManager.LayoutParams());
                menuDialog.show();

                return true;
            }
        });

        // showTime was read from the entity in the constructor. When it is true, the header shows
        // the message date as formatted by DateUtils.
        if (showTime) {
            String sendTime = DateUtils.formatDetailedTime(message.getDate());
            holder.sendTimeText.setText(sendTime);
            holder.timeView.setVisibility(View.VISIBLE);
        }else {
            holder.timeView.setVisibility(View.GONE);
        }
    }

    private class ImageHolder extends ViewHolder {
        private ImageView imageView,avatarView;
        private TextView sendTimeText,failureText,nameText;
        private View timeView;

        protected ImageHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.tv_image_content);
            avatarView = (ImageView) view.findViewById(R.id.iv_userhead);
            sendTimeText = (TextView) view.findViewById(R.id.tv_sendtime);
            failureText = (TextView) view.findViewById(R.id.send_failure);
            timeView = view.findViewById(R.id.v_time);
            nameText = (TextView) view.findViewById(R.id.get_message_name);
        }
    }

    @Override
    protected BubbleType getBubbleType() {
        return BubbleType.Image;
    }

    @Override
    public void onCopy() {
        message.getMessageId();
    }

    @Override
    public void onDelete() {
        // Closes the menu, makes the SDK call with this message id, then passes the stored row
        // position to the delete listener rather than to imageListener.
        menuDialog.dismiss();
        M800SDK.getInstance().getChatMessageManager().getRoomUnreadCount(message.getMessageId());
        actionListener.onBubbleClick(position);
    }
}
