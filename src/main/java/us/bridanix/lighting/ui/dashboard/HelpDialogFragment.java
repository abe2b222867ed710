/*
 * Shows a help window with no title, placed just below an anchor view. The window is widened by
 * twice the activity padding and centered horizontally on the anchor. anchorTo measures the
 * anchor's window rectangle at once when the fragment is not yet added, and onResume applies it.
 * When the fragment is added, the measuring is posted to the view and applied right away.
 */
package us.bridanix.lighting.ui.dashboard;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import us.bridanix.lighting.R;
import us.bridanix.lighting.ui.BaseDialogFragment;
import us.bridanix.lighting.utils.ViewUtils;

/**
 * A help dialog that floats over the current parent activity.
 */
public final class HelpDialogFragment extends BaseDialogFragment
{
    private int horizontalPadding;
    private Rect anchorRect = new Rect();

    private void positionWindow(Rect windowRect)
    {
        Window window = getDialog().getWindow();

        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.width = windowRect.width() + horizontalPadding;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Centers the wider window on the anchor; for example, a width of 200 and padding of 32
        // give a window 232 wide, with x = left - 16, so it overhangs 16 pixels on each side.
        params.x = windowRect.left + (windowRect.width() - params.width) / 2;
        // Top of the window is the anchor's bottom edge.
        params.y = windowRect.top + windowRect.height();
        window.setAttributes(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.help_layout, container);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // no title style
        setStyle(STYLE_NO_TITLE, R.style.HelpDialogTheme);

        // Doubled so each side gets one activity padding.
        horizontalPadding = getResources().getDimensionPixelSize(R.dimen.activity_padding) * 2;
    }

    public HelpDialogFragment anchorTo(final View v)
    {
        // When isAdded() is true, measuring is posted to the view so it runs after layout. Otherwise the
        // rect is stored and applied in onResume().
        if (isAdded()) {
            v.post(new Runnable() {
                @Override
                public void run() {
                    anchorRect = ViewUtils.getWindowRect(v);
                    positionWindow(anchorRect);
                }
            });
        } else {
            anchorRect = ViewUtils.getWindowRect(v);
        }

        return this;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // An empty rect, as from the initial new Rect() or a zero-size anchor, skips positioning
        // and keeps the default placement.
        if (!anchorRect.isEmpty()) {
            positionWindow(anchorRect);
        }
    }
}
