package com.albelia.host;

import android.content.ContentResolver;
import android.provider.Settings;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

import java.security.Security;

/**
 * The host's part of a device that Robolectric leaves out: a device has an ANDROID_ID, and its
 * crypto provider (BouncyCastle, as on Android) takes the PBE salt that Pref builds from it; and a
 * device without Play services refuses to bind the advertising-id service (Robolectric would accept
 * the binding and never connect it, leaving the Facebook SDK's AsyncTask threads waiting for good).
 * Named in src/test/resources/robolectric.properties; MCApp.onCreate reads ANDROID_ID first thing.
 */
@Implements(Settings.Secure.class)
public class HostDevice extends ShadowSettings.ShadowSecure {

    @Implementation
    protected static String getString(ContentResolver resolver, String name) {
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        if (!"BC".equals(Security.getProviders()[0].getName())) {
            Security.removeProvider("BC");
            Security.insertProviderAt(new BouncyCastleProvider(), 1);
        }
        String value = ShadowSettings.ShadowSecure.getString(resolver, name);
        return value == null && Settings.Secure.ANDROID_ID.equals(name) ? "9774d56d682e549c" : value;
    }
}
