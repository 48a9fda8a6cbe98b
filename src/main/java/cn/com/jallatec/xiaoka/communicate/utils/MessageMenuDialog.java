package cn.com.jallatec.xiaoka.communicate.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;

/**
 * Long-press menu of the media bubbles (copy, forward, delete on the dialogxml layout). The bubble
 * passed in answers the menu: a MenuActionListener gets all three actions, a TableListener (a
 * video that may still be uploading) gets delete only. Any pick closes the menu.
 */
public class MessageMenuDialog extends Dialog implements View.OnClickListener {

    private ChatRoomBubble bubble;

    public MessageMenuDialog(Context context, ChatRoomBubble bubble, int theme) {
        super(context, theme);
        this.bubble = bubble;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialogxml);
        TextView copyView = (TextView) findViewById(R.id.copy);
        TextView forwardView = (TextView) findViewById(R.id.forward);
        TextView deleteView = (TextView) findViewById(R.id.delete);
        copyView.setOnClickListener(this);
        forwardView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
        if (!(bubble instanceof MenuActionListener)) {
            copyView.setVisibility(View.GONE);
            forwardView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (bubble instanceof MenuActionListener) {
            MenuActionListener listener = (MenuActionListener) bubble;
            switch (v.getId()) {
                case R.id.copy:
                    listener.onCopy();
                    break;
                case R.id.forward:
                    listener.onForward();
                    break;
                case R.id.delete:
                    listener.onDelete();
                    break;
            }
        } else if (bubble instanceof TableListener && v.getId() == R.id.delete) {
            ((TableListener) bubble).deleteMessage();
        }
        dismiss();
    }

    /**
     * Bubbles implement the actions they offer; copy and forward do nothing where a bubble has
     * none.
     */
    public interface MenuActionListener {
        default void onCopy() {
        }

        default void onForward() {
        }

        void onDelete();
    }

    public interface TableListener {
        void cancelUpload();

        void deleteMessage();
    }
}
