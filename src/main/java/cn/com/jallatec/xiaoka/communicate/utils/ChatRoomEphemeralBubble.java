/*
 * Renders a self-destructing chat message as a bubble that shows its remaining TTL in seconds and
 * a status label. Tapping an incoming message with TTL left opens ViewEphemeralActivity with the
 * message ID and current TTL. Avatar, sender name, failure marker, timestamp and long-press delete
 * work as in the audio bubble. The dialog opened by a long press calls back into deleteOnClick,
 * which removes the message from the M800 SDK and passes the constructor-given position to the
 * adapter.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.adapter.ChatMsgViewAdapter;
import cn.com.jallatec.xiaoka.base.BaseCallback;
import cn.com.jallatec.xiaoka.communicate.constant.CommunicateConstant;
import cn.com.jallatec.xiaoka.communicate.contact.PersonalActivity;
import cn.com.jallatec.xiaoka.communicate.msg.ViewEphemeralActivity;
import cn.com.jallatec.xiaoka.domain.ChatMsgEntity;
import cn.com.jallatec.xiaoka.util.LogUtils;

import com.bumptech.glide.Glide;
import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.IM800EphemeralChatMessage;
import com.m800.sdk.contact.IM800UserProfile;

/**
 * Serves as the delete listener of the dialog it opens, so deleteOnClick runs on this instance.
 */
public class ChatRoomEphemeralBubble extends ChatRoomBubble implements  MessageLongOnclickDialog.DeleteClickListener {

    private MessageLongOnclickDialog mMyDialog;
    private boolean isShowTime;
    private ChatMsgViewAdapter.DeleteCallBack mDeleteCallBack;
    private int mPosition;

    /**
     * Keeps the show-time flag, delete callback and adapter position for later binding and
     * deletion.
     */
    public ChatRoomEphemeralBubble(Context mContext, ChatMsgEntity chatMessage, ChatMsgViewAdapter.DeleteCallBack deleteCallBack, int position) {
        super(mContext, chatMessage.getIM800ChatMessage());
        this.isShowTime = chatMessage.isShowTime();
        mDeleteCallBack = deleteCallBack;
        mPosition = position;
    }

    @Override
    protected View inflateView(ViewGroup parent) {
        // Incoming messages use the left layout and all other directions the right one.
        return mDirection == IM800ChatMessage.Direction.Incoming ?
                LayoutInflater.from(mContext).inflate(R.layout.chat_message_ephemeral_left, parent ,false) :
                LayoutInflater.from(mContext).inflate(R.layout.chat_message_ephemeral_right, parent ,false);
    }

    @Override
    protected ViewHolder createViewHolder(View convertView) {
        return new EphemeralViewHolder(convertView);
    }

