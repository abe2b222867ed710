/*
 * A RowCheckbox whose only change is that it inflates the scene_edit_zone_all_row layout.
 */
package us.bridanix.lighting.ui.scenes;

import android.content.Context;

import us.bridanix.lighting.R;
import us.bridanix.lighting.ui.widgets.rows.RowCheckbox;

public class EditZoneAllRow extends RowCheckbox
{
    public EditZoneAllRow(Context context)
    {
        super(context);
    }
    @Override
    protected int getLayoutId()
    {
        return R.layout.scene_edit_zone_all_row;
    }
}
