/*
 * Wraps a single-line text entry row. EditConfig supplies the initial text, hint and focus
 * request, and acts as the TextWatcher that RowEdit attaches after the initial text is in place.
 * Its three watcher methods do nothing, so subclasses override only the ones they need.
 */
package us.bridanix.lighting.ui.widgets.rows;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

public final class EditItem extends RowItem {
	public static abstract class EditConfig extends RowItemConfig implements TextWatcher {
		public Object getValue() {
			// RowLayout.setTextValue shows an Integer 0 as empty text, so by default the field
			// starts empty.
			return 0;
		}

		@Override
		public void afterTextChanged(Editable s) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		public Object getHint() {
			// Same rule as getValue: 0 gives an empty hint, and a nonzero Integer is read as a
			// string resource id.
			return 0;
		}

		public boolean isFocusRequested() {
			return false;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
	}

	public EditItem(EditConfig config) {
		super(config);
	}

	@Override
	public RowLayout createRow(Context context, View reuseRowView) {
		RowEdit row = (RowEdit) obtainRow(context, reuseRowView, RowEdit.class);
		// RowEdit.bind detaches any watcher left from a previous bind of a reused row before
		// attaching this config.
		row.bind(getEditConfig().getValue(), getEditConfig().getHint(), getEditConfig(), getEditConfig().isFocusRequested());
		row.setChevronVisible(getEditConfig().isChevronVisible());
		return row;
	}

	public EditConfig getEditConfig() {
		return (EditConfig) super.getConfig();
	}

	@Override
	public RowItemConfig getConfig() {
		return getEditConfig();
	}
}