    @Override
    protected void bindView(ViewHolder viewHolder) {

        LogUtils.debug("viewHolder="+viewHolder);

        // Any holder that is not an EphemeralViewHolder binds nothing and only logs an error.
        if (viewHolder != null  && viewHolder instanceof EphemeralViewHolder) {
            final EphemeralViewHolder ephemeralViewHolder = (EphemeralViewHolder) viewHolder;
            final IM800EphemeralChatMessage chatMessage = (IM800EphemeralChatMessage) mM800ChatMessage;
            String ttlStr;
            // A TTL above zero is shown as-is, for example 10 becomes 10''. Zero or negative shows
            // 0''. Outgoing messages always get the same "sent" label; incoming ones get a
            // press-to-view label while TTL remains and an expired label otherwise.
            long ttl = chatMessage.getTTL();
            if(ttl>0){
                ttlStr = ttl+"''";
                if(mM800ChatMessage.getDirection().equals(IM800ChatMessage.Direction.Incoming)){
                    ephemeralViewHolder.mInfo.setText("按住查看");
                }else{
                    ephemeralViewHolder.mInfo.setText("已发送");
                }
            }else{
                ttlStr = "0''";
                if(mM800ChatMessage.getDirection().equals(IM800ChatMessage.Direction.Incoming)){
                    ephemeralViewHolder.mInfo.setText("已过期");
                }else{
                    ephemeralViewHolder.mInfo.setText("已发送");
                }
            }

            ephemeralViewHolder.mTTLTextView.setText(ttlStr);

            LogUtils.debug(ttlStr);

            final String senderJID = mM800ChatMessage.getSenderJID();
            // Avatar loading is asynchronous; the image is set only if a profile comes back, with
            // the default header as placeholder and on error.
            BaseCallback<IM800UserProfile> baseCallback = new BaseCallback<IM800UserProfile>() {
                @Override
                public void callback(IM800UserProfile im800UserProfile) {
                    if (im800UserProfile != null) {
                        Glide.with(mContext).load(im800UserProfile.getProfileImageURL()).error(R.mipmap.default_header).placeholder(R.mipmap.default_header).dontAnimate().into(ephemeralViewHolder.mHeader);
                    }
                }
            };
            // Unlike the name lookup below, this runs for every bound message regardless of
            // direction.
            FindInfoUtils.getIM800UserProgile(senderJID, baseCallback);
            ephemeralViewHolder.mLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // TTL is read again at tap time rather than taken from the bound value, so a
                    // message that has expired since binding does not open. Taps on outgoing
                    // messages do nothing.
                    if(chatMessage.getDirection() == IM800ChatMessage.Direction.Incoming
                            && chatMessage.getTTL() > 0) {
                        Intent intent = new Intent(mContext, ViewEphemeralActivity.class);
                        // The extras use literal string keys, so the receiving activity has to
                        // read these exact names.
                        intent.putExtra("messageID", chatMessage.getMessageID());
                        intent.putExtra("initialTTL", chatMessage.getTTL() );
                        mContext.startActivity(intent);
                    }
                }
            });

            ephemeralViewHolder.mHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the profile from the synchronous single-argument lookup to the
                    // profile screen.
                    Intent intent = new Intent(mContext, PersonalActivity.class);
                    IM800UserProfile userProgile = FindInfoUtils.getIM800UserProgile(mM800ChatMessage.getSenderJID());
                    intent.putExtra(CommunicateConstant.EXTRA_USER_PROFILE, userProgile);
                    mContext.startActivity(intent);
                }
            });

            // Starts hidden and is shown only when the asynchronous lookup returns a profile.
            ephemeralViewHolder.mGetMessageName.setVisibility(View.GONE);
            if (mM800ChatMessage.getDirection().equals(IM800ChatMessage.Direction.Incoming)) {
                // As in the audio bubble, this path shows the sender name only for incoming
                // messages whose room ID lacks this suffix; otherwise it stays hidden.
                if (!mM800ChatMessage.getRoomID().contains("@jallatec.m800-api.com")) {
                    BaseCallback<IM800UserProfile> baseCallback1 = new BaseCallback<IM800UserProfile>() {
                        @Override
                        public void callback(IM800UserProfile im800UserProfile) {
                            if (im800UserProfile != null) {
                                ephemeralViewHolder.mGetMessageName.setVisibility(View.VISIBLE);
                                ephemeralViewHolder.mGetMessageName.setText(im800UserProfile.getName());
                            }
                        }
                    };
                    FindInfoUtils.getIM800UserProgile(mM800ChatMessage.getSenderJID(), baseCallback1);
                }
            }
            IM800ChatMessage.Status status = mM800ChatMessage.getStatus();
            // Visibility is set in both branches, so the marker depends only on this message's
            // status.
            if (status.equals(IM800ChatMessage.Status.OutgoingDeliveryFailed)) {
                ephemeralViewHolder.mSendState.setVisibility(View.VISIBLE);
            } else {
                ephemeralViewHolder.mSendState.setVisibility(View.GONE);
            }
            ephemeralViewHolder.mLinearLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A new dialog is created on each long press and kept in a field so
                    // deleteOnClick can dismiss it.
                    mMyDialog = new MessageLongOnclickDialog(mContext, ChatRoomEphemeralBubble.this, R.style.MyDialogStyle);
                    mMyDialog.setCanceledOnTouchOutside(true);
                    Window win = mMyDialog.getWindow();
                    // Default window attributes are applied before the dialog is shown.
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                    win.setAttributes(params);
                    mMyDialog.show();
                    // true consumes the event, so the tap handler does not run when the press is
                    // released.
                    return true;
                }
            });
            // The timestamp shows only when the entity asked for it; otherwise the whole time view
            // is gone.
            if (isShowTime) {
                String time = DateUtil.getMessageShowTime(mM800ChatMessage.getDate());
                ephemeralViewHolder.mSendTime.setText(time);
                ephemeralViewHolder.mTimeView.setVisibility(View.VISIBLE);
            } else {
                ephemeralViewHolder.mTimeView.setVisibility(View.GONE);
            }
        }else{
            LogUtils.error("ChatRoomEphemeralBubble.bindView");
        }
    }

    @Override
    protected BubbleType getType() {
        return BubbleType.Ephemeral;
    }


    /**
     * Reads the message ID and discards it.
     */
    @Override
    public void forwardOnClick() {
        mM800ChatMessage.getMessageID();
    }

    /**
     * Expects mMyDialog to have been set by a long press, since only that dialog calls this
     * listener.
     */
    @Override
    public void deleteOnClick() {
        mMyDialog.dismiss();
        // The message is removed from the SDK before the adapter is notified with the position
        // captured at construction.
        M800SDK.getInstance().getChatMessageManager().removeMessage(mM800ChatMessage.getMessageID());
        mDeleteCallBack.deleteOnClick(mPosition);
    }

    /**
     * Caches the bubble's child views found by id; mInfo holds the status label chosen from TTL
     * and direction.
     */
    private class EphemeralViewHolder extends ViewHolder {

        private TextView mInfo;
        private TextView mTTLTextView;
        private ImageView mHeader;
        private TextView mSendTime;
        private View mTimeView;
        private TextView mSendState;
        private LinearLayout mLinearLayout;
        private TextView mGetMessageName;

        protected EphemeralViewHolder(View view) {
            super(view);
            mTTLTextView = (TextView) view.findViewById(R.id.tv_ttl);
            mHeader = (ImageView) view.findViewById(R.id.iv_userhead);
            mSendTime = (TextView) view.findViewById(R.id.tv_sendtime);
            mSendState = (TextView) view.findViewById(R.id.send_failure);
            mTimeView = view.findViewById(R.id.v_time);
            mLinearLayout = (LinearLayout) view.findViewById(R.id.send_time_message);
            mGetMessageName = (TextView) view.findViewById(R.id.get_message_name);
            mInfo = (TextView) view.findViewById(R.id.message_info);
        }
    }
}
