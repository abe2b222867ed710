/*
 * Row item that shows a label with an on/off switch, taking its state and change handling from a
 * SwitchRowModel subclass. createRow obtains a RowSwitch view, binds the model's label and checked
 * state to it, and passes the model itself in as the switch's OnCheckedChangeListener.
 */
package us.bridanix.lighting.ui.widgets.rows;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

public final class SwitchRow extends RowItem {
    public static abstract class SwitchRowModel extends RowItemConfig implements CompoundButton.OnCheckedChangeListener {

        @Override
        public boolean isSelectable() {
            // Switch rows report false here, while subclasses still supply isChecked and the
            // change callback.
            return false;
        }

        public abstract boolean isChecked();
    }

    public SwitchRow(SwitchRowModel config) {
        super(config);
    }

    public SwitchRowModel getModel() {
        // The cast holds because the only shown constructor takes a SwitchRowModel.
        return (SwitchRowModel)super.getConfig();
    }
    @Override
    public RowItemConfig getConfig() {
        return getModel();
    }

    @Override
    public RowLayout createRow(Context context, View convertView) {
        RowSwitch rowSwitch = (RowSwitch) obtainRow(context, convertView, RowSwitch.class);

        rowSwitch.bind(getModel().getLabel(), getModel().isChecked(), getModel());
        rowSwitch.setChevronVisible(getModel().isChevronVisible());

        return rowSwitch;
    }
}
