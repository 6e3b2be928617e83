package uk.co.oblero.onelan.player.jsapi;

import android.content.Context;
import android.nfc.NfcAdapter;

import org.xwalk.core.JavascriptInterface;

/**
 * Interface to check whether an NFC reader is enabled.
 */
public class NfcApi {
    private final NfcAdapter adapter;

    public NfcApi(Context context) {
        // getDefaultAdapter returns null on devices without NFC hardware. isAvailable then reports
        // false instead of throwing.
        adapter = NfcAdapter.getDefaultAdapter(context);
    }

    /**
     * Checks to see if Nfc is enabled, and if the device has that hardware component
     * @return boolean for whether this hardware component is present and enabled.
     */
    @JavascriptInterface
    public boolean isAvailable() {
        return adapter != null && adapter.isEnabled();
    }
}
