/*
 * Stand-in for the device around the app when it runs under Robolectric: robolectric.properties
 * names this application, which puts StubKeyStore in place of the device keystore. Each new
 * application gets an empty keystore, as its preferences start empty too.
 */
package cn.lornefen.home;

import android.app.Application;

import java.security.Security;

public final class StubApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new StubKeyStore());
    }
}
