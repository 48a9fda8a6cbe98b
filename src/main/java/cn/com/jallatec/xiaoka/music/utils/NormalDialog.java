/*
 * Builds a custom Dialog from dialog_normal_layout with up to two buttons and up to three message
 * lines. The Builder collects texts and DialogInterface.OnClickListener callbacks. create() sets
 * the layout as the dialog window's content and wires each button click to call back with the
 * dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE. It also hides every button and third line that
 * was not supplied. create() does not show the dialog, and the dialog ignores touches outside it.
 */
package cn.com.jallatec.xiaoka.music.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.util.LogUtils;

public class NormalDialog extends Dialog {
    public NormalDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        private String message;
        private String message1;
        private String message2;
        private String positiveText;
        private String negativeText;
        private OnClickListener positiveListener;
        private OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * All three lines are stored as given. Only message2 decides whether the third line is
         * shown.
         */
        public Builder setMessage(String message,String message1,String message2) {
            this.message = message;
            this.message1 = message1;
            this.message2 = message2;
            return this;
        }

        public Builder setPositiveButton(String text, OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }
        public NormalDialog create(){
            final NormalDialog dialog = new NormalDialog(context,R.style.Dialog);
            Window mWindow = dialog.getWindow();
            // The content view must be set on the window before the findViewById calls below;
            // otherwise the button and message views are not found.
            mWindow.setContentView(R.layout.dialog_normal_layout);
            // A null text hides the button, and a text without a listener shows a button that does
            // nothing when clicked. The click handler here does not dismiss the dialog, so the
            // listener has to.
            if (positiveText!=null){
                ((TextView)mWindow.findViewById(R.id.positiveButton)).setText(positiveText);
                if (positiveListener!=null){
                    mWindow.findViewById(R.id.positiveButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The final dialog reference lets the listener receive the
                            // DialogInterface it belongs to, together with the standard button
                            // constant.
                            positiveListener.onClick(dialog,DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }
            }else{
                mWindow.findViewById(R.id.positiveButton).setVisibility(View.GONE);
            }

            if (negativeText!=null){
                ((TextView)mWindow.findViewById(R.id.negativeButton)).setText(negativeText);
                if (negativeListener!=null){
                    mWindow.findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            negativeListener.onClick(dialog,DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                }
            }else{
                mWindow.findViewById(R.id.negativeButton).setVisibility(View.GONE);
            }

            // The third line is made visible only when message2 is non-null and non-empty. message
            // and message1 are set in both branches, even when they are null.
            if(message2 != null && !"".equals(message2)){
                LogUtils.debug("message3=null");
                ((TextView)mWindow.findViewById(R.id.message)).setText(message);
                ((TextView)mWindow.findViewById(R.id.message1)).setText(message1);
                TextView message3 = (TextView)mWindow.findViewById(R.id.message2);
                message3.setVisibility(View.VISIBLE);
                message3.setText(message2);
            }else{
                ((TextView)mWindow.findViewById(R.id.message)).setText(message);
                ((TextView)mWindow.findViewById(R.id.message1)).setText(message1);
                ((TextView)mWindow.findViewById(R.id.message2)).setVisibility(View.GONE);
                LogUtils.debug("message3!=null");
            }
            // Outside touches do not close the dialog, so it ends only through a button listener
            // or other code that dismisses or cancels it.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }
}
