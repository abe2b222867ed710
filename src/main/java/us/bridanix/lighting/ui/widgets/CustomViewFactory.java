/*
 * Turns a tag name met during inflation into a concrete view built with the given attributes, then
 * applies the app font to it. A name that is not listed leaves v null and is logged at verbose
 * level, and that null is still passed to FontUtils.applyFont and returned. The Toolbar subclass
 * applies the font again whenever its title changes. The NumberPicker edit field gives up focus
 * when the keyboard reports Done.
 */
package us.bridanix.lighting.ui.widgets;

import android.content.Context;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import us.bridanix.lighting.utils.FontUtils;

public class CustomViewFactory {

    public static View createView(String name, Context context, AttributeSet attrs) {
        View v = null;

        // Names must match exactly: plain widgets arrive as short names such as "TextView", while
        // the Toolbar, the menu item view and the NumberPicker field need full class names, with
        // "$" before the nested class.
        if (name.equals("TextView")) {
            v = new TextView(context, attrs);
        } else if (name.equals("Button")) {
            v = new Button(context, attrs);
        } else if (name.equals("EditText")) {
            v = new EditText(context, attrs);
        } else if (name.equals("android.support.v7.widget.Toolbar")) {
            v = new Toolbar(context, attrs) {
                /**
                 * Re-applies the font after the title changes.
                 * @param resId The title resource.
                 */
                @Override
                public void setTitle(int resId) {
                    // The font is applied again after the superclass sets the title, so a title
                    // view it adds or updates also gets the app font.
                    super.setTitle(resId);
                    FontUtils.applyFont(this);
                }

                @Override
                public void setTitle(CharSequence title) {
                    super.setTitle(title);
                    FontUtils.applyFont(this);
                }
            };
        } else if (name.equals("RadioButton")) {
            v = new RadioButton(context, attrs);
        } else if (name.equals("android.support.v7.view.menu.ActionMenuItemView")) {
            v = new ActionMenuItemView(context, attrs);
        } else if (name.equals("android.widget.NumberPicker$CustomEditText")) {
            v = new EditText(context, attrs) {
                @Override
                public void onEditorAction(int actionCode) {
                    super.onEditorAction(actionCode);
                    // Only Done drops focus; any other action, such as Next, gets just the default
                    // handling from super.
                    if (actionCode == EditorInfo.IME_ACTION_DONE) {
                        clearFocus();
                    }
                }
            };
        } else {
            Log.v("CustomFontFactory", "Not handled: " + name);
        }

        FontUtils.applyFont(v);
        return v;
    }
}
