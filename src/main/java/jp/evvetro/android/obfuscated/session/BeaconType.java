/*
 * Maps each beacon kind to a fixed integer code and back, so stored records can hold the kind as a
 * number.
 */
package jp.evvetro.android.obfuscated.session;

public enum BeaconType {
    IBEACON(1),
    PPBEACON(2),
    GEOAREA(11),
    WIFI(21);

    private final int code;

    BeaconType(final int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }

    /**
     * Any code other than 1, 2, 11 or 21 gives null, so callers must check the result.
     */
    public static BeaconType fromCode(final int code) {
        BeaconType ret = null;
        switch (code) {
            case 1:
                ret = IBEACON;
                break;
            case 2:
                ret = PPBEACON;
                break;
            case 11:
                ret = GEOAREA;
                break;
            case 21:
                ret = WIFI;
                break;
        }
        return ret;
    }
}
