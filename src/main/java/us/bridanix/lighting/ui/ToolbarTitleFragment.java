/*
 * Base fragment that manages the support action bar without a pushed value. At activity creation
 * it shows or hides the bar. On each resume it sets the title from getTitle(), using the same
 * suppression and home-up rules.
 */
package us.bridanix.lighting.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import junit.framework.Assert;

public abstract class ToolbarTitleFragment extends BaseFragment {
    /**
     * Return a string resource id as an Integer, or a String; null or any other type leaves the
     * current title unchanged.
     */
    protected Object getTitle() {
        return null;
    }

    protected boolean isTitleSuppressed() {
        return false;
    }

    protected boolean shouldShowHomeUp() {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Assert.assertTrue(getActivity() instanceof AppCompatActivity);
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();

        if (actionBar != null) {
            // When the title is suppressed, the bar keeps its current visibility.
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

        Assert.assertTrue(getActivity() instanceof AppCompatActivity);
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();

        if (actionBar != null) {
            // Set the toolbar title.
            if (!isTitleSuppressed() && shouldShowHomeUp()) {
                Object title = getTitle();

                if (title instanceof Integer) {
                    actionBar.setTitle(((Integer) title).intValue());
                } else if (title instanceof String) {
                    actionBar.setTitle((CharSequence) title);
                }
            }
        }

    }
}
