/*
 * Stand-in for the application on a device, for runs under Robolectric (which picks a class named
 * Test + the application's name in its package): it first installs what a device would offer, the
 * "AndroidKeyStore" provider (stand-in), then starts as the app does.
 */
package it.synonor.ciesign;

import it.synonor.stubs.keystore.AndroidKeyStoreProvider;

public class TestCieSignApplication extends CieSignApplication {
    @Override
    public void onCreate() {
        AndroidKeyStoreProvider.install();
        super.onCreate();
    }
}
