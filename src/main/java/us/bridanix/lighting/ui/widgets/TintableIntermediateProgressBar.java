/*
 * A progress bar whose indeterminate drawable is tinted from an optional colour list read from
 * layout attributes. On every drawable state change, the colour for the current state is applied
 * with SRC_ATOP. Only the indeterminate drawable is filtered, never the progress drawable. With
 * the one-argument constructor, or without the attribute, tintList stays null and nothing is
 * tinted.
 */
package us.bridanix.lighting.ui.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import us.bridanix.lighting.R;

public class TintableIntermediateProgressBar extends ProgressBar {
    private ColorStateList tintList;

    public TintableIntermediateProgressBar(Context context) {
        super(context);
    }

    public TintableIntermediateProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Obtain custom values
        readTint(context, attrs, 0);
    }

    public TintableIntermediateProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Obtain custom values
        readTint(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        // The fallback 0 is fully transparent; with SRC_ATOP a transparent source leaves each
        // pixel as it was, so a state the list doesn't cover shows the drawable untinted.
        int color = tintList.getColorForState(getDrawableState(), 0);
        getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    private void readTint(Context context, AttributeSet attrs, int defStyleAttr) {
        // Obtain custom values
        final TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.TintableIntermediateProgressBar,
                        defStyleAttr, 0);

        // Nothing is applied here; the first tint comes with the next drawable state change.
        tintList = a.getColorStateList(R.styleable.TintableIntermediateProgressBar_tintColor);
        a.recycle();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (tintList != null) {
            applyTint();
        }
    }
}
