/*
 * Builds a POST to the server's "/userDetails" endpoint from a UserDetails object and separate
 * credential arguments; parse accepts any response.
 */
package com.albelia.api.methods.user;

import android.content.Context;
import android.text.TextUtils;

import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;
import com.albelia.data.UserDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class SetUserDetails extends APIPostMethod {

    public SetUserDetails(Context context, UserDetails ud, String newUsername, String newPassword, String userPassword, String cpfText) {
        super(context);

        addParams("FName", ud.getFirstName());
        addParams("LName", ud.getLastName());
        addParams("Username", ud.getUsername());
        // A new password equal to the new_pin resource text is not sent, so Pass appears only for
        // a real, non-empty value.
        if (!TextUtils.isEmpty(newPassword) && !newPassword.equals(context.getString(R.string.new_pin)))
            addParams("Pass", newPassword);
        // OldPass is tested apart from Pass: with an empty newUsername and newPassword equal to
        // the new_pin text, Pass is skipped but OldPass is still sent. newUsername itself is never
        // sent, because Username always comes from ud.
        if (!TextUtils.isEmpty(newUsername) || !TextUtils.isEmpty(newPassword))
            addParams("OldPass", userPassword);
        if (!TextUtils.isEmpty(ud.getDateOfBirth()))
            addParams("DOB", ud.getDateOfBirth());
        addParams("Phone", ud.getPhone());
        if (!TextUtils.isEmpty(ud.getCoupon()))
            addParams("Coupon", ud.getCoupon());
        if (cpfText != null && !TextUtils.isEmpty(cpfText))
            addParams("CPF", cpfText);
        // This runs only when the details carry an unsubscribe key, and the flag is inverted: a
        // subscribed user sends 0 and an unsubscribed one sends 1.
        if (ud.has("unsubscribe"))
            addParams("unsubscribe", String.valueOf(ud.isSubscribed() ? 0 : 1));

    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/userDetails";
    }

    @Override
    protected boolean parse(JSONObject jsonObject) throws JSONException {
        return true;
    }

}
