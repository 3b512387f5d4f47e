/*
 * Stand-in for the card side of android.nfc.tech.IsoDep under Robolectric: every APDU given to
 * transceive goes to the current SimulatedCie, which answers it. Connection state belongs to the
 * card (as it belongs to the Tag on a device), so every IsoDep.get(tag) sees the same.
 */
package it.synonor.stubs.card;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

@Implements(IsoDep.class)
public class ShadowCieIsoDep extends ShadowIsoDep {

    @Override
    @Implementation
    protected void connect() throws IOException {
        SimulatedCie.current().connect();
    }

    @Override
    @Implementation
    protected void close() {
        SimulatedCie.current().close();
    }

    @Override
    @Implementation
    protected boolean isConnected() {
        return SimulatedCie.current().isConnected();
    }

    @Override
    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        return SimulatedCie.current().transceive(data);
    }
}
