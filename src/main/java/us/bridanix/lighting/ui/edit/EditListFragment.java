/*
 * Base list fragment for edit screens: a save menu action whose enabled state follows the list
 * view's enabled flag. save() disables the list and hides the keyboard. EditCallback handles a
 * command response: on success it marks the host activity RESULT_OK and finishes it, and on
 * failure it enables saving again. While the list scrolls, focus is dropped, and once scrolling
 * stops the keyboard is hidden.
 */
package us.bridanix.lighting.ui.edit;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;

import us.bridanix.lighting.R;
import us.bridanix.lighting.client.Command;
import us.bridanix.lighting.client.Response;
import us.bridanix.lighting.client.ResponseCallback;
import us.bridanix.lighting.client.model.ModelObject;

public abstract class EditListFragment<Item extends ModelObject> extends EditFragmentBase<Item> 
{

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		MenuItem action = menu.findItem( R.id.action_save );
		// Null when the inflated menu has no action_save, such as when getMenuResId returns a
		// different menu.
		if ( action != null )
			action.setEnabled(getListView().isEnabled());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// A zero id means no menu; onViewCreated also requests an options menu only when the id is
		// nonzero.
		if ( getMenuResId() != 0 )
			inflater.inflate(getMenuResId(), menu);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		setHasOptionsMenu(getMenuResId() != 0);
		
		getListView().setOnScrollListener( new AbsListView.OnScrollListener() {
			// Drop focus while the list scrolls, hide the keyboard once it settles.
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if ( scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING ) {
					View next = view.findFocus();
					if ( next != null && next.hasFocus() )
						next.clearFocus();
				} else if ( scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE ) {
					hideKeyboard();
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}
	
	protected void setSaveEnabled(boolean enabled) {
		// optimization
		if ( getListView().isEnabled() != enabled ) {
			// The adapter is notified so the rows redraw with the new enabled state, and the menu
			// is invalidated so onPrepareOptionsMenu enables or disables save to match.
			getListView().setEnabled(enabled);
			getAdapter().notifyDataSetChanged();
			getActivity().invalidateOptionsMenu();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.action_save:
	    	save();
	    	return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	protected void hideKeyboard() {
		View currentFocus = getActivity().getCurrentFocus();
		if ( currentFocus != null ) {
			currentFocus.clearFocus();
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService( 
				      Context.INPUT_METHOD_SERVICE);
			// HIDE_NOT_ALWAYS leaves the keyboard open if the user forced it open explicitly.
			imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);	
		}
	}
	
	protected int getMenuResId() {
		return R.menu.edit_menu;
	}
	
	protected void save() {
		// Disabling first blocks repeated saves until EditCallback.onFailure enables saving again.
		setSaveEnabled(false);
		hideKeyboard();
	}
	
	protected static class EditCallback extends ResponseCallback {

		public EditCallback(Fragment f, String title) {
			super(f,title);
		}
		
		@Override
        public void onSuccess(Command cmd, Response response) {
         	super.onSuccess(cmd, response);
         	// The callback holds a plain Fragment, so the type check guards the cast.
         	if ( getFragment() instanceof EditListFragment<?> )
         		((EditListFragment<?>)getFragment()).getEditActivity().setResultCode(Activity.RESULT_OK);
         	// getActivity() can be null if the fragment was detached before the response arrived.
         	if ( getActivity() != null ) 
         		getActivity().finish();
        }
		
        @Override
        public void onFailure(Command cmd, Response response) {
			super.onFailure(cmd, response);
			if ( getFragment() instanceof EditListFragment<?> )
				((EditListFragment<?>)getFragment()).setSaveEnabled(true);
        }
    }
}
