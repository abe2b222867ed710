/*
 * Builds a detail fragment for one zone, storing only the zone's integer id in its arguments under
 * "zone.id". Once the view exists it turns on the options menu and reloads the zone. Each bind
 * lets the base class bind first, then puts the large shade-group image in place once when the
 * zone is a shade group. The remaining overrides supply the layout and menu resources and report
 * the shade as not switch-only and always on.
 */
package us.bridanix.lighting.ui.shades;

import android.os.Bundle;
import android.view.View;

import junit.framework.Assert;

import us.bridanix.lighting.R;
import us.bridanix.lighting.client.model.Zone;
import us.bridanix.lighting.ui.BaseDetailFragment;

/**
 * Detail screen for a shade or a shade group.
 */
public class ShadeDetailsFragment extends BaseDetailFragment {
    /**
     * Set once the shade-group image has been applied, so later binds on the same fragment leave
     * the image alone.
     */
    private boolean iconLoaded = false;

    public static ShadeDetailsFragment newInstance(Zone zone) {
        Assert.assertNotNull(zone);

        final ShadeDetailsFragment f = new ShadeDetailsFragment();

        final Bundle args = new Bundle();
        // Only the id goes into the arguments; the Zone object itself is not kept there.
        args.putInt("zone.id", zone.getZoneId());
        f.setArguments(args);

        return f;
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        reloadZone();
    }

    @Override
    protected void bindZone(Zone z) {
        super.bindZone(z);

        if (z != null && z.getDeviceType() == Zone.DeviceType.ShadeGroup) {
            // If deviceImage is still null, the flag stays false and a later bind tries again.
            if (!iconLoaded && deviceImage != null) {
                deviceImage.setImageResource(R.drawable.shade_group_lg);
                iconLoaded = true;
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.shade_details_fragment;
    }

    @Override
    protected int getMenuId() {
        return R.menu.shade_details_menu;
    }

    @Override
    protected boolean isSwitchOnly() {
        return false;
    }

    @Override
    protected boolean isOn(int level) {
        // Shades always count as powered on (see Zone.isPowerOn); the image alpha follows the level.
        return true;
    }

}
