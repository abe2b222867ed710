/*
 * A seek bar with two optional colour lists read from layout attributes, one for the thumb and one
 * for the progress drawable. On every drawable state change, each non-null list is applied to its
 * own drawable with SRC_ATOP, so either tint works without the other.
 */
package us.bridanix.lighting.ui.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.SeekBar;

import us.bridanix.lighting.R;

public class TintableSeekBar extends SeekBar {
    private ColorStateList thumbTint;
    private ColorStateList progressTint;

    public TintableSeekBar(Context context) {
        super(context);
    }

    public TintableSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Obtain custom values
        readTint(context, attrs, 0);
    }

    public TintableSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Obtain custom values
        readTint(context, attrs, defStyleAttr);
    }

    private void applyThumbTint() {
        int color = thumbTint.getColorForState(getDrawableState(), 0);
        getThumb().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    private void readTint(Context context, AttributeSet attrs, int defStyleAttr) {
        // Obtain custom values
        final TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.TintableSeekBar,
                        defStyleAttr, 0);

        // Either list is null when its attribute is absent; neither is applied here, only on a
        // later drawable state change.
        thumbTint = a.getColorStateList(R.styleable.TintableSeekBar_thumbTintColor);
        progressTint = a.getColorStateList(R.styleable.TintableSeekBar_progressTintColor);
        a.recycle();
    }

    private void applyProgressTint() {
        // The colour follows the seek bar's own drawable state, so a list with a disabled entry
        // recolours the bar after setEnabled(false) changes that state.
        int color = progressTint.getColorForState(getDrawableState(), 0);
        getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (thumbTint != null) {
            applyThumbTint();
        }
        if (progressTint != null) {
            applyProgressTint();
        }
    }
}
