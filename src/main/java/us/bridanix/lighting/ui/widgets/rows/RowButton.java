/*
 * Row view with a Button whose text mirrors the row label and whose clicks go to the listener
 * given to bind; enabling the row enables the button too.
 */
package us.bridanix.lighting.ui.widgets.rows;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import us.bridanix.lighting.R;

public class RowButton extends RowLayout {
	/**
	 * Assigned by setupViews during the RowLayout constructor, so it must keep no initializer or
	 * it would be reset to null afterwards.
	 */
	private Button button;

	public RowButton(Context context) {
		super(context);
	}
	
	@Override
	protected int getLayoutId() { return R.layout.row_button; }

	public <LabelType> void bind(LabelType labelValue, View.OnClickListener onClickListener) {
		super.setLabel(labelValue);
		// The label text appears twice: on the inherited label view if the layout has one, and on
		// the button.
		setTextValue(button, labelValue);
		button.setOnClickListener(onClickListener);
	}
	
	@Override
	protected void setupViews() {
		super.setupViews();

		button = (Button) this.findViewById(R.id.button);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		// Without this the button would still take clicks when the list or config disables the
		// row.
		button.setEnabled(enabled);
	}
}
