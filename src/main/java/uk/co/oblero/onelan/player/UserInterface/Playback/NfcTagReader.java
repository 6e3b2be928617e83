/*
 * Receives NFC tags found in reader mode, works out a readable card type and reports it to the
 * playback activity as a JavaScript event. onTagDiscovered formats the tag id, then getTagType
 * walks the tag's technology list. For IsoDep cards, getIsoDepType connects and sends a native
 * command through readResponse, which collects chained response frames. When that reply is
 * malformed, detection falls back to the NfcA SAK byte. Each NfcException is sent to the page as a
 * failure event with its code and message.
 */
package uk.co.oblero.onelan.player.UserInterface.Playback;

import android.annotation.TargetApi;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.os.Build;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;

@TargetApi(Build.VERSION_CODES.KITKAT)
class NfcTagReader implements NfcAdapter.ReaderCallback {
    private static final String TAG = "Nfc";
    /**
     * Status byte after the 0x91 prefix meaning the command finished and no more frames follow.
     */
    private static final byte OPERATION_OK = (byte) 0x00;
    /**
     * Status meaning more data is pending; it has the same value as the GET_ADDITIONAL_FRAME
     * opcode sent to fetch the rest.
     */
    private static final byte ADDITIONAL_FRAME = (byte) 0xAF;
    private static final byte GET_ADDITIONAL_FRAME = (byte) 0xAF;
    /**
     * Native command whose reply getIsoDepType uses to tell the DESFire family.
     */
    private static final byte GET_MANUFACTURING_DATA = (byte) 0x60;
    private static final byte PERMISSION_DENIED = (byte) 0x9D;
    private final PlayerLogger log = PlayerLogger.getInstance();
    private final HtmlPlaybackActivity activity;

