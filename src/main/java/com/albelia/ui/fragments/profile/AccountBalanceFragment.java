/*
 * Shows the balance passed in as an argument and lets the user redeem a coupon. The redeem button
 * opens GetCouponLoadingFragment with REQUEST_COUPON, and its result returns through
 * onActivityResult. A RedeemeCouponLoadingFragment then redeems the returned code. If it produces
 * a message, a dialog shows it, and confirming that dialog reloads the balance through
 * LoadAccountBalanceFragment.
 */
package com.albelia.ui.fragments.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelia.R;
import com.albelia.data.UserBalance;
import com.albelia.ui.dialogs.MessageDialog;
import com.albelia.ui.dialogs.OnDialogClickListener;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.ui.fragments.BaseLoadingFragment;
import com.albelia.ui.fragments.GetCouponLoadingFragment;
import com.albelia.ui.fragments.RedeemeCouponLoadingFragment;
import com.albelia.utils.FontUtils;
import com.albelia.utils.StringUtils;

public class AccountBalanceFragment extends BaseFragment {

  public static final String ARG_USER_BALANCE = "user_balance";

  /**
   * These request codes tell the coupon-entry result apart from the confirmation-dialog result in
   * onActivityResult.
   */
  private static final int REQUEST_COUPON = 0;
  private static final int REQUEST_COUPON_ADDED = 1;
  /**
   * Kept in a field so the loading-done listener can read the redeem result string from it.
   */
  private RedeemeCouponLoadingFragment mRedeemeCouponLoadingFragment;

  public static AccountBalanceFragment newInstance(UserBalance userBalance) {
    AccountBalanceFragment fragment = new AccountBalanceFragment();
    Bundle bundle = new Bundle();
    bundle.putParcelable(ARG_USER_BALANCE, userBalance);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override public View handleCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    ViewGroup view =
        (ViewGroup) inflater.inflate(R.layout.frag_account_balance, container, false);
    FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_BOLD);

    // Expects the UserBalance that newInstance stored under ARG_USER_BALANCE.
    UserBalance ub = getArguments().getParcelable(ARG_USER_BALANCE);

    TextView amount = (TextView) view.findViewById(R.id.amount);
    // The currency prefix is followed by two decimals, so 12.5 becomes "12.50". String.format uses
    // the default locale, so the decimal separator may be a comma.
    amount.setText(StringUtils.getCurrency() + String.format("%.2f", ub.getCurrentBalance()));
    FontUtils.fitTextSize(amount, 90);

    TextView redeem = (TextView) view.findViewById(R.id.redeem);
    redeem.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.BUTTON_FONT));
    redeem.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        GetCouponLoadingFragment fragment = GetCouponLoadingFragment.newInstance(REQUEST_COUPON);
        // Registers this fragment as the caller. REQUEST_COUPON is the request code
        // onActivityResult matches for the entered coupon.
        fragment.setCallerFragment(AccountBalanceFragment.this);
        switchFragment(fragment);
      }
    });
    return view;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_COUPON:
        // The flow continues only on RESULT_OK, and the coupon code is read from the "code" extra.
        if (Activity.RESULT_OK == resultCode) {
          String chainCode = data.getStringExtra("code");
          mRedeemeCouponLoadingFragment = RedeemeCouponLoadingFragment.newInstance(chainCode);
          mRedeemeCouponLoadingFragment.setOnLoadingDoneListener(
                  new BaseLoadingFragment.OnLoadingDoneListener() {
                    @Override
                    public void onLoadingDone(final BaseFragment fragment) {
                      String messageText = mRedeemeCouponLoadingFragment.getResultString();

                      // An empty result string shows no dialog, and the balance is not reloaded.
                      if (!TextUtils.isEmpty(messageText)) {

                        OnDialogClickListener listener =
                                new OnDialogClickListener() {

                                  @Override
                                  public void onYesDefaultClick() {
                                    requestCouponAdded();
                                  }
                                };

                        // Both the OK click and a REQUEST_COUPON_ADDED result lead to
                        // requestCouponAdded, which reloads the balance.
                        MessageDialog.showMessageDialog(getActivity(),
                                REQUEST_COUPON_ADDED,
                                null,
                                messageText,
                                getString(R.string.ok),
                                listener);
                      }
                    }
                  }
          );
          switchFragment(mRedeemeCouponLoadingFragment);
        }
        break;

      case REQUEST_COUPON_ADDED:
        requestCouponAdded();
        break;

      default:
        break;
    }
  }

  @Override
  public boolean shouldShowOpenTableBubble() {
    return true;
  }

  /**
   * Shows the balance loader first. When loading finishes, it switches to whatever fragment the
   * loader hands back.
   */
  private void requestCouponAdded() {
    LoadAccountBalanceFragment fragment =
            LoadAccountBalanceFragment.newInstance();
    fragment.setOnLoadingDoneListener(new BaseLoadingFragment.OnLoadingDoneListener() {
      @Override
      public void onLoadingDone(BaseFragment fragment) {
        switchFragment(fragment);
      }
    });
    switchFragment(fragment);
  }

}
