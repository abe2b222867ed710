package us.bridanix.lighting.ui.edit;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.h;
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
	public void a(Menu menu) {
		super.a(menu);
		
		// The save action mirrors the list's enabled state, so disabling the list also greys out
		// save.
		MenuItem action = menu.findItem( R.id.action_save );
		if ( action != null )
			action.setEnabled(getListView().isEnabled());
	}

	@Override
	public void a(Menu menu, MenuInflater inflater) {
		super.a(menu, inflater);
		if ( getMenuResId() != 0 )
			inflater.inflate(getMenuResId(), menu);
	}
	
	@Override
	public void a(View view, Bundle savedInstanceState) {
		super.a(view, savedInstanceState);
		
		// The options menu is requested only when a menu resource is set, and 0 means no menu.
		c(getMenuResId() != 0);
		
		b().setOnScrollListener( new AbsListView.OnScrollListener() {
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
	
	/**
	 * Skipping equal states avoids redundant adapter refreshes and menu rebuilds.
	 */
	protected void setSaveEnabled(boolean enabled) {
		// optimization
		if ( getListView().isEnabled() != enabled ) {
			getListView().setEnabled(enabled);
			getAdapter().notifyDataSetChanged();
			// Forces the menu to be prepared again so the save item picks up the new enabled
			// state.
			n().invalidateOptionsMenu();
		}
	}
	
	@Override
	public boolean a(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.action_save:
	    	save();
	    	return true;
	    default:
	        return super.a(item);
	    }
	}
	
	protected void hideKeyboard() {
		View currentFocus = n().getCurrentFocus();
		if ( currentFocus != null ) {
			currentFocus.clearFocus();
			InputMethodManager imm = (InputMethodManager) n().getSystemService( 
				      Context.INPUT_METHOD_SERVICE);
			// Runs only when some view has focus, since the window token comes from that view.
			imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);	
		}
	}
	
	protected int getMenuResId() {
		return R.menu.edit_menu;
	}
	
	/**
	 * Disables the list and save until a callback enables them again. Subclasses send the request
	 * after calling this.
	 */
	protected void save() {
		setSaveEnabled(false);
		hideKeyboard();
	}
	
	protected static class EditCallback extends ResponseCallback {

		public EditCallback(h f, String title) {
			super(f,title);
		}
		
		@Override
        public void onSuccess(Command cmd, Response response) {
			super.onSuccess(cmd, response);
			if ( getFragment() instanceof EditListFragment<?> )
				((EditListFragment<?>)getFragment()).setSaveEnabled(true);
        }
		
        @Override
        public void onFailure(Command cmd, Response response) {
         	super.onFailure(cmd, response);
         	if ( getFragment() instanceof EditListFragment<?> )
         		((EditListFragment<?>)getFragment()).getEditActivity().setResultCode(-1);
         	if ( getActivity() != null ) 
         		getActivity().finish();
        }
    }
}
