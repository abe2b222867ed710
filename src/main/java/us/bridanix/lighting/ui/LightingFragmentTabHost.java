/*
 * Tab host for the connected screen that adds the dashboard, lights, scenes and settings tabs, and
 * leaves out the dashboard on extra-large screens. It listens for local "ACTION_ZONES_CHANGED"
 * broadcasts. Whenever any zone is not a switch or dimmer, it relabels the lights tab as devices
 * and passes the chosen label to a registered LightsFragment listener. FragmentTabHost.setup must
 * run before setupTabs, and the indicator can only change once lightsTabIndex is known.
 */
package us.bridanix.lighting.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.Client;
import us.bridanix.lighting.client.model.IdentifiedList;
import us.bridanix.lighting.client.model.Zone;
import us.bridanix.lighting.ui.dashboard.DashboardFragment;
import us.bridanix.lighting.ui.lights.LightsFragment;
import us.bridanix.lighting.ui.lights.LightsTabFragment;
import us.bridanix.lighting.ui.scenes.ScenesFragment;
import us.bridanix.lighting.ui.settings.SettingsTabFragment;
import us.bridanix.lighting.utils.ScreenUtils;

public class LightingFragmentTabHost extends FragmentTabHost implements ListenerRegistry {

    /**
     * Whether every zone is a switch or dimmer. Unknown is the starting value, so the first zone
     * check always counts as a change and updates the indicator.
     */
    enum TabState {
        Unknown,
        Yes,
        No
    }

    private Context context = null;
    private TabState tabState = TabState.Unknown;
    /**
     * Index of the lights tab, set by setupTabs. It is -1 until then, which makes
     * updateTabIndicator do nothing.
     */
    private int lightsTabIndex = -1;
    private ValueListener titleListener = null;

    public LightingFragmentTabHost(Context context) {
        super(context);
        this.context = context;
    }

    public LightingFragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Tab indicator inflated from the tab_item layout, with its label and icon looked up by id.
     */
    private class TabIndicatorView extends LinearLayout {

        public TabIndicatorView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.tab_item, this, true);
        }

        public TabIndicatorView setLabelAndIcon(int labelId, int iconId) {
            ImageView image = (ImageView) findViewById(R.id.icon);
            image.setImageResource(iconId);
            TextView text = (TextView) findViewById(R.id.label);
            text.setText(labelId);
            return this;
        }

    }

    private BroadcastReceiver zonesReceiver = new Client.IntentReceiver() {
        @Override
        public void onClientIntent(Context context, Client.ClientIntent intent) {
            IdentifiedList<Zone> zones = Application.getInstance().getClient().getZoneList();
            // Starts at Yes and drops to No at the first zone of another type, so an empty list
            // gives Yes. Zones of unknown type count as dimmers through getDeviceType.
            TabState newState = TabState.Yes;
            for (Zone zone: zones) {
                if (zone.getDeviceType() != Zone.DeviceType.Switch && zone.getDeviceType() != Zone.DeviceType.Dimmer) {
                    newState = TabState.No;
                }
            }
            // Only a change of state updates the tab, so repeated broadcasts with the same kinds
            // of zones do nothing.
            if (tabState != newState) {
                tabState = newState;
                updateTabIndicator();
            }
        }
    };

    private void updateTabIndicator() {
        int tabIcon;
        int tabLabel;
        TextView label = null;
        ImageView icon = null;
        TabWidget tabWidget = getTabWidget();
        // Returns without changes before the tabs exist.
        if (tabWidget == null || lightsTabIndex == -1) {
            return;
        }
        View lightsTabView = tabWidget.getChildTabViewAt(lightsTabIndex);
        if (lightsTabView != null) {
            label = (TextView) lightsTabView.findViewById(R.id.label);
            icon = (ImageView) lightsTabView.findViewById(R.id.icon);
        }
        if (label != null && icon != null) {
            if (tabState == TabState.No) {
                tabLabel = R.string.tab_devices;
                tabIcon = R.drawable.tab_devices;
            } else {
                tabLabel = R.string.tab_lights;
                tabIcon = R.drawable.icon_bulb;
            }
            label.setText(tabLabel);
            icon.setImageResource(tabIcon);
            if (titleListener != null) {
                // The listener receives the label's string resource id, not its text.
                titleListener.setValue(Integer.valueOf(tabLabel));
            }
        }
    }

    public void setupTabs() {
        if (!ScreenUtils.isXLargeScreen(context)) {
            addTab(newTabSpec("dashboard").setIndicator(
                    new TabIndicatorView(context).setLabelAndIcon(R.string.tab_dashboard, R.drawable.tab_dashboard)),
                    DashboardFragment.class,
                    new Bundle());
        }
        addTab(newTabSpec("lights").setIndicator(
                new TabIndicatorView(context).setLabelAndIcon(R.string.tab_lights, R.drawable.icon_bulb)),
                LightsTabFragment.class,
                new Bundle());
        // Read just after the lights tab is added, so it is 1 when the dashboard tab exists and 0
        // on extra-large screens.
        lightsTabIndex = getTabWidget().getChildCount() - 1;
        addTab(newTabSpec("scenes").setIndicator(
                new TabIndicatorView(context).setLabelAndIcon(R.string.tab_scenes, R.drawable.tab_scenes)),
                ScenesFragment.class,
                new Bundle());
        addTab(newTabSpec("settings").setIndicator(
                new TabIndicatorView(context).setLabelAndIcon(R.string.tab_settings, R.drawable.tab_settings)),
                SettingsTabFragment.class,
                new Bundle());
        IntentFilter filter = new IntentFilter("ACTION_ZONES_CHANGED");
        LocalBroadcastManager.getInstance(context).registerReceiver(zonesReceiver, filter);
        // Runs the receiver once right away, so the tab matches the current zones without waiting
        // for a broadcast.
        zonesReceiver.onReceive(null, new Client.ClientIntent());
    }

    /**
     * The view leaves its window when its screen is destroyed, and a new tab host registers again
     * in setupTabs, so this one stops hearing zone changes for good.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(zonesReceiver);
    }

    @Override
    public void addListener(ValueListener listener) {
        // Only a LightsFragment is kept, in a single slot that replaces any earlier listener, and
        // it receives the current label at once.
        if (listener instanceof LightsFragment) {
            titleListener = listener;
            updateTabIndicator();
        }
    }

    @Override
    public void removeListener(ValueListener listener) {
        // Clears the slot only for the same listener, so removing an older listener does not drop
        // a newer one.
        if (listener == titleListener) {
            titleListener = null;
        }
    }
}
