/*
 * Base list row that holds the scene it shows; subclasses override setScene to bind their views
 * and call super so that getScene returns the bound scene.
 */
package us.bridanix.lighting.ui.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import us.bridanix.lighting.client.model.Scene;

public class DashboardSceneRow extends LinearLayout {
    /**
     * Null until setScene is first called.
     */
    private Scene scene;

    public DashboardSceneRow(Context context) {
        super(context);
    }

    public DashboardSceneRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DashboardSceneRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Scene getScene() {
        return scene;
    }

    public void setScene(Scene scene) {
        this.scene = scene;
    }
}
