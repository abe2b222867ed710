/*
 * Row view for a section header; it only picks the header layout and inherits the label, chevron
 * and divider handling.
 */
package us.bridanix.lighting.ui.widgets.rows;

import android.content.Context;
import android.util.AttributeSet;

import us.bridanix.lighting.R;

public class RowHeader extends RowLayout {
	public RowHeader(Context context) {
		super(context);
	}
	
	public RowHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int getLayoutId() { return R.layout.row_header; }
}
