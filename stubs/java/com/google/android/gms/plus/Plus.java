// Stand-in for Google Play services' Google+ API (com.google.android.gms.plus.Plus), written from
// this app's callers (GoogleManager). This host has no Google account, so there is no account name
// and no profile.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final Api<Void> API = new Api<Void>();
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");

    private Plus() {
    }

    public static final class AccountApi {
        private AccountApi() {
        }

        public static String getAccountName(GoogleApiClient client) {
            return null;
        }

        public static void clearDefaultAccount(GoogleApiClient client) {
        }
    }

    public static final class PeopleApi {
        private PeopleApi() {
        }

        public static Person getCurrentPerson(GoogleApiClient client) {
            return null;
        }
    }
}
