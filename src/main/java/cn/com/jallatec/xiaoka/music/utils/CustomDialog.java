/*
 * A Dialog with a fixed layout that is put together through a nested Builder. The setters only
 * store text, button labels and listeners. create() inflates dialog_normal_layout, hides any
 * button whose label was never set and wires each listener so it receives the dialog and
 * BUTTON_POSITIVE or BUTTON_NEGATIVE. It then fills up to three message lines. Clicking a button
 * only calls its listener, so closing the dialog is up to that listener.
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

/**
 * 自定义对话框
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Nothing is applied until create(), so setter order does not matter and a later call
     * overwrites an earlier one.
     */
    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String message1;
        private String message2;
        private String positiveButtonText;
        private String negativeButtonText;
        private View contentView;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Set the Dialog message from String
         */
        public Builder setMessage(String message, String message1) {
            // message2 is left as it was, so a third line set by an earlier call still shows.
            this.message = message;
            this.message1 = message1;
            return this;
        }

        public Builder setMessage(String message, String message1, String message2) {
            this.message = message;
            this.message1 = message1;
            this.message2 = message2;
            return this;
        }

        /**
         * Set the Dialog message from resource
         */
        public Builder setMessage(int message) {
            // The resource must be plain text, because getText returns a CharSequence and the cast
            // to String only succeeds for unstyled strings.
            this.message = (String) context.getText(message);
            return this;
        }

        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        /**
         * Set the positive button resource and it's listener
         */
        public Builder setPositiveButton(int positiveButtonText, DialogInterface.OnClickListener listener) {
            // Same plain-text requirement as setMessage(int).
            this.positiveButtonText = (String) context.getText(positiveButtonText);
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        /**
         * Set the negative button resource and it's listener
         */
        public Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = (String) context.getText(negativeButtonText);
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public CustomDialog create() {
            // The content view must be set on the window before findViewById can reach the buttons
            // and message views.
            final CustomDialog dialog = new CustomDialog(context, R.style.Dialog);

            Window window = dialog.getWindow();

            window.setContentView(R.layout.dialog_normal_layout);
            // set the confirm button
            if (positiveButtonText != null) {
                ((TextView) window.findViewById(R.id.positiveButton)).setText(positiveButtonText);
                // A label without a listener shows a button that does nothing when clicked.
                if (positiveButtonClickListener != null) {
                    window.findViewById(R.id.positiveButton).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Passes the dialog being built, captured as final, so the
                                    // listener can dismiss it.
                                    positiveButtonClickListener.onClick(
                                            dialog, DialogInterface.BUTTON_POSITIVE);
                                }
                            });
                }
            } else {
                // if no confirm button just set the visibility to GONE
                window.findViewById(R.id.positiveButton).setVisibility(
                        View.GONE);
            }
            // set the cancel button
            if (negativeButtonText != null) {
                ((TextView) window.findViewById(R.id.negativeButton)).setText(negativeButtonText);
                if (negativeButtonClickListener != null) {
                    window.findViewById(R.id.negativeButton).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    negativeButtonClickListener.onClick(
                                            dialog, DialogInterface.BUTTON_NEGATIVE);
                                }
                            });
                }
            } else {
                // if no cancel button just set the visibility to GONE
                window.findViewById(R.id.negativeButton).setVisibility(
                        View.GONE);
            }
            // set the content: hide the third line when only two messages are given
            if (message != null && !message.equals("") && message1 != null && !"".equals(message1)
                    && (message2 == null || "".equals(message2))) {

                ((TextView) window.findViewById(R.id.message)).setText(message);
                ((TextView) window.findViewById(R.id.message1)).setText(message1);
                // Reached only when message and message1 are both non-empty and message2 is null
                // or empty; the third line is then hidden.
                TextView message2View = ((TextView) window.findViewById(R.id.message2));
                message2View.setVisibility(View.GONE);
                LogUtils.debug("message3!=null");
            } else {
                // Every other mix, such as an empty first message or a set message2, shows all
                // three lines, and a line whose message was never set is left blank.
                LogUtils.debug("message3=null");
                ((TextView) window.findViewById(R.id.message)).setText(message);
                ((TextView) window.findViewById(R.id.message1)).setText(message1);
                TextView message2View = ((TextView) window.findViewById(R.id.message2));
                message2View.setVisibility(View.VISIBLE);
                message2View.setText(message2);
            }


            // Touches outside the dialog do not close it; cancellability through back is left at
            // the Dialog default.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }
}
