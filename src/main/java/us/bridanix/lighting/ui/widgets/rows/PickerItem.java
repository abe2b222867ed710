/*
 * Wraps a NumberPicker row. PickerConfig supplies the displayed strings, the selected index and
 * the value-change listener, and the row is never selectable and never shows a chevron.
 */
package us.bridanix.lighting.ui.widgets.rows;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

public final class PickerItem extends RowItem {
	public static abstract class PickerConfig extends RowItemConfig implements NumberPicker.OnValueChangeListener {
		@Override
		public boolean isSelectable() {
			return false;
		}

		public abstract String[] getDisplayedValues();

		/**
		 * Must be an index into getDisplayedValues(), 0 to length-1, because RowPicker sets the
		 * picker's range from that array.
		 */
		public abstract int getValue();
	}

	public PickerItem(PickerConfig config) {
		super(config);
	}

	@Override
	public RowLayout createRow(Context context, View reuseRowView) {
		RowPicker row = (RowPicker) obtainRow(context, reuseRowView, RowPicker.class);
		row.bind(getPickerConfig().getDisplayedValues(), getPickerConfig().getValue(), getPickerConfig());
		// Ignores the config's isChevronVisible, so picker rows never show a chevron.
		row.setChevronVisible(false);
		return row;
	}

	public PickerConfig getPickerConfig() {
		return (PickerConfig) super.getConfig();
	}

	@Override
	public RowItemConfig getConfig() {
		return getPickerConfig();
	}
}
