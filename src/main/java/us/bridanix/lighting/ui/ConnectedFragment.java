/*
 * Hosts the main tabbed screen once connected, with LightingFragmentTabHost providing the tabs. On
 * large screens the first tab is shown only in portrait. Landscape hides it, moves to tab 1 and
 * keeps tab 0 in pendingTabIndex so that returning to portrait can restore it, unless the user
 * picks a tab in between. Configuration changes that arrive while the fragment is not resumed are
 * recorded and applied in onResume. Tapping the already selected tab pops the current tab
 * fragment's whole child back stack.
 */
package us.bridanix.lighting.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import us.bridanix.lighting.R;
import us.bridanix.lighting.utils.ScreenUtils;

public class ConnectedFragment extends BaseFragment {

    private LightingFragmentTabHost tabHost;
    private TabWidget tabWidget;
    /**
     * Tab to restore when the first tab becomes visible again; -1 means none.
     */
    private int pendingTabIndex = -1;

    private boolean configChangedWhileHidden = false;
    private boolean isResumed = false;

    /**
     * This has an effect only on large screens, and onCreateView must already have set tabWidget
     * and tabHost.
     */
    private void setupDashboardTab() {
        Log.d("CONFRAG", "*bw* setupDashboardTab");
        if (ScreenUtils.isLargeScreen(getActivity())) {
            Configuration config = getResources().getConfiguration();
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                tabWidget.getChildTabViewAt(0).setVisibility(View.VISIBLE);
                if (pendingTabIndex != -1) {
                    // The tab change listener clears pendingTabIndex, so it is reset here after
                    // the switch as well.
                    tabHost.setCurrentTab(pendingTabIndex);
                    pendingTabIndex = -1;
                }
            }
            else /*landscape*/ {
                tabWidget.getChildTabViewAt(0).setVisibility(View.GONE);
                if (tabHost.getCurrentTab() == 0) {
                    // The order matters: the switch fires the tab change listener, which resets
                    // pendingTabIndex to -1, and setting it afterwards keeps 0 for the next
                    // portrait pass.
                    tabHost.setCurrentTab(1);
                    pendingTabIndex = 0;
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_connected, container, false);

        tabHost = (LightingFragmentTabHost) view.findViewById(android.R.id.tabhost);
        tabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // if the user selects it otherwise, don't go back to that tab
                pendingTabIndex = -1;
            }
        });
        tabWidget = tabHost.getTabWidget();
        tabHost.setupTabs();
        // Each tab view gets its own click handler, so a tap on the selected tab returns that tab
        // to its root instead of doing nothing.
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            final int tabIndex = i;
            tabWidget.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (tabHost.getCurrentTab() != tabIndex) {
                        tabHost.setCurrentTab(tabIndex);
                    }
                    else {
                        FragmentManager childFm = getChildFragmentManager();
                        Fragment fragment = childFm.findFragmentById(android.R.id.tabcontent);
                        FragmentManager fm = fragment.getChildFragmentManager();
                        // popBackStackImmediate removes one entry per call, so the loop runs until
                        // the stack is empty.
                        while (fm.getBackStackEntryCount() > 0) {
                            fm.popBackStackImmediate();
                        }
                    }
                }
            });
        }
        setupDashboardTab();
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("CONFRAG", "*bw* onConfigurationChanged: " + newConfig);
        // While the fragment is not resumed, the change is only recorded. onResume then runs the
        // update once, however many changes arrived.
        if (isResumed) {
            setupDashboardTab();
        }
        else {
            configChangedWhileHidden = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        if (configChangedWhileHidden) {
            configChangedWhileHidden = false;
            setupDashboardTab();
        }
    }

}
