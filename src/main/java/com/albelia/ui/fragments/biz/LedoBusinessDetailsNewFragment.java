/*
 * Business details screen whose check-in action shows only a message dialog with the
 * home_coming_home text and an OK button. The dialog is skipped when the fragment is not attached
 * to an activity, and the OK button gets no listener.
 */
package com.albelia.ui.fragments.biz;

import android.os.Bundle;

import com.albelia.Logger;
import com.albelia.R;
import com.albelia.data.Business;
import com.albelia.ui.dialogs.MessageDialog;

public class LedoBusinessDetailsNewFragment extends BusinessDetailsNewFragment {

    public static BusinessDetailsNewFragment newInstance(Business business) {
        BusinessDetailsNewFragment f = new LedoBusinessDetailsNewFragment();
        Bundle args = new Bundle();
        // The business travels in the arguments as a Parcelable under the key "business".
        args.putParcelable("business", business);
        f.setArguments(args);
        return f;
    }

    @Override
    protected void onCheckIn() {
        if (!Logger.isNull(getActivity())) {
            MessageDialog.showMessageDialog(getActivity(), "", getStringRes(R.string.home_coming_home), getStringRes(R.string.material_dialog_ok), null);
        }
    }
}
