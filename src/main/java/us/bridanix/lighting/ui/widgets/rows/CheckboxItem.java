/*
 * Wraps a labelled checkbox row. createRow reuses or creates a RowCheckbox, shows the config's
 * isChecked state without notifying anyone, then attaches the config as the change listener.
 */
package us.bridanix.lighting.ui.widgets.rows;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

public final class CheckboxItem extends RowItem {
	public static abstract class CheckboxConfig extends RowItemConfig implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void runRowAction(Context context, RowLayout rowView) {
			// Precondition: rowView is the RowCheckbox built by createRow, or the cast fails.
			RowCheckbox row = (RowCheckbox) rowView;
			// Reports the checkbox's current state to the config's own listener method without
			// toggling it.
			onCheckedChanged(row.getCheckbox(), row.getCheckbox().isChecked());
		}

		public abstract boolean isChecked();
	}

	public CheckboxItem(CheckboxConfig config) {
		super(config);
		
	}

	@Override
	public RowLayout createRow(Context context, View reuseRowView) {
		RowCheckbox rowView = (RowCheckbox) obtainRow(context, reuseRowView, RowCheckbox.class);
		// Binding sets the initial state before attaching the listener, so rebinding a reused row
		// never fires onCheckedChanged.
		rowView.bind(getCheckboxConfig().getLabel(), getCheckboxConfig().isChecked(), getCheckboxConfig());
		rowView.setChevronVisible(getCheckboxConfig().isChevronVisible());
		return rowView;
	}

	public CheckboxConfig getCheckboxConfig() {
		return (CheckboxConfig) super.getConfig();
	}

	@Override
	public RowItemConfig getConfig() {
		return getCheckboxConfig();
	}
}
