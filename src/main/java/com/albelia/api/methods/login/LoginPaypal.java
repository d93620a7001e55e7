/*
 * PayPal login. The email is sent as Username, the names and token are added, and the URL gains
 * PaypalLogin=1.
 */
package com.albelia.api.methods.login;

import android.content.Context;

public class LoginPaypal extends Login {

    public LoginPaypal(Context context,
                       String firstName,
                       String lastName,
                       String email,
                       String password, String token) {
        super(context, email, "");
        addParams("FName", firstName);
        addParams("LName", lastName);
        addParams("pToken", token);
    }

    @Override
    protected String getURL() {
        // The flag is appended as a query string to the /login URL, while the other fields go
        // through addParams.
        return super.getURL() + "?PaypalLogin=1";
    }
}
