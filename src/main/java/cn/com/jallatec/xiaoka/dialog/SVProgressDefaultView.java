/*
 * Loading view for the progress dialog. It inflates its layout into itself, then exposes a
 * circular progress bar, a message text and a GIF loading animation that callers start through
 * startLoading.
 */
package cn.com.jallatec.xiaoka.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.gifview.GifView;
import cn.com.jallatec.xiaoka.util.DisplayUtil;

public class SVProgressDefaultView extends LinearLayout {
    private GifView smallLoadingView;
    private SVCircleProgressBar circleProgressBar;
    private TextView messageText;

    private int loadingRes = R.raw.ic_loading;
    private int infoRes = R.drawable.ic_svstatus_info;
    private int successRes = R.drawable.sharesucc;
    private int errorRes = R.drawable.ic_svstatus_error;

    public SVProgressDefaultView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        // Passing this with attachToRoot true adds the inflated children straight to this
        // LinearLayout, which is why the findViewById calls below work.
        LayoutInflater
                .from(getContext())
                .inflate(R.layout.view_svprogressdefault, this, true);

        smallLoadingView = (GifView) findViewById(R.id.ivSmallLoading);
        // Sizes the GIF to 40 dp on each side, converted to pixels for the current density.
        smallLoadingView.setShowDimension(DisplayUtil.dip2px(getContext(),40f),
                                    DisplayUtil.dip2px(getContext(),40f));

        circleProgressBar = (SVCircleProgressBar) findViewById(R.id.circleProgressBar);
        messageText = (TextView) findViewById(R.id.tvMsg);
    }

    //得到圆形进度条
    public SVCircleProgressBar getCircleProgressBar() {
        return circleProgressBar;
    }

    //重置文本
    public void setText(String image) {
        // The argument becomes the message text.
        messageText.setText(image);
    }

    //开始加载动画
    public void startLoading() {
        smallLoadingView.play();
    }
}
