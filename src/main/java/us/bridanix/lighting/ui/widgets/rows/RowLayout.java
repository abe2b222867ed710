/*
 * Base row view. Each constructor inflates the subclass's layout into this FrameLayout through
 * setupViews and finds the optional label, chevron and divider views. Helpers turn a CharSequence
 * or Integer resource id into text or a hint, and setEnabled passes the state down to the child
 * views. acquire and release, called by RowAdapter and on window attach and detach, only write a
 * debug log.
 */
package us.bridanix.lighting.ui.widgets.rows;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import junit.framework.Assert;

import us.bridanix.lighting.R;

public abstract class RowLayout extends FrameLayout {
	/**
	 * Null when the layout has no R.id.label; each user checks for that.
	 */
	protected TextView label;
	private View chevron, divider;
	/**
	 * Guards against inflating the layout twice into the same view.
	 */
	private boolean setupDone;

	public RowLayout(Context context) {
		super(context);
		// Runs during construction, before subclass field initializers, so subclass overrides must
		// not rely on their own initialized fields.
		setupViews();
	}

	public RowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}
	
	public RowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setupViews();
	}

	private void logEvent(String source, String state) {
		// Formats the message only when the "RowAdapter" tag is loggable at DEBUG.
		if (Log.isLoggable("RowAdapter", Log.DEBUG))
			Log.d("RowAdapter", String.format("%s-%s: %s", source, state, this));
	}

	protected abstract int getLayoutId();

	protected <T> void setTextValue(TextView view, T textValue) {
		if (view != null) {
			if (textValue instanceof Integer) {
				Integer i = (Integer) textValue;
				// Integer 0 means no text, because setText(int) would look up resource id 0; any
				// other type also gives empty text.
				if (i != 0)
					view.setText(i);
				else
					view.setText("");
			} else if (textValue instanceof CharSequence)
				view.setText((CharSequence) textValue);
			else
				view.setText("");
		}
	}

	public <LabelType> void setLabel(LabelType labelValue) {
		if (label != null)
			setTextValue(label, labelValue);
	}

	/**
	 * Only logs; nothing is counted or locked.
	 */
	protected void acquire(String source) {
		logEvent("acquireView", source);
	}

	public void setDividerVisible(boolean visible) {
		if (divider != null)
			divider.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	protected void setupViews() {
		// Fails if a subclass calls setupViews again after construction.
		Assert.assertFalse("Setup should be called only once!", setupDone);

		Log.v("RowAdapter", "Setting up row view of type " + this.getClass().getSimpleName());

		// Inflates the subclass layout with this view as its root, so findViewById below searches
		// the new children.
		LayoutInflater.from(getContext()).inflate(getLayoutId(), this, true);
		setupDone = true;

		// Any of these may be absent from a layout, giving null; setters and setEnabled check
		// before use.
		divider = this.findViewById(R.id.divider);
		label = (TextView) this.findViewById(R.id.label);
		chevron = this.findViewById(R.id.chevron);
	}

	protected <T> void setHintValue(TextView view, T textValue) {
		if (view != null) {
			if (textValue instanceof Integer) {
				Integer i = (Integer) textValue;
				// Same rules as setTextValue, but for the hint.
				if (i != 0)
					view.setHint(i);
				else
					view.setHint("");
			} else if (textValue instanceof CharSequence)
				view.setHint((CharSequence) textValue);
			else
				view.setHint("");
		}
	}

	protected void release(String source) {
		logEvent("acquireView", source);
	}

	public void setChevronVisible(boolean visible) {
		if (chevron != null)
			chevron.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Does nothing by default; RowKeyValue overrides it to fit its label beside the value.
	 */
	public void adjustWidth() {

	}

	public TextView getLabel() {
		return label;
	}

	@Override
	protected final void onAttachedToWindow() {
		super.onAttachedToWindow();
		acquire("onAttachedToWindow");
	}

	@Override
	protected final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		release("onDetachedFromWindow");
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Passes the state to the label and chevron; subclasses add their own widgets after
		// calling this.
		super.setEnabled(enabled);
		
		TextView label = getLabel();
		if (label != null)
			label.setEnabled(enabled);
		
		if (chevron != null)
			chevron.setEnabled(enabled);
	}

	@Override
	public String toString() {
		TextView label = getLabel();
		String labelData = label != null ? String.format(": label='%s'", label.getText()) : "";
		// Produces text such as "RowLabel-12345: label='Name'" for the debug logs.
		return String.format("%s-%d%s", getClass().getSimpleName(), this.hashCode(), labelData);
	}
}
