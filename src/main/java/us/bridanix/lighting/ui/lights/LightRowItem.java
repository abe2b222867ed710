/*
 * Wraps a Zone as a list row. LightRowData reports the zone's power state as the switch state and
 * its display name as the label, and leaves isEditing to subclasses. createRow gets a LightRow,
 * binds it to the zone and this data, and then applies the editing flag.
 */
package us.bridanix.lighting.ui.lights;

import android.content.Context;
import android.view.View;

import us.bridanix.lighting.client.model.Zone;
import us.bridanix.lighting.ui.widgets.rows.RowItem;
import us.bridanix.lighting.ui.widgets.rows.RowLayout;
import us.bridanix.lighting.ui.widgets.rows.SwitchRow;

public final class LightRowItem extends RowItem
{
    public LightRowItem(LightRowData data)
    {
        super(data);
    }

    public LightRowItem.LightRowData getRowData()
    {
        return (LightRowItem.LightRowData)super.getConfig();
    }

    @Override
    public RowLayout createRow(Context context, View convertView)
    {
        // convertView is passed along so an existing LightRow can be reused; binding runs on every
        // call, so a reused view always shows this item's zone.
        LightRow row = (LightRow) obtainRow(context, convertView, LightRow.class);
        row.bind(getRowData().getLight(), getRowData());
        row.setEditing(getRowData().isEditing());
        return row;
    }

    @Override
    public RowItemConfig getConfig()
    {
        return getRowData();
    }

    public abstract static class LightRowData extends SwitchRow.SwitchRowModel
    {
        private final Zone light;

        /**
         * Package-private, so only code in this package can subclass it.
         */
        LightRowData(Zone light)
        {
            this.light = light;
        }

        @Override
        public boolean isChecked()
        {
            return light.isPowerOn();
        }

        public abstract boolean isEditing();

        @Override
        public Object getLabel()
        {
            return light.getDisplayName();
        }

        public Zone getLight()
        {
            return light;
        }
    }
}
