/*
 * Google sign-up through Login with an empty username and password, so neither is sent. It adds
 * the GooglePlusLogin and AutoReg flags, the token and the names.
 */
package com.albelia.api.methods.login;

import android.content.Context;

public class RegisterGoogle extends Login {

    public RegisterGoogle(Context context, String firstName, String lastName, String username,
                          String token) {
        super(context, "", "");
        addParams("GooglePlusLogin", "1");
        addParams("AutoReg", "1");
        addParams("token", token);
        addParams("FName", firstName);
        addParams("LName", lastName);
    }
}
