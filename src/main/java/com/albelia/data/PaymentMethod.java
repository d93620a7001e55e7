/*
 * Describes a stored payment option, such as a card, coupon, PayPal or Google Wallet entry, or a
 * MasterPass wallet, and derives display text and icon URLs from its JSON. getType is the central
 * switch: a wallet field equal to "masterpass" overrides the stored Type. getDisplayedName,
 * getExtra, isCard, the icon getters and getTypeString all build on getType, while getRealType
 * gives the raw Type. Selection state is written into the JSON, so it survives parcelling.
 */
package com.albelia.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.albelia.Logger;
import com.albelia.api.APIMethod;
import com.albelia.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethod extends MCObject implements Parcelable {

    public static final String TYPE_COUPON = "Coupon";
    public static final String TYPE_PAYPAL = "PayPal";
    public static final String TYPE_GOOGLE = "Googlewallet";
    public static final String TYPE_MASTERPASS = "MasterPass";

    public static final String MASTERPASS_WALLET = "masterpass";

    public PaymentMethod(JSONObject json) {
        super(json);
    }

    public String getDisplayedName() {
        return getDisplayedName(false);
    }

    public String getDisplayedName(boolean shouldShowXAtTheStart) {
        String displayedName;
        // Appreciation is tested before type, so it wins for any type; a limit of 20 gives the
        // currency symbol followed by "20.0", since the float is concatenated as is.
        if (isAppreciation())
            displayedName = "Appreciation - " + StringUtils.getCurrency() + getLimit();
        else if (getType().equals(TYPE_COUPON)) {
            // Coupons show their Extra text, or the type name when Extra is empty.
            displayedName = getExtra();
        } else if (getType().equals(TYPE_PAYPAL)) {
            displayedName = getIdentifier();
        } else if (getType().equals(TYPE_GOOGLE)) {
            displayedName = "Google Wallet";
        } else {
            // Any other type, cards included: with Extra "Visa" and Identifier "1234" this gives
            // "Visa - 1234", or "xxxx - 1234" when the flag is set.
            if (shouldShowXAtTheStart)
                displayedName = "xxxx - " + getIdentifier();
            else
                displayedName = getExtra() + " - " + getIdentifier();
        }
        return displayedName;
    }

    public String getWallet() {
        return getString("wallet");
    }

    public String getWalletIcon() {
        return getString("wallet_icon");
    }

    public String getName() {
        return getString("Name");
    }

    public boolean isAppreciation() {
        return getBoolean("appreciation");
    }

    public String getToken() {
        return getString("token");
    }

    public String getAuthorizerId() {
        return getString("authorizerId");
    }

    public int getId() {
        return getInt("ID");
    }

    public String getType() {
        // Compared exactly, so a wallet value of "MasterPass" does not trigger the override.
        if (getWallet().equals(MASTERPASS_WALLET))
            return TYPE_MASTERPASS;
        return getString("Type");
    }

    public String getRealType() {
        return getString("Type");
    }

    public String getExtra() {
    	String extra = getString("Extra");
    	// fall back to the type when no extra text is given
    	if (TextUtils.isEmpty(extra)) extra = getType();
        return extra;
    }
    
    public float getLimit() {    	
        return getFloat("Limit");
    }

    public boolean isPreffered() {
        return getBoolean("Preferred");
    }
    
    public String getIconURL() {
        return isMasterpass() ? getWalletIcon() : getString("Icon");
    }

    private boolean isMasterpass() {
        // A MasterPass method counts here only when it also has a wallet icon; without one, both
        // icon getters fall back to the Icon field.
        return getType().equals(TYPE_MASTERPASS) && !TextUtils.isEmpty(getWalletIcon());
    }

    public String getFullIconURL() {
        // The wallet icon is used as it stands, while the Icon field is taken as a path under the
        // server root.
        return isMasterpass() ? getWalletIcon() : APIMethod.getRelevantServerRootURL() + getIconURL();
    }

    public String getIdentifier() {
    	return getString("Identifier");
    }

    public boolean isCard() {
        // Everything that is not a coupon or PayPal counts as a card, including Google Wallet,
        // MasterPass and an empty type.
        return (!getType().equals(TYPE_COUPON) && !getType().equals(TYPE_PAYPAL));
    }
    
    public boolean isSelected() {
    	return getBoolean("selected");
    }
    
    public void setSelected(boolean isSelected) {
    	setBoolean("selected", isSelected);
    }

    public String getTypeString(){
        // Any type containing "Credit", such as "CreditCard", collapses to "Credit"; other types
        // pass through.
        return getType().contains("Credit") ? "Credit" : getType();
    }

    /*********************** PARCELABLE *******************************
     * 
     * Parcelable interface implementation.
     * Classes implementing the Parcelable interface must also have a static field called CREATOR
     * 
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeString(getJSON().toString());
    }

    public static final Creator<PaymentMethod> CREATOR = new Creator<PaymentMethod>() {
        public PaymentMethod createFromParcel(Parcel p) {
            PaymentMethod card = null;
            try {
            // A parse failure is logged and yields null.
            card = new PaymentMethod(p);
            } catch (JSONException e) {
                Logger.l(e);
            }
            return card;
        }

        public PaymentMethod[] newArray(int size) {
            return new PaymentMethod[size];
        }
    };

    protected PaymentMethod(Parcel p) throws JSONException {
        this(new JSONObject(p.readString()));
    }

}
