/*
 * Row view that shows only a label, using the label layout with the inherited chevron and divider
 * handling.
 */
package us.bridanix.lighting.ui.widgets.rows;

import android.content.Context;
import android.util.AttributeSet;

import us.bridanix.lighting.R;

public class RowLabel extends RowLayout {
	public RowLabel(Context context) {
		super(context);
	}

	public RowLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int getLayoutId() { return R.layout.row_label; }
}
