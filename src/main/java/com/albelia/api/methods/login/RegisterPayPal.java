/*
 * PayPal sign-up through Login. It sends the username, token and names, with PaypalLogin=1 as a
 * parameter.
 */
package com.albelia.api.methods.login;

import android.content.Context;

import com.albelia.api.APIMethod;

public class RegisterPayPal extends Login {

    public RegisterPayPal(Context context, String firstName, String lastName, String username,
                          String token) {
        super(context, username, "");
        addParams("PaypalLogin", "1");
        addParams("pToken", token);
        addParams("FName", firstName);
        addParams("LName", lastName);
    }

    @Override
    protected String getURL() {
        // PaypalLogin=1 also goes in the query string. This gives the same URL that LoginPaypal
        // builds from super.getURL().
        return APIMethod.getRelevantServerURL() + "/login?PaypalLogin=1";
    }

}
