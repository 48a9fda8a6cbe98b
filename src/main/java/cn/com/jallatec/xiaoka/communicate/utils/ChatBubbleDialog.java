/*
 * Pops up copy, delete and forward actions for one chat bubble. Clicks on the three text views
 * from dialogxml are handed to the bubble given to the constructor, which is cast to
 * BubbleActionListener on every click.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;

/**
 * 消息操作的弹出框
 */
public class ChatBubbleDialog extends Dialog implements View.OnClickListener {

    Context context;
    BubbleActionListener listener;
    ChatRoomBubble bubble;
    private TextView forwardView, copyView, deleteView;

    /**
     * The bubble is only stored here. It is first cast in onClick, so a bubble that does not
     * implement BubbleActionListener fails with a ClassCastException on the first tap, not when
     * the dialog is built.
     */
    public ChatBubbleDialog(Context context, ChatRoomBubble bubble, int theme) {
        super(context, theme);
        this.context = context;
        this.bubble = bubble;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialogxml);
        copyView = (TextView) findViewById(R.id.copy);
        copyView.setOnClickListener(this);
        deleteView = (TextView) findViewById(R.id.delete);
        deleteView.setOnClickListener(this);
        forwardView = (TextView) findViewById(R.id.forward);
        forwardView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The cast runs again on each click, and the field is overwritten each time.
        listener = (ChatBubbleDialog.BubbleActionListener) bubble;
        switch (v.getId()) {
            case R.id.delete:
                listener.onDelete();
                break;
            case R.id.forward:
                listener.onForward();
                break;
            case R.id.copy:
                listener.onCopy();
                break;
        }
    }

    /**
     * Implemented by the bubble. Each method runs once per tap and is not followed by dismiss().
     */
    public interface BubbleActionListener {
        void onCopy();

        void onForward();

        void onDelete();
    }
}
