package us.bridanix.lighting.ui.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import us.bridanix.lighting.R;

/**
 * ImageView tinted from a colour state list given as an attribute or through setColorFilter.
 */
public class TintableImageView extends ImageView {
    private ColorStateList tintList;

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Obtain custom values
        readTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Obtain custom values
        readTint(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        super.setColorFilter(tintList.getColorForState(getDrawableState(), 0));
    }

    private void readTint(Context context, AttributeSet attrs, int defStyleAttr) {
        // Obtain custom values
        final TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.TintableImageView,
                        defStyleAttr, 0);

        tintList = a.getColorStateList(R.styleable.TintableImageView_tintColor);
        a.recycle();
        if (tintList != null) {
            applyTint();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only stateful lists are reapplied on state changes; a single-colour list is applied once
        // when read or by setColorFilter.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }

    /**
     * This is a convenience function that applies a tint to the drawable independent of it's
     * state.
     *
     * @param color The color tint list.
     */
    public void setColorFilter(ColorStateList color) {
        tintList = color;
        // Applies immediately for the current state; a null list throws here.
        super.setColorFilter(tintList.getColorForState(getDrawableState(), 0));
    }
}
