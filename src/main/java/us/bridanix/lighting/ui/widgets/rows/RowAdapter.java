/*
 * Feeds a ListView from a list of RowItems. Each item builds or reuses its row view in getView.
 * The view type of a position is the index of the item's class in itemClasses, which setItems
 * rebuilds. Rows handed out are tracked in activeRows until releaseViews or the next setItems
 * clears them. Clickability comes per position from the item's config.
 */
package us.bridanix.lighting.ui.widgets.rows;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RowAdapter extends BaseAdapter {
	private final Context context;
	private final ArrayList<RowItem> items = new ArrayList<RowItem>();
	/**
	 * Distinct item classes in first-seen order; a class's index here is its view type id.
	 */
	private final ArrayList<Class<? extends RowItem>> itemClasses = new ArrayList<Class<? extends RowItem>>();
	/**
	 * Every row returned by getView since the last release; a HashSet, so a recycled row is held
	 * once.
	 */
	private final Set<RowLayout> activeRows = new HashSet<RowLayout>();

	public RowAdapter(Context context) {
		this.context = context;
	}

	public RowAdapter(Context context, List<RowItem> items) {
		this.context = context;
		setItems(items);
	}
	
	public RowItem getItemAt(int position) {
		return items.get(position);
	}

	/**
	 * Calls release on each tracked row, which only logs, then forgets them all.
	 */
	public void releaseViews()
	{
		for (RowLayout rowView : activeRows)
			rowView.release("releaseViews");
		activeRows.clear();
	}

	public void setItems(List<RowItem> items)
	{
		// Drops tracking of the old rows before the item list and view types change.
		releaseViews();
		
		this.items.clear();
		this.items.addAll(items);
		
		this.itemClasses.clear();
		// Keeps only the first occurrence of each class. For example, Header, Label, Header gives
		// classes [HeaderItem, LabelItem].
		for (RowItem item : items) {
			if (!itemClasses.contains(item.getClass()))
				itemClasses.add(item.getClass());
		}
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False makes the list ask isEnabled for each position instead of assuming every row is
		// clickable.
		return false;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// An empty list has no classes, so the base adapter's type is used instead of an indexOf
		// result.
		if (items.isEmpty())
			return super.getItemViewType(position);
		
		Class<? extends RowItem> itemClass = getItemAt(position).getClass();
		// With classes [HeaderItem, LabelItem], items Header, Label, Header get types 0, 1, 0.
		// These stay below getViewTypeCount, which is 2.
		return itemClasses.indexOf(itemClass);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RowItem item = getItemAt(position);
		// convertView is a recycled view of the same type or null; obtainRow reuses it only if its
		// class matches.
		RowLayout rowView = item.createRow(context, convertView );

		// A row is enabled only when both the list and the item config allow it. The divider
		// follows config.dividerVisible separately.
		rowView.setEnabled(parent.isEnabled() && item.getConfig().isRowEnabled());
		rowView.setDividerVisible(item.isDividerVisible());
		// Registered so that releaseViews can later release this row.
		activeRows.add(rowView);
		rowView.acquire("getView");

		return rowView;
	}

	@Override
	public int getViewTypeCount() {
		// Matches getItemViewType: the number of distinct classes, or the base count when empty.
		return items.isEmpty() ? super.getViewTypeCount() : itemClasses.size();
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemAt(position).isSelectable();
	}
}
