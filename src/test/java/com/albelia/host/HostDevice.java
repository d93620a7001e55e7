package com.albelia.host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.provider.Settings;

import com.albelia.ui.BubbleService;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

import java.security.Security;

/**
 * The host's part of a device that Robolectric leaves out, set up when MCApp.onCreate reads
 * ANDROID_ID (first thing, in Pref.init). Named in src/test/resources/robolectric.properties.
 * - A device has an ANDROID_ID, and its crypto provider (BouncyCastle, as on Android) takes the
 *   PBE salt that Pref builds from it.
 * - Service bindings behave as on a device: a component that isn't declared (plain Service) or a
 *   missing Play services ad-id service can't be bound (Robolectric would accept the binding; the
 *   Facebook SDK's threads would wait for it for good), the app's own BubbleService hands back its
 *   binder, and unbinding doesn't report a disconnection.
 */
@Implements(Settings.Secure.class)
public class HostDevice extends ShadowSettings.ShadowSecure {

    @Implementation
    protected static String getString(ContentResolver resolver, String name) {
        if (Settings.Secure.ANDROID_ID.equals(name)) {
            Application app = RuntimeEnvironment.getApplication();
            ShadowApplication device = Shadows.shadowOf(app);
            device.declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
            device.declareComponentUnbindable(new ComponentName(app, Service.class));
            device.setUnbindServiceCallsOnServiceDisconnected(false);
            BubbleService bubble = Robolectric.buildService(BubbleService.class).create().get();
            device.setComponentNameAndServiceForBindService(new ComponentName(app, BubbleService.class), bubble.new MyBinder());
            if (!"BC".equals(Security.getProviders()[0].getName())) {
                Security.removeProvider("BC");
                Security.insertProviderAt(new BouncyCastleProvider(), 1);
            }
        }
        String value = ShadowSettings.ShadowSecure.getString(resolver, name);
        return value == null && Settings.Secure.ANDROID_ID.equals(name) ? "9774d56d682e549c" : value;
    }
}
