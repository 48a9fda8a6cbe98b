package cn.com.jallatec.xiaoka.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.BaseAdapter;

/**
 * List adapter whose rows can be deleted from a menu opened by a long press (the list calls
 * showItemMenu). Subclasses react through the hooks: onSwipeMenuOpen when the menu opens for a
 * row, deleteItem when its deletion is confirmed, onDeleteCancel when the menu is dismissed, and
 * beforeGetView, which they call at the start of getView.
 */
public abstract class BaseListAdapter extends BaseAdapter {

    /**
     * Opens the delete menu for the row at position; a negative position (a header row) is
     * ignored.
     */
    public void showItemMenu(View view, final int position) {
        if (position < 0 || position >= getCount()) {
            return;
        }
        onSwipeMenuOpen(position);
        new AlertDialog.Builder(view.getContext())
                .setMessage("确定删除吗？")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteItem(position);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onDeleteCancel(position);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onDeleteCancel(position);
                    }
                })
                .show();
    }

    public void beforeGetView() {
    }

    public void onSwipeMenuOpen(int position) {
    }

    public void deleteItem(int position) {
    }

    public void onDeleteCancel(int position) {
    }
}
