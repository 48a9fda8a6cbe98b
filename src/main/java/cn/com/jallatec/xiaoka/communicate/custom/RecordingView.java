/*
 * Drives an on-screen recording indicator inside a supplied layout, swapping an icon and hint text
 * for the recording, cancel, too-short and volume states and hiding it on dismiss. All methods act
 * on the same layout and on its two child views, found at construction; when the layout is null
 * every method does nothing beyond logging.
 */
package cn.com.jallatec.xiaoka.communicate.custom;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.util.LogUtils;

public class RecordingView {

    private Context mContext;
    private ViewGroup recordShowLayout;
    private ImageView mShow;
    private TextView mShowText;

    public RecordingView(Context context,ViewGroup recordShowLayout) {
        mContext = context;
        LogUtils.debug("recordShowLayout="+recordShowLayout);
        // The child views are only looked up when the layout exists, which is why every later
        // method checks recordShowLayout before touching mShow or mShowText.
        if(recordShowLayout!= null){
            this.recordShowLayout = recordShowLayout;
            mShow = (ImageView) recordShowLayout.findViewById(R.id.show_voice);
            mShowText = (TextView) recordShowLayout.findViewById(R.id.show_text);
        }
    }

    public void showRecordingDialog(){
        if(recordShowLayout!= null) {
            recordShowLayout.setVisibility(View.VISIBLE);
        }
    }

    public void recording(){
        LogUtils.debug("recording "+"recordShowLayout="+recordShowLayout);
        if(recordShowLayout!= null) {
            LogUtils.debug("recording "+"isShowing="+true);
            mShow.setImageResource(R.mipmap.v1);
            mShowText.setText("手指上滑，取消发送");
            recordShowLayout.setVisibility(View.VISIBLE);
        }
    }

    public void wantToCancel(){
        LogUtils.debug("wantToCancel ");
        if(recordShowLayout!=null) {
            LogUtils.debug("wantToCancel "+"isShowing="+true);
            mShow.setImageResource(R.mipmap.chat_send_cancel);
            mShowText.setText("松开手指，取消发送");
            recordShowLayout.setVisibility(View.VISIBLE);
        }
    }

    public void tooShort(){
        LogUtils.debug("tooShort");
        if(recordShowLayout!= null) {
            LogUtils.debug("tooShort "+ "isShowing= " +true);
            mShow.setImageResource(R.mipmap.chat_send_time_short);
            mShowText.setText("录音时间太短");
            recordShowLayout.setVisibility(View.VISIBLE);
        }
    }

    public void dimissDialog(){
        LogUtils.debug("dimissDialog");
        if(recordShowLayout!= null) {
            LogUtils.debug("dimissDialog "+ "isShowing= " +true);
            // After hiding, the icon and text are reset to the recording defaults, so the next
            // showRecordingDialog call starts from that state.
            recordShowLayout.setVisibility(View.GONE);
            mShow.setImageResource(R.mipmap.v1);
            mShowText.setText("手指上滑，取消发送");
            LogUtils.debug("dismissed");
        }
    }

    public void updateVoiceLevel(int level){
        LogUtils.debug("updateVoiceLevel level="+level);
        if(recordShowLayout!=null) {
            LogUtils.debug("updateVoiceLevel "+ "isShowing= " +true);
            // 按音量等级取对应的 v<level> 图片资源
            int resId = mContext.getResources().getIdentifier("v"+level,"mipmap",mContext.getPackageName());
            // Unlike the other state methods, this one leaves visibility unchanged.
            mShow.setImageResource(resId);
            mShowText.setText("手指上滑，取消发送");
        }
    }
}
