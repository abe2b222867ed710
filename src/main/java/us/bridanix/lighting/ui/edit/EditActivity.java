/*
 * Base activity for editing one model item, started through startForResult, which puts the item
 * identifier and the Mode ordinal into Intent extras. onCreate reads them back, loads the item
 * through the subclass's loadItem or creates one with createNewItem, and resets it with
 * prepareItem for Add and Duplicate. It then shows the subclass's list fragment in R.id.content.
 * Fragments reach the item and mode through getItem and getMode, and report the outcome through
 * setResultCode.
 */
package us.bridanix.lighting.ui.edit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import us.bridanix.lighting.R;
import us.bridanix.lighting.client.model.ModelObject;
import us.bridanix.lighting.ui.FragmentStackActivity;

public abstract class EditActivity<Item extends ModelObject> extends FragmentStackActivity {

	public enum Mode {
		Edit,Add,Duplicate;
		// Ordinals past the end fall back to Edit.
		public static Mode fromOrdinal(int ordinal) {
			Mode[] values = values();
			return ordinal<values.length? values[ordinal] : Edit;
		}
	}
	
    /**
     * Stays RESULT_CANCELED unless setResultCode is called, so leaving without a successful save
     * reports a cancel.
     */
    private int resultCode = RESULT_CANCELED;
    
    private Mode mode;
    
    private Item currentItem;
    
	protected static void startForResult(Class<? extends EditActivity> clazz, Activity activity, int identifier, Mode type, int requestCode) {
		startForResult(clazz,activity,identifier,type,requestCode,null);
	}
	
	protected static void startForResult(Class<? extends EditActivity> clazz, Activity activity, int identifier, Mode type, int requestCode, Bundle bundle) {
		Intent intent = new Intent(activity,clazz);
		intent.putExtra( "param.identifier", identifier );
		// Mode travels as its ordinal, so reordering the enum constants changes what a given
		// number means.
		intent.putExtra( "param.type", type.ordinal() );
		// Added after the fixed extras, so a bundle carrying "param.identifier" or "param.type"
		// overrides them.
		if ( bundle!=null )
			intent.putExtras(bundle );
		
		activity.startActivityForResult(intent, requestCode);
	}

	protected static void startForResult(Class<? extends EditActivity> clazz, Fragment f, int identifier, Mode type, int requestCode) {
		startForResult(clazz,f,identifier,type,requestCode,null);
	}
	
	protected static void startForResult(Class<? extends EditActivity> clazz, Fragment f, int identifier, Mode type, int requestCode, Bundle bundle) {
		Intent intent = new Intent(f.getActivity(),clazz);
		intent.putExtra( "param.identifier", identifier );
		intent.putExtra( "param.type", type.ordinal() );
		if ( bundle!=null )
			intent.putExtras( bundle );
		
		// Started from the fragment, so the result goes back to that fragment's onActivityResult
		// rather than only to the activity.
		f.startActivityForResult(intent, requestCode);
	}
	
    /**
     * Runs only for Add and Duplicate; a duplicated item keeps its other fields and loses only its
     * name.
     */
    protected void prepareItem(Item item) {
    	item.setName("");
	}
    
	protected abstract Item loadItem(int identifier);
	
    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
        setResult(resultCode);
    }
    
    protected abstract EditListFragment<Item> createListFragment();
	protected abstract Item createNewItem();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView( getLayoutId() );
		
		getIntent().putExtra( "EXTRA_FINISH_ON_CLOSE_EVENT", true );
		
		// A missing extra gives Edit, and an ordinal past the end also falls back to Edit.
		mode = Mode.fromOrdinal( getIntent().getIntExtra("param.type", Mode.Edit.ordinal()) );
		// With no identifier extra, -1 is passed to loadItem; a null result is replaced by
		// createNewItem on the next line.
		currentItem = loadItem(getIntent().getIntExtra("param.identifier", -1));
		
		if ( currentItem == null ) currentItem = createNewItem();
		
		// In Edit mode a freshly created item is not passed through prepareItem.
		if ( mode != Mode.Edit ) 
			prepareItem(currentItem);
		
		getSupportFragmentManager().beginTransaction().replace(R.id.content,createListFragment()).commit();
	}

	public int getResultCode() {
		return resultCode;
	}
	
	protected int getLayoutId() {
		return R.layout.edit_activity;
	}
	
	public Item getItem() {
		return currentItem;
	}
	
	public Mode getMode() {
		return mode;
	}
}
