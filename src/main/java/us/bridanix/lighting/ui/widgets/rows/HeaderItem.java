/*
 * Wraps a non-clickable section header row that shows the config's label and, unless the config
 * hides it, a chevron.
 */
package us.bridanix.lighting.ui.widgets.rows;

import android.content.Context;
import android.view.View;

public final class HeaderItem extends RowItem {
	public static abstract class HeaderConfig extends RowItemConfig {
		@Override
		public boolean isSelectable() {
			// RowAdapter.isEnabled uses this, so header rows never take list clicks.
			return false;
		}
	}

	public HeaderItem(HeaderConfig config) {
		super(config);
	}

	@Override
	public RowLayout createRow(Context context, View reuseRowView) {
		RowHeader row = (RowHeader) obtainRow(context, reuseRowView, RowHeader.class);
		row.setLabel(getConfig().getLabel());
		row.setChevronVisible(getConfig().isChevronVisible());
		return row;
	}
}
