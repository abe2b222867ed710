/*
 * Toolbar-title fragment base whose getItem asserts that the host is an EditActivity and returns
 * its current item, cast unchecked to Item.
 */
package us.bridanix.lighting.ui.edit;

import junit.framework.Assert;

import us.bridanix.lighting.client.model.ModelObject;
import us.bridanix.lighting.ui.ToolbarTitleFragment;

public abstract class ItemFragment<Item extends ModelObject> extends ToolbarTitleFragment 
{
	protected Item getItem() {
		Assert.assertTrue(getActivity() instanceof EditActivity);
		return (Item)((EditActivity)getActivity()).getItem();
	}
}
