/*
 * Applies the app's two bundled fonts to a view tree, loading each typeface from assets once and
 * caching it in a static field for later calls. applyFont descends through ViewGroups recursively
 * and replaces the typeface of each TextView. It picks the bold font when the view's current
 * typeface has the bold bit and leaves other view types alone.
 */
package us.bridanix.lighting.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FontUtils {
    private static Typeface defaultTypeface = null;
    private static Typeface boldTypeface = null;

    public static Typeface getDefaultTypeface(Context context) {
        if (defaultTypeface == null) {
            defaultTypeface = Typeface.createFromAsset(
                context.getAssets(),
                "fonts/DINOT.otf");
        }

        return defaultTypeface;
    }

    public static Typeface getBoldTypeface(Context context) {
        if (boldTypeface == null) {
            boldTypeface = Typeface.createFromAsset(
                context.getAssets(),
                "fonts/DINOT-Bold.otf");
        }

        return boldTypeface;
    }

    private static void applyToViewGroup(ViewGroup group) {
        for (int i=0; i<group.getChildCount(); i++) {
            View child = group.getChildAt(i);

            applyFont(child);
        }
    }

    private static void applyToTextView(TextView textView) {
        Typeface currentTypeface = textView.getTypeface();

        // Views already set to one of the cached typefaces are skipped, so applying fonts twice to
        // the same tree changes nothing. Comparing references works because both getters return
        // the same cached object every time.
        if (currentTypeface != getDefaultTypeface(textView.getContext()) && currentTypeface != getBoldTypeface(textView.getContext())) {
            // A view with no typeface counts as style 0, normal. The old style bits are passed to
            // setTypeface, so italic, for example, is kept on the new font.
            int currentStyle = (currentTypeface != null ? currentTypeface.getStyle() : 0);
            boolean bold = (currentTypeface != null && (currentStyle & Typeface.BOLD) == Typeface.BOLD);

            // Set the font.
            textView.setTypeface(bold?
                getBoldTypeface(textView.getContext()) :
                getDefaultTypeface(textView.getContext()),
                currentStyle
            );
        }
    }

    public static void applyFont(Object view) {
        if (view instanceof ViewGroup) {
            applyToViewGroup((ViewGroup)view);
        } else if (view instanceof TextView) {
            applyToTextView((TextView)view);
        }
    }


}
