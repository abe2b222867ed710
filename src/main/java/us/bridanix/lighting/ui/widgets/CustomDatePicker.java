package us.bridanix.lighting.ui.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.widget.DatePicker;

import us.bridanix.lighting.R;
import us.bridanix.lighting.utils.FontUtils;

/**
 * This custom date picker extends DatePicker and provides an option to change
 * the tint applied to the number picker drawables.
 *
 */
public class CustomDatePicker extends DatePicker {

    // Tint colors
    private ColorStateList tintColors;

    /**
     * Instantiates a {@link us.bridanix.lighting.ui.widgets.CustomDatePicker}
     *
     * @param context The application's context.
     */
    public CustomDatePicker(final Context context) {
        // Without attributes no tint is read, so drawable state changes leave the dividers as the
        // theme draws them.
        super(wrapContext(context));
        FontUtils.applyFont(this);
    }

    /**
     * Instantiates a {@link us.bridanix.lighting.ui.widgets.CustomDatePicker}
     *
     * @param context  The application's context.
     * @param attributeSet The layout attributes.
     */
    public CustomDatePicker(final Context context, AttributeSet attributeSet) {
        super(wrapContext(context), attributeSet);
        // Reads from getContext(), the themed wrapper, so theme-resolved colours come from
        // PickerTheme.
        readTint(getContext(), attributeSet, 0);
        FontUtils.applyFont(this);
    }

    /**
     * Instantiates a {@link us.bridanix.lighting.ui.widgets.CustomDatePicker}
     *
     * @param context  The application's context.
     * @param attributeSet The layout attributes.
     * @param defStyle The attributes' style.
     */
    public CustomDatePicker(final Context context, AttributeSet attributeSet, int defStyle) {
        super(wrapContext(context), attributeSet, defStyle);
        readTint(getContext(), attributeSet, defStyle);
        FontUtils.applyFont(this);
    }

    public static Context wrapContext(Context context) {
        // Every constructor passes its context through this so the picker styles resolve against
        // PickerTheme.
        return new ContextThemeWrapper(context, R.style.PickerTheme);
    }

    private void applyTint() {
        // Colour 0 is used when the state list has no entry for the current state.
        CustomNumberPicker.tintRecursive(this, tintColors.getColorForState(getDrawableState(), 0));
    }

    private void readTint(Context context, AttributeSet attributeSet, int defStyleAttr) {
        // Obtain custom values
        final TypedArray a =
                context.obtainStyledAttributes(attributeSet, R.styleable.CustomNumberPicker,
                        defStyleAttr, 0);

        tintColors =
                a.getColorStateList(R.styleable.CustomNumberPicker_tintColor);
        a.recycle();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Tint is applied only when an attribute supplied it; state changes otherwise do nothing
        // extra.
        if (tintColors != null) {
            applyTint();
        }
    }
}
