/*
 * Builds a view's background from RoundTextView styled attributes. The constructor reads colors,
 * stroke, corner radii and flags once, and apply() or buildBackground() turns them into a
 * StateListDrawable with a normal GradientDrawable and an optional pressed one. Integer.MAX_VALUE
 * marks a pressed color as unset, so a pressed state is added only when a pressed solid or stroke
 * color was given. A pressed text color is applied only to TextViews. Setters such as
 * setCornerRadius() change fields only, so apply() must be called afterwards for the change to
 * show.
 */
package cn.com.jallatec.xiaoka.view.roundview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;

public class RoundViewDelegate {

    private View view;
    private Context context;

    private int solidColor;
    private int solidPressedColor;
    /**
     * Pressed colors default to Integer.MAX_VALUE, which buildBackground() treats as unset.
     */
    private int textPressedColor;

    private int strokeWidth;
    private int strokeColor;
    private int strokePressedColor;

    private int cornerRadius;
    private int topLeftRadius;
    private int topRightRadius;
    private int bottomLeftRadius;
    private int bottomRightRadius;

    private boolean pressEnabled;
    private boolean selectEnabled;

    /**
     * Both drawables are reused across buildBackground() calls, and each call restyles them in
     * place.
     */
    private GradientDrawable normalDrawable = new GradientDrawable();
    private GradientDrawable pressedDrawable = new GradientDrawable();

    /**
     * Eight floats hold an x and a y radius per corner, in the order
     * GradientDrawable.setCornerRadii expects: top-left, top-right, bottom-right, bottom-left.
     */
    private float[] cornerRadii = new float[8];


    public RoundViewDelegate(View view, Context context, AttributeSet attributeSet) {
        this.view = view;
        this.context = context;
        initAttributes(context, attributeSet);
    }


    private void initAttributes(Context context, AttributeSet attributeSet) {
        // The literal indices must match the attribute positions inside this styleable, or the
        // values land in the wrong fields.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.RoundTextView);
        solidColor = typedArray.getColor(0, 0);
        solidPressedColor = typedArray.getColor(1, Integer.MAX_VALUE);

        cornerRadius = typedArray.getDimensionPixelSize(2, 0);

        strokeWidth = typedArray.getDimensionPixelSize(11, 0);
        strokeColor = typedArray.getColor(9, 0);
        strokePressedColor = typedArray.getColor(10, Integer.MAX_VALUE);

        textPressedColor = typedArray.getColor(12, Integer.MAX_VALUE);

        pressEnabled = typedArray.getBoolean(7, false);
        selectEnabled = typedArray.getBoolean(8, false);

        topLeftRadius = typedArray.getDimensionPixelSize(5, 0);
        topRightRadius = typedArray.getDimensionPixelSize(6, 0);
        bottomLeftRadius = typedArray.getDimensionPixelSize(3, 0);
        bottomRightRadius = typedArray.getDimensionPixelSize(4, 0);


        // Recycling returns the TypedArray to the framework, so it must not be read after this.
        typedArray.recycle();
    }


    public RoundViewDelegate setCornerRadius(int cornerRadius) {
        // The XML value is already in pixels, but this setter takes dp and converts it.
        this.cornerRadius = dpToPx(cornerRadius);
        return this;
    }

    public boolean isPressEnabled() {
        return pressEnabled;
    }

    public boolean isSelectEnabled() {
        return selectEnabled;
    }

    public void apply() {
        buildBackground();
    }

    /**
     * dp to px
     */
    protected int dpToPx(float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 5 dp at density
        // 1.5 gives 7.5, plus 0.5 is 8.0, so the result is 8.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * 设置GradientDrawable
     */
    private void applyDrawable(GradientDrawable drawable, int solidColor, int strokeColor) {
        drawable.setColor(solidColor);

        // Any positive per-corner radius switches to per-corner mode, and cornerRadius is then
        // ignored. Corners left at 0 stay square: topLeft 8 with the others at 0 rounds only the
        // top-left corner.
        if (topLeftRadius > 0 || topRightRadius > 0 || bottomRightRadius > 0 || bottomLeftRadius > 0) {
            cornerRadii[0] = topLeftRadius;
            cornerRadii[1] = topLeftRadius;
            cornerRadii[2] = topRightRadius;
            cornerRadii[3] = topRightRadius;
            cornerRadii[4] = bottomRightRadius;
            cornerRadii[5] = bottomRightRadius;
            cornerRadii[6] = bottomLeftRadius;
            cornerRadii[7] = bottomLeftRadius;
            drawable.setCornerRadii(cornerRadii);
        } else {
            drawable.setCornerRadius(cornerRadius);
        }

        drawable.setStroke(strokeWidth, strokeColor);
    }

    /**
     * 生成背景
     */
    public void buildBackground() {
        StateListDrawable bgDrawable = new StateListDrawable();

        applyDrawable(normalDrawable, solidColor, strokeColor);
        // The minus sign requires the state to be absent, so this entry matches whenever the view
        // is not pressed.
        bgDrawable.addState(new int[]{-android.R.attr.state_pressed}, normalDrawable);

        // The other pressed color falls back to its normal value. For example, if only
        // solidPressedColor is set, the pressed state keeps the normal stroke color.
        if (solidPressedColor != Integer.MAX_VALUE || strokePressedColor != Integer.MAX_VALUE) {
            applyDrawable(pressedDrawable,
                    solidPressedColor == Integer.MAX_VALUE ? solidColor : solidPressedColor,
                    strokePressedColor == Integer.MAX_VALUE ? strokeColor : strokePressedColor);
            bgDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        }

        // setBackground exists from API 16; older versions need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(bgDrawable);
        } else {
            view.setBackgroundDrawable(bgDrawable);
        }

        if (view instanceof TextView && textPressedColor != Integer.MAX_VALUE) {
            TextView textView = (TextView) view;
            // The current default text color becomes the not-pressed color, so any state-specific
            // text colors set earlier are replaced by this two-state list.
            ColorStateList csl = textView.getTextColors();
            ColorStateList pressedCsl = new ColorStateList(new int[][]{
                    {-android.R.attr.state_pressed},
                    {android.R.attr.state_pressed}
            }, new int[]{csl.getDefaultColor(), textPressedColor});
            textView.setTextColor(pressedCsl);
        }
    }
}