    NfcTagReader(HtmlPlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        String id = toHexString(tag.getId());

        try {
            String tagType = getTagType(tag);
            log.logInfo(TAG, "Id: " + id + "\nTag type: " + tagType);

            // Events are only dispatched while the activity is alive, since a tag can be scanned
            // after it has begun finishing.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                activity.dispatchJsEvent("onelan.nfcreadertagscanned", ImmutableMap.of("id", id, "tagType", tagType));
            }
        } catch (final NfcException e) {
            log.logException(TAG, "Failed to read tag", e);

            if (!activity.isFinishing() && !activity.isDestroyed()) {
                // The failure event carries the numeric error code, and a null message is sent as
                // an empty string.
                activity.dispatchJsEvent("onelan.nfcreadertagscanfailed", ImmutableMap.of("code", e.getErrorCode(), "error", Strings.nullToEmpty(e.getMessage())));
            }
        }
    }

    /**
     * Hex-encodes the bytes in reverse order, last byte first, two uppercase digits each; for
     * example {0x04, 0xA1, 0x7F} gives "7FA104".
     */
    private String toHexString(byte[] bytes) {
        StringBuilder idBuilder = new StringBuilder();
        for (int i = bytes.length - 1; i >= 0; i--) {
            idBuilder.append(String.format("%02X", bytes[i]));
        }
        return idBuilder.toString();
    }

    /**
     * Returns the name for the first entry in the tech list that it recognises, so list order
     * decides the result when a tag reports several technologies; a tag with no recognised entry
     * gives "Unknown".
     */
    private String getTagType(Tag tag) throws NfcException {
        for (String techName : tag.getTechList()) {
            if (techName.equals(MifareClassic.class.getName())) {
                switch (MifareClassic.get(tag).getType()) {
                case MifareClassic.TYPE_CLASSIC: return "MIFARE Classic";
                case MifareClassic.TYPE_PLUS: return "MIFARE Classic Plus";
                case MifareClassic.TYPE_PRO: return "MIFARE Classic Pro";
                // break only leaves the switch, so an unknown MIFARE type makes the loop go on to
                // the next technology.
                case MifareClassic.TYPE_UNKNOWN: break;
                }
            } else if (techName.equals(MifareUltralight.class.getName())) {
                switch (MifareUltralight.get(tag).getType()) {
                case MifareUltralight.TYPE_ULTRALIGHT: return "MIFARE Ultralight";
                case MifareUltralight.TYPE_ULTRALIGHT_C: return "MIFARE Ultralight C";
                case MifareUltralight.TYPE_UNKNOWN: break;
                }
            } else if (techName.equals(IsoDep.class.getName())) {
                IsoDep isoDep = IsoDep.get(tag);
                // Only INVALID_RESPONSE switches to SAK-based detection; I/O, permission and
                // unknown-status errors are rethrown to onTagDiscovered.
                try {
                    return getIsoDepType(isoDep);
                } catch (NfcException e) {
                    if (e.getErrorCode() == NfcException.INVALID_RESPONSE)
                        return getNfcAType(tag);
                    throw e;
                }
            } else if (techName.equals(Ndef.class.getName())) {
                return "Ndef";
            } else if (techName.equals(NdefFormatable.class.getName())) {
                return "Ndef Formattable";
            }
        }

        return "Unknown";
    }

    private String getIsoDepType(IsoDep isoDep) throws NfcException {
        byte[] response;
        try {
            // The connection is closed in finally whether or not the exchange works, and a failure
            // to close is only logged so it does not hide the read result.
            isoDep.connect();
            response = readResponse(isoDep, GET_MANUFACTURING_DATA);
        } catch (IOException e) {
            throw new NfcException(NfcException.IO_EXCEPTION, e.getMessage(), e);
        } finally {
            try {
                isoDep.close();
            } catch (IOException e) {
                log.logException(TAG, "Couldn't close card", e);
            }
        }

        // Only a 28-byte reply is interpreted; its fourth byte picks the DESFire family, and any
        // other length or family value is reported as plain IsoDep.
        if (response.length != 28)
            return "IsoDep";

        switch (response[3])
        {
        case 0x00: return "MIFARE DESFire";
        case 0x01: return "MIFARE DESFire EV1";
        case 0x12: return "MIFARE DESFire EV2";
        default: return "IsoDep"; // Unknown family
        }
    }

    /**
     * Read response, until response status code indicates OPERATION_OK.
     * If response ends with ADDITIONAL_FRAME status code, response is sent a GET_ADDITIONAL_FRAME COMMAND.
     * @throws NfcException
     */
    private byte[] readResponse(IsoDep isoDep, byte command) throws NfcException {
        // Payload bytes from every frame are joined here, with each frame's two trailing status
        // bytes left out.
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        byte[] rawResponse;
        try {
            rawResponse = isoDep.transceive(buildCommand(command));
        } catch (IOException e) {
            throw new NfcException(NfcException.IO_EXCEPTION, e.getMessage(), e);
        }
        // A frame counts only if it has at least two bytes and its second-to-last byte is 0x91;
        // otherwise the loop ends and INVALID_RESPONSE is thrown. For example {0x12, 0x91, 0x00}
        // returns {0x12}, while {0x12, 0x90, 0x00} is invalid.
        while (rawResponse.length >= 2 && rawResponse[rawResponse.length - 2] == (byte) 0x91) {
            // each frame ends with the 0x91 prefix followed by the status code
            response.write(rawResponse, 0, rawResponse.length - 2);
            byte statusNumber = rawResponse[rawResponse.length - 1];

            if (statusNumber == OPERATION_OK) {
                return response.toByteArray();
            }
            if (statusNumber == ADDITIONAL_FRAME) {
                try {
                    rawResponse = isoDep.transceive(buildCommand(GET_ADDITIONAL_FRAME));
                } catch (IOException e) {
                    throw new NfcException(NfcException.IO_EXCEPTION, e.getMessage(), e);
                }
            } else if (statusNumber == PERMISSION_DENIED) {
                throw new NfcException(NfcException.PERMISSION_DENIED, "Permission denied");
            } else {
                throw new NfcException(NfcException.UNKNOWN_STATUS_CODE, "Unknown status code: " + String.format("%02X", statusNumber & 0xFF));
            }
        }

        throw new NfcException(NfcException.INVALID_RESPONSE, "Invalid response");
    }

    /**
     * Builds a five-byte wrapped native command: class byte, the given opcode, two zero parameters
     * and a zero length byte, with no data field.
     */
    private static byte[] buildCommand(byte ins) {
        return new byte[] {
                (byte) 0x90,            // N_CLA, native class code
                ins,                    // INS (Operation code)
                (byte) 0x00,            // P1 (parameter)
                (byte) 0x00,            // P2 (parameter)
                (byte) 0x00            // max response length (0 = unlimited)
        };
    }

    /**
     * Fallback identification from the NfcA SAK byte; a SAK outside the listed set, or a tag
     * without NfcA, is logged and reported as "Unknown".
     */
    private String getNfcAType(Tag tag) {
        NfcA nfcA = NfcA.get(tag);
        if (nfcA == null)
        {
            log.logWarning(TAG, "Tried to read NfcA off card with IsoDep tech, but it wasn't supported. List of supported technologies: " + Joiner.on(",").join(tag.getTechList()));
            return "Unknown";
        }
        else
        {
            // Identification by the SAK value
            switch (nfcA.getSak())
            {
                case 0x0008:
                case 0x0018:
                case 0x0010:
                case 0x0011:
                case 0x0020:
                    return "MIFARE Plus";
                default:
                    log.logWarning(TAG, "Unknown card - Sak: " + nfcA.getSak());
                    return "Unknown";
            }
        }
    }
}
