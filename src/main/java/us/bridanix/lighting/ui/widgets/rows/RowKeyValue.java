/*
 * Row view that shows a label with a value text beside it. adjustWidth caps the label's width so
 * both fit in the row with a fixed margin left over.
 */
package us.bridanix.lighting.ui.widgets.rows;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import us.bridanix.lighting.R;

public class RowKeyValue extends RowLayout {
	private TextView valueView;
	/**
	 * Space, in the same pixel units as getWidth, kept free beyond the value and the label.
	 */
	private final int reservedWidth = 100;

	public RowKeyValue(Context context) {
		super(context);
	}

	public RowKeyValue(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected int getLayoutId() { return R.layout.row_key_value; }

	public <LabelType, ValueType> void bind(LabelType labelValue, ValueType valueValue) {
		super.setLabel(labelValue);
		setTextValue(valueView, valueValue);
	}

	@Override
	protected void setupViews() {
		super.setupViews();

		// Assigned during the super constructor through setupViews, which is why it has no
		// initializer.
		valueView = (TextView) this.findViewById(R.id.value);
	}

	@Override
	public void adjustWidth() {
		int measuredWidth = getWidth();

		// Measuring with UNSPECIFIED gives the value text its natural, unwrapped width.
		valueView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		int valueWidth = valueView.getMeasuredWidth();
		// Example: a 600-wide row with a 150-wide value leaves 600 - 150 - 100 = 350 for the
		// label.
		int availableWidth = measuredWidth - valueWidth - reservedWidth;
		// If nothing is left, for example before layout when getWidth is 0, the previous max width
		// stays.
		if (availableWidth > 0)
			label.setMaxWidth(availableWidth);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		valueView.setEnabled(enabled);
	}

	@Override
	public String toString() {
		return String.format("%s, value='%s'", super.toString(), valueView.getText());
	}
}
