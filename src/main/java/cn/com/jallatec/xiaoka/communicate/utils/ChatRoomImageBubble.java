/*
 * Renders an image message bubble with the sender avatar, an optional sender name, a
 * delivery-failure marker and an optional timestamp, and handles deletion through a long-press
 * dialog. The constructor copies the list position, the timestamp flag and two adapter callbacks
 * from the ChatMsgEntity. bindView loads the media URL into the image view and wires the clicks:
 * an image tap goes to the adapter's image callback and an avatar tap opens the profile screen. It
 * also looks up the sender profile for the avatar and the name. A long press opens a
 * MessageLongOnclickDialog that calls back into deleteOnClick, which removes the message and
 * reports its position to the adapter.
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
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.adapter.ChatMsgViewAdapter;
import cn.com.jallatec.xiaoka.base.BaseCallback;
import cn.com.jallatec.xiaoka.communicate.constant.CommunicateConstant;
import cn.com.jallatec.xiaoka.communicate.contact.PersonalActivity;
import cn.com.jallatec.xiaoka.domain.ChatMsgEntity;

import com.bumptech.glide.Glide;
import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.IM800MediaChatMessage;
import com.m800.sdk.contact.IM800UserProfile;

public class ChatRoomImageBubble extends ChatRoomBubble implements MessageLongOnclickDialog.DeleteClickListener{

    /**
     * Adapter position of this message, passed back both on image tap and on delete.
     */
    private int mPosition;
    private ChatMsgViewAdapter.ImageCallBack mImageCallBack;
    /**
     * Copied once from the entity; it decides whether the time header is shown.
     */
    private boolean isShowTime = false;
    private ChatMsgViewAdapter.DeleteCallBack mDeleteCallBack;
    /**
     * Dialog from the most recent long press; deleteOnClick dismisses this instance.
     */
    private MessageLongOnclickDialog mMyDialog;

    public ChatRoomImageBubble(Context context, ChatMsgEntity chatMessage, ChatMsgViewAdapter.ImageCallBack imageCallBack, ChatMsgViewAdapter.DeleteCallBack deleteCallBack,int position){
        super(context, chatMessage.getIM800ChatMessage());
        mImageCallBack = imageCallBack;
        mPosition = position;
        isShowTime = chatMessage.isShowTime();
        mDeleteCallBack = deleteCallBack;
    }

    @Override
    protected View inflateView(ViewGroup parent) {
        // Incoming messages use the left-aligned layout, outgoing ones the right-aligned layout.
        if(mDirection == IM800ChatMessage.Direction.Incoming){
            return LayoutInflater.from(mContext).inflate(R.layout.chat_image_left, parent, false);
        }else{
            return LayoutInflater.from(mContext).inflate(R.layout.chat_image_right, parent, false);
        }
    }

    @Override
    protected ViewHolder createViewHolder(View convertView) {
        return new ImageViewHolder(convertView);
    }

    @Override
    protected void bindView(ViewHolder viewHolder) {
        // Binds only holders built by createViewHolder; any other holder type leaves the view
        // unbound.
        if(viewHolder instanceof ImageViewHolder){
            final ImageViewHolder imageViewHolder = (ImageViewHolder) viewHolder;
            // The cast assumes every message given to this bubble is a media message.
            final IM800MediaChatMessage chatMessage = (IM800MediaChatMessage) mM800ChatMessage;
            // Uses the same drawable for placeholder and error, so a failed load looks like a
            // pending one. dontAnimate skips the fade-in.
            Glide.with(mContext).load(chatMessage.getMediaFileURL())
                    .error(R.mipmap.moren)
                    .placeholder(R.mipmap.moren)
                    .dontAnimate()
                    .into(imageViewHolder.mContentImageView);
            String senderJID = mM800ChatMessage.getSenderJID();
            BaseCallback<IM800UserProfile> baseCallback = new BaseCallback<IM800UserProfile>() {
                @Override
                public void callback(IM800UserProfile im800UserProfile) {
                    if(im800UserProfile != null){
                        Glide.with(mContext).load(im800UserProfile.getProfileImageURL())
                                .error(R.mipmap.default_header)
                                .placeholder(R.mipmap.default_header)
                                .dontAnimate()
                                .into(imageViewHolder.mHeader);
                    }
                    // The image tap listener is attached inside the callback, so it is set only
                    // once the lookup reports, whether or not a profile was found.
                    imageViewHolder.mContentImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mImageCallBack.imageOnClick(mPosition);
                        }
                    });
                }
            };
            FindInfoUtils.getIM800UserProgile(senderJID,baseCallback);

            imageViewHolder.mHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, PersonalActivity.class);
                    // Uses the overload that returns the profile directly, so the extra holds
                    // whatever profile that call returns at tap time.
                    IM800UserProfile im800UserProgile = FindInfoUtils.getIM800UserProgile(mM800ChatMessage.getSenderJID());
                    intent.putExtra(CommunicateConstant.EXTRA_USER_PROFILE, im800UserProgile);
                    mContext.startActivity(intent);
                }
            });


            IM800ChatMessage.Status status = mM800ChatMessage.getStatus();
            // Only a failed outgoing delivery shows the failure marker. Every other status hides
            // it, which also resets the marker when a view is reused.
            if(status.equals(IM800ChatMessage.Status.OutgoingDeliveryFailed)){
                imageViewHolder.mSendState.setVisibility(View.VISIBLE);
            }else {
                imageViewHolder.mSendState.setVisibility(View.GONE);
            }

            // The sender name label is set only for incoming messages. Otherwise it stays hidden.
            imageViewHolder.mGetMessageName.setVisibility(View.GONE);
            if(mM800ChatMessage.getDirection().equals(IM800ChatMessage.Direction.Incoming)) {

                if (!mM800ChatMessage.getRoomID().contains("@chatapp.example")) {//不包含该域名
                    // The label becomes visible only if the lookup finds a profile, so a missing
                    // profile keeps it hidden.
                    BaseCallback<IM800UserProfile> baseCallback1 = new BaseCallback<IM800UserProfile>() {
                        @Override
                        public void callback(IM800UserProfile im800UserProfile) {
                            if (im800UserProfile != null) {
                                imageViewHolder.mGetMessageName.setVisibility(View.VISIBLE);
                                imageViewHolder.mGetMessageName.setText(im800UserProfile.getName());
                            }
                        }
                    };
                    FindInfoUtils.getIM800UserProgile(mM800ChatMessage.getSenderJID(), baseCallback1);


                }
            }

            imageViewHolder.mContentImageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Builds a new dialog on each long press, with this bubble as its delete
                    // listener. Returning true consumes the event, so no click fires after the
                    // long press.
                    mMyDialog = new MessageLongOnclickDialog(mContext, ChatRoomImageBubble.this, R.style.MyDialogStyle);
                    mMyDialog.setCanceledOnTouchOutside(true);
                    Window win = mMyDialog.getWindow();

                    // Applies a default-constructed LayoutParams to the dialog window before
                    // showing it.
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                    win.setAttributes(params);
                    mMyDialog.show();
                    return true;
                }
            });

            if (isShowTime == true) {
                // Formatting of the timestamp text is left to DateUtil.getMessageShowTime.
                String time = DateUtil.getMessageShowTime(mM800ChatMessage.getDate());
                imageViewHolder.mSendTime.setText(time);
                imageViewHolder.mTimeView.setVisibility(View.VISIBLE);
            } else {
                imageViewHolder.mTimeView.setVisibility(View.GONE);
            }


        }
    }

    @Override
    protected BubbleType getType() {
        return BubbleType.Image;
    }

    @Override
    public void forwardOnClick() {
        mM800ChatMessage.getMessageID();
    }

    @Override
    public void deleteOnClick() {
       // The order is: close the dialog, remove the message from the SDK store by ID, then tell
       // the adapter which position to drop.
       mMyDialog.dismiss();
        M800SDK.getInstance().getChatMessageManager().removeMessage(mM800ChatMessage.getMessageID());
        mDeleteCallBack.deleteOnClick(mPosition);
    }

    // 图片
    private class ImageViewHolder extends ViewHolder {

        private ImageView mContentImageView;
        private ImageView mHeader;
        private TextView mSendTime;
        private TextView mSendState;
        private TextView mGetMessageName;
        private View mTimeView;
        protected ImageViewHolder(View view) {
            super(view);
            // Both the left and right image layouts are bound through this one holder, so each
            // layout must contain all of these view IDs.
            mContentImageView = (ImageView) view.findViewById(R.id.tv_image_content);
            mHeader = (ImageView)view.findViewById(R.id.iv_userhead);
            mSendTime = (TextView) view.findViewById(R.id.tv_sendtime);
            mSendState = (TextView) view.findViewById(R.id.send_failure);
            mTimeView = view.findViewById(R.id.v_time);
            mGetMessageName = (TextView) view.findViewById(R.id.get_message_name);
        }
    }
}
