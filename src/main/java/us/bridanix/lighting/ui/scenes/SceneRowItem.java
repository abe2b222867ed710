/*
 * Wraps a Scene as a list row. createRow gets a SceneRow, which may reuse convertView, binds it to
 * the scene and applies the data's editing flag. SceneRowData holds the scene and gives its
 * display name as the label, and leaves isEditing to subclasses.
 */
package us.bridanix.lighting.ui.scenes;

import android.content.Context;
import android.view.View;

import us.bridanix.lighting.client.model.Scene;
import us.bridanix.lighting.ui.widgets.rows.RowItem;
import us.bridanix.lighting.ui.widgets.rows.RowLayout;

public final class SceneRowItem extends RowItem
{
    public SceneRowItem(SceneRowItem.SceneRowData data)
    {
        super(data);
    }

    public SceneRowItem.SceneRowData getRowData()
    {
        return (SceneRowItem.SceneRowData)super.getConfig();
    }

    @Override
    public RowLayout createRow(Context context, View convertView)
    {
        SceneRow row = (SceneRow) obtainRow(context, convertView, SceneRow.class);
        row.bind(getRowData().getScene());
        row.setEditing(getRowData().isEditing());
        return row;
    }

    @Override
    public RowItemConfig getConfig()
    {
        return getRowData();
    }

    public abstract static class SceneRowData extends RowItemConfig
    {
        private final Scene scene;

        /**
         * Package-private, so only code in this package can subclass it.
         */
        SceneRowData(Scene scene)
        {
            this.scene = scene;
        }

        public Scene getScene()
        {
            return scene;
        }

        public abstract boolean isEditing();

        @Override
        public Object getLabel()
        {
            return scene.getDisplayName();
        }
    }

}
