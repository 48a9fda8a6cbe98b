/*
 * Long-press menu dialog for media, file and location message bubbles, offering delete and
 * forward. The bubble given to the constructor receives the clicks and must implement
 * DeleteClickListener.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;

/**
 * 图片，视频，文件，地址的长按操作，仅支持转发、删除
 */
public class MessageLongOnclickDialog extends Dialog implements
        View.OnClickListener {
    private LinearLayout mLinearLayout;
    private TextView delete;
    private TextView forward;
    Context context;
    ChatRoomBubble mChatRoomBubble;
    DeleteClickListener deleteOnClick;

    public MessageLongOnclickDialog(Context context, ChatRoomBubble chatRoomBubble, int theme) {
        super(context, theme);
        this.context = context;
        mChatRoomBubble = chatRoomBubble;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The delete and forward views are looked up in delete_long_dialog, so both ids must exist
        // in that layout.
        setContentView(R.layout.delete_long_dialog);
        mLinearLayout = (LinearLayout) findViewById(R.id.delete_linear);
        delete = (TextView) findViewById(R.id.delete);
        delete.setOnClickListener(this);
        forward = (TextView) findViewById(R.id.forward);
        forward.setOnClickListener(this);
    }

    /**
     * Callback contract the bubble implements; one method runs per tapped menu item.
     */
    public interface DeleteClickListener {
        public void deleteOnClick();
        public void forwardOnClick();
    }

    @Override
    public void onClick(View v) {
        // The bubble is cast on every click, so a ChatRoomBubble that does not implement the
        // interface throws ClassCastException on the first tap.
        deleteOnClick = (DeleteClickListener) mChatRoomBubble;
        switch (v.getId()) {
            case R.id.delete:
                deleteOnClick.deleteOnClick();
                break;
            case R.id.forward:
                deleteOnClick.forwardOnClick();
                break;
        }
    }
}
