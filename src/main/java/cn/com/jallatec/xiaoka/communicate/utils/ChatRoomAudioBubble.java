/*
 * Renders one voice message as a chat bubble. It picks a left or right layout by message direction
 * and shows the clip length as text and as a bubble width. It also loads the sender's avatar and
 * name, and shows a delivery-failure marker and an optional timestamp. A tap plays the clip
 * through the shared PlayerHelperIM singleton, pausing other app audio through AppAudioManager
 * until playback finishes. A long press opens MessageLongOnclickDialog, whose delete callback
 * removes the message from the M800 SDK and reports the position back to the adapter.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.adapter.ChatMsgViewAdapter;
import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.base.BaseCallback;
import cn.com.jallatec.xiaoka.communicate.constant.CommunicateConstant;
import cn.com.jallatec.xiaoka.communicate.contact.PersonalActivity;
import cn.com.jallatec.xiaoka.domain.ChatMsgEntity;
import cn.com.jallatec.xiaoka.music.service.AppAudioManager;
import cn.com.jallatec.xiaoka.util.DisplayUtil;

import com.bumptech.glide.Glide;
import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.IM800MediaChatMessage;
import com.m800.sdk.contact.IM800UserProfile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Acts as the delete listener for the dialog it opens, so deleteOnClick runs on this bubble
 * instance.
 */
public class ChatRoomAudioBubble extends ChatRoomBubble implements MessageLongOnclickDialog.DeleteClickListener {

    private MessageLongOnclickDialog mMyDialog;
    /**
     * Base bubble width in dp; the width formula below subtracts one step from it, then adds one
     * step per second.
     */
    private int one_secend_width = 20;
    private int add_secend_width = 5;
    /**
     * Id returned when other app audio is paused; the playback-finished callback hands it back to
     * resume that audio.
     */
    private int musicPauseId;
    private boolean isShowTime;
    private ChatMsgViewAdapter.DeleteCallBack mDeleteCallBack;
    /**
     * Adapter position fixed at construction; deleteOnClick reports it unchanged.
     */
    private int mPosition;

    /**
     * Only the SDK message is passed to the base class; the show-time flag is read from the entity
     * here and kept for bindView.
     */
    public ChatRoomAudioBubble(Context context, ChatMsgEntity im800ChatMessage, ChatMsgViewAdapter.DeleteCallBack deleteCallBack, int position) {
        super(context, im800ChatMessage.getIM800ChatMessage());
        isShowTime = im800ChatMessage.isShowTime();
        mDeleteCallBack = deleteCallBack;
        mPosition = position;
    }

    @Override
    protected View inflateView(ViewGroup parent) {
        // mDirection comes from the base class; incoming messages use the left layout and all
        // others the right one.
        return mDirection == IM800ChatMessage.Direction.Incoming ?
                LayoutInflater.from(mContext).inflate(R.layout.chat_audio_left, parent, false) :
                LayoutInflater.from(mContext).inflate(R.layout.chat_audio_right, parent, false);
    }

    @Override
    protected ViewHolder createViewHolder(View convertView) {
        return new AudioViewHolder(convertView);
    }

