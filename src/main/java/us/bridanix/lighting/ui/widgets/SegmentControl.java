/*
 * Gives every radio button in the group a minimum width equal to the widest button, measured from
 * its text. A global layout listener is added on attach and removed on detach, and equalizeWidths
 * runs on each layout pass in between. Children that are not RadioButtons are skipped in both the
 * measuring and the resizing.
 */
package us.bridanix.lighting.ui.widgets;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * A segmented control that resizes its radio buttons to equal widths.
 */
public class SegmentControl extends RadioGroup {
    public SegmentControl(Context context) {
        super(context);
    }

    public SegmentControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The width comes from the painted bounds of the text plus the horizontal padding, plus left
     * and right margins when the layout params carry them. For example, 60 px of text, padding 8 +
     * 8 and margins 4 + 4 give 84.
     */
    private int measureButton(RadioButton button) {
        Rect recycle = new Rect();
        Paint paint = button.getPaint();
        String text = button.getText().toString();

        paint.getTextBounds(text, 0, text.length(), recycle);

        int width = recycle.width() + button.getPaddingLeft() + button.getPaddingRight();

        ViewGroup.LayoutParams layout = button.getLayoutParams();
        if (layout instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layout;
            width += params.leftMargin + params.rightMargin;
        }

        return width;
    }

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    equalizeWidths();
                }
            };

    private void registerLayoutListener() {
        final ViewTreeObserver observer = getViewTreeObserver();
        // Widths are recomputed on every global layout while attached, since text or children may
        // change after inflation; the listener is removed again on detach.
        observer.addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerLayoutListener();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    private void equalizeWidths() {
        int maxWidth = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);

            if (v instanceof RadioButton) {
                maxWidth = Math.max(maxWidth, measureButton((RadioButton) v));
            }
        }

        // maxWidth stays 0 when there are no radio buttons, or when each one has empty text and no
        // padding or margins; then no minimum width is touched.
        if (maxWidth > 0) {
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);

                if (v instanceof RadioButton) {
                    RadioButton rb = (RadioButton) v;
                    // setMinWidth asks for a new layout, which fires this listener again; skipping
                    // equal values stops that loop once the widths have settled.
                    if (rb.getMinWidth() != maxWidth) {
                        rb.setMinWidth(maxWidth);
                    }
                }
            }
        }
    }
}
