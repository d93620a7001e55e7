/*
 * Password login request. The username and password are sent only when non-empty, and the locale
 * is always en_US. The URL and parsing come from LoginBaseCall.
 */
package com.albelia.api.methods.login;

import android.content.Context;
import android.text.TextUtils;

public class Login extends LoginBaseCall {

    public Login(Context context, String username, String pass) {
        super(context);
        if (!TextUtils.isEmpty(username))
            addParams("Username", username);

        if (!TextUtils.isEmpty(pass))
            addParams("Pass", pass);

        addParams("Locale", "en_US");
    }
}