    @Override
    protected void bindView(ViewHolder viewHolder) {
        final AudioViewHolder audioViewHolder = (AudioViewHolder) viewHolder;
        final IM800MediaChatMessage im800MediaChatMessage = (IM800MediaChatMessage) mM800ChatMessage;
        // Duration in seconds as a float; multiplying by 1000 and casting to long drops any
        // fraction of a millisecond.
        final float mediaFileDuration = im800MediaChatMessage.getMediaFileDuration();
        // The duration becomes a Date offset from the epoch and is formatted in UTC, so "ss" gives
        // seconds within the minute and "mm" gives minutes within the hour. For example, 75.4 s is
        // 75400 ms, which gives mm "01" and ss "15"; lengths of an hour or more wrap around in
        // these fields.
        Date date = new Date((long) (mediaFileDuration * 1000));
        SimpleDateFormat sdf = new SimpleDateFormat("ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String format = sdf.format(date);
        sdf = new SimpleDateFormat("mm");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String format1 = sdf.format(date);
        // Leading zeros are stripped for display. At 7 s, mm is "00" and ss "07", giving the text
        // 7'' and a width of 50 + 7 = 57 px. At 75 s, mm "01" and ss "15" give 1'15'' and a width
        // of 1*60 + 50 + 15 = 125 px.
        if (format1.startsWith("00")) {
            if (format.startsWith("0")) {
                audioViewHolder.mContentAudioSize.setText(format.substring(1) + "''");
                audioViewHolder.mContentAudioSize.setWidth(50 + Integer.parseInt(format.substring(1)));
            } else {
                audioViewHolder.mContentAudioSize.setText(format + "''");
                audioViewHolder.mContentAudioSize.setWidth(50 +Integer.parseInt(format));
            }
        } else {
            if (format1.startsWith("0")) {
                audioViewHolder.mContentAudioSize.setText(format1.substring(1) + "'" + format + "''");
                audioViewHolder.mContentAudioSize.setWidth((Integer.parseInt(format1.substring(1)) * 60 + 50) + (Integer.parseInt(format)));
            } else {
                audioViewHolder.mContentAudioSize.setText(format1 + "'" + format + "''");
                audioViewHolder.mContentAudioSize.setWidth((Integer.parseInt(format1) * 60 + 50) + (Integer.parseInt(format)));
            }
        }
        // Bubble width grows with the duration, capped at 200dp
        int objectWidth = DisplayUtil.dip2px(mContext, one_secend_width) - DisplayUtil.dip2px(mContext, add_secend_width) + DisplayUtil.dip2px(mContext, add_secend_width) * (int) mediaFileDuration;
        // The layout width is 15 dp plus 5 dp per whole second, since the cast truncates the
        // duration. For example, 7 s gives 20 - 5 + 35 = 50 dp, each term converted separately by
        // dip2px.
        ViewGroup.LayoutParams layoutParams = audioViewHolder.mContentAudioSize.getLayoutParams();
        // The 200 dp cap is reached at 37 s (15 + 185); anything longer is clamped to it.
        if (objectWidth > DisplayUtil.dip2px(mContext, 200)) {
            objectWidth = DisplayUtil.dip2px(mContext, 200);
        }
        layoutParams.width = objectWidth;
        audioViewHolder.mContentAudioSize.setLayoutParams(layoutParams);
        // One player serves every bubble, and its mDrawable field holds the animation of the
        // bubble currently playing, so another bubble's tap can stop it.
        final PlayerHelperIM instance = PlayerHelperIM.getInstance();
        audioViewHolder.mRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap pauses all other app audio first and keeps the newest pause id for the
                // resume below.
                musicPauseId = AppAudioManager.getInstants().pauseAppAllAudio(ChatRoomAudioBubble.class.getCanonicalName());
                // The finish listener is replaced on every tap, so only the latest pause id is
                // resumed.
                instance.setOnPlayFinishClick(new PlayerHelperIM.OnPlayFinishClick() {
                    @Override
                    public void onFinish() {
                        AppAudioManager.getInstants().resumeAppAllAudio(musicPauseId);
                    }
                });
                // If a clip is playing, it and its animation are stopped first. A new clip starts
                // only when the playing URL differs from this message's, so tapping the bubble
                // that is playing just stops it.
                if (instance.isPlaying()) {
                    instance.stopVoice();
                    instance.mDrawable.stop();
                    if (!PlayerHelperIM.getInstance().getUrl().equals(im800MediaChatMessage.getMediaFileURL())) {
                        if (im800MediaChatMessage.getDirection().equals(IM800ChatMessage.Direction.Outgoing)) {
                            // The background is reset to the direction's animation resource before
                            // it is read back, so the cast below gets the AnimationDrawable for
                            // this bubble.
                            audioViewHolder.mVoiceImage.setBackgroundResource(R.drawable.chat_voice_right);
                        } else {
                            audioViewHolder.mVoiceImage.setBackgroundResource(R.drawable.chat_voice_left);
                        }
                        // Stored on the player before play starts, so the next tap on any bubble
                        // can stop this animation.
                        instance.mDrawable = (AnimationDrawable) audioViewHolder.mVoiceImage.getBackground();
                        instance.play(im800MediaChatMessage.getMediaFileURL(), null, audioViewHolder.mVoiceImage, im800MediaChatMessage.getDirection());
                        instance.mDrawable.start();
                    }
                } else {
                    if (im800MediaChatMessage.getDirection().equals(IM800ChatMessage.Direction.Outgoing)) {
                        audioViewHolder.mVoiceImage.setBackgroundResource(R.drawable.chat_voice_right);
                    } else {
                        audioViewHolder.mVoiceImage.setBackgroundResource(R.drawable.chat_voice_left);
                    }
                    instance.mDrawable = (AnimationDrawable) audioViewHolder.mVoiceImage.getBackground();
                    instance.play(im800MediaChatMessage.getMediaFileURL(), null, audioViewHolder.mVoiceImage, im800MediaChatMessage.getDirection());
                    instance.mDrawable.start();
                }

            }
        });
        // The avatar tap puts the profile returned by the single-argument lookup into the intent
        // for PersonalActivity.
        audioViewHolder.mHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, PersonalActivity.class);
                IM800UserProfile userProgile = FindInfoUtils.getIM800UserProgile(mM800ChatMessage.getSenderJID());
                intent.putExtra(CommunicateConstant.EXTRA_USER_PROFILE, userProgile);
                mContext.startActivity(intent);
            }
        });
        final String senderJID = mM800ChatMessage.getSenderJID();
        // With no sender JID, no avatar lookup is made and the view keeps whatever image it
        // already has.
        if (senderJID != null) {
            BaseCallback<IM800UserProfile> baseCallback = new BaseCallback<IM800UserProfile>() {
                @Override
                public void callback(IM800UserProfile im800UserProfile) {
                    if (im800UserProfile != null) {
                        // Loaded with the application context; the default header is shown while
                        // loading and on error.
                        Glide.with(BaseApplication.getContext()).load(im800UserProfile.getProfileImageURL()).error(R.mipmap.default_header).placeholder(R.mipmap.default_header).dontAnimate().into(audioViewHolder.mHeader);
                    }
                }
            };
            FindInfoUtils.getIM800UserProgile(senderJID, baseCallback);
        }
        IM800ChatMessage.Status status = mM800ChatMessage.getStatus();
        // Both branches set visibility, so the marker reflects only this message's status.
        if (status.equals(IM800ChatMessage.Status.OutgoingDeliveryFailed)) {
            audioViewHolder.mSendState.setVisibility(View.VISIBLE);
        } else {
            audioViewHolder.mSendState.setVisibility(View.GONE);
        }
        audioViewHolder.mRelativeLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A fresh dialog is built on each long press and stored so deleteOnClick can
                // dismiss it; this bubble is passed as its delete listener.
                mMyDialog = new MessageLongOnclickDialog(mContext, ChatRoomAudioBubble.this, R.style.MyDialogStyle);
                mMyDialog.setCanceledOnTouchOutside(true);
                Window win = mMyDialog.getWindow();
                // Newly constructed default window attributes are applied to the dialog's window
                // before it is shown.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                win.setAttributes(params);
                mMyDialog.show();
                // Returning true consumes the long press, so releasing the press does not
                // also fire the tap listener above.
                return true;
            }
        });
        // Hidden up front; it becomes visible only if the asynchronous lookup below returns a
        // profile.
        audioViewHolder.mGetMessageName.setVisibility(View.GONE);
        if (mM800ChatMessage.getDirection().equals(IM800ChatMessage.Direction.Incoming)) {
           // The sender name is shown only for incoming messages whose room ID does not contain
           // this suffix, once a profile is found; otherwise it stays hidden.
           if (!mM800ChatMessage.getRoomID().contains("@jallatec.m800-api.com")) {
               BaseCallback<IM800UserProfile> baseCallback1 = new BaseCallback<IM800UserProfile>() {
                   @Override
                   public void callback(IM800UserProfile im800UserProfile) {
                       if (im800UserProfile != null) {
                           audioViewHolder.mGetMessageName.setVisibility(View.VISIBLE);
                           audioViewHolder.mGetMessageName.setText(im800UserProfile.getName());
                       }
                   }
               };
               FindInfoUtils.getIM800UserProgile(mM800ChatMessage.getSenderJID(), baseCallback1);
           }
        }
        // The flag comes from the entity given at construction; when false, the whole time view is
        // hidden.
        if (isShowTime) {
            String time = DateUtil.getMessageShowTime(mM800ChatMessage.getDate());
            audioViewHolder.mSendTime.setText(time);
            audioViewHolder.mTimeView.setVisibility(View.VISIBLE);
        } else {
            audioViewHolder.mTimeView.setVisibility(View.GONE);
        }
    }


    @Override
    protected BubbleType getType() {
        return BubbleType.Audio;
    }

    /**
     * Only reads the message ID and does nothing with it.
     */
    @Override
    public void forwardOnClick() {
        mM800ChatMessage.getMessageID();
    }

    /**
     * Depends on a long press having set mMyDialog, since this listener is called from that
     * dialog.
     */
    @Override
    public void deleteOnClick() {
        mMyDialog.dismiss();
        // Removes the message from the SDK by ID before the adapter is told, using the position
        // captured at construction.
        M800SDK.getInstance().getChatMessageManager().removeMessage(mM800ChatMessage.getMessageID());
        mDeleteCallBack.deleteOnClick(mPosition);
    }

    /**
     * Looks up the bubble's child views once by id so bindView can set them directly.
     */
    private class AudioViewHolder extends ViewHolder {

        private TextView mContentAudioSize;
        private ImageView mHeader;
        private TextView mSendTime;
        private View mTimeView;
        private TextView mSendState;
        private RelativeLayout mRelativeLayout;
        private TextView mGetMessageName;
        private ImageView mVoiceImage;
        protected AudioViewHolder(View view) {
            super(view);
            mContentAudioSize = (TextView) view.findViewById(R.id.tv_audio_content);
            mHeader = (ImageView) view.findViewById(R.id.iv_userhead);
            mSendTime = (TextView) view.findViewById(R.id.tv_sendtime);
            mSendState = (TextView) view.findViewById(R.id.send_failure);
            mTimeView = view.findViewById(R.id.v_time);
            mRelativeLayout = (RelativeLayout) view.findViewById(R.id.send_audio);
            mVoiceImage = (ImageView) view.findViewById(R.id.voice_gif_image);
            mGetMessageName = (TextView) view.findViewById(R.id.get_message_name);
        }
    }
}
