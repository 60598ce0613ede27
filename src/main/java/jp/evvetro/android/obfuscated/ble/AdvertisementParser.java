package jp.evvetro.android.obfuscated.ble;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.model.WifiData;

/**
 * Reads the beacon advertisements that a scan delivers.
 * <p>
 * iBeacon: bytes 9..24 UUID, 25..26 major, 27..28 minor (big-endian), after the header
 * 1A FF 4C 00 02 15 at 3..8.
 * <p>
 * PP beacon: 20 payload bytes at 11..30. Payload 0..7 is the beacon key (the list's beaconkey is
 * their lower-case hex). Payload 8..19 is the body, each byte XORed with byte (i % 8) of the
 * beacon's hashkey (16 hex digits). The decoded body holds the beacon date's 14 digits
 * (yyyyMMddHHmmss, two a byte, as hex shows them) at 0..6 and the battery level in percent at 7;
 * 8..11 are unused. A body whose date is not the stored beacon_date does not decode: the beacon
 * has been given a new date, which beaconauth tells.
 */
public final class AdvertisementParser {

    /**
     * [UUID (upper-case, hyphenated), major, minor] of an iBeacon frame; null for any other.
     */
    public static List<String> parseBeaconIds(byte[] scanRecord) {
        // Byte 3, the length byte, is not tested; only FF 4C 00 02 15 at 4..8 are. A record must
        // reach index 28, the last minor byte, so it needs at least 29 bytes.
        if (scanRecord == null || scanRecord.length < 29 || scanRecord[4] != (byte) 0xFF
                || scanRecord[5] != 0x4C || scanRecord[6] != 0x00 || scanRecord[7] != 0x02 || scanRecord[8] != 0x15) {
            return null;
        }
        // The 16 UUID bytes give 32 hex digits, which are then split 8-4-4-4-12.
        String hex = bytesToString(Arrays.copyOfRange(scanRecord, 9, 25)).toUpperCase(Locale.ENGLISH);
        String uuid = hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16)
                + "-" + hex.substring(16, 20) + "-" + hex.substring(20);
        // Masked before shifting so a high byte does not sign-extend; bytes 0x01 0x02 give 258.
        int major = (scanRecord[25] & 0xFF) << 8 | (scanRecord[26] & 0xFF);
        int minor = (scanRecord[27] & 0xFF) << 8 | (scanRecord[28] & 0xFF);
        return Arrays.asList(uuid, String.valueOf(major), String.valueOf(minor));
    }

    /**
     * A PP frame's beacon key.
     */
    public static String extractBeaconKey(byte[] scanRecord) {
        return bytesToString(Arrays.copyOfRange(scanRecord, 11, 19));
    }

    /**
     * A PP frame's body decoded with the stored hashkey (visibility); null when its date is not the
     * stored beacon_date (tagId).
     */
    public static byte[] decodePayload(Context context, byte[] scanRecord, WifiData data) {
        // Record bytes 19..30 are payload 8..19. The copy lets the XOR below leave scanRecord
        // unchanged.
        byte[] body = Arrays.copyOfRange(scanRecord, 19, 31);
        try {
            for (int i = 0; i < body.length; i++) {
                // The eight digit pairs repeat, so body byte 9 uses pair 1 (digits 2..3). A null,
                // short or non-hex hashkey throws here, and the result is null.
                body[i] ^= (byte) Integer.parseInt(data.visibility.substring(i % 8 * 2, i % 8 * 2 + 2), 16);
            }
        } catch (RuntimeException e) {
            EventTracker.reportError(context, ExceptionConverter.toException(e));
            return null;
        }
        String date = bytesToString(Arrays.copyOfRange(body, 0, 7));
        // Non-digits are stripped from tagId, so separators in the stored date do not stop a
        // match. A null tagId never decodes.
        return data.tagId != null && date.equals(data.tagId.replaceAll("\\D", "")) ? body : null;
    }

    /**
     * The battery level in percent of a decoded body.
     */
    public static int readBatteryLevel(byte[] payload) {
        // Masked so a level above 127 does not read as negative.
        return payload[7] & 0xFF;
    }

    /**
     * Lower-case hex of the bytes.
     */
    public static String bytesToString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Masked so negative bytes give two digits, e.g. -1 gives ff.
            hex.append(String.format(Locale.ENGLISH, "%02x", b & 0xFF));
        }
        return hex.toString();
    }
}
