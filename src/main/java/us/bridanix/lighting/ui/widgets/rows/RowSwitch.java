/*
 * Row view with a SwitchCompat. bind sets the initial state with no listener attached and no
 * toggle animation, then attaches the new listener; enabling the row enables the switch too.
 */
package us.bridanix.lighting.ui.widgets.rows;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import us.bridanix.lighting.R;

public class RowSwitch extends RowLayout {
	/**
	 * Set inside the RowLayout constructor via setupViews, so it takes no initializer.
	 */
	private SwitchCompat switchView;

	public RowSwitch(Context context) {
		super(context);
	}

	public RowSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int getLayoutId() { return R.layout.row_switch; }

	public <LabelType> void bind(LabelType labelValue, boolean checkedInitialState, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
		super.setLabel(labelValue);
		
		// detach the listener so that setting the initial state does not notify it
		switchView.setOnCheckedChangeListener(null);

		// Goes through the detach trick so a reused row does not animate to the new state.
		setCheckedNoAnimation(checkedInitialState);

		switchView.setOnCheckedChangeListener(onCheckedChangeListener);
	}

	@Override
	protected void setupViews() {
		super.setupViews();
		
		switchView = (SwitchCompat) this.findViewById(R.id.switch_view);
	}

	public SwitchCompat getSwitch() {
		return switchView;
	}

	// changes the state while the view is detached, so no toggle animation runs
	protected void setCheckedNoAnimation(boolean checked) {
		// Requires the switch to sit directly in a ViewGroup; the layout must not make it the
		// root.
		ViewGroup parent = (ViewGroup) switchView.getParent();
        // The index is kept so the switch goes back to the same position among its siblings.
        int viewIndex = parent.indexOfChild(switchView);
        parent.removeView(switchView);
        switchView.setChecked(checked);
		// Reattaching after setChecked means the new state appears without the toggle animation.
		parent.addView(switchView, viewIndex);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		// Keeps the switch in step with the row so a disabled row cannot be toggled.
		getSwitch().setEnabled(enabled);
	}

	@Override
	public String toString() {
		return String.format("%s, checked='%b'", super.toString(), switchView.isChecked());
	}
}
