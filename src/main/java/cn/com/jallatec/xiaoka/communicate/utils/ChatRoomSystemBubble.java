/*
 * Renders a chat row for a JSON system message, showing its text part, an optional embedded base64
 * image that opens a link when tapped, and an optional timestamp strip. The constructor keeps the
 * chat message, the show-time flag, the delete callback and the row position. inflateView and
 * createViewHolder build the row and look up its widgets, and bindView then fills them. A long
 * press on the message area opens a MessageLongOnclickDialog that calls back into deleteOnClick.
 * That method dismisses the dialog stored by the long press, so the long press has to come first.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.adapter.ChatMsgViewAdapter;
import cn.com.jallatec.xiaoka.communicate.Bean.SystemJsonBean;
import cn.com.jallatec.xiaoka.domain.ChatMsgEntity;
import cn.com.jallatec.xiaoka.util.LogUtils;

import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.IM800TextChatMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoomSystemBubble extends ChatRoomBubble implements MessageLongOnclickDialog.DeleteClickListener{
    /**
     * Adapter callback that is given the row position after the message has been removed from the
     * SDK's message store.
     */
    private ChatMsgViewAdapter.DeleteCallBack mDeleteCallBack;
    /**
     * Row index captured at construction and passed unchanged to the delete callback.
     */
    private int mPosition;
    /**
     * Copied from the entity; when false, bindView hides the whole time strip.
     */
    private boolean isShowTime;
    /**
     * Replaced on each long press, so it holds only the most recently opened dialog; deleteOnClick
     * dismisses that one.
     */
    private MessageLongOnclickDialog mMyDialog;

    /**
     * Only the chat message is handed to the base class; the entity itself is not kept beyond its
     * show-time flag.
     */
    public ChatRoomSystemBubble(Context context, ChatMsgEntity msgEntity, ChatMsgViewAdapter.DeleteCallBack deleteCallBack, int position) {
        super(context, msgEntity.getIM800ChatMessage());
        isShowTime = msgEntity.isShowTime();
        mDeleteCallBack = deleteCallBack;
        mPosition = position;
    }

    @Override
    protected View inflateView(ViewGroup parent) {
        // Uses the same layout whatever the message direction; attachToRoot is false, so the
        // caller adds the view to the parent.
        return LayoutInflater.from(mContext).inflate(R.layout.chat_system, parent, false);
    }

    @Override
    protected ViewHolder createViewHolder(View convertView) {
        return new ChatRoomSystemBubble.SystemHolder(convertView);
    }

    private class SystemHolder extends ViewHolder {
        private TextView mContentTextView;
        private ImageView mSysmtenImage;
        private TextView mSendTime;
        private View mTimeView;
        private ImageView mHeader;
        private LinearLayout mLinearLayout;

        protected SystemHolder(View view) {
            super(view);
            mContentTextView = (TextView)view.findViewById(R.id.tv_text_content);
            mHeader = (ImageView) view.findViewById(R.id.iv_userhead);
            mSendTime = (TextView)view.findViewById(R.id.tv_sendtime);
            mTimeView = (View)view.findViewById(R.id.v_time);
            mSysmtenImage = (ImageView)view.findViewById(R.id.chat_system_image);
            mLinearLayout = (LinearLayout)view.findViewById(R.id.system_message_linear);
        }
    }

    @Override
    protected void bindView(ViewHolder viewHolder) {
        // The cast holds because createViewHolder always builds a SystemHolder for this bubble.
        final SystemHolder systemHolder = (SystemHolder) viewHolder;
        if (mM800ChatMessage.getContentType().equals(IM800ChatMessage.ContentType.Json)){
            if (mM800ChatMessage instanceof IM800TextChatMessage){
                String jsonString = ((IM800TextChatMessage) mM800ChatMessage).getText();
                final SystemJsonBean systemJsonBean = new SystemJsonBean();
                try {
                    // Expected shape: an outer array whose items are arrays of objects, each with
                    // a "type" and a "content"; text and image content are strings, while link
                    // content is an object whose "href" holds the target.
                    JSONArray jsonArray = new JSONArray(jsonString);
                    for (int i = 0 ; i < jsonArray.length() ; i++){
                        JSONArray jsonArray1 = jsonArray.getJSONArray(i);
                        for (int j = 0 ; j < jsonArray1.length() ; j++){
                            JSONObject jsonObject= jsonArray1.getJSONObject(j);
                            // A missing "type" or a wrong value shape throws JSONException, which
                            // ends the whole parse at that point; parts read before it stay in the
                            // bean, and objects with any other type are skipped.
                            String type = jsonObject.getString("type");
                            if ("text".equals(type)){
                                systemJsonBean.setMessage(jsonObject.getString("content"));
                            }else if ("link".equals(type)){
                                JSONObject content = jsonObject.getJSONObject("content");
                                systemJsonBean.setLink(content.getString("href"));
                            }else if("image".equals(type)){
                                systemJsonBean.setImageData(jsonObject.getString("content"));
                            }
                        }
                    }
                } catch (JSONException e) {
                    // The error is only logged, so binding carries on with whatever parts were
                    // collected before the failure.
                    LogUtils.logException(e);
                }
                systemHolder.mContentTextView.setText(systemJsonBean.getMessage());
                String imageData = systemJsonBean.getImageData();
                if (!TextUtils.isEmpty(imageData)){
                    // strip a data-URI prefix such as "data:image/png;base64,"
                    imageData = imageData.substring(imageData.indexOf(",")+1, imageData.length());
                    // If the data has no comma, indexOf gives -1, so the substring starts at 0 and
                    // the whole string is decoded; with the prefix "data:image/png;base64," the
                    // comma sits at index 21 and decoding starts at 22.
                    byte[] decode = Base64.decode(imageData, Base64.DEFAULT);
                    // decodeByteArray returns null when the bytes are not an image it can read,
                    // and setting a null bitmap leaves the image view empty.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
                    systemHolder.mSysmtenImage.setImageBitmap(bitmap);
                    systemHolder.mSysmtenImage.setVisibility(View.VISIBLE);
                    // Tapping the image opens the message's link part, not the image; with no link
                    // the tap does nothing.
                    systemHolder.mSysmtenImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String link = systemJsonBean.getLink();
                            if (TextUtils.isEmpty(link)){
                                return;
                            }
                            // A value starting with "https" also starts with "http" and is kept as
                            // is; anything else gets the http scheme prepended so Uri.parse yields
                            // a web address.
                            if(!link.startsWith("http")){
                                link = "http://"+link;
                            }
                            Uri uri = Uri.parse(link);
                            // ACTION_VIEW lets the system choose an app for the address; if none
                            // can handle it, startActivity throws ActivityNotFoundException.
                            Intent it  = new Intent(Intent.ACTION_VIEW,
                                    uri);
                            mContext.startActivity(it);
                        }
                    });
                }else {
                    // Without image data the image view is removed from the layout, so no listener
                    // is needed.
                    systemHolder.mSysmtenImage.setVisibility(View.GONE);
                }
            }
        }else {
            // Messages of any other content type show blank text.
            systemHolder.mContentTextView.setText("");
        }

        // The long press is caught on the whole message container, not just the text.
        systemHolder.mLinearLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Passing this bubble as the listener routes the dialog's delete action to
                // deleteOnClick below.
                mMyDialog = new MessageLongOnclickDialog(mContext, ChatRoomSystemBubble.this,R.style.MyDialogStyle);
                mMyDialog.setCanceledOnTouchOutside(true);
                Window win = mMyDialog.getWindow();

                // A default LayoutParams asks for full width and height, and applying it replaces
                // the dialog window's own attributes.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                win.setAttributes(params);
                mMyDialog.show();
                // Returning false leaves the event unconsumed, so other long-press handling can
                // still run.
                return false;
            }
        });

        if (isShowTime) {
            String timetext = DateUtil.getMessageShowTime(mM800ChatMessage.getDate());
            systemHolder.mSendTime.setText(timetext);
            systemHolder.mTimeView.setVisibility(View.VISIBLE);
        } else{
            systemHolder.mTimeView.setVisibility(View.GONE);
        }
    }

    @Override
    protected BubbleType getType() {
        return BubbleType.Json;
    }

    @Override
    public void forwardOnClick() {
        String forwardMessageId = mM800ChatMessage.getMessageID();
    }

    @Override
    public void deleteOnClick() {
        // The dialog is dismissed first, then the message is removed from the SDK store by ID, and
        // only then is the adapter told the position so it can drop the row.
        mMyDialog.dismiss();
        M800SDK.getInstance().getChatMessageManager().removeMessage(mM800ChatMessage.getMessageID());
        mDeleteCallBack.deleteOnClick(mPosition);
    }
}
