/*
 * Builds a non-cacheable registration post to /register with the names, username, date of birth,
 * optional phone, locale en_US and the push channel id when present.
 */
package com.albelia.api.methods.login;

import android.content.Context;
import android.text.TextUtils;

import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;
import com.urbanairship.UAirship;

import org.json.JSONException;
import org.json.JSONObject;

public class Register
        extends APIPostMethod {

    public Register(Context context, String firstName,
                    String lastName,
                    String username,
                    String pass,
                    String birthday,
                    String phone) {
        super(context);
        setCacheable(false);
        addParams("FName", firstName);
        addParams("LName", lastName);
        addParams("Username", username);
        addParams("DOB", birthday);

        if (!TextUtils.isEmpty(phone))
            addParams("Phone", phone);

        // An empty or null password switches to automatic registration, so AutoReg=1 is sent
        // instead of Pass.
        if (TextUtils.isEmpty(pass))
            addParams("AutoReg", "1");
        else
            addParams("Pass", pass);

        addParams("Locale", "en_US");

        // Same dToken rule as LoginBaseCall, written out here because Register extends
        // APIPostMethod directly.
        String channelId = UAirship.shared().getPushManager().getChannelId();
        if (!TextUtils.isEmpty(channelId)) {
            addParams("dToken", channelId);
        }
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/register";
    }

    @Override
    protected boolean parse(JSONObject json)
            throws JSONException {
        // Nothing is read or stored from the response, and the method returns false.
        return false;
    }
}
