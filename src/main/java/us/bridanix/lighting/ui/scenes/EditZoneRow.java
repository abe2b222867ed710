/*
 * A checkbox row for one zone in the scene editor. setupViews finds the icon and level views. bind
 * then sets the label and listener through RowCheckbox, shows the effective power level as text,
 * tints the icon by power state, and picks a shade or bulb image by device type.
 */
package us.bridanix.lighting.ui.scenes;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import us.bridanix.lighting.R;
import us.bridanix.lighting.client.model.Zone;
import us.bridanix.lighting.ui.widgets.rows.RowCheckbox;

public class EditZoneRow extends RowCheckbox
{
    private ImageView icon;
    private TextView level;

    public EditZoneRow(Context context)
    {
        super(context);
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.scene_edit_zone_row;
    }

    /**
     * setupViews must run first, because icon and level are only assigned there.
     */
    public void bind(Zone zone, boolean checked, CompoundButton.OnCheckedChangeListener checker)
    {
        super.bind(zone.getDisplayName(), checked, checker);

        level.setText(Integer.toString(zone.getEffectivePowerLevel()));

        int tint = zone.isPowerOn() ?
                        getResources().getColor(R.color.icon_on) :
                        getResources().getColor(R.color.icon_off);

        // SRC_IN paints the tint only over the icon's opaque pixels, so the shape is kept and
        // recolored.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN);

        icon.setColorFilter(filter);

        // Both Shade and ShadeGroup use the shade image; every other type, including unknown ones,
        // gets the bulb.
        if (zone.getDeviceType() == Zone.DeviceType.Shade)
        {
            icon.setImageResource(R.drawable.icon_shade);
        }
        else if (zone.getDeviceType() == Zone.DeviceType.ShadeGroup)
        {
            icon.setImageResource(R.drawable.icon_shade);
        }
        else
        {
            icon.setImageResource(R.drawable.icon_bulb);
        }
    }

    @Override
    protected void setupViews()
    {
        super.setupViews();

        icon = (ImageView)findViewById(R.id.device);
        level = (TextView)findViewById(R.id.level);
    }
}
