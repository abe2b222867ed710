/*
 * Base for the bank editors. It stores the bank index in the fragment's argument Bundle under
 * "param.index", creating the Bundle if there is none, and reads 0 back when there are no
 * arguments or no key.
 */
package us.bridanix.lighting.ui.settings.controllers;

import android.os.Bundle;

import us.bridanix.lighting.client.model.SceneController;
import us.bridanix.lighting.ui.edit.EditFragmentBase;

public abstract class SceneBankFragment extends EditFragmentBase<SceneController> {
    public void setBankIndex(int bankIndex) {
        if (getArguments() == null) {
            setArguments(new Bundle());
        }

        getArguments().putInt("param.index", bankIndex);
    }

    public int getBankIndex() {
        return getArguments() != null ? getArguments().getInt("param.index", 0) : 0;
    }
}
