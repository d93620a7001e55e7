/*
 * Adds a header to the past-payment details screen that shows the order's client code and its
 * date, each in a bold or a regular font chosen by a resource flag. The base class builds the view
 * first, and the header is filled in only when orderDetails is non-null at that point.
 */
package com.albelia.ui.fragments.biz;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelia.R;
import com.albelia.utils.DateUtils;
import com.albelia.utils.FontUtils;

public class CodePricePastPaymentFragment extends PastPaymentDetailsFragment {

    public static PastPaymentDetailsFragment newInstance(boolean canGoBack) {
        PastPaymentDetailsFragment f = new CodePricePastPaymentFragment();
        Bundle args = new Bundle();
        // The canGoBack flag is stored in the arguments under the key "<".
        args.putBoolean("<", canGoBack);
        f.setArguments(args);
        return f;
    }

    @Override
    public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.handleCreateView(inflater, container, savedInstanceState);
        // When orderDetails is null the header views keep whatever the inflated layout holds.
        if (orderDetails != null) {
            initCodeAndDateHeader(view);
        }
        return view;
    }

    private void initCodeAndDateHeader(View view) {
        // code
        TextView tv = (TextView) view.findViewById(R.id.title_code);
        // The client code is put into the past_payment_code format string.
        String code = String.format(getString(R.string.past_payment_code), orderDetails.getClientCode());
        if (getBooleanRes(R.bool.receipt_bold_code_and_date)) {
            tv.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
        } else {
            tv.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));
        }
        tv.setText(code);

        // date
        tv = (TextView) view.findViewById(R.id.title_date_info);
        // Uses the same receipt_bold_code_and_date flag as the code line, so both lines share one
        // font weight.
        if (getBooleanRes(R.bool.receipt_bold_code_and_date)) {
            tv.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
        } else {
            tv.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));
        }
        // The order's date and time is parsed with the server format and re-formatted with the
        // past_payment_date_format resource pattern.
        tv.setText(DateUtils.convertDate(DateUtils.SERVER_DATE_FORMAT, orderDetails.getDateTime(), getStringRes(R.string.past_payment_date_format)));
    }

}
