/*
 * Shows an order confirmation screen. onCreate fills the subtotal, tax, tip and total from the
 * shared order that TableController holds. It then reads the masked wallet from the launching
 * intent and embeds a Google Wallet fragment built from it. Results come back through
 * onActivityResult: a changed masked wallet is passed to the confirmation button fragment in the
 * layout, and a wallet error code is shown as a toast. Request 1004 returns its data to the caller
 * as RESULT_OK. The masked wallet must be read before the wallet fragment is created, because the
 * fragment is initialized with it.
 */
package com.albelia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.fragment.SupportWalletFragment;
import com.google.android.gms.wallet.fragment.WalletFragmentInitParams;
import com.google.android.gms.wallet.fragment.WalletFragmentOptions;
import com.google.android.gms.wallet.fragment.WalletFragmentStyle;
import com.albelia.R;
import com.albelia.data.OrderDetails;
import com.albelia.data.TableController;
import com.albelia.ui.views.Header;
import com.albelia.utils.FontUtils;
import com.albelia.utils.StringUtils;
import com.albelia.utils.wallet.FullWalletConfirmationButtonFragment;

public class GoogleConfirmationActivity extends FragmentActivity {

    /**
     * Given to the wallet fragment as its masked-wallet request code, so a wallet the user changes
     * inside that fragment comes back to onActivityResult under this value.
     */
    private static final int REQUEST_CODE_CHANGE_MASKED_WALLET = 1002;
    private SupportWalletFragment mWalletFragment;

    /**
     * Starts as the intent extra and is replaced each time a changed masked wallet arrives. It is
     * handed to both the wallet fragment and the confirmation button fragment.
     */
    private MaskedWallet mMaskedWallet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_confirmation);

        Header header = (Header) findViewById(R.id.header);
        header.clear();
        header.setTitle(R.string.order_confirmation);
        // The header's back arrow behaves exactly like the system back key.
        header.showBackButton(true, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

        // set fonts
        FontUtils.setFontForChilds((ViewGroup) findViewById(R.id.details), FontUtils.Font.PROXIMA_REGULAR);
        FontUtils.setFontForChilds((ViewGroup) findViewById(R.id.total_line), FontUtils.Font.PROXIMA_BOLD);

        TextView subTotal = (TextView) findViewById(R.id.subtotal);
        TextView tax = (TextView) findViewById(R.id.tax);
        TextView tip = (TextView) findViewById(R.id.tip);
        TextView total = (TextView) findViewById(R.id.total);

        OrderDetails od = TableController.getInstance().getOrderDetails();

        // set order info
        subTotal.setText(StringUtils.getCurrency() + String.format("%.2f", od.getSubTotal()));

        // The tax is scaled to the share of the order's price that the subtotal covers;
        // getRelativeTax does the scaling.
        float taxValue = getRelativeTax();
        tax.setText(StringUtils.getCurrency() + String.format("%.2f", taxValue));

        float tipValue = TableController.getInstance().getCurrTip();
        tip.setText(StringUtils.getCurrency() + String.format("%.2f", tipValue));

        // Example: subtotal 30.00, relative tax 3.00 and tip 4.50 give 37.50. Each figure is
        // formatted to two decimals on its own line, so rounding happens separately per line.
        float totalValue = od.getSubTotal() + taxValue + tipValue;
        total.setText(StringUtils.getCurrency() + String.format("%.2f", totalValue));

        mMaskedWallet = getIntent().getParcelableExtra("EXTRA_MASKED_WALLET");

        // Runs only after mMaskedWallet has been read from the intent, because the fragment is
        // initialized with that value.
        createAndAddWalletFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                int errorCode = data.getIntExtra("com.google.android.gms.wallet.EXTRA_ERROR_CODE", 0);
                handleError(errorCode);
                break;
            case REQUEST_CODE_CHANGE_MASKED_WALLET:
                // Without RESULT_OK and the extra, the current masked wallet is kept and the
                // button fragment is not updated.
                if (resultCode == RESULT_OK
                        && data.hasExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET")) {

                    // The cast expects the fragment with id
                    // full_wallet_confirmation_button_fragment to be a
                    // FullWalletConfirmationButtonFragment. Any other fragment there throws a
                    // ClassCastException.
                    mMaskedWallet =
                            data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET");
                    ((FullWalletConfirmationButtonFragment) getResultTargetFragment())
                            .updateMaskedWallet(mMaskedWallet);
                }

                break;
            case 1004:
                // Returns the incoming data unchanged to whoever started this activity, then
                // closes this screen.
                setResult(RESULT_OK, data);
                finish();
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Multiplies the order tax by subTotal / totalPrice, with the ratio capped at 1. Example:
     * subtotal 30, total price 120 and tax 12 give a proportion of 0.25 and a tax of 3. A total
     * price of 0 leaves the proportion at 0, so the tax is 0 and no division by zero happens. A
     * subtotal above the total price still yields the full tax.
     */
    private float getRelativeTax() {
        OrderDetails od = TableController.getInstance().getOrderDetails();
        float subTotal = od.getSubTotal();
        float proportion = 0;

        if (0 != od.getTotalPrice()) {
            proportion = subTotal / od.getTotalPrice();

            if (proportion > 1) {
                proportion = 1;
            }
        }

        return od.getTax() * proportion;
    }

    private void createAndAddWalletFragment() {
        WalletFragmentStyle walletFragmentStyle = new WalletFragmentStyle()
                .setMaskedWalletDetailsTextAppearance(
                        R.style.BikestoreWalletFragmentDetailsTextAppearance)
                        .setMaskedWalletDetailsHeaderTextAppearance(
                                R.style.BikestoreWalletFragmentDetailsHeaderTextAppearance)
                                .setMaskedWalletDetailsBackgroundColor(
                                        getResources().getColor(R.color.white))
                                        .setMaskedWalletDetailsLogoTextColor(getResources()
                                                .getColor(R.color.black));

        WalletFragmentOptions walletFragmentOptions =
                WalletFragmentOptions.newBuilder().setEnvironment(0)
                .setFragmentStyle(walletFragmentStyle).setTheme(1)
        .setMode(2).build();
        mWalletFragment = SupportWalletFragment.newInstance(walletFragmentOptions);

        // Now initialize the Wallet Fragment
        WalletFragmentInitParams.Builder startParamsBuilder =
                WalletFragmentInitParams
                .newBuilder()
                .setMaskedWallet(mMaskedWallet)
                .setMaskedWalletRequestCode(REQUEST_CODE_CHANGE_MASKED_WALLET);

        // The masked wallet and request code set here decide what the fragment shows and which
        // request code its change flow reports back with.
        mWalletFragment.initialize(startParamsBuilder.build());

        // add Wallet fragment to the UI
        getSupportFragmentManager().beginTransaction()
        .replace(R.id.dynamic_wallet_masked_wallet_fragment, mWalletFragment)
        .commitAllowingStateLoss();
    }

    /**
     * Code 406 gets a spending-limit message. Every other code is shown as a number inside a
     * generic wallet-unavailable message.
     */
    private void handleError(int errorCode) {
        switch (errorCode) {
            case 406:
                Toast.makeText(this, "Spending limit exceeded", Toast.LENGTH_LONG).show();
                break;
            default:
                String errorMessage = "Google wallet unavailable - Error code: " + errorCode;
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Looks the fragment up by its layout id in the support fragment manager; the result is null
     * if the layout has no such fragment.
     */
    private Fragment getResultTargetFragment() {
        return getSupportFragmentManager().findFragmentById(
                R.id.full_wallet_confirmation_button_fragment);
    }
}
