/*
 * Wraps a plain label row whose clickability follows chevron visibility, so a row with a hidden
 * chevron takes no list clicks.
 */
package us.bridanix.lighting.ui.widgets.rows;

import android.content.Context;
import android.view.View;

public final class LabelItem extends RowItem {
	public static abstract class LabelConfig extends RowItemConfig {
		@Override
		public boolean isSelectable() {
			// Overriding isChevronVisible to false also makes the row unselectable in RowAdapter.
			return isChevronVisible();
		}
	}

	public LabelItem(LabelConfig config) {
		super(config);
	}

	@Override
	public RowLayout createRow(Context context, View reuseRowView) {
		RowLabel row = (RowLabel) obtainRow(context, reuseRowView, RowLabel.class);
		row.setLabel(getConfig().getLabel());
		row.setChevronVisible(getConfig().isChevronVisible());
		return row;
	}
}
