/*
 * Central factory that decides which concrete class the app uses for each screen role. Most
 * methods create a specific fragment subclass, usually through its static newInstance, and return
 * it under a base type such as UserDetailsFragmentBase, MyBaseFragment or BaseLoginFragment.
 * Callers hold only those base types, so changing an implementation means editing one method here.
 * The class keeps no state, and its methods may be called in any order.
 */
package com.albelia;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.albelia.data.Business;
import com.albelia.data.PaymentMethod;
import com.albelia.data.Reward;
import com.albelia.data.UserDetails;
import com.albelia.ui.MainActivity;
import com.albelia.ui.MyBaseFragment;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.ui.fragments.HomeFragment;
import com.albelia.ui.fragments.LedoHomeFragment;
import com.albelia.ui.fragments.biz.BusinessListAdapter;
import com.albelia.ui.fragments.biz.BusinessListFragment;
import com.albelia.ui.fragments.biz.CodePricePastPaymentFragment;
import com.albelia.ui.fragments.biz.LedoBusinessDetailsNewFragment;
import com.albelia.ui.fragments.biz.LedoBusinessListFragment;
import com.albelia.ui.fragments.biz.PastPaymentDetailsFragment;
import com.albelia.ui.fragments.dinein.CodeScreenLauncher;
import com.albelia.ui.fragments.login.BaseLoginFragment;
import com.albelia.ui.fragments.login.BaseRegisterFragment;
import com.albelia.ui.fragments.login.RegisterTransHeaderFragmentNew;
import com.albelia.ui.fragments.login.SignInTransHeaderFragmentNew;
import com.albelia.ui.fragments.login.VerifyAccountRegisterFragment;
import com.albelia.ui.fragments.login.VerifyRegisterTransHeaderFragment;
import com.albelia.ui.fragments.profile.EditAccountFragment;
import com.albelia.ui.fragments.profile.UsageHistoryFragment;
import com.albelia.ui.fragments.profile.UserDetailsExpandFragment;
import com.albelia.ui.fragments.profile.UserDetailsFragmentBase;
import com.albelia.ui.fragments.table.BillFloatFragment;
import com.albelia.ui.fragments.table.ConfirmationFragment;
import com.albelia.ui.fragments.table.OrderDetailsItemFragment;
import com.albelia.ui.fragments.table.OrderDetailsItemNewFragment;
import com.albelia.ui.fragments.table.SplitTheBillOrderDetailsFragment;
import com.albelia.ui.views.orderItemsHeaders.OrderItemsHeaderView;

import java.util.ArrayList;

public class ObjectBuilder {

    /**
     * Callers receive the expandable user-details variant under the base type.
     */
    public static UserDetailsFragmentBase buildUserDetailsFragment() {
        return UserDetailsExpandFragment.newInstance();
    }

    /**
     * Prepares the ListView as a side effect before building the adapter. A null divider removes
     * the separator lines, and an empty StateListDrawable, which has no states, replaces the
     * default pressed highlight. The adapter is returned but not attached, so the caller still has
     * to set it on lv. A null lv fails on the first line.
     */
    public static BusinessListAdapter buildBusinessListAdapter(Context context, ArrayList<Business> listItems, int listType, ListView lv ) {

        lv.setDivider(null);
        lv.setSelector(new StateListDrawable());
        return new BusinessListAdapter(context, listItems,listType);
    }

    public static MyBaseFragment buildBillFloatFragment(ArrayList<PaymentMethod> paymentMethodList) {
        // The payment method list is handed to BillFloatFragment unchanged.
        return BillFloatFragment.newInstance(paymentMethodList);
    }

    /**
     * Always builds the split-the-bill variant, opened on TAB_SPLIT_THE_BILL. The int overload below
     * returns a different fragment type for a given tab.
     */
    public static OrderDetailsItemFragment buildOrderDetailsItemFragment() {
        return SplitTheBillOrderDetailsFragment.newInstance(OrderItemsHeaderView.TAB_SPLIT_THE_BILL);
    }

    /**
     * Passes the tab to open straight to the new fragment.
     */
    public static MyBaseFragment buildOrderDetailsItemFragment(int tabToOpen) {

        return OrderDetailsItemNewFragment.newInstance(tabToOpen);
    }

    public static MyBaseFragment buildHistoryFragment() {
        return UsageHistoryFragment.newInstance();
    }

    public static HomeFragment buildHomeFragment(UserDetails customer, String userId) {
        // The home screen is the Ledo variant, which receives both the customer object and the
        // separate user id string.
        return LedoHomeFragment.newInstance(customer, userId);
    }

    public static MyBaseFragment buildRewardListFragment() {
        return null;
    }


  //login
    public static BaseLoginFragment buildSignInFragment() {
        // SignInTransHeaderFragmentNew is the concrete sign-in screen, returned under the
        // BaseLoginFragment type.
        return SignInTransHeaderFragmentNew.newInstance();
    }

    public static BaseRegisterFragment buildRegisterFragment(String email, String firstName, String lastName, String facebookUserId){
        // The email and name fields are forwarded to the register form, which is returned as a
        // BaseRegisterFragment.
        return RegisterTransHeaderFragmentNew.newInstance(email, firstName,lastName, "");
    }


    public static Class<?> getBusinessDetailsFragmentClass() {
        return null;
    }

    public static CodeScreenLauncher buildCodeScreenLauncher(Business business, String code, ArrayList<Reward> listRewards, boolean isFromRewards, boolean isQuickPay, boolean isMembership, int benefitId) {
        // Unlike the fragment builders, this constructs the launcher directly instead of calling
        // newInstance. The business, code, reward list and three flags are passed in the order its
        // constructor takes them.
        return new CodeScreenLauncher(business, code, listRewards, isFromRewards, isQuickPay, isMembership);
    }

    public static EditAccountFragment buildEditAccountFragment(UserDetails userDetails) {
        return EditAccountFragment.newInstance(userDetails);
    }

    public static PastPaymentDetailsFragment buildPastPaymentDetailsFragment(boolean isLedo){
        return CodePricePastPaymentFragment.newInstance(isLedo);
    }

    public static ConfirmationFragment buildConfirmationFragment(String errorMsg, Business checkedIn, String billAmount, boolean forceUpdateUser) {
        // Forwards the error text, checked-in business, bill amount and force-update flag
        // unchanged.
        return ConfirmationFragment.newInstance(errorMsg, checkedIn,billAmount,forceUpdateUser);
    }


    //base fragment

    public static BaseFragment buildBusinessDetails(Business business){
        // The business details screen is the Ledo variant, returned as the general BaseFragment.
        return LedoBusinessDetailsNewFragment.newInstance(business);
    }


    public static BusinessListFragment buildBusinessListFragment(int listType, BusinessListFragment.ResetHeaderEmptySearch resetHeaderEmptySearch){
        // listType and the ResetHeaderEmptySearch callback are passed unchanged to the Ledo list
        // fragment.
        return LedoBusinessListFragment.newInstance(listType, resetHeaderEmptySearch);
    }

    public static VerifyAccountRegisterFragment buildVerifyAccount(String verifyToken, boolean isExternalRegister){
        // The verify token and the external-register flag go to the verification screen unchanged.
        return VerifyRegisterTransHeaderFragment.newInstance(verifyToken,isExternalRegister);
    }

    public static Intent getMainActivityIntent(FragmentActivity activity){
        // Builds an explicit intent naming MainActivity, with the given activity as context; the
        // caller still has to start it.
        return new Intent(activity, MainActivity.class);
    }

}
