/*
 * Keeps the support action bar's title in step with a value pushed from an enclosing view. When
 * its view is created, the fragment walks up the view hierarchy to find the nearest
 * ListenerRegistry ancestor. It subscribes to that registry in onResume and unsubscribes in
 * onPause, so setValue calls reach it only while it is resumed. Each received value is stored and,
 * when the title is refreshed, replaces the default title. Subclasses control bar visibility and
 * titling through the suppression and home-up hooks.
 */
package us.bridanix.lighting.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewParent;

import junit.framework.Assert;

public abstract class ActionBarValueFragment extends BaseListFragment implements ValueListener {
    /**
     * Last value received through setValue; while null, getDefaultTitle() supplies the title
     * instead.
     */
    protected Object value = null;
    /**
     * Nearest ancestor view that implements ListenerRegistry, found in onViewCreated; it stays
     * null when no ancestor qualifies, and then the fragment never subscribes.
     */
    private ListenerRegistry registry = null;

    protected boolean isTitleSuppressed() {
        return false;
    }

    protected boolean shouldShowHomeUp() {
        return true;
    }

    protected Object getDefaultTitle() {
        return null;
    };

    /**
     * An Integer title is used as a string resource id and a String as literal text; null or any
     * other type leaves the current title unchanged. For example, a default resource id with value
     * "Kitchen" shows "Kitchen".
     */
    protected void updateTitle() {
        Assert.assertTrue(getActivity() instanceof AppCompatActivity);
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();

        if (actionBar != null) {
            // Titles are written only when not suppressed and the bar is meant to be shown, which
            // matches the show/hide choice in onActivityCreated.
            if (!isTitleSuppressed() && shouldShowHomeUp()) {
                Object title = getDefaultTitle();
                if (value != null) {
                    title = value;
                }

                if (title instanceof Integer) {
                    actionBar.setTitle(((Integer) title).intValue());
                } else if (title instanceof String) {
                    actionBar.setTitle((CharSequence) title);
                }
            }
        }
    }

    @Override
    public void setValue(Object value) {
        this.value = value;
        updateTitle();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Find the nearest parent view that accepts value listeners.
        ViewParent parent = view.getParent();
        // Stops at the first registry or at the top of the hierarchy, where getParent() returns
        // null.
        while (parent != null && !(parent instanceof ListenerRegistry)) {
            parent = parent.getParent();
        }

        if (parent != null) {
            registry = (ListenerRegistry)parent;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Assert.assertTrue(getActivity() instanceof AppCompatActivity);
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();

        if (actionBar != null) {
            // When the title is suppressed, the bar's current visibility is left as it is.
            if (!isTitleSuppressed()) {
                if (shouldShowHomeUp()) {
                    actionBar.show();
                } else {
                    actionBar.hide();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (registry != null) {
            // Subscribed only while resumed; the matching removal is in onPause().
            registry.addListener(this);
        }

        // Refreshes the title on every resume, so the bar shows this fragment's value or default
        // again after it comes back to the front.
        updateTitle();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (registry != null) {
            registry.removeListener(this);
        }
    }
}
