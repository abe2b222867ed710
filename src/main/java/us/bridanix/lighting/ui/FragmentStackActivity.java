/*
 * Sends back presses through nested fragment back stacks before the activity's default back
 * handling. popNestedFragment recurses depth-first into the child managers of visible fragments
 * and pops the deepest stack that has entries. It also forwards activity results to fragments
 * stored by request code.
 */
package us.bridanix.lighting.ui;

import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

public class FragmentStackActivity extends BaseActivity {
    /**
     * Fragments waiting for a result, keyed by request code. An entry is removed when its result
     * arrives, so each stored fragment receives at most one result.
     */
    private final Map<Integer, android.support.v4.app.Fragment> pendingFragments =
            new HashMap<>();

    // Lets visible child fragments pop their own back stacks first, then this manager's.
    private boolean popNestedFragment(android.support.v4.app.FragmentManager manager) {
        Assert.assertNotNull(manager);
        boolean handled = false;

        // getFragments() can hold null slots, which is why each entry is null-checked below.
        List<android.support.v4.app.Fragment> fragments = manager.getFragments();
        if (fragments != null && !fragments.isEmpty()) {
            for (android.support.v4.app.Fragment fragment : fragments) {
                if (fragment != null && fragment.isVisible()) {
                    android.support.v4.app.FragmentManager nestedManager = fragment.getChildFragmentManager();
                    // The first visible fragment whose subtree pops something ends the search, so
                    // each back press pops exactly one entry.
                    if (popNestedFragment(nestedManager) == true) {
                        handled = true;
                        break;
                    }
                }
            }

        }

        if (!handled) {
            int entryCount = manager.getBackStackEntryCount();
            if (entryCount > 0) {
                // This level pops only when no visible descendant had an entry to pop.
                manager.popBackStack();
                handled = true;
            }

        }

        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        android.support.v4.app.Fragment pendingFragment = pendingFragments.remove(Integer.valueOf(requestCode));
        if (pendingFragment != null) {
            pendingFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        boolean poppedFragment = popNestedFragment(getSupportFragmentManager());
        if (!poppedFragment) {
            // Nothing was popped at any depth, so the activity's normal back behavior runs.
            super.onBackPressed();
        }
    }


}
