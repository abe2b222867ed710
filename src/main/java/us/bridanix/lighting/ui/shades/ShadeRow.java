/*
 * A list row that shows one shade or shade group. setupViews must run before bindZone, because
 * bindZone uses the icon and level views it looks up. bindZone keeps its own copy of the zone,
 * picks an icon by device type, tints it by power state and fills in the level and name. Between
 * acquire and release the row listens for the local "ACTION_ZONES_CHANGED" broadcast. For its own
 * zone it swaps in a fresh copy from the application's client and redraws only the name or level
 * that changed.
 */
package us.bridanix.lighting.ui.shades;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.Client;
import us.bridanix.lighting.client.model.Zone;
import us.bridanix.lighting.ui.widgets.rows.RowLayout;

public class ShadeRow extends RowLayout {
    protected static final String LOG_TAG = ShadeRow.class.getSimpleName();

    /**
     * Holds the copy made by Zone.deepCopy; the listener compares it with the next copy to find
     * out what changed.
     */
    private Zone zone;
    private ImageView iconView;
    private TextView levelView;

    public ShadeRow(Context context) {
        super(context);
    }

    public ShadeRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.shade_row;
    }

    @Override
    protected void acquire(String id) {
        super.acquire(id);
        // Paired with the unregister in release, so the listener only runs while the row is
        // acquired.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(zonesChangeListener,
                new IntentFilter("ACTION_ZONES_CHANGED"));
        Log.d(LOG_TAG, "LightRow - onAttachedToWindow");
    }

    public void bindZone(Zone z) {
        // The copy must be stored before the helpers below run, since they read the zone field and
        // not z.
        this.zone = Zone.deepCopy(z);
        super.setLabel(z.getDisplayName());
        if (zone.getDeviceType() == Zone.DeviceType.ShadeGroup) {
            this.iconView.setImageResource(R.drawable.icon_shade_group);
        } else {
            this.iconView.setImageResource(R.drawable.icon_shade);
        }
        applyIconTint();
        updateLevel();
        updateName();
    }


    @Override
    protected void setupViews() {
        super.setupViews();
        iconView = (ImageView) findViewById(R.id.shade);
        levelView = (TextView) findViewById(R.id.level);
    }

    @Override
    protected void release(String id) {
        super.release(id);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(zonesChangeListener);
        Log.d(LOG_TAG, "LightRow - releaseView");
    }

    public Zone getZone() {
        return zone;
    }

    public void setEditing(boolean editing) {
        // With editing off, the chevron always shows; with editing on, it shows only for enabled
        // zones, so a disabled zone hides it.
        setChevronVisible(!editing || zone.isEnabled());
    }

    private void applyIconTint() {
        // SRC_IN paints every visible icon pixel in this single colour and keeps the icon's alpha,
        // so only the shape remains.
        int color = zone.isPowerOn() ? getResources().getColor(R.color.icon_on) : getResources().getColor(R.color.icon_off);
        final PorterDuffColorFilter filter =
                new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        iconView.setColorFilter(filter);
    }

    private void updateName() {
        setTextValue(getLabel(), zone.getDisplayName());
    }

    private void updateLevel() {
        // Only single shades show a number; groups get empty text, which also clears a number left
        // by an earlier bind.
        if (zone.getDeviceType() == Zone.DeviceType.Shade)
            levelView.setText(Integer.toString(zone.getEffectivePowerLevel()));
        else
            levelView.setText("");
    }


    /**
     * Refreshes the row's name and level when the bound zone changes.
     */
    private final Client.IntentReceiver zonesChangeListener = new Client.IntentReceiver() {
        @Override
        public void onClientIntent(final Context context, final Client.ClientIntent intent) {
            Log.v(LOG_TAG, "mZonesChangeReceiver: intent zoneID = " + intent.getZoneId() + ", "
                    + "zoneID = " + zone.getZoneId() + ", " + "intent appContextId = " + intent
                    .getAppContextId() + ", " + "appContextId = " + Application.getInstance()
                    .getClient().getLocalIpLastOctet());

            int zoneID = intent.getZoneId();
            // Broadcasts for other zones are ignored, and so are those for a zone the client no
            // longer has, so the stored copy never becomes null.
            if (zoneID == zone.getZoneId() && Application.getInstance().getClient().getZone(zoneID) != null) {
                // The copy is replaced before the origin check, so comparisons for later
                // broadcasts start from the new values even when this change is skipped below.
                Zone oldZone = zone;
                zone = Zone.deepCopy(Application.getInstance().getClient().getZone(zoneID));

                if (intent.getAppContextId() == Application.getInstance().getClient()
                        .getLocalIpLastOctet()) {
                    // Changes sent by this app itself are not applied to the row here.
                    Log.d(LOG_TAG, "mZonesChangeReceiver: EXITING!  intent zoneID matched zoneID");
                } else if (zone != null) {
                    Log.d(LOG_TAG,
                            "Zone id " + zone.getZoneId() + " changed. Name = " + zone.getName() +
                                    " - Power = " + zone.isPowerOn() + " - Level = " +
                                    zone.getPowerLevel()
                                    + "\n ");
                    if (!TextUtils.equals(zone.getDisplayName(), oldZone.getDisplayName())) {
                        updateName();
                    }
                    // Only the name and the level are refreshed here; the icon tint set in
                    // bindZone is left as it is.
                    if (zone.getEffectivePowerLevel() != oldZone.getEffectivePowerLevel()) {
                        updateLevel();
                    }
                }
            }
        }
    };

}
