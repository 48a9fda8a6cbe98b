/*
 * Renames the multi-user chat room named by the "roomid" extra. The room's current subject is
 * shown as the edit hint. On confirm the network and input are checked, then the SDK's
 * changeChatRoomName is called, and the screen finishes only in its complete callback.
 */
package cn.com.jallatec.xiaoka.communicate.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.util.NetworkUtil;

import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager;
import com.m800.sdk.chat.M800ChatRoomError;

public class ChangeGroupNameActivity extends BaseActivity {
    private String roomId;
    private TextView confirmView;
    private EditText nameEdit;
    private ImageView clearButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_group_name);
        View topView = View.inflate(this, R.layout.change_group_name_top, null);
        setTopTitle(topView);
        initViews();
        initBaseData();
    }

    private void initViews() {
        clearButton = (ImageView) findViewById(R.id.change_group_name_clear);
        clearButton.setOnClickListener(this);
        Intent intent = getIntent();
        // initBaseData looks the room up by this id right after initViews, so the extra must name
        // an existing room.
        roomId = intent.getStringExtra("roomid");
        nameEdit = (EditText) findViewById(R.id.change_group_name_edit);
        confirmView = (TextView) findViewById(R.id.change_group_name);
        confirmView.setOnClickListener(this);
        findViewById(R.id.change_cancel).setOnClickListener(this);
    }

    private void initBaseData() {
        // The old subject goes into the hint, not the text, so the field starts empty and
        // confirming without typing is rejected as blank.
        final String old_name = M800SDK.getInstance().getMultiUserChatRoomManager().getChatRoomById(roomId).getSubject();
        nameEdit.setHint(old_name);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.change_cancel:
                finish();
                break;
            case R.id.change_group_name:
                // Checked first, so the SDK is never asked to rename while the device reports no
                // network.
                if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(),"网络无连接",Toast.LENGTH_SHORT).show();
                    return;
                }
                String new_name = nameEdit.getText().toString();
                // isBlank already returns true for "", because 0 spaces equals length 0. Only
                // ASCII spaces count as blank, so "   " is rejected and " a" is accepted.
                if (new_name.isEmpty() || isBlank(new_name)) {
                    Toast.makeText(this,"群名称格式不正确",Toast.LENGTH_SHORT).show();
                    return;
                }
                // The typed text is sent as is, with no trimming. The error callback does nothing,
                // so the screen stays open with the typed name.
                M800SDK.getInstance().getMultiUserChatRoomManager().changeChatRoomName(roomId, new_name, new IM800MultiUserChatRoomManager.ChangeChatRoomNameCallback() {
                    @Override
                    public void complete(String chatRoomId, String newName) {
                        finish();
                    }

                    @Override
                    public void error(String chatRoomId, String oldName, M800ChatRoomError m800ChatRoomError, String reason) {

                    }
                });
                break;
            case R.id.change_group_name_clear:
                nameEdit.setText("");
                break;
        }
    }

    /**
     * Counts the characters equal to 32 and returns true only when every character is a space. For
     * example, "  " gives 2 == 2, so true, and "a " gives 1 != 2, so false.
     */
    public boolean isBlank(String str) {
        char[] array = str.toCharArray();
        int strcount = 0;
        for (int i = 0; i < array.length; i++) {
            char ch = array[i];
            if (ch == 32)//space
                strcount++;
        }
        if (strcount == array.length) {
            return true;
        } else {
            return false;
        }
    }
}
