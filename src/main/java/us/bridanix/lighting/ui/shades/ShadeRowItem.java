/*
 * Adapts a zone and an editing flag into a row item. createRow gets a ShadeRow through obtainRow,
 * passing the recycle view, binds the zone to it and then applies the editing state.
 */
package us.bridanix.lighting.ui.shades;

import android.content.Context;
import android.view.View;

import us.bridanix.lighting.client.model.Zone;
import us.bridanix.lighting.ui.widgets.rows.RowItem;
import us.bridanix.lighting.ui.widgets.rows.RowLayout;

public final class ShadeRowItem extends RowItem {
    /**
     * Abstract, so a subclass answers isEditing each time it is asked instead of the flag being
     * stored here.
     */
    public abstract static class ShadeRowData extends RowItemConfig {
        private final Zone zone;

        public ShadeRowData(Zone zone) {
            this.zone = zone;
        }

        public abstract boolean isEditing();

        public Zone getZone() {
            return zone;
        }

        @Override
        public Object getLabel() {
            return zone.getDisplayName();
        }
    }

    public ShadeRowItem(ShadeRowData data) {
        super(data);
    }

    public ShadeRowData getData() {
        return (ShadeRowData) super.getConfig();
    }

    @Override
    public RowLayout createRow(Context context, View recycle) {
        final ShadeRow row = (ShadeRow) obtainRow(context, recycle, ShadeRow.class);
        row.bindZone(getData().getZone());
        // Must follow bindZone, because setEditing reads the zone that bindZone stored.
        row.setEditing(getData().isEditing());
        return row;
    }

    @Override
    public RowItemConfig getConfig() {
        return getData();
    }
}
