/*
 * Show/hide contract that CommonDialogService implements and registers with LoadingPageManager.
 */
package cn.com.jallatec.xiaoka.view.loadingpage;

public interface LoadingControl {
    void show();

    void dismiss();
}
