/*
 * Renders one video chat message as a list bubble and shows its upload progress. bindHolder fills
 * the holder from the message, loads the sender's avatar and name through FindInfoUtils, and wires
 * a tap to the player, an avatar tap to the profile screen and a long press to the menu dialog.
 * While the message has no file URL, the bubble is registered as a transfer callback. Its
 * onProgress and onFailure methods then post to a Handler, which updates the same holder. The
 * holder and videoUrl fields are set only in bindHolder and are read later by the handler and the
 * click listeners, so they rely on a bind having happened first.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.adapter.ChatAdapter;
import cn.com.jallatec.xiaoka.base.ResultCallback;
import cn.com.jallatec.xiaoka.communicate.constant.M800Keys;
import cn.com.jallatec.xiaoka.communicate.contact.PersonalActivity;
import cn.com.jallatec.xiaoka.communicate.view.VideoPlayerActivity;
import cn.com.jallatec.xiaoka.domain.ChatMsgEntity;
import cn.com.jallatec.xiaoka.util.LogUtils;

import com.bumptech.glide.Glide;
import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.FileChatMessage;
import com.m800.sdk.contact.IM800UserProfile;

import java.text.NumberFormat;
import java.util.Date;

/**
 * 视频
 */
public class ChatVideoBubble extends ChatRoomBubble implements MessageMenuDialog.TableListener, com.m800.sdk.common.StatusCallback {
    /**
     * Holder from the most recent bind. The handler writes progress and failure state into it, and
     * it is null until bindHolder first runs.
     */
    private VideoViewHolder holder;
    /**
     * URL captured at bind time. The tap listener reads it when tapped, so the player gets the
     * value from the last bind, which may be null or empty during an upload.
     */
    private String videoUrl;
    /**
     * Wall-clock time in milliseconds of the last progress update that was posted. It starts at 0,
     * so the first onProgress call always posts.
     */
    private long lastProgressTime;
    /**
     * Copied from the entity at construction. It decides whether bindHolder shows the time header.
     */
    private boolean showTime;
    /**
     * Adapter position passed back to the delete listener from deleteMessage.
     */
    private int position;

    /**
     * Menu created on each long press. deleteMessage dismisses it, so deleting relies on a long
     * press having set this field.
     */
    private MessageMenuDialog dialog;
    private ChatAdapter.OnBubbleClickListener deleteListener;

    public ChatVideoBubble(Context context, ChatMsgEntity chatMsgEntity, ChatAdapter.OnBubbleClickListener deleteListener, int position) {
        super(context, chatMsgEntity.getIM800ChatMessage());
        this.showTime = chatMsgEntity.isShowTime();
        this.deleteListener = deleteListener;
        this.position = position;
    }

    @Override
    protected View createView(ViewGroup parent) {
        // Incoming messages use the left layout and every other direction uses the right one.
        // attachToRoot is false, so adding the view to the parent is left to the caller.
        return direction == IM800ChatMessage.Direction.Incoming ? LayoutInflater.from(context).inflate(R.layout.chat_vedio_left, parent, false)
                : LayoutInflater.from(context).inflate(R.layout.chat_vedio_right, parent, false);
    }

    @Override
    protected ChatRoomBubble.ViewHolder createHolder(View view) {
        return new VideoViewHolder(view);
    }

    @Override
    protected BubbleType getBubbleType() {
        return BubbleType.Video;
    }

