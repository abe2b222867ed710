/*
 * Pages sideways through every zone in the client's sorted list, starting at the zone whose id was
 * passed to newInstance. Each page is a ShadeDetailsFragment for shade types or a
 * LightDetailsFragment for all others. A local broadcast receiver re-reads the list on
 * ACTION_ZONES_CHANGED and refreshes the adapter only when the set of zone ids changed. It is
 * registered when the view is set up and unregistered in closeIfFinishing. Page changes copy the
 * page title into the action bar.
 */
package us.bridanix.lighting.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import junit.framework.Assert;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.model.IdentifiedList;
import us.bridanix.lighting.client.model.Zone;
import us.bridanix.lighting.ui.lights.LightDetailsFragment;
import us.bridanix.lighting.ui.shades.ShadeDetailsFragment;

public class LightDetailsPagerFragment extends BaseFragment {
    private ViewPager pager;
    private IdentifiedList<Zone> zones = null;

    public static LightDetailsPagerFragment newInstance(Zone zone) {
        // A null zone fails the assertion before any arguments are stored.
        Assert.assertNotNull(zone);
        LightDetailsPagerFragment fragment = new LightDetailsPagerFragment();
        Bundle args = new Bundle();
        args.putInt("zone.id", zone.getZoneId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.light_details_pager_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        zones = Application.getInstance().getClient().getSortedZones();
        // The lookup starts from the id stored by newInstance, or -1 if none was stored.
        int zoneId = getArguments().getInt("zone.id", -1);
        int current = 0;
        // The loop leaves current at the index of the matching zone; if no zone matches, current
        // ends equal to the list size.
        for (Zone zone : zones) {
            if (zone.getZoneId() == zoneId) break;
            current++;
        }

        // The inflated layout's root must itself be the ViewPager.
        Assert.assertTrue(view instanceof ViewPager);
        pager = (ViewPager) view;
        pager.addOnPageChangeListener(pageChangeListener);

        pager.setAdapter(new ZonePagerAdapter(getChildFragmentManager()));
        pager.setCurrentItem(current);

        // follow zone list changes
        IntentFilter filter = new IntentFilter("ACTION_ZONES_CHANGED");
        // This registration is undone in closeIfFinishing, so the two must stay paired.
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(zoneChangeReceiver, filter);
    }

    @Override
    protected void closeIfFinishing() {
        super.closeIfFinishing();
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(zoneChangeReceiver);
    }

    private class ZonePagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

        public ZonePagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            Zone zone = zones.get(position);

            // Both Shade and ShadeGroup get the shade screen; every other device type gets the
            // light screen.
            if (zone.getDeviceType() == Zone.DeviceType.Shade || zone.getDeviceType() == Zone.DeviceType.ShadeGroup) {
                return ShadeDetailsFragment.newInstance(zone);
            } else {
                return LightDetailsFragment.newInstance(zone);
            }
        }

        @Override
        public int getCount() {
            // With no list loaded, the pager shows no pages.
            return zones != null ? zones.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            Zone zone = zones.get(position);
            // Item ids come from the zone's hashCode, so a page's identity follows the zone object
            // rather than its position.
            return zone.hashCode();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return zones.get(position).getDisplayName();
        }

        @Override
        public int getItemPosition(Object object) {
            if (object instanceof LightDetailsFragment) {
                Integer zoneId = ((LightDetailsFragment) object).getZoneId();
                // Only light fragments whose zone id is still in the list keep a position; shade
                // fragments and removed zones get POSITION_NONE.
                if (zones.contains(zoneId)) {
                    return zones.indexOf(zoneId);
                }
            }
            return POSITION_NONE;
        }
    }

    private final BroadcastReceiver zoneChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The hash is taken before the list is replaced so the old and new sets of ids can be
            // compared.
            int oldZonesIdHash = zones.idHash();
            zones = Application.getInstance().getClient().getSortedZones();
            if (zones.isEmpty()) {
                // the last zone was removed
                Log.w("LightDetailsPagerFrag", "No more zones, closing");
                // An empty list means there is nothing left to page through.
                getFragmentManager().popBackStack();
            } else {
                // Reordering or state changes that keep the same ids do not refresh the adapter.
                if (oldZonesIdHash != zones.idHash()) {
                    pager.getAdapter().notifyDataSetChanged();
                }
            }
        }
    };

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            Log.i("LightDetailsPagerFrag", "Changing to page " + position);
            android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                // The title comes from the adapter's getPageTitle(position), which returns the zone's display
                // name.
                actionBar.setTitle(pager.getAdapter().getPageTitle(position));
            }
        }


        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }

    };
}
