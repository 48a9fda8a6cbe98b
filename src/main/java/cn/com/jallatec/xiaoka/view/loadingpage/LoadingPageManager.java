package cn.com.jallatec.xiaoka.view.loadingpage;

/**
 * Shows and hides the app-wide loading dialog through whatever LoadingControl registered itself
 * (CommonDialogService). Without one, show and hide do nothing.
 */
public class LoadingPageManager {

    private static LoadingPageManager instance;

    private LoadingControl loadingControl;

    private LoadingPageManager() {
    }

    public static synchronized LoadingPageManager getInstance() {
        if (instance == null) {
            instance = new LoadingPageManager();
        }
        return instance;
    }

    public void setLoadingControl(LoadingControl loadingControl) {
        this.loadingControl = loadingControl;
    }

    public void show() {
        if (loadingControl != null) {
            loadingControl.show();
        }
    }

    public void hide() {
        if (loadingControl != null) {
            loadingControl.dismiss();
        }
    }

    public void dismiss() {
        hide();
    }
}
