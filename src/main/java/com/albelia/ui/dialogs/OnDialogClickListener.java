/*
 * Callback with a required yes/default handler and a no handler that does nothing unless
 * overridden.
 */
package com.albelia.ui.dialogs;

public abstract class OnDialogClickListener {
    abstract public void onYesDefaultClick();

    public void onNoClick() {
    }
}
