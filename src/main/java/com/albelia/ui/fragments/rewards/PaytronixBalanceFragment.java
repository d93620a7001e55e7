/*
 * Shows a gift-card balance with one row per card, and lets the user redeem another card. Creating
 * the view hides the content behind a progress view and starts a thread that fetches the balance.
 * On the UI thread it then reveals the content, writes the total and fills the rows through
 * inflateItems. The redeem button starts RedeemGiftCardDialog for REQUEST_CODE, and an OK result
 * carries a "code" extra that doRedeem sends on another thread. A successful reply refreshes the
 * total and rows from that reply; a failure shows an ErrorDialog.
 */
package com.albelia.ui.fragments.rewards;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelia.Logger;
import com.albelia.R;
import com.albelia.api.methods.user.GetPaytronixBalance;
import com.albelia.api.methods.user.RedeemPaytronixCard;
import com.albelia.data.PaytronixGiftCard;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.dialogs.RedeemGiftCardDialog;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.utils.FontUtils;
import com.albelia.utils.SafeOnClickListener;
import com.albelia.utils.StringUtils;

import java.util.ArrayList;

public class PaytronixBalanceFragment extends BaseFragment{

    /**
     * Read by updateHeader to choose between a back button and a home button. Both buttons call
     * onBackPressed; only the button shown differs.
     */
    private static final String ARG_SHOW_BACK = "show_back";
    /**
     * Ties the dialog launch in showRedeemDialog to the request code checked in onActivityResult.
     */
    private static final int REQUEST_CODE = 1;
    private View mContent;
    private View mProgress;
    private TextView mAmount;
    private ViewGroup mItems;

    /**
     * The only place the arguments are set. updateHeader reads them through getArguments, so the
     * fragment has to be built here.
     */
    public static PaytronixBalanceFragment newInstance(boolean showBack){
        PaytronixBalanceFragment fragment = new PaytronixBalanceFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_BACK, showBack);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
	public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.frag_paytronix_balance, container, false);
		FontUtils.setFontForChilds(view,FontUtils.Font.PROXIMA_REGULAR);

        mContent = view.findViewById(R.id.content);
        mProgress = view.findViewById(R.id.progress);
        mItems = (ViewGroup) view.findViewById(R.id.items);
        mAmount = (TextView) view.findViewById(R.id.amount);

        // The content stays invisible until the first fetch returns. If the fragment is detached
        // before that, the UI step is skipped and the progress view stays.
        mContent.setVisibility(View.INVISIBLE);
        mProgress.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                final GetPaytronixBalance get = new GetPaytronixBalance(getActivity());
                get.call();
                final Activity activity = getActivity();
                if(activity != null){
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mContent.setVisibility(View.VISIBLE);
                            mProgress.setVisibility(View.INVISIBLE);
                            // Formatted to two decimals in the default locale: 12.5 shows as the
                            // currency prefix plus "12.50", or "12,50" where the locale uses a
                            // decimal comma.
                            mAmount.setText(StringUtils.getCurrency()+""+String.format("%.2f", get.getAmount()));
                            inflateItems(get.getCards());
                        }
                    });
                }
            }
        }).start();

        view.findViewById(R.id.redeem).setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                showRedeemDialog();
            }
        });
		return view;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // data is read only for an OK result; any other result goes straight to super.
        if(REQUEST_CODE == requestCode && Activity.RESULT_OK == resultCode){
            String code = data.getStringExtra("code");
            doRedeem(code);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void updateHeader() {
        if (getHeader() != null) {
            getHeader().showHeader();
            getHeader().clear();
            getHeader().setTitle(R.string.paytronix_gift_title);

            if(getArguments().getBoolean(ARG_SHOW_BACK)) {
                getHeader().showBackButton(true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().onBackPressed();
                    }
                });
            }else{
                getHeader().showHomeButton(true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().onBackPressed();
                    }
                });
            }
        }
    }

    @Override
    public boolean shouldShowOpenTableBubble(){
        return true;
    }

    private void inflateItems(ArrayList<PaytronixGiftCard> items) {
        // Clearing first makes the refresh after a redeem replace the rows instead of adding to
        // them.
        mItems.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < items.size(); i++) {
            PaytronixGiftCard card = items.get(i);
            // Inflated with a null parent, so layout attributes on the row's root are ignored.
            View item = inflater.inflate(R.layout.list_item_gift_card_item, null);
            TextView source = (TextView) item.findViewById(R.id.source);
            source.setText(card.getId());
            TextView date = (TextView) item.findViewById(R.id.date);
            date.setText(card.getDate());
            // An amount that fails to parse is logged and shown as 0.00. For example, "7.5" shows
            // as "7.50" and "n/a" as "0.00".
            float v = 0;
            try{
                v = Float.parseFloat(card.getAmount());
            }catch (Exception e){
                Logger.l(e);
            }
            TextView amount = (TextView) item.findViewById(R.id.amount);
            amount.setText(StringUtils.getCurrency()+""+String.format("%.2f", v));
            mItems.addView(item);
        }
    }


    private void showRedeemDialog() {
        startActivityForResult(new Intent(getActivity(), RedeemGiftCardDialog.class), REQUEST_CODE);
    }

    /**
     * Shows the progress view over the current content, which stays visible. The UI step hides it
     * again for both outcomes, unless the fragment was detached meanwhile.
     */
    private void doRedeem(final String cardId) {
        mProgress.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final RedeemPaytronixCard get = new RedeemPaytronixCard(getActivity(), cardId);
                get.call();
                final Activity activity = getActivity();
                if(activity == null){
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgress.setVisibility(View.INVISIBLE);
                        // Success needs both error code 0 and isFailed false; failing either one
                        // goes to the error branch.
                        if(get.getErrorCode() == 0 && !get.isFailed()){
                            mAmount.setText(StringUtils.getCurrency()+""+String.format("%.2f", get.getAmount()));
                            inflateItems(get.getCards());
                        }else{
                            // An empty or null server message falls back to the generic
                            // unexpect_error string.
                            String error = get.getReturnString();
                            if(TextUtils.isEmpty(error)){
                               error = getString(R.string.unexpect_error);
                            }

                            ErrorDialog.show(getActivity(), getString(R.string.error), error, getString(R.string.ok), null);
                        }

                    }
                });
            }
        }).start();
    }
}
