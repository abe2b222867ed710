/*
 * Edit screen for one scene controller, built on EditActivity. Existing items are loaded through
 * SceneController.copy of the client's controller, new items start as empty SceneController
 * objects, and the editing UI is SceneControllerEditFragment. When the screen closes in any mode
 * other than Edit with a cancelled result, it sends a remove command for the item's controller id.
 * Because of that command, backing out of an add undoes it on the system.
 */
package us.bridanix.lighting.ui.settings.controllers;

import android.app.Activity;
import android.support.v4.app.Fragment;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.client.ResponseCallback;
import us.bridanix.lighting.client.command.RemoveSceneControllerCommand;
import us.bridanix.lighting.client.model.SceneController;
import us.bridanix.lighting.ui.edit.EditActivity;
import us.bridanix.lighting.ui.edit.EditListFragment;

public class SceneControllerEditActivity extends EditActivity<SceneController> {
    public static void start(Activity callingActivity, int sceneControllerId, Mode mode, int requestCode) {
        // The last argument is passed to startForResult. AddSceneControllerActivity passes 100
        // here and matches it as its request code.
        startForResult(SceneControllerEditActivity.class, callingActivity, sceneControllerId, mode, requestCode);
    }

    public static void start(Fragment fragment, int sceneControllerId, Mode mode, int requestCode) {
        startForResult(SceneControllerEditActivity.class, fragment, sceneControllerId, mode, requestCode);
    }

    protected SceneController getSceneController(int sceneControllerId) {
        return SceneController.copy(Application.getInstance().getClient().getSceneController(sceneControllerId));
    }

    @Override
    protected SceneController loadItem(int itemId) {
        return getSceneController(itemId);
    }

    @Override
    protected EditListFragment<SceneController> createListFragment() {
        return new SceneControllerEditFragment();
    }

    @Override
    public void finish() {
        super.finish();
        // For example, opening in Add mode from AddSceneControllerActivity and leaving without
        // setting a result keeps RESULT_CANCELED, so a RemoveSceneControllerCommand is sent for
        // that controller's id.
        if (getMode() != Mode.Edit && getResultCode() == RESULT_CANCELED) {
            ((Application) getApplication()).getClient().dispatchCommand(new RemoveSceneControllerCommand(getItem().getControllerId()),
                    new ResponseCallback(this, "SceneControllerEdit"));
        }
    }

    protected SceneController createSceneController() {
        return new SceneController();
    }

    @Override
    protected SceneController createNewItem() {
        return createSceneController();
    }
}
