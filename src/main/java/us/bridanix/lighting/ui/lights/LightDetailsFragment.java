/*
 * Shows the detail view of one zone with an on/off switch that sends the new state through
 * zoneController. newInstance stores the zone's ID in the fragment arguments, and bindZone keeps
 * the switch in step with the zone. A double tap on the root view toggles the switch and sends the
 * change just as a click would.
 */
package us.bridanix.lighting.ui.lights;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import junit.framework.Assert;

import us.bridanix.lighting.R;
import us.bridanix.lighting.client.model.Zone;
import us.bridanix.lighting.ui.BaseDetailFragment;

public class LightDetailsFragment extends BaseDetailFragment {
    private SwitchCompat powerSwitch;

    public static LightDetailsFragment newInstance(Zone zone) {
        // A null zone fails the assertion instead of storing a missing ID.
        Assert.assertNotNull(zone);

        LightDetailsFragment f = new LightDetailsFragment();
        Bundle args = new Bundle();
        args.putInt("zone.id", zone.getZoneId());
        f.setArguments(args);

        return f;
    }

    final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (powerSwitch != null) {
                // setChecked doesn't call the click listener, so the click handler is invoked
                // directly to send the toggled state.
                powerSwitch.setChecked(!powerSwitch.isChecked());
                powerClickListener.onClick(powerSwitch);
            }

            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false when the press lands outside deviceBounds, or when no bounds are
            // known, makes the touch listener return false. The rest of that gesture, including
            // any double tap in it, is then not handled.
            if (deviceBounds != null) {
                return deviceBounds.contains((int) e.getX(), (int) e.getY());
            } else {
                return false;
            }
        }
    });

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);

        // setup on/off button
        powerSwitch = (SwitchCompat) view.findViewById(R.id.power);
        // Layouts without a power view leave powerSwitch null; the double tap and bindZone both
        // check for that.
        if (powerSwitch != null) {
            powerSwitch.setOnClickListener(powerClickListener);
        }

        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return gestureDetector.onTouchEvent(motionEvent);
            }
        });

        getTitle();
        reloadZone();
    }

    @Override
    protected void bindZone(Zone zone) {
        super.bindZone(zone);

        // setup on/off button
        if (zone != null) {
            if (powerSwitch != null) {
                powerSwitch.setChecked(zone.isPowerOn());
            }
        }
    }

    private final View.OnClickListener powerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Assert.assertTrue(view instanceof SwitchCompat);
            SwitchCompat cb = (SwitchCompat) view;
            // By the time a click arrives the switch has already toggled, so its checked state is
            // the state to send.
            zoneController.setZoneOn(getZoneId(), cb.isChecked());
        }
    };

    @Override
    protected boolean isOn(int level) {
        // The level argument is ignored; the power state of this fragment's own zone decides.
        return zoneController.getZone(getZoneId()).isPowerOn();
    }

    @Override
    protected int getMenuId() {
        return R.menu.light_details_menu;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.light_details_fragment;
    }

    @Override
    protected boolean isSwitchOnly() {
        return false;
    }
}
