/*
 * Shows the stored error log as a read-only list, one row per entry with its formatted timestamp
 * and error number, read through ErrorManager each time getItems runs. The menu's clear item is
 * shown only while the log reports a nonzero size. Tapping it clears the log, redraws the list and
 * hides the item.
 */
package us.bridanix.lighting.ui.settings;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import us.bridanix.lighting.R;
import us.bridanix.lighting.error.ErrorManager;
import us.bridanix.lighting.ui.ListFragment;
import us.bridanix.lighting.ui.widgets.rows.KeyValueItem;
import us.bridanix.lighting.ui.widgets.rows.KeyValueItem.KeyValueConfig;
import us.bridanix.lighting.ui.widgets.rows.RowItem;

public class ErrorLogFragment extends ListFragment {
    /**
     * Loop counter for getItems, kept as a field. Each row copies it when the row is created.
     */
    int logIndex;
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        long errorLogSize = ErrorManager.getInstance().getErrorLogSize(getActivity());
        // A size of zero hides the clear item.
        boolean visible = errorLogSize > 0;

        // Toggle the visibility
        MenuItem menuItem;
        menuItem = menu.findItem(R.id.action_clear);
        menuItem.setVisible(visible);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.error_log_menu, menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.action_clear) {
            ErrorManager.getInstance().clearErrorLog(getActivity());
            getAdapter().notifyDataSetChanged();
            // Hides the item at once instead of waiting for the menu to be prepared again.
            item.setVisible(false);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected Object getDefaultTitle() {
        return R.string.ra_settings_row_title_error_log;
    }

    @Override
    protected View getEmptyView(){
        return View.inflate(getActivity(), R.layout.list_fragment, null);
    }

    @Override
    protected boolean hasDividers() {
        return false;
    }

    @Override
    protected List<RowItem> getItems() {
        List<RowItem> rowItems = new ArrayList<>();
        // Reset so each rebuild starts with the first entry.
        logIndex = 0;

        // Read the error log and add a row for each entry up to the first empty one
        final ErrorManager.ErrorLogEntry[] entries = ErrorManager.getInstance().readErrorLog(getActivity());
        // Stops at the end of the array, the first null entry or the first entry with a zero
        // timestamp; entries after that are not shown.
        while(logIndex < entries.length && entries[logIndex] != null && entries[logIndex].timestamp != 0) {
            rowItems.add(new KeyValueItem(new KeyValueConfig() {
                // Captures the current value. logIndex keeps changing after the row is created, so
                // reading the field later would give every row the final count.
                final int index = logIndex;

                @Override
                public Object getLabel() {
                    // The pattern comes from a string resource and is applied each time the label
                    // is read.
                    String format = getString(R.string.ra_settings_date_time_format);
                    SimpleDateFormat sdf = new SimpleDateFormat(format);
                    return sdf.format(new Date(entries[index].timestamp));
                }

                @Override
                public Object getValue() {
                    return "# " + Integer.toString(entries[index].errorNum);
                }

                @Override
                public boolean isSelectable() {
                    return false;
                }

                @Override
                public boolean isDividerVisible() {
                    return true;
                }
            }));
            logIndex++;
        }

        return rowItems;
    }

}
