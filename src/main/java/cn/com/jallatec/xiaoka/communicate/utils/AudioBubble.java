/*
 * Shows one voice message in the chat list and plays it when tapped. The constructor takes the
 * message, the show-time flag and the row position from a ChatMsgEntity. createView picks the
 * layout for the message's direction, createHolder finds its views, and bindHolder fills them and
 * sets the listeners. Playback goes through the shared VoicePlayerHelper instance, which holds the
 * current URL and the animating drawable, so a tap on one bubble can stop another. A long press
 * opens a MessageMenuDialog with this bubble as its listener, and onDelete passes the row position
 * back to the adapter's listener.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.adapter.ChatAdapter;
import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.base.ResultCallback;
import cn.com.jallatec.xiaoka.communicate.constant.M800Keys;
import cn.com.jallatec.xiaoka.communicate.contact.PersonalActivity;
import cn.com.jallatec.xiaoka.domain.ChatMsgEntity;
import cn.com.jallatec.xiaoka.music.service.AppAudioManager;
import cn.com.jallatec.xiaoka.util.DisplayUtil;

import com.bumptech.glide.Glide;
import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.FileChatMessage;
import com.m800.sdk.contact.IM800UserProfile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class AudioBubble extends ChatRoomBubble implements MessageMenuDialog.MenuActionListener {

    /**
     * Both sizes are in dp and are converted when the row is bound. The bubble starts at
     * basePadding minus one unitWidth and grows by one unitWidth for each whole second.
     */
    private int basePadding = 20;
    private int unitWidth = 5;
    private MessageMenuDialog menuDialog;
    private ChatAdapter.OnBubbleClickListener actionListener;
    /**
     * Row index in the adapter, handed back unchanged by onDelete.
     */
    private int position;
    private boolean showTime;

    public AudioBubble(Context context, ChatMsgEntity msgEntity, ChatAdapter.OnBubbleClickListener actionListener, int position) {
        super(context, msgEntity.getIM800ChatMessage());
        showTime = msgEntity.isShowTime();
        this.actionListener = actionListener;
        this.position = position;
    }

    @Override
    protected View createView(ViewGroup parent) {
        // Incoming messages use chat_audio_left and every other direction uses chat_audio_right.
        // Both layouts must contain the ids that AudioHolder looks up.
        return direction == IM800ChatMessage.Direction.Incoming ? LayoutInflater.from(context).inflate(R.layout.chat_audio_left, parent, false) : LayoutInflater.from(context).inflate(R.layout.chat_audio_right, parent, false);
    }

    @Override
    protected ViewHolder createHolder(View view) {
        return new AudioHolder(view);
    }

    /**
     * Looks up the row's views once, when the holder is created, so bindHolder works only on
     * fields.
     */
    private class AudioHolder extends ViewHolder {
        private TextView durationText, sendTimeText, failureText,nameText;

        private ImageView avatarView,voiceGifView;

        private View timeView;
        private RelativeLayout audioLayout;

        protected AudioHolder(View view) {
            super(view);
            durationText = (TextView) view.findViewById(R.id.tv_audio_content);
            avatarView = (ImageView) view.findViewById(R.id.iv_userhead);
            sendTimeText = (TextView) view.findViewById(R.id.tv_sendtime);
            failureText = (TextView) view.findViewById(R.id.send_failure);
            timeView = view.findViewById(R.id.v_time);
            audioLayout = (RelativeLayout) view.findViewById(R.id.send_audio);
            voiceGifView = (ImageView) view.findViewById(R.id.voice_gif_image);
            nameText = (TextView) view.findViewById(R.id.get_message_name);
        }
    }

    /**
     * Set on each tap to the token returned when app audio is paused. The finish listener hands it
     * back to resume that audio, and the next tap overwrites it.
     */
    private int audioId;

    @Override
    protected void bindHolder(final ViewHolder viewHolder) {

        final AudioHolder holder = (AudioHolder) viewHolder;
        final FileChatMessage audioMessage =(FileChatMessage)message;
        // The file message's progress value is used as the length in seconds and may be
        // fractional.
        final float duration = audioMessage.getProgress();
        // Duration label: minutes marked with ', seconds with ''
        Date date = new Date((long)(duration * 1000));
        // Formatting the length as a UTC date turns it into clock fields. For example, 75.4 s
        // becomes 75400 ms, which gives "15" here and "01" for minutes. Only the minute-of-hour
        // field is read, so this label covers lengths under an hour.
        final SimpleDateFormat s = new SimpleDateFormat("ss");
        s.setTimeZone(TimeZone.getTimeZone("UTC"));
        String second = s.format(date);
        SimpleDateFormat m = new SimpleDateFormat("mm");
        m.setTimeZone(TimeZone.getTimeZone("UTC"));
        String minute = m.format(date);
        // Leading zeros are removed. For 7 s the label is "7''" with a text width of 57. For 75 s
        // the else branch gives "1'15''" with a width of 1*60+50+15 = 125. These setWidth values
        // are raw pixel counts.
        if (minute.startsWith("00")) {
            if (second.startsWith("0")) {
                holder.durationText.setText(second.substring(1)+"''");
                holder.durationText.setWidth(Integer.parseInt(second.substring(1)) + 50);
            }else {
                holder.durationText.setText(second + "''");
                holder.durationText.setWidth(Integer.parseInt(second)+50);
            }

        }else {
            if (minute.startsWith("0")) {
                holder.durationText.setText(minute.substring(1)+"'"+second+"''");
                holder.durationText.setWidth(Integer.parseInt(minute.substring(1)) * 60 + 50 + Integer.parseInt(second));
            }else {
                holder.durationText.setText(minute+"'"+second+"''");
                holder.durationText.setWidth(Integer.parseInt(minute) * 60 + 50 + Integer.parseInt(second));
            }
        }

        // Bubble width grows with the duration, capped at 200dp
        int minWidth = DisplayUtil.dpToPx(context, basePadding) - DisplayUtil.dpToPx(context, unitWidth);
        // The (int) cast cuts the length to whole seconds before scaling. If dpToPx returns 40, 10
        // and 400 for 20, 5 and 200, then 7 s gives 30 + 7*10 = 100 px, and any length of 38 s or
        // more goes past 400 and is capped on the next line.
        int voiceWidth = minWidth + (int) (duration) * DisplayUtil.dpToPx(context, unitWidth);

        ViewGroup.LayoutParams layoutParams = holder.durationText.getLayoutParams();
        layoutParams.width = voiceWidth > DisplayUtil.dpToPx(context, 200) ? DisplayUtil.dpToPx(context, 200) : voiceWidth;

        // Setting the edited params back is what applies the new width to the view.
        holder.durationText.setLayoutParams(layoutParams);

        // One shared helper instance, so its playing state and animationDrawable are common to
        // every audio bubble.
        final VoicePlayerHelper voicePlayerHelper = VoicePlayerHelper.getInstance();

        holder.audioLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Other app audio is paused before any playback. The returned id is kept so that
                // the finish callback resumes that same audio.
                audioId = AppAudioManager.getInstance().pauseAppAllAudio(AudioBubble.class.getCanonicalName());
                // The finish listener is replaced on each tap, so only the resume from the latest
                // tap stays registered.
                voicePlayerHelper.setOnPlayFinishListener(new VoicePlayerHelper.OnPlayFinishListener() {
                    @Override
                    public void onFinished() {
                        AppAudioManager.getInstance().resumeAppAllAudio(audioId);
                    }
                });

                // A tap while audio is playing first stops it and its animation. This message
                // starts only if a different URL was playing, so tapping the bubble that is
                // playing acts as a stop.
                if (voicePlayerHelper.isPlaying()) {
                    voicePlayerHelper.stopAndResetView();
                    voicePlayerHelper.animationDrawable.stop();
                    if (!VoicePlayerHelper.getInstance().getCurrentUrl().equals(audioMessage.getFileUrl())) {
                        if (audioMessage.getDirection().equals(IM800ChatMessage.Direction.Outgoing)) {
                            holder.voiceGifView.setBackgroundResource(R.drawable.chat_voice_right);
                        } else {
                            holder.voiceGifView.setBackgroundResource(R.drawable.chat_voice_left);
                        }
                        // The background must be an AnimationDrawable, or this cast throws.
                        // Storing it in the helper lets a later tap, from any bubble, stop this
                        // animation.
                        voicePlayerHelper.animationDrawable = (AnimationDrawable) holder.voiceGifView.getBackground();
                        voicePlayerHelper.play(audioMessage.getFileUrl(),null,holder.voiceGifView,audioMessage.getDirection());
                        voicePlayerHelper.animationDrawable.start();
                    }

                }else {
                    // Nothing is playing: set the animated icon for this direction, register it
                    // with the helper, then start playback and the animation.
                    if (audioMessage.getDirection().equals(IM800ChatMessage.Direction.Outgoing)) {
                        holder.voiceGifView.setBackgroundResource(R.drawable.chat_voice_right);
                    } else {
                        holder.voiceGifView.setBackgroundResource(R.drawable.chat_voice_left);
                    }
                    voicePlayerHelper.animationDrawable = (AnimationDrawable) holder.voiceGifView.getBackground();
                    voicePlayerHelper.play(audioMessage.getFileUrl(),null,holder.voiceGifView,audioMessage.getDirection());
                    voicePlayerHelper.animationDrawable.start();
                }

            }
        });

        holder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,PersonalActivity.class);
                // The profile is looked up by sender id at tap time, not taken from the load
                // below. It is passed to PersonalActivity under USER_PROFILE_KEY.
                IM800UserProfile userProfile = FindInfoUtils.getIM800UserProgile(message.getSenderId());
                intent.putExtra(M800Keys.USER_PROFILE_KEY,userProfile);
                context.startActivity(intent);
            }
        });

        String senderId = message.getSenderId();
        // With no sender id, or with a null profile result, the avatar keeps what the view already
        // shows. Otherwise Glide loads the profile image, showing default_header while loading and
        // on error.
        if (senderId != null) {
            ResultCallback<IM800UserProfile> callback = new ResultCallback<IM800UserProfile>() {
                @Override
                public void onResult(IM800UserProfile result) {
                    if (result != null) {
                        Glide.with(BaseApplication.getAppContext()).load(result.getProfileImageURL()).placeholder(R.mipmap.default_header).error(R.mipmap.default_header).dontAnimate().into(holder.avatarView);
                    }
                }
            };
            FindInfoUtils.loadProfile(senderId,callback);
        }

        // Both branches set the visibility, so each bind decides the failure marker from the
        // current status alone.
        if (message.getStatus().equals(IM800ChatMessage.Status.OutgoingDeliveryFailed)) {
            holder.failureText.setVisibility(View.VISIBLE);
        }else {
            holder.failureText.setVisibility(View.GONE);
        }

        holder.audioLayout.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // A new dialog is created on every long press and kept in menuDialog. onDelete
                // dismisses it, so onDelete depends on a long press having happened first.
                menuDialog = new MessageMenuDialog(context, AudioBubble.this, R.style.MyDialogStyle);
                menuDialog.setCanceledOnTouchOutside(true);
                // Replaces the dialog window's attributes with a default
                // WindowManager.LayoutParams.
                menuDialog.getWindow().setAttributes(new WindowManager.LayoutParams());
                menuDialog.show();

                // Returning true consumes the long press.
                return true;
            }
        });

        // The name is looked up only for incoming messages whose room id lacks "@" + the carrier.
        // Otherwise, or until a profile is found, nameText is hidden.
        holder.nameText.setVisibility(View.GONE);
        if (message.getDirection().equals(IM800ChatMessage.Direction.Incoming) && !message.getRoomId().contains("@" + M800SDK.getInstance().getCarrier())) {
            ResultCallback<IM800UserProfile> callback = new ResultCallback<IM800UserProfile>() {
                @Override
                public void onResult(IM800UserProfile result) {
                    if (result != null) {
                        holder.nameText.setVisibility(View.VISIBLE);
                        holder.nameText.setText(result.getName());
                    }
                }
            };
            FindInfoUtils.loadProfile(message.getSenderId(), callback);
        }

        // The flag was read from the entity in the constructor, so the header stays as built for
        // this bubble.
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
        return BubbleType.Audio;
    }

    @Override
    public void onCopy() {
        message.getMessageId();
    }

    @Override
    public void onDelete() {
        // Closes the menu first, then makes the SDK call with this message id, then passes the
        // stored row position to the adapter's listener.
        menuDialog.dismiss();
        M800SDK.getInstance().getChatMessageManager().getRoomUnreadCount(message.getMessageId());
        actionListener.onBubbleClick(position);
    }
}
