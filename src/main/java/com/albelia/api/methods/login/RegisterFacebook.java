/*
 * Facebook sign-up through Login. It sends the username without a password, plus the token, the
 * names and a flag under the key FbLogin.
 */
package com.albelia.api.methods.login;

import android.content.Context;

public class RegisterFacebook extends Login {

    public RegisterFacebook(Context context, String username, String firstName, String lastName,
                            String token) {
        super(context, username, "");
        addParams("Token", token);
        addParams("FbLogin", "true");
        addParams("FName", firstName);
        addParams("LName", lastName);
    }
}
