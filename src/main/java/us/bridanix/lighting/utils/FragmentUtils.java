package us.bridanix.lighting.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.List;

import us.bridanix.lighting.R;
import us.bridanix.lighting.ui.widgets.rows.HeaderItem;
import us.bridanix.lighting.ui.widgets.rows.RowItem;

public class FragmentUtils {
    public static void replaceFragment(FragmentManager fragmentManager, Fragment fragment, int id, boolean addToBackStack) {
        FragmentTransaction transaction = fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(id, fragment);

        if (addToBackStack) {
            transaction.addToBackStack(null);
        }

        transaction.commit();
    }

    /**
     * Uses the config's dividerVisible flag to hide dividers on the last row and on each non-header row
     * right before a header.
     */
    public static void hideRowDividers(List<RowItem> rows) {
        for (int i=0; i<rows.size(); i++) {
            RowItem item = rows.get(i);

            // Checked first so rows.get(i+1) is never read past the end; an empty list does
            // nothing.
            if (i == rows.size() - 1) {
                // Always hide divider for the last item in the list
                rows.get(i).getConfig().dividerVisible = false;
            } else if (!(item instanceof HeaderItem) && rows.get(i+1) instanceof HeaderItem) {
                // Hide divider for the item up to the next header if the next header exists
                item.getConfig().dividerVisible = false;
            }
        }
    }
}
