/*
 * Wraps a row that shows a label with a value beside it. KeyValueConfig supplies both, and the row
 * is clickable only while its chevron shows.
 */
package us.bridanix.lighting.ui.widgets.rows;

import android.content.Context;
import android.view.View;

public final class KeyValueItem extends RowItem {
	public static abstract class KeyValueConfig extends RowItemConfig {
		public Object getValue() {
			// An Integer 0 makes RowLayout.setTextValue show an empty value, and a nonzero Integer
			// is read as a string resource id.
			return 0;
		}

		@Override
		public boolean isSelectable() {
			// Ties clickability to the chevron: a row with a hidden chevron takes no list clicks.
			return isChevronVisible();
		}
	}

	public KeyValueItem(KeyValueConfig config) {
		super(config);
	}

	@Override
	public RowLayout createRow(Context context, View reuseRowView) {
		RowKeyValue row = (RowKeyValue) obtainRow(context, reuseRowView, RowKeyValue.class);
		row.bind(getKeyValueConfig().getLabel(), getKeyValueConfig().getValue());
		row.setChevronVisible(getKeyValueConfig().isChevronVisible());
		return row;
	}

	public KeyValueConfig getKeyValueConfig() {
		return (KeyValueConfig) super.getConfig();
	}

	@Override
	public RowItemConfig getConfig() {
		return getKeyValueConfig();
	}
}
