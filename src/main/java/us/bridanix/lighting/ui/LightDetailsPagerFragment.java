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
        fragment.g(args);
        return fragment;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.light_details_pager_fragment, container, false);
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);

        zones = Application.getInstance().getClient().getSortedZones();
        // The lookup starts from the id stored by newInstance, or -1 if none was stored.
        int zoneId = k().getInt("zone.id", -1);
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
        pager.a(pageChangeListener);

        pager.setAdapter(new ZonePagerAdapter(q()));
        pager.setCurrentItem(current);

        // follow zone list changes
        IntentFilter filter = new IntentFilter("ACTION_ZONES_CHANGED");
        // This registration is undone in closeIfFinishing, so the two must stay paired.
        android.support.v4.a.c_2.a(n()).a(zoneChangeReceiver, filter);
    }

    @Override
    protected void closeIfFinishing() {
        super.closeIfFinishing();
        android.support.v4.a.c_2.a(n()).a(zoneChangeReceiver);
    }

    private class ZonePagerAdapter extends android.support.v4.app.p {

        public ZonePagerAdapter(android.support.v4.app.m fm) {
            super(fm);
        }

        @Override
        public android.support.v4.app.h a(int position) {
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
        public int b() {
            // With no list loaded, the pager shows no pages.
            return zones != null ? zones.size() : 0;
        }

        @Override
        public long b(int position) {
            Zone zone = zones.get(position);
            // Item ids come from the zone's hashCode, so a page's identity follows the zone object
            // rather than its position.
            return zone.hashCode();
        }

        @Override
        public CharSequence c(int position) {
            return zones.get(position).getDisplayName();
        }

        @Override
        public int a(Object object) {
            if (object instanceof LightDetailsFragment) {
                Integer zoneId = ((LightDetailsFragment) object).getZoneId();
                // Only light fragments whose zone id is still in the list keep a position; shade
                // fragments and removed zones get -2.
                if (zones.contains(zoneId)) {
                    return zones.indexOf(zoneId);
                }
            }
            return -2;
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
                p().c();
            } else {
                // Reordering or state changes that keep the same ids do not refresh the adapter.
                if (oldZonesIdHash != zones.idHash()) {
                    pager.getAdapter().c();
                }
            }
        }
    };

    private final ViewPager.f pageChangeListener = new ViewPager.f() {
        @Override
        public void a(int position) {
            Log.i("LightDetailsPagerFrag", "Changing to page " + position);
            android.support.v7.app.a_2 actionBar = ((android.support.v7.app.c_2) n()).g();
            if (actionBar != null) {
                // The title comes from the adapter's c(position), which returns the zone's display
                // name.
                actionBar.a(pager.getAdapter().c(position));
            }
        }


        @Override
        public void a(int i, float v, int i1) {
        }

        @Override
        public void b(int i) {
        }

    };
}
