package us.bridanix.lighting.ui.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageButton;

import us.bridanix.lighting.R;

/**
 * ImageButton tinted from a colour state list given as an attribute or through setColorFilter.
 */
public class TintableImageButton extends ImageButton {
    private ColorStateList tintList;

    public TintableImageButton(Context context) {
        super(context);
    }

    public TintableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Obtain custom values
        readTint(context, attrs, 0);
    }

    public TintableImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Obtain custom values
        readTint(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        this.setColorFilter(tintList.getColorForState(getDrawableState(), 0));
    }

    private void readTint(Context context, AttributeSet attrs, int defStyleAttr) {
        // Obtain custom values
        final TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.TintableImageButton, defStyleAttr,
                        0);

        tintList = a.getColorStateList(R.styleable.TintableImageButton_tintColor);
        a.recycle();
        if (tintList != null) {
            applyTint();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A list with one colour for all states is applied once when read or through
        // setColorFilter; only stateful lists are reapplied on state changes.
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
