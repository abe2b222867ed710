package us.bridanix.lighting.ui.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

import us.bridanix.lighting.R;
import us.bridanix.lighting.utils.FontUtils;

/**
 * This custom number picker extends NumberPicker and provides an option to
 * change the tint applied to the drawables.
 */
public class CustomNumberPicker extends NumberPicker {

    // Tint colors
    private ColorStateList tintColors;

    /**
     * Instantiates a {@link CustomNumberPicker}
     *
     * @param context The application's context.
     */
    public CustomNumberPicker(final Context context) {
        super(wrapContext(context));
        FontUtils.applyFont(this);
    }

    /**
     * Instantiates a {@link CustomNumberPicker}
     *
     * @param context  The application's context.
     * @param attributeSet The layout attributes.
     */
    public CustomNumberPicker(final Context context, AttributeSet attributeSet) {
        super(wrapContext(context), attributeSet);
        readTint(getContext(), attributeSet, 0);
        FontUtils.applyFont(this);
    }

    /**
     * Instantiates a {@link CustomNumberPicker}
     *
     * @param context  The application's context.
     * @param attributeSet The layout attributes.
     * @param defStyle The attributes' style.
     */
    public CustomNumberPicker(final Context context, AttributeSet attributeSet, int defStyle) {
        super(wrapContext(context), attributeSet, defStyle);
        readTint(getContext(), attributeSet, defStyle);
        FontUtils.applyFont(this);
    }

    public static Context wrapContext(Context context) {
        return new ContextThemeWrapper(context, R.style.PickerTheme);
    }

    private void applyTint() {
        // Called on each drawable state change so the divider follows pressed, focused and similar
        // states.
        tintRecursive(this, tintColors.getColorForState(getDrawableState(), 0));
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

    // Change tint recursively on the view
    static void tintRecursive(View v, int color) {
        // A picker nested inside another picker's hierarchy is tinted as well, since the walk
        // continues into children.
        if (v instanceof NumberPicker) {
            tintDivider((NumberPicker) v, color);
        }

        if (v instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) v;
            for (int i = 0; i < parent.getChildCount(); i++) {
                tintRecursive(parent.getChildAt(i), color);
            }
        }
    }

    static void tintDivider(NumberPicker picker, int color) {
        Field dividerField;
        try {
            // The divider is a private framework field reached by reflection; if it is absent or
            // inaccessible the picker keeps its own divider and only a warning is logged.
            dividerField = NumberPicker.class.getDeclaredField("mSelectionDivider");

            if (dividerField != null) {
                dividerField.setAccessible(true);
                // A plain ColorDrawable replaces the divider, so any shape or gradient from the
                // original drawable is lost.
                ColorDrawable colorDrawable = new ColorDrawable(color);
                dividerField.set(picker, colorDrawable);
            } else {
                Log.w("CustomNumberPicker",
                        "Could not change picker tint. mSelectionDivider does not exist.");
            }
        } catch (IllegalArgumentException e) {
            Log.w("CustomNumberPicker", "Could not change picker tint", e);
        } catch (IllegalAccessException e) {
            Log.w("CustomNumberPicker", "Could not change picker tint", e);
        } catch (NoSuchFieldException e) {
            Log.w("CustomNumberPicker", "Could not change picker tint", e);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (tintColors != null) {
            applyTint();
        }
    }

    /**
     * Re-applies the font after the displayed values change.
     *
     * @param valuesOverride The new values.
     */
    @Override
    public void setDisplayedValues(String[] valuesOverride) {
        super.setDisplayedValues(valuesOverride);
        // Setting new values can rebuild the displayed text, so the font is applied again
        // afterwards.
        FontUtils.applyFont(this);
    }
}
