/*
 * Google login on the base call. It sends a GooglePlusLogin flag and the token, with no username
 * or locale.
 */
package com.albelia.api.methods.login;

import android.content.Context;

public class LoginGoogle extends LoginBaseCall {

    public LoginGoogle(Context context, String token) {
        super(context);
        addParams("GooglePlusLogin", "1");
        addParams("token", token);
    }
}
