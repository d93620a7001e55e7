/*
 * A Dialog subclass that adds nothing, passing only its context to Dialog's constructor.
 */
package com.albelia.ui.dialogs;

import android.app.Dialog;
import android.content.Context;

public class LoadNearbyBusinessDialog extends Dialog {

    public LoadNearbyBusinessDialog(Context context){
        super(context);
    }
}
