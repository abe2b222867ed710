package us.bridanix.lighting.ui.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.widget.TimePicker;

import us.bridanix.lighting.R;
import us.bridanix.lighting.utils.FontUtils;

/**
 * This custom time picker extends TimePicker and provides an option to change
 * the tint applied to the number picker drawables.
 */
public class CustomTimePicker extends TimePicker {

    // Tint colors
    private ColorStateList tintColors;

    /**
     * Instantiates a {@link us.bridanix.lighting.ui.widgets.CustomTimePicker}
     *
     * @param context The application's context.
     */
    public CustomTimePicker(final Context context) {
        super(wrapContext(context));
        FontUtils.applyFont(this);
    }

    /**
     * Instantiates a {@link us.bridanix.lighting.ui.widgets.CustomTimePicker}
     *
     * @param context  The application's context.
     * @param attributeSet The layout attributes.
     */
    public CustomTimePicker(final Context context, AttributeSet attributeSet) {
        super(wrapContext(context), attributeSet);
        readTint(getContext(), attributeSet, 0);
        FontUtils.applyFont(this);
    }

    /**
     * Instantiates a {@link us.bridanix.lighting.ui.widgets.CustomTimePicker}
     *
     * @param context  The application's context.
     * @param attributeSet The layout attributes.
     * @param defStyle The attributes' style.
     */
    public CustomTimePicker(final Context context, AttributeSet attributeSet, int defStyle) {
        super(wrapContext(context), attributeSet, defStyle);
        readTint(getContext(), attributeSet, defStyle);
        FontUtils.applyFont(this);
    }

    public static Context wrapContext(Context context) {
        return new ContextThemeWrapper(context, R.style.PickerTheme);
    }

    private void applyTint() {
        // Recursion reaches the hour, minute and any other NumberPicker children inside the time
        // picker.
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
        if (tintColors != null) {
            applyTint();
        }
    }

    /**
     * Re-applies the font after the hour changes.
     *
     * @param currentHour The new hour.
     */
    @Override
    public void setCurrentHour(Integer currentHour) {
        super.setCurrentHour(currentHour);
        // Changing the hour can update the displayed text, so the font is applied again.
        FontUtils.applyFont(this);
    }

    /**
     * Re-applies the font after the minute changes.
     *
     * @param currentMinute The new minute.
     */
    @Override
    public void setCurrentMinute(Integer currentMinute) {
        super.setCurrentMinute(currentMinute);
        FontUtils.applyFont(this);
    }
}