    @Override
    protected void bindHolder(ChatRoomBubble.ViewHolder holder) {
        this.holder = (VideoViewHolder) holder;

        // bindHolder assumes the message is a FileChatMessage. Any other message type fails here with
        // ClassCastException.
        FileChatMessage fileMessage = (FileChatMessage) message;
        String fileName = fileMessage.getFileName();
        // Bytes to MiB. For example, 3,670,016 / 1024 / 1024 = 3.5.
        double size = fileMessage.getFileSize() / 1024.0 / 1024.0;
        // The default-locale formatter keeps at most two decimals, so 1.23456 shows as 1.23M. A
        // size of zero or less shows 0M.
        NumberFormat formats = NumberFormat.getNumberInstance();
        formats.setMaximumFractionDigits(2);
        this.holder.videoSizeText.setText(fileMessage.getFileSize() > 0 ? formats.format(size) + "M" : "0M");

        // A null or empty file URL shows the progress view and passes this bubble to the manager
        // as the upload's callback. Its calls to the progress and failure methods below then
        // drive the progress and failure views.
        if (fileMessage.getFileUrl() == null || "".equals(fileMessage.getFileUrl())) {
            //上传
            this.holder.progressView.setVisibility(View.VISIBLE);
            M800SDK.getInstance().getChatMessageManager().cancelFileTransfer(fileMessage.getMessageId(), this);
        } else {
            this.holder.progressView.setVisibility(View.GONE);
        }
        videoUrl = fileMessage.getFileUrl();
        // The thumbnail is requested from the message's file name, which is passed to Glide
        // unchanged.
        Glide.with(context).load(fileName).into(this.holder.videoImage);
        // The avatar loads asynchronously, and the callback writes through the holder field, so
        // the image lands on whichever holder is current when it returns. A null profile leaves
        // the image unchanged.
        FindInfoUtils.loadProfile(message.getSenderId(), new ResultCallback<IM800UserProfile>() {
            @Override
            public void onResult(IM800UserProfile profile) {
                if (profile != null) {
                    // The default header is used both while loading and on error. Glide is given
                    // the application context here rather than the bubble's context.
                    Glide.with(context.getApplicationContext()).load(profile.getProfileImageURL()).placeholder(R.mipmap.default_header).error(R.mipmap.default_header).dontAnimate().into(ChatVideoBubble.this.holder.headImage);
                }
            }
        });

        this.holder.videoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The player receives the URL under the extra key "url".
                Intent intent = new Intent(context, VideoPlayerActivity.class);
                intent.putExtra("url", videoUrl);
                context.startActivity(intent);
            }
        });

        this.holder.headImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PersonalActivity.class);
                // The profile is looked up at tap time, not at bind time, and is passed under
                // USER_PROFILE_KEY.
                IM800UserProfile userProfile = FindInfoUtils.getIM800UserProgile(ChatVideoBubble.this.message.getSenderId());
                intent.putExtra(M800Keys.USER_PROFILE_KEY, userProfile);
                context.startActivity(intent);
            }
        });

        /** 收到的消息且发送方不属于该域名时，获取对方姓名*/
        this.holder.nameText.setVisibility(View.GONE);
        // The domain test is a substring check of the room id for "@" followed by the SDK carrier.
        if (message.getDirection().equals(IM800ChatMessage.Direction.Incoming) && !message.getRoomId().contains("@" + M800SDK.getInstance().getCarrier())) {
            // Reached only for incoming messages from senders outside that domain. Otherwise
            // nameText stays hidden.
            ResultCallback<IM800UserProfile> callback = new ResultCallback<IM800UserProfile>() {
                @Override
                public void onResult(IM800UserProfile profile) {
                    if (profile != null) {
                        ChatVideoBubble.this.holder.nameText.setVisibility(View.VISIBLE);
                        // The name is shown only when a profile comes back. Otherwise it stays
                        // hidden from the step above.
                        ChatVideoBubble.this.holder.nameText.setText(profile.getName());
                    }
                }
            };
            FindInfoUtils.loadProfile(this.message.getSenderId(), callback);
        }

        this.holder.videoImage.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                // This bubble is passed as the dialog's listener, so the menu's cancelUpload and
                // deleteMessage calls come back to the methods below.
                dialog = new MessageMenuDialog(context, ChatVideoBubble.this, R.style.MyDialogStyle);
                dialog.setCanceledOnTouchOutside(true);
                // Default layout params replace the dialog window's attributes before it is shown.
                WindowManager.LayoutParams attributes = new WindowManager.LayoutParams();
                dialog.getWindow().setAttributes(attributes);
                dialog.show();
                // Returning true consumes the long press, so the click listener does not also run
                // when the finger lifts.
                return true;
            }
        });

        // This runs after the upload branch, so a failed delivery hides the progress view even if
        // that branch just showed it.
        if (message.getStatus().equals(IM800ChatMessage.Status.OutgoingDeliveryFailed)) {
            this.holder.sendFailureText.setVisibility(View.VISIBLE);
            this.holder.progressView.setVisibility(View.GONE);
        } else {
            this.holder.sendFailureText.setVisibility(View.GONE);
        }

        if (showTime) {
            // formatDetailedTime picks a date, weekday, yesterday or plain-time form from how many
            // days ago the message was sent.
            String sendTime = DateUtils.formatDetailedTime(message.getDate());
            this.holder.sendTimeText.setText(sendTime);
            this.holder.timeView.setVisibility(View.VISIBLE);
        } else {
            this.holder.timeView.setVisibility(View.GONE);
        }
    }

    /**
     * 视频ViewHolder
     */
    private class VideoViewHolder extends ChatRoomBubble.ViewHolder {
        private ImageView headImage;
        private ImageView videoImage;
        private TextView sendTimeText;
        private ImageView playIcon;
        private TextView videoSizeText;
        private View progressView;
        private TextView sendFailureText;
        private View timeView;
        private TextView progressText;
        private TextView nameText;

        /**
         * Each view is found by id once. An id missing from the inflated layout leaves its field
         * null.
         */
        protected VideoViewHolder(View itemView) {
            super(itemView);
            videoImage = (ImageView) itemView.findViewById(R.id.tv_image_content);
            headImage = (ImageView) itemView.findViewById(R.id.iv_userhead);
            sendTimeText = (TextView) itemView.findViewById(R.id.tv_sendtime);
            playIcon = (ImageView) itemView.findViewById(R.id.iv_vidio_play);
            videoSizeText = (TextView) itemView.findViewById(R.id.mVideoSize);
            progressView = itemView.findViewById(R.id.ll_progress_view);
            sendFailureText = (TextView) itemView.findViewById(R.id.send_failure);
            timeView = itemView.findViewById(R.id.v_time);
            progressText = (TextView) itemView.findViewById(R.id.tv_progress);
            nameText = (TextView) itemView.findViewById(R.id.get_message_name);
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the bubble.
     * onProgress and onFailure post here instead of touching views directly, so view changes run
     * on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Upload failure: show the failure label, hide progress and show a fixed toast.
                case 1001:
                    holder.sendFailureText.setVisibility(View.VISIBLE);
                    holder.progressView.setVisibility(View.GONE);
                    String errorMessage = (String) msg.obj;
                    Toast.makeText(context, "一个人的群不能发送视频", Toast.LENGTH_SHORT).show();
                    break;
                case 1002:
                    // obj must be the Integer percentage posted by onProgress. The label shows it
                    // as text such as 25%.
                    int progress = (Integer) msg.obj;
                    holder.progressView.setVisibility(View.VISIBLE);
                    holder.progressText.setText(progress + "%");
                    holder.sendFailureText.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onNamedProgress(String id, long size) {
        LogUtils.info("[多媒体上传]开始上传");
    }

    @Override
    public void onProgress(long current, long total) {
        long time = new Date().getTime();
        // 进度回调至少间隔200毫秒才刷新一次
        if (time - lastProgressTime > 200l) {
            // Truncating percentage: 512 of 2048 gives 25. A total of 0 makes the double NaN or
            // infinite, and the int cast turns that into 0 or Integer.MAX_VALUE.
            int progress = (int) ((double) current / (double) total * 100);
            Message msg = new Message();
            msg.what = 1002;
            msg.obj = progress;
            handler.sendMessage(msg);
            // The time is read again after posting, so the next update comes at least 200 ms after
            // this one.
            lastProgressTime = new Date().getTime();
            LogUtils.info("[多媒体上传]l=" + current + "l1=" + total + ",进度:" + progress + "%");
        }
    }

    @Override
    public void onFailureWithReason(int statusCode, String response, String result) {
        LogUtils.info("[多媒体上传]上传成功");
    }

    @Override
    public void onFailure(int statusCode, String message) {
        // The failure text is logged and posted with what 1001 so the handler changes the views.
        LogUtils.info("[多媒体上传]上传失败" + ",错误码:" + statusCode + ",错误信息:" + message);
        Message msg = new Message();
        msg.what = 1001;
        msg.obj = message;
        handler.sendMessage(msg);

    }

    @Override
    public void cancelUpload() {
        message.getMessageId();
    }

    @Override
    public void deleteMessage() {
        // The menu is dismissed before the listener is told which adapter position to act on.
        dialog.dismiss();
        M800SDK.getInstance().getChatMessageManager().getRoomUnreadCount(message.getMessageId());
        deleteListener.onBubbleClick(position);
    }

}
