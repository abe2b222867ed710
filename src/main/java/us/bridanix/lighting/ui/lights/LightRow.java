/*
 * Shows one zone as a list row, with its name, power switch, tinted icon and level, and keeps
 * these in step with zone changes. bind stores a copy of the zone and wraps the caller's
 * checked-change listener. acquire and release register and drop a receiver for zone changes. When
 * the changed zone is this row's, the receiver replaces the copy and redraws only the parts that
 * differ, unless the change carries this device's app context ID.
 */
package us.bridanix.lighting.ui.lights;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.Client;
import us.bridanix.lighting.client.model.Zone;
import us.bridanix.lighting.ui.widgets.rows.RowSwitch;

public class LightRow extends RowSwitch {
    protected static final String TAG = LightRow.class.getSimpleName();

    /** Controls when the onCheckedChange listener may proceed. */
    private boolean listenerEnabled = true;

    /**
     * Copy made by bind, which the receiver compares with the client's newer zone. It is null
     * until bind runs.
     */
    private Zone zone;
    private ImageView deviceIcon;
    private TextView levelText;

    public LightRow(Context context) {
        super(context);
    }

    public LightRow(Context context, AttributeSet set) {
        super(context, set);
    }

    /** Used to set state to the current zone */
    private void setPowerState(boolean animate) {
        boolean state = zone.isPowerOn();
        updateIconColor(state);

        // Clearing listenerEnabled around the update keeps any checked-change callback it triggers
        // from reaching the caller's listener, while the wrapper still recolors the icon.
        listenerEnabled = false;

        if (animate)
            getSwitch().setChecked(state);
        else
            setCheckedNoAnimation(state);

        listenerEnabled = true;
    }

    private void updateIconColor(boolean state) {
        int activeColor;

        if (state) {
            activeColor = getResources().getColor(R.color.icon_on);
        } else {
            activeColor = getResources().getColor(R.color.icon_off);
        }

        // SRC_IN paints the chosen color over the icon's opaque pixels only, so the icon keeps its
        // shape and only its color follows the power state.
        PorterDuffColorFilter powerIconColorFilter = new PorterDuffColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        deviceIcon.setColorFilter(powerIconColorFilter);
    }

    private void updateName() {
        setTextValue(getLabel(), zone.getDisplayName());
    }

    private void updateLevel() {
        // Shows the effective level, the same value the receiver compares to decide whether to
        // redraw.
        levelText.setText(Integer.toString(zone.getEffectivePowerLevel()));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.light_row;
    }

    @Override
    protected void acquire(String remoteTarget) {
        super.acquire(remoteTarget);
        // Registered only between acquire and release, so rows outside that span don't react to
        // zone changes.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(zonesChangeReceiver, new IntentFilter("ACTION_ZONES_CHANGED"));
        Log.d(TAG, "*dev* LightRow - onAttachedToWindow");
    }

    public void bind(final Zone zone, final CompoundButton.OnCheckedChangeListener listener) {
        // The row keeps the result of Zone.deepCopy rather than the caller's object, so later
        // comparisons are made against the state as bound. The label and switch state for
        // super.bind come from the caller's zone.
        this.zone = Zone.deepCopy(zone);
        super.bind(zone.getDisplayName(), zone.isPowerOn(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                // Only user changes reach the caller's listener; the icon is recolored in both
                // cases.
                if (listenerEnabled && listener != null)
                    listener.onCheckedChanged(view, isChecked);

                updateIconColor(isChecked);
            }
        });

        // setPowerState and updateLevel need deviceIcon and levelText, which setupViews finds.
        setPowerState(false);
        updateLevel();
        updateName();
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        deviceIcon = (ImageView) findViewById(R.id.device);
        levelText = (TextView) findViewById(R.id.level);
    }

    @Override
    protected void release(String remoteTarget) {
        super.release(remoteTarget);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(zonesChangeReceiver);
        Log.d(TAG, "*dev* LightRow - releaseView");
    }

    private final Client.IntentReceiver zonesChangeReceiver = new Client.IntentReceiver() {
        @Override
        public void onClientIntent(Context context, Client.ClientIntent intent) {
            Log.v(TAG, "*dev* LightRow - mZonesChangeReceiver: intent zoneID = " + intent.getZoneId()
                    + ", zoneID = " + zone.getZoneId() + ", intent appContextId = " + intent.getAppContextId()
                    + ", appContextId = " + Application.getInstance().getClient().getLocalIpLastOctet());

            int updatedId = intent.getZoneId();

            // A zone the client no longer has keeps the stored copy, so it never becomes null.
            if (updatedId == zone.getZoneId() && Application.getInstance().getClient().getZone(updatedId) != null) {
                Zone oldZone = zone;
                // oldZone keeps the previous copy so the checks below redraw only what changed.
                zone = Zone.deepCopy(Application.getInstance().getClient().getZone(updatedId));

                // A change tagged with this device's last IP octet still replaces the copy but
                // leaves the visible row untouched.
                if (intent.getAppContextId() == Application.getInstance().getClient().getLocalIpLastOctet()) {
                    Log.d(TAG, "*dev* LightRow - mZonesChangeReceiver: EXITING!  intent zoneID matched zoneID");
                } else {
                    if (zone != null) {
                        Log.d(TAG, "Zone id " + zone.getZoneId() + " changed. Name = " + zone.getName()
                                + " - Power = " + zone.isPowerOn() + " - Level = " + zone.getPowerLevel() + "\n ");

                        // The switch is reset only when it disagrees with the zone, without
                        // animation and without calling the caller's listener.
                        if (zone.isPowerOn() != getSwitch().isChecked())
                            setPowerState(false);

                        if (!TextUtils.equals(zone.getDisplayName(), oldZone.getDisplayName()))
                            updateName();

                        if (zone.getEffectivePowerLevel() != oldZone.getEffectivePowerLevel())
                            updateLevel();
                    }
                }
            }
        }
    };

    /**
     * Returns the row's own copy, or null before bind.
     */
    public Zone getZone() {
        return zone;
    }

    public void setEditing(boolean editing) {
        // Editing hides the switch with GONE, so it takes no space in the row.
        getSwitch().setVisibility(editing ? GONE : VISIBLE);
    }
}
