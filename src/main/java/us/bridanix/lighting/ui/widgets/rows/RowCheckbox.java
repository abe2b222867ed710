/*
 * Row view with a CheckBox. bind shows a state without notifying the old or new listener, and
 * getCheckbox gives CheckboxConfig.runRowAction the current state; enabling the row enables the
 * box too.
 */
package us.bridanix.lighting.ui.widgets.rows;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import us.bridanix.lighting.R;

public class RowCheckbox extends RowLayout {
	/**
	 * Set inside the RowLayout constructor via setupViews; an initializer here would run later and
	 * null it.
	 */
	private CheckBox checkbox;

	public RowCheckbox(Context context) {
		super(context);
	}
	
	public RowCheckbox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int getLayoutId() { return R.layout.row_checkbox; }

	public <LabelType> void bind(LabelType labelValue, boolean checkedInitialState, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
		super.setLabel(labelValue);
		
		// detach the listener so that setting the initial state does not notify it
		checkbox.setOnCheckedChangeListener(null);

		checkbox.setChecked(checkedInitialState);

		checkbox.setOnCheckedChangeListener(onCheckedChangeListener);
	}

	@Override
	protected void setupViews() {
		super.setupViews();

		checkbox = (CheckBox) this.findViewById(R.id.checkbox);
	}

	/**
	 * Used by CheckboxConfig.runRowAction to read the state and pass the view to onCheckedChanged.
	 */
	public CheckBox getCheckbox() {
		return checkbox;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		// Keeps the box in step with the row, so a disabled row cannot be toggled.
		checkbox.setEnabled(enabled);
	}

	@Override
	public String toString() {
		// Adds the checked state to RowLayout's description for the debug log in acquire and
		// release.
		return String.format("%s, checked='%b'", super.toString(), checkbox.isChecked());
	}
}
