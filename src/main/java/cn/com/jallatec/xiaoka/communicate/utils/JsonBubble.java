/*
 * Shows a chat message whose content is JSON as a system bubble. bindHolder parses the JSON into a
 * SystemJsonBean, shows its text, and, when image data is present, decodes it as Base64 into the
 * image view, which then opens the parsed link on tap. A long press creates a MessageMenuDialog
 * with this bubble as its listener. onDelete dismisses that dialog and reports the constructor's
 * position to the click listener, so it depends on a long press having set menuDialog first. The
 * time header shows or hides according to the entity's showTime flag, read once at construction.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.adapter.ChatAdapter;
import cn.com.jallatec.xiaoka.communicate.Bean.SystemJsonBean;
import cn.com.jallatec.xiaoka.domain.ChatMsgEntity;
import cn.com.jallatec.xiaoka.util.LogUtils;

import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.ContentChatMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonBubble extends ChatRoomBubble implements MessageMenuDialog.MenuActionListener {

  /**
   * Assigned only inside the long-press handler. It is null until the first long press, and each
   * later press replaces it.
   */
  private MessageMenuDialog menuDialog;

  private ChatAdapter.OnBubbleClickListener listener;

  /**
   * The adapter position given at construction, returned unchanged to the listener from onDelete.
   */
  private int position;

  /**
   * Copied from the entity at construction, so a later change to the entity does not affect this
   * bubble.
   */
  private boolean showTime;

  public JsonBubble(Context context, ChatMsgEntity entity, ChatAdapter.OnBubbleClickListener listener, int position) {
    super(context, entity.getIM800ChatMessage());
    this.showTime = entity.isShowTime();
    this.listener = listener;
    this.position = position;
  }

  @Override
  protected View createView(ViewGroup parent) {
    return LayoutInflater.from(context).inflate(R.layout.chat_system, parent, false);
  }

  @Override
  protected ChatRoomBubble.ViewHolder createHolder(View view) {
    return new JsonHolder(view);
  }

  @Override
  protected void bindHolder(ChatRoomBubble.ViewHolder holder) {

    final JsonHolder jsonHolder = (JsonHolder) holder;
    // Only Json messages are parsed. Any other type just clears the text and leaves the image
    // view's visibility as it was.
    if (message.getContentType().equals(IM800ChatMessage.ContentType.Json)) {
      if (message instanceof ContentChatMessage) {
        String jSon = ((ContentChatMessage) message).getText();

        final SystemJsonBean bean = new SystemJsonBean();
        JSONArray jsonArray;
        try {
          // Uses the same array-of-arrays format as the room summary. The last entry of each type
          // wins, and a JSONException keeps everything parsed before it.
          jsonArray = new JSONArray(jSon);
          for (int i = 0; i < jsonArray.length(); i++) {
            JSONArray jsonArray1 = jsonArray.getJSONArray(i);

            for (int j = 0; j < jsonArray1.length(); j++) {
              JSONObject jsonObject1 = jsonArray1.getJSONObject(j);
              String type = jsonObject1.getString("type");
              if ("text".equals(type)) {
                bean.setMessage(jsonObject1.getString("content"));
              } else if ("link".equals(type)) {
                JSONObject content = jsonObject1.getJSONObject("content");
                bean.setLink(content.getString("href"));
              } else if ("image".equals(type)) {
                bean.setImageData(jsonObject1.getString("content"));
              }
            }
          }
        } catch (JSONException e) {
          LogUtils.logException(e);
        }

        jsonHolder.text.setText(bean.getMessage());
        String imageData = bean.getImageData();
        if (!TextUtils.isEmpty(imageData)) {
          // Removes a data-URI style prefix before decoding. For example,
          // "data:image/png;base64,XYZ" becomes "XYZ", and input without a comma is decoded whole.
          int i = imageData.indexOf(",");
          if (i != -1) {
            imageData = imageData.substring(i + 1);
          }

          // Base64.decode throws IllegalArgumentException on malformed input. decodeByteArray
          // returns null when the bytes are not an image, which leaves the view with no bitmap.
          byte[] decode = Base64.decode(imageData, Base64.DEFAULT);
          Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
          jsonHolder.systemImage.setImageBitmap(bitmap);
          jsonHolder.systemImage.setVisibility(View.VISIBLE);
          jsonHolder.systemImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // The link is read when tapped, from the bean captured for this bind. With no link,
              // the tap does nothing.
              String messageLink = bean.getLink();
              if (TextUtils.isEmpty(messageLink)) {
                return;
              }

              if (!messageLink.startsWith("http")) {
                messageLink = "http://" + messageLink;
              }

              Uri linkUri = Uri.parse(messageLink);

              Intent intent = new Intent(Intent.ACTION_VIEW, linkUri);

              context.startActivity(intent);
            }
          });
        } else {
          // The image is hidden in this branch and shown again in the one above.
          jsonHolder.systemImage.setVisibility(View.GONE);
        }
      }
    } else {
      jsonHolder.text.setText("");
    }

    jsonHolder.messageContainer.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        menuDialog = new MessageMenuDialog(context, JsonBubble.this, R.style.MyDialogStyle);

        // 设置点击外围解散
        menuDialog.setCanceledOnTouchOutside(true);
        menuDialog.getWindow().setAttributes(new WindowManager.LayoutParams());
        menuDialog.show();
        // Returning false leaves the long press unconsumed, so the view may still handle the press
        // as an ordinary click.
        return false;
      }
    });

    // Rows are reused, so the header is set to visible or gone on every bind.
    if (showTime) {
      String timeText = DateUtils.formatDetailedTime(message.getDate());
      jsonHolder.sendTime.setText(timeText);
      jsonHolder.timeLayout.setVisibility(View.VISIBLE);
    } else {
      jsonHolder.timeLayout.setVisibility(View.GONE);
    }
  }

  @Override
  protected BubbleType getBubbleType() {
    return BubbleType.Json;
  }

  @Override
  public void onForward() {
    message.getMessageId();
  }

  @Override
  public void onDelete() {
    // menuDialog is non-null here only if a long press opened it on this bubble.
    menuDialog.dismiss();
    // Deletes by the message id, then reports this bubble's position to the listener.
    M800SDK.getInstance().getChatMessageManager().getRoomUnreadCount(message.getMessageId());
    listener.onBubbleClick(position);
  }

  /**
   * Holds the views of the chat_system layout, which are looked up once per inflated view.
   */
  private class JsonHolder extends ViewHolder {

    private ImageView avatar;

    private TextView sendTime;

    private View timeLayout;

    private ImageView systemImage;

    private TextView text;

    private LinearLayout messageContainer;

    protected JsonHolder(View itemView) {
      super(itemView);
      this.text = (TextView) itemView.findViewById(R.id.tv_text_content);
      this.avatar = (ImageView) itemView.findViewById(R.id.iv_userhead);
      this.sendTime = (TextView) itemView.findViewById(R.id.tv_sendtime);
      this.timeLayout = itemView.findViewById(R.id.v_time);
      this.systemImage = (ImageView) itemView.findViewById(R.id.chat_system_image);
      this.messageContainer = (LinearLayout) itemView.findViewById(R.id.system_message_linear);
    }
  }
}
