// Stand-in for Google Play services' Google+ Person, written from this app's callers
// (GoogleManager). Plus.PeopleApi never has a profile here, so nothing implements it.
package com.google.android.gms.plus.model.people;

public interface Person {
    Name getName();

    interface Name {
        String getGivenName();

        String getFamilyName();
    }
}
