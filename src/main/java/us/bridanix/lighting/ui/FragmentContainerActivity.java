/*
 * Generic host that shows one fragment chosen at run time. The intent names the fragment's class
 * in "EXTRA_FRAGEMNT_CLASS_NAME", and the class is loaded, instantiated with its no-argument
 * constructor and added to the fragment container. Any failure to load or create it is logged, and
 * the activity stays open with an empty container.
 */
package us.bridanix.lighting.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import us.bridanix.lighting.R;

public class FragmentContainerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container_activity);

        String fragmentClassName = getIntent().getStringExtra("EXTRA_FRAGEMNT_CLASS_NAME");
        Class<?> fragmentClass = null;
        try {
            fragmentClass = Class.forName(fragmentClassName);
        }
        catch (ClassNotFoundException e) {
            Log.e("FragmentContainerAct", "Could not instantiate class " + fragmentClassName, e);
            return;
        }
        Fragment fragment = null;
        if (fragmentClass != null) {
            try {
                // The class needs an accessible no-argument constructor. The final catch also
                // covers a constructor that throws and a ClassCastException when the class is not
                // a Fragment.
                fragment = (Fragment) fragmentClass.newInstance();
            }
            catch (InstantiationException e) {
                Log.e("FragmentContainerAct", "Could not instantiate fragment " + fragmentClass, e);
                return;
            }
            catch (IllegalAccessException e) {
                Log.e("FragmentContainerAct", "Could not create fragment " + fragmentClass, e);
                return;
            }
            catch (Exception e) {
                Log.e("FragmentContainerAct", "Could not create fragment " + fragmentClass, e);
                return;
            }
        }
        if (fragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction t = fm.beginTransaction();
            t.add(R.id.fragment_container, fragment);
            t.commit();
            // Runs the add right away, so the fragment is attached before onCreate returns.
            fm.executePendingTransactions();
        }
    }
}
