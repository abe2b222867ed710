package us.bridanix.lighting.ui.widgets.rows;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.Arrays;

import us.bridanix.lighting.R;

/**
 * Row with a number picker whose values are shown as strings.
 */
public class RowPicker extends RowLayout {
	private NumberPicker picker;

	public RowPicker(Context context) {
		super(context);
	}

	public RowPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected int getLayoutId() { return R.layout.row_picker; }

	/**
	 * The range is 0..length-1, so an empty array gives a max of -1. The value must be inside the
	 * range. The old displayed values are cleared before the max is set, since a reused row's
	 * shorter list would be indexed past its end, and the new ones are set after the max so that
	 * their count matches.
	 */
	public void bind(String[] displayedValues, int value, NumberPicker.OnValueChangeListener onValueChangeListener) {
		super.setLabel("");
		picker.setDisplayedValues(null);
		picker.setMinValue(0);
		picker.setMaxValue(displayedValues.length - 1);
		picker.setDisplayedValues(displayedValues);
		picker.setOnValueChangedListener(onValueChangeListener);
		picker.setValue(value);
	}

	@Override
	protected void setupViews() {
		super.setupViews();

		picker = (NumberPicker) this.findViewById(R.id.picker);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		picker.setEnabled(enabled);
	}

	@Override
	public String toString() {
		// Reads the displayed value at the current index, so this needs a non-empty array.
		return String.format("%s, value='%s', values='%s'", super.toString(), picker.getDisplayedValues()[picker.getValue()], Arrays.toString(picker.getDisplayedValues()));
	}
}
