// Stand-in for Google Play services' Google+ API (com.google.android.gms.plus.Plus), written from
// this app's callers (GoogleManager). The account is the device's: the first account of type
// "com.google" in Android's AccountManager (none: no account name). The device keeps no profile of
// its owner, so there is no current person.
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;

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
            Account[] accounts = AccountManager.get(client.getContext()).getAccountsByType("com.google");
            return accounts.length == 0 ? null : accounts[0].name;
        }

        /** The device's first Google account stays the one used. */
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
