/*
 * Renders a chat row for a text message, or for a media message as its file URL, choosing the left
 * or right layout by message direction. bindView fills the content, loads the sender's avatar and,
 * in some rooms, the sender's name through asynchronous profile lookups, and shows a
 * delivery-failure marker and an optional timestamp. A long press on the content opens a MyDialog
 * whose copy, delete and forward actions call back into this bubble. Each action dismisses the
 * dialog created by the last long press, so that press must come first.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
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
import cn.com.jallatec.xiaoka.communicate.msg.ForwardActivity;
import cn.com.jallatec.xiaoka.domain.ChatMsgEntity;

import com.bumptech.glide.Glide;
import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.IM800MediaChatMessage;
import com.m800.sdk.chat.IM800TextChatMessage;
import com.m800.sdk.contact.IM800UserProfile;

public class ChatRoomTextBubble extends ChatRoomBubble implements MyDialog.IOnClickListener{
    /**
     * Adapter callback that is given the row position after the message has been removed from the
     * SDK store.
     */
    private ChatMsgViewAdapter.DeleteCallBack mDeleteCallBack;
    private int mPosition;
    /**
     * Copied from the entity; decides in bindView whether the time strip is visible.
     */
    private boolean isShowTime;
    /**
     * Replaced on each long press; the copy, delete and forward actions dismiss whichever dialog
     * was opened last.
     */
    private MyDialog mMyDialog;

    public ChatRoomTextBubble(Context context, ChatMsgEntity msgEntity, ChatMsgViewAdapter.DeleteCallBack deleteCallBack, int position){
        super(context, msgEntity.getIM800ChatMessage());
        isShowTime = msgEntity.isShowTime();
        mDeleteCallBack = deleteCallBack;
        mPosition = position;
    }

    @Override
    protected View inflateView(ViewGroup parent) {
        // Incoming messages use the left layout; outgoing messages and any other direction use the
        // right one.
        if (mDirection == IM800ChatMessage.Direction.Incoming){
            return LayoutInflater.from(mContext).inflate(R.layout.chat_text_left, parent, false);
        }else {
            return LayoutInflater.from(mContext).inflate(R.layout.chat_text_right, parent, false);
        }
    }

    @Override
    protected ViewHolder createViewHolder(View convertView) {
        return new TextViewHolder(convertView);
    }

    private class TextViewHolder extends ViewHolder {
        private TextView mContentTextView;
        private TextView mSendTime;
        private TextView mSendState;
        private View mTimeView;
        private ImageView mHeader;
        private TextView mGetMessageName;

        protected TextViewHolder(View view) {
            super(view);
            mContentTextView = (TextView)view.findViewById(R.id.tv_text_content);
            mHeader = (ImageView) view.findViewById(R.id.iv_userhead);
            mSendTime = (TextView)view.findViewById(R.id.tv_sendtime);
            mSendState = (TextView)view.findViewById(R.id.send_failure);
            mTimeView = (View)view.findViewById(R.id.v_time);
            mGetMessageName = (TextView)view.findViewById(R.id.get_message_name);
        }
    }

    @Override
    protected void bindView(ViewHolder viewHolder) {
        // The cast holds because createViewHolder always builds a TextViewHolder for this bubble.
        final TextViewHolder textViewHolder = (TextViewHolder) viewHolder;
        if (mM800ChatMessage instanceof IM800TextChatMessage){
            // FaceConversionUtil turns the raw text into a SpannableString, and setText keeps its
            // spans in the view.
            SpannableString expressionString = FaceConversionUtil.getInstace().getExpressionString(mContext, ((IM800TextChatMessage) mM800ChatMessage).getText());
            textViewHolder.mContentTextView.setText(expressionString);
        }else if (mM800ChatMessage instanceof IM800MediaChatMessage){
            // A media message shows its file URL as plain text in place of the media itself.
            textViewHolder.mContentTextView.setText(((IM800MediaChatMessage) mM800ChatMessage).getMediaFileURL());
        }else {
            textViewHolder.mContentTextView.setText("");
        }

        // Only a long press on the text view opens the dialog; returning false below leaves the
        // event unconsumed.
        textViewHolder.mContentTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mMyDialog = new MyDialog(mContext, ChatRoomTextBubble.this, R.style.MyDialogStyle);
                mMyDialog.setCanceledOnTouchOutside(true);
                Window win = mMyDialog.getWindow();

                // A default LayoutParams asks for full width and height and replaces the dialog
                // window's own attributes.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                win.setAttributes(params);
                mMyDialog.show();
                return false;
            }
        });

        String senderJID = mM800ChatMessage.getSenderJID();

        // Runs when the profile lookup completes; a null profile leaves the avatar untouched, and
        // Glide shows the default header while loading and on error, with dontAnimate skipping the
        // fade-in.
        BaseCallback<IM800UserProfile> baseCallback = new BaseCallback<IM800UserProfile>() {
            @Override
            public void callback(IM800UserProfile im800UserProfile) {
                if(null != im800UserProfile){
                    Glide.with(mContext).load(im800UserProfile.getProfileImageURL()).error(R.mipmap.default_header).placeholder(R.mipmap.default_header).dontAnimate().into(textViewHolder.mHeader);
                }
            }
        };
        // This overload delivers the profile through the callback instead of returning it.
        FindInfoUtils.getIM800UserProgile(senderJID, baseCallback);
        textViewHolder.mHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, PersonalActivity.class);
                // The profile is fetched again at click time with the returning overload and
                // passed to PersonalActivity as an extra under EXTRA_USER_PROFILE.
                IM800UserProfile profile = FindInfoUtils.getIM800UserProgile(mM800ChatMessage.getSenderJID());
                intent.putExtra(CommunicateConstant.EXTRA_USER_PROFILE, profile);
                mContext.startActivity(intent);
            }
        });

        // The sender name is shown only for incoming messages in rooms whose ID lacks the fixed
        // domain suffix. In every other case the name view is hidden.
        textViewHolder.mGetMessageName.setVisibility(View.GONE);
        if(mM800ChatMessage.getDirection().equals(IM800ChatMessage.Direction.Incoming) && !mM800ChatMessage.getRoomID().contains("@jallatec.m800-api.com")){
            // The name view only becomes visible when the lookup returns a profile, so a failed
            // lookup keeps it hidden from the reset above.
            BaseCallback<IM800UserProfile> baseCallback1 = new BaseCallback<IM800UserProfile>() {
                @Override
                public void callback(IM800UserProfile im800UserProfile) {
                    if(null != im800UserProfile){
                        textViewHolder.mGetMessageName.setVisibility(View.VISIBLE);
                        textViewHolder.mGetMessageName.setText(im800UserProfile.getName());
                    }
                }
            };
            FindInfoUtils.getIM800UserProgile(mM800ChatMessage.getSenderJID(), baseCallback1);
        }


        // Only OutgoingDeliveryFailed shows the failure marker; every other status, incoming
        // messages included, hides it.
        IM800ChatMessage.Status status = mM800ChatMessage.getStatus();
        if (status.equals(IM800ChatMessage.Status.OutgoingDeliveryFailed)){
            textViewHolder.mSendState.setVisibility(View.VISIBLE);
        }else {
            textViewHolder.mSendState.setVisibility(View.GONE);
        }

        // DateUtil formats the message date for the strip; otherwise the whole strip is hidden.
        if (isShowTime) {
            String timetext = DateUtil.getMessageShowTime(mM800ChatMessage.getDate());
            textViewHolder.mSendTime.setText(timetext);
            textViewHolder.mTimeView.setVisibility(View.VISIBLE);
        } else{
            textViewHolder.mTimeView.setVisibility(View.GONE);
        }
    }

    @Override
    protected BubbleType getType() {
        return BubbleType.Text;
    }

    /**
     * Copies the text of a text message, or the file URL of a media message.
     */
    @Override
    public void copyOnClick() {
        // Dismisses the dialog before copying; a message that is neither text nor media leaves the
        // clipboard as it was.
        mMyDialog.dismiss();
        ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        if (mM800ChatMessage instanceof IM800TextChatMessage){
            cm.setText(((IM800TextChatMessage) mM800ChatMessage).getText());
        }else if (mM800ChatMessage instanceof IM800MediaChatMessage){
            cm.setText(((IM800MediaChatMessage) mM800ChatMessage).getMediaFileURL());
        }
    }

    @Override
    public void deleteOnClick() {
        // The dialog is dismissed first, then the message is removed from the SDK store by ID, and
        // then the adapter is told the position so it can drop the row.
        mMyDialog.dismiss();
        M800SDK.getInstance().getChatMessageManager().removeMessage(mM800ChatMessage.getMessageID());
        mDeleteCallBack.deleteOnClick(mPosition);
    }

    @Override
    public void forwardOnClick() {
        mMyDialog.dismiss();
        // ForwardActivity receives the message ID under the "messageId" extra key, so both sides
        // must use the same key.
        String forwardMessageId = mM800ChatMessage.getMessageID();
        Intent intent = new Intent(mContext,ForwardActivity.class);
        intent.putExtra("messageId",forwardMessageId);
        mContext.startActivity(intent);

    }
}
