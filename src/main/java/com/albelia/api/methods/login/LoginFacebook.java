/*
 * Facebook login through the plain login path. The empty password makes Login omit Pass, and the
 * token and a FacebookLogin flag are added.
 */
package com.albelia.api.methods.login;

import android.content.Context;

public class LoginFacebook extends Login {

    public LoginFacebook(Context context, String username, String token) {
        super(context, username, "");
        addParams("Token", token);
        addParams("FacebookLogin", "true");
    }
}
