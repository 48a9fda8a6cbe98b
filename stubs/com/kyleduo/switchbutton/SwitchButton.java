package com.kyleduo.switchbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * Stands in for kyleduo's SwitchButton 2.0.0 (not served from Maven Central): a plain two-state
 * toggle. A tap flips the checked state and CompoundButton tells the OnCheckedChangeListener; the
 * text shows the state ("开" / "关").
 */
public class SwitchButton extends CompoundButton {

    public SwitchButton(Context context) {
        super(context);
        updateText();
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateText();
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        updateText();
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        updateText();
    }

    private void updateText() {
        setText(isChecked() ? "开" : "关");
    }
}
