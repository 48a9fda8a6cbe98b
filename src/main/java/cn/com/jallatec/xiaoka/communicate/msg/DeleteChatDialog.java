/*
 * Shows a confirmation dialog for a group chat. One button leaves the chat room through the M800
 * multi-user chat manager. If leaving succeeds, it deletes the room and finishes the waiting
 * activities; if it fails, it shows the error text. The other button only closes the dialog. A
 * loading page covers the screen while the leave request is in progress.
 */
package cn.com.jallatec.xiaoka.communicate.msg;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.view.loadingpage.LoadingPageManager;

import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager;
import com.m800.sdk.chat.M800ChatRoomError;

public class DeleteChatDialog {
    public static void showDeleteChatDialog(Context context, final String chatId) {
        final Dialog dialog = new Dialog(context, R.style.dialog);
        dialog.setCancelable(true);
        // The back key can dismiss the dialog, but a tap outside it cannot.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        final Window window = dialog.getWindow();
        // The content view is set on the window after show(), so the button lookups below must
        // come after this call or they find nothing.
        window.setContentView(R.layout.delete_chat_dialog);

        TextView negativeButton = (TextView) window.findViewById(R.id.negativeButton);
        TextView positiveButton = (TextView) window.findViewById(R.id.positiveButton);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading page goes up before the asynchronous leave request, and each of the
                // two callbacks takes it down again.
                LoadingPageManager.getInstance().show();
                final IM800MultiUserChatRoomManager multiUserChatRoomManager = M800SDK.getInstance().getMultiUserChatRoomManager();
                multiUserChatRoomManager.leaveRoom(chatId, new IM800MultiUserChatRoomManager.LeaveRoomCallback() {
                    @Override
                    public void complete(String roomId) {
                        LoadingPageManager.getInstance().hide();
                        // The room is deleted only after leaving succeeds, using the room id that
                        // the callback reports back.
                        multiUserChatRoomManager.deleteChatRoom(roomId);
                        BaseApplication.getInstance().finishWaitActivities();
                    }

                    @Override
                    public void error(String roomId, M800ChatRoomError error, String description) {
                        LoadingPageManager.getInstance().hide();
                        // The SDK's description string is shown as is. The room is kept, and the
                        // dialog has already been dismissed by this point.
                        Toast.makeText(window.getContext(), description, Toast.LENGTH_SHORT).show();
                    }
                });
                // The dialog closes as soon as the leave request is sent, without waiting for
                // either callback.
                dialog.dismiss();
            }
        });
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
