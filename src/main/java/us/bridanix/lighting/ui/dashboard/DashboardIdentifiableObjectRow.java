/*
 * A LinearLayout that remembers which IdentifiableObject it displays, so callers can bind a row
 * and later read the bound object back.
 */
package us.bridanix.lighting.ui.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import model.IdentifiableObject;

public class DashboardIdentifiableObjectRow extends LinearLayout {

    /**
     * Null until setObject is first called; setObject here only stores it, and subclasses override
     * it to update their views.
     */
    private IdentifiableObject object;

    public DashboardIdentifiableObjectRow(Context context) {
        super(context);
    }

    public DashboardIdentifiableObjectRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DashboardIdentifiableObjectRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public IdentifiableObject getObject() {
        return object;
    }

    public void setObject(IdentifiableObject object) {
        this.object = object;
    }
}
