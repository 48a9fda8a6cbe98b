/*
 * Shows a text message in a left or right bubble, chosen by message direction. bindHolder sets the
 * content with emoji expansion, loads the sender's avatar and name asynchronously through
 * FindInfoUtils, and toggles the failure marker and time header for the reused row. A long press
 * opens a ChatBubbleDialog with this bubble as its listener. onCopy, onDelete and onForward each
 * dismiss that dialog first, so they assume a long press has already created it.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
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
import cn.com.jallatec.xiaoka.communicate.msg.ForwardActivity;
import cn.com.jallatec.xiaoka.domain.ChatMsgEntity;

import com.bumptech.glide.Glide;
import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.FileChatMessage;
import com.m800.sdk.chat.ContentChatMessage;
import com.m800.sdk.contact.IM800UserProfile;

public class TextBubble extends ChatRoomBubble implements ChatBubbleDialog.BubbleActionListener {

  private ChatAdapter.OnBubbleClickListener listener;

  /**
   * Created on each long press and dismissed by the copy, delete and forward actions, so it is
   * null before the first long press.
   */
  private ChatBubbleDialog menuDialog;

  /**
   * The adapter position given at construction, returned to the listener from onDelete.
   */
  private int position;

  private boolean showTime;

  private String sessionId;

  public TextBubble(Context context, String sessionId, ChatMsgEntity entity, ChatAdapter.OnBubbleClickListener listener, int position) {
    super(context, entity.getIM800ChatMessage());
    this.showTime = entity.isShowTime();
    this.listener = listener;
    this.position = position;
    this.sessionId = sessionId;
  }

  @Override
  protected View createView(ViewGroup parent) {
    // direction is supplied by the ChatRoomBubble constructor from the message.
    return direction == IM800ChatMessage.Direction.Incoming ?
            LayoutInflater.from(context).inflate(R.layout.chat_text_left, parent, false) :
            LayoutInflater.from(context).inflate(R.layout.chat_text_right, parent, false);
  }

  @Override
  protected ChatRoomBubble.ViewHolder createHolder(View view) {
    return new TextHolder(view);
  }

  @Override
  protected void bindHolder(ChatRoomBubble.ViewHolder holder) {
    final TextHolder textHolder = (TextHolder) holder;

    // ContentChatMessage content goes through emoji expansion and FileChatMessage content is set as plain text. Anything else
    // gets empty text so a reused view drops the old message.
    if (message instanceof ContentChatMessage) {
      String content = ((ContentChatMessage) message).getText();
      try {
        // If expansion throws, the exception is only printed and the TextView keeps its previous
        // text, which on a reused row belongs to another message.
        SpannableString spannableString = EmojiManager.getInstance().buildExpressionText(context, content);
        textHolder.textContent.setText(spannableString);
      } catch (Exception e) {
        e.printStackTrace();
        e.printStackTrace();
      }
    } else if (message instanceof FileChatMessage) {
      // A file message shows its URL as plain, unexpanded text.
      textHolder.textContent.setText(((FileChatMessage) message).getFileUrl());
    } else {
      textHolder.textContent.setText("");
    }

    textHolder.textContent.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        menuDialog = new ChatBubbleDialog(context, TextBubble.this, R.style.MyDialogStyle);
        // 设置点击外围解散
        menuDialog.setCanceledOnTouchOutside(true);
        menuDialog.getWindow().setAttributes(new WindowManager.LayoutParams());
        menuDialog.show();
        // Returning false leaves the long press unconsumed, so the view may still handle the press
        // as a click.
        return false;
      }
    });

    ResultCallback<IM800UserProfile> userProfileResultCallback = new ResultCallback<IM800UserProfile>() {
      @Override
      public void onResult(final IM800UserProfile profile) {
        if (profile != null) {
          // Loads with the application context. The default header image shows while loading and
          // when the load fails.
          Glide.with(context.getApplicationContext()).load(profile.getProfileImageURL()).placeholder(R.mipmap.default_header).error(R.mipmap.default_header).dontAnimate().into(textHolder.avatar);
        }
      }
    };

    // The callback holds the final textHolder. If the row is rebound before the profile arrives,
    // this sender's avatar can land on another message's row.
    FindInfoUtils.loadProfile(message.getSenderId(), userProfileResultCallback);

    textHolder.avatar.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        Intent intent = new Intent(context, PersonalActivity.class);
        // The profile is fetched again when tapped, not taken from the load callback.
        IM800UserProfile profile = FindInfoUtils.getIM800UserProgile(message.getSenderId());
        intent.putExtra(M800Keys.USER_PROFILE_KEY, profile);
        context.startActivity(intent);
      }
    });

    // The name shows only for incoming messages whose room id lacks "@" + the carrier.
    // Otherwise, or until a profile is found, nameText is hidden.
    textHolder.nameText.setVisibility(View.GONE);
    // For example, with carrier "m", a room id "u1@m" keeps the name hidden, while "grp1" shows it
    // once the profile loads.
    if (message.getDirection().equals(IM800ChatMessage.Direction.Incoming) && !message.getRoomId().contains("@" + M800SDK.getInstance().getCarrier())) {
      ResultCallback<IM800UserProfile> profileLoader = new ResultCallback<IM800UserProfile>() {
        @Override
        public void onResult(final IM800UserProfile profile) {
          if (profile != null) {
            textHolder.nameText.setVisibility(View.VISIBLE);
            textHolder.nameText.setText(profile.getName());
          }
        }
      };
      FindInfoUtils.loadProfile(message.getSenderId(), profileLoader);
    }

    // Set on every bind so that a reused row drops an earlier message's failure marker.
    if (message.getStatus().equals(IM800ChatMessage.Status.OutgoingDeliveryFailed)) {
      textHolder.sendFailure.setVisibility(View.VISIBLE);
    } else {
      textHolder.sendFailure.setVisibility(View.GONE);
    }

    // The header is shown or hidden on each bind, based on the flag read at construction.
    if (showTime) {
      String timeText = DateUtils.formatDetailedTime(message.getDate());
      textHolder.sendTime.setText(timeText);
      textHolder.timeLayout.setVisibility(View.VISIBLE);
    } else {
      textHolder.timeLayout.setVisibility(View.GONE);
    }
  }

  @Override
  protected BubbleType getBubbleType() {
    return BubbleType.Text;
  }

  @Override
  public void onCopy() {
    menuDialog.dismiss();
    // Message types other than the two below leave the clipboard unchanged.
    ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    // For a ContentChatMessage the clipboard gets the same string passed to emoji
    // expansion, not the expanded text. A FileChatMessage copies its file URL, as shown.
    if (message instanceof ContentChatMessage) {
      ContentChatMessage contentChatMessage = (ContentChatMessage) message;
      clipboardManager.setText(contentChatMessage.getText());
    } else if (message instanceof FileChatMessage) {
      clipboardManager.setText(((FileChatMessage) message).getFileUrl());
    }
  }

  @Override
  public void onDelete() {
    // menuDialog is set only by a long press, so this assumes the dialog has been opened.
    menuDialog.dismiss();
    // Deletes by the message id, then reports this bubble's position to the listener.
    M800SDK.getInstance().getChatMessageManager().getRoomUnreadCount(message.getMessageId());
    listener.onBubbleClick(position);
  }

  @Override
  public void onForward() {
    // The dialog is closed before ForwardActivity starts, using the context given at construction.
    menuDialog.dismiss();
    // Only the message id is handed to ForwardActivity, under "messageId".
    String messageId = message.getMessageId();
    Intent intent = new Intent(context, ForwardActivity.class);
    intent.putExtra("messageId", messageId);
    context.startActivity(intent);
  }

  /**
   * Serves both the left and right text layouts, which must share these view ids.
   */
  private class TextHolder extends ViewHolder {

    private TextView textContent;

    private ImageView avatar;

    private TextView sendTime;

    private TextView sendFailure;

    private View timeLayout;

    private TextView nameText;

    protected TextHolder(View itemView) {
      super(itemView);
      this.textContent = (TextView) itemView.findViewById(R.id.tv_text_content);
      this.avatar = (ImageView) itemView.findViewById(R.id.iv_userhead);
      this.sendTime = (TextView) itemView.findViewById(R.id.tv_sendtime);
      this.sendFailure = (TextView) itemView.findViewById(R.id.send_failure);
      this.timeLayout = itemView.findViewById(R.id.v_time);
      this.nameText = (TextView) itemView.findViewById(R.id.get_message_name);
    }
  }

}
