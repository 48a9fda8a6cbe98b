package cn.com.jallatec.xiaoka.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.BaseAdapter;

/**
 * List adapter whose rows can be deleted after a confirmation opened by a long press (the list
 * calls showItemMenu). Subclasses get onItemDeleteOk or onItemDeleteCancel for the row, and call
 * getView() at the start of their getView.
 */
public abstract class BaseItemDeleteAdapter extends BaseAdapter {

    /**
     * Asks to confirm deleting the row at position; a negative position (a header row) is
     * ignored.
     */
    public void showItemMenu(View view, final int position) {
        if (position < 0 || position >= getCount()) {
            return;
        }
        new AlertDialog.Builder(view.getContext())
                .setMessage("确定删除吗？")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onItemDeleteOk(position);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onItemDeleteCancel(position);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onItemDeleteCancel(position);
                    }
                })
                .show();
    }

    public void getView() {
    }

    public void onItemDeleteOk(int position) {
    }

    public void onItemDeleteCancel(int position) {
    }
}
