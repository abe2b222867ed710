/*
 * Base of every list row item. An item holds one immutable config and turns it into a RowLayout in
 * createRow, reusing a recycled view when its class matches. RowItemConfig gives the defaults that
 * RowAdapter reads per position: selectable, enabled, divider shown, chevron shown, empty label.
 * Subclasses narrow getConfig to their own config type.
 */
package us.bridanix.lighting.ui.widgets.rows;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import junit.framework.Assert;

public abstract class RowItem {
	public static abstract class RowItemConfig {
		/**
		 * Public and mutable; isDividerVisible reads it each time getView runs, so a change shows
		 * on the next bind.
		 */
		public boolean dividerVisible = true;

		/**
		 * Default does nothing; onRowClick forwards here, and CheckboxConfig overrides it.
		 */
		public void runRowAction(Context context, RowLayout rowView) {
			
		}

		public void onRowClick(Context context, RowLayout row) {
			runRowAction(context, row);
		}

		public boolean isDividerVisible() {
			return dividerVisible;
		}

		public boolean isSelectable() {
			return true;
		}

		public Object getLabel() {
			// Integer 0 is shown as empty text by RowLayout.setTextValue; a nonzero Integer is
			// read as a string resource id and a CharSequence is shown as is.
			return 0;
		}

		public boolean isRowEnabled() {
			return true;
		}

		public boolean isChevronVisible() {
			return true;
		}
	}

	private final RowItemConfig config;

	protected RowItem(RowItemConfig config) {
		// A null config fails this assertion, so every item has a config.
		Assert.assertNotNull(config);

		this.config = config;
	}

	public abstract RowLayout createRow(Context context, View convertView);
	
	/**
	 * Returns reuseRowView if it is already an instance of rowViewClass; otherwise builds a new
	 * one through its single-Context constructor.
	 */
	protected RowLayout obtainRow(Context context, View reuseRowView, Class<? extends RowLayout> rowViewClass) {
		RowLayout rowView;
		// isInstance is false for null, so a missing convertView leads to creation.
		if (rowViewClass.isInstance(reuseRowView)) {
			// We can reuse existing view object
			rowView = (RowLayout) reuseRowView;
		}
		else {
			// Need to create a new view object
			try {
				// rowViewClass must declare a constructor taking only a Context.
				Constructor<? extends RowLayout> ctor = rowViewClass.getDeclaredConstructor(Context.class);
				return ctor.newInstance(context);
			} catch (InstantiationException e) {
				Log.e(RowAdapter.class.getSimpleName(), "Could not create new instance of " + rowViewClass, e);
				// On any reflection failure the error is logged and null is returned to the
				// caller.
				rowView = null;
			} catch (IllegalAccessException e) {
				Log.e(RowAdapter.class.getSimpleName(), "Could not create new instance of " + rowViewClass, e);
				rowView = null;
			} catch (InvocationTargetException e) {
				Log.e(RowAdapter.class.getSimpleName(), "Could not create new instance of " + rowViewClass, e);
				rowView = null;
			} catch (NoSuchMethodException e) {
				Log.e(RowAdapter.class.getSimpleName(), "Could not create new instance of " + rowViewClass, e);
				rowView = null;
			}			
		}
		
		return rowView;
	}

	/**
	 * Item subclasses override this to return their narrowed config, but each returns the same
	 * object held here.
	 */
	public RowItemConfig getConfig() {
		return config;
	}

	public boolean isSelectable() {
		return getConfig().isSelectable();
	}

	public final boolean isDividerVisible() {
		return getConfig().isDividerVisible();
	}
}
