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
    private boolean iconLoaded = false;
    /**
     * Starts true so the group icon is used until the first zone update says otherwise.
     */
    private boolean groupMode = true;

    /**
     * Only the zone id is stored in the arguments; the zone itself is looked up again from it.
     */
    public static ShadeDetailsFragment newInstance(Zone zone) {
        Assert.assertNotNull(zone);

        final ShadeDetailsFragment f = new ShadeDetailsFragment();

        final Bundle args = new Bundle();
        args.putInt("zone.id", zone.getZoneId());
        f.g(args);

        return f;
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        c(true);
        ai();
    }

    @Override
    protected void onZoneUpdated(Zone z) {
        super.onZoneUpdated(z);

        // Reset on every update so a zone that is no longer a ShadeGroup, or is null, leaves group
        // mode.
        groupMode = false;
        if (z != null && z.getDeviceType() == Zone.DeviceType.ShadeGroup) {
            groupMode = true;
            // The large group icon is set once, and only after the icon view exists.
            if (!iconLoaded && iconView != null) {
                iconView.setImageResource(R.drawable.shade_group_lg);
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
    protected boolean usesGroupIcon() {
        return groupMode;
    }

    @Override
    protected boolean isPlural(int count) {
        // One item is singular; zero and more than one are plural only when above one, so zero
        // reads as singular.
        return count > 1;
    }

}
