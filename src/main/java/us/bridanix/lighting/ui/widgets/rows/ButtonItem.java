/*
 * Wraps a row whose only action is its button. A RowButton is reused or created, the config's
 * label goes on both the row label and the button, and the config itself becomes the button's
 * click listener.
 */
package us.bridanix.lighting.ui.widgets.rows;

import android.content.Context;
import android.view.View;

public final class ButtonItem extends RowItem {
	public static abstract class ButtonConfig extends RowItemConfig implements View.OnClickListener {
		@Override
		public boolean isSelectable() {
			// RowAdapter.isEnabled returns this value, so the list never treats the row as
			// clickable and clicks reach the config only through the button.
			return false;
		}
	}

	public ButtonItem(ButtonConfig config) {
		super(config);
	}

	@Override
	public RowLayout createRow(Context context, View reuseRowView) {
		RowButton rowView = (RowButton) obtainRow(context, reuseRowView, RowButton.class);
		rowView.bind(getButtonConfig().getLabel(), getButtonConfig());
		rowView.setChevronVisible(getButtonConfig().isChevronVisible());
		return rowView;
	}

	public ButtonConfig getButtonConfig() {
		return (ButtonConfig) super.getConfig();
	}

	@Override
	public RowItemConfig getConfig() {
		return getButtonConfig();
	}
}
