package us.bridanix.lighting.ui.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

import us.bridanix.lighting.R;

/**
 * SwitchCompat whose track is tinted from a colour state list; the thumb is not tinted.
 */
public class TintableSwitch extends SwitchCompat {
    private ColorStateList trackTint;

    public TintableSwitch(Context context) {
        super(context);
    }

    public TintableSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Obtain custom values
        readTint(context, attrs, 0);
    }

    public TintableSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Obtain custom values
        readTint(context, attrs, defStyleAttr);
    }

    private void applyTrackTint() {
        int color = trackTint.getColorForState(getDrawableState(), 0);
        getTrackDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    private void readTint(Context context, AttributeSet attrs, int defStyleAttr) {
        // Obtain custom values
        final TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.TintableSwitch,
                        defStyleAttr, 0);

        trackTint = a.getColorStateList(R.styleable.TintableSwitch_tintColor);
        a.recycle();
        if (trackTint != null) {
            applyTrackTint();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only stateful lists are reapplied on state changes; a single-colour list is applied once
        // when read or by setColorFilter.
        if (trackTint != null && trackTint.isStateful()) {
            applyTrackTint();
        }
    }

    /**
     * This is a convenience function that applies a tint to the track drawable independent of
     * it's state.
     *
     * @param color The color tint list.
     */
    public void setColorFilter(ColorStateList color) {
        trackTint = color;
        // Applies immediately for the current state; a null list throws here.
        applyTrackTint();
    }
}
