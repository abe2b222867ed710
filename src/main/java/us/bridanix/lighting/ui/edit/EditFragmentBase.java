/*
 * List-fragment base that gives edit fragments typed access to the host EditActivity, its item and
 * its mode; each getter asserts that the host is an EditActivity before casting.
 */
package us.bridanix.lighting.ui.edit;

import junit.framework.Assert;

import us.bridanix.lighting.client.model.ModelObject;

public abstract class EditFragmentBase<Item extends ModelObject> extends us.bridanix.lighting.ui.ListFragment 
{
	protected Item getItem() {
		Assert.assertTrue(getActivity() instanceof EditActivity);
		return ( (EditActivity<Item>)getActivity() ).getItem();
	}
	
	protected EditActivity.Mode getMode() {
		Assert.assertTrue(getActivity() instanceof EditActivity);
		return ( (EditActivity<Item>)getActivity() ).getMode();
	}
	
	protected EditActivity<Item> getEditActivity() {
		Assert.assertTrue(getActivity() instanceof EditActivity);
		return ( (EditActivity<Item>)getActivity() );
	}
}
