package jp.evvetro.android.obfuscated.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The remote stop flags of the token answer's "remote_stop", one bit each. -1 sets every bit.
 */
public enum StopFlags {
    PPSDK_STOP(1),
    BEACON_STOP(2),
    GEOAREA_STOP(4),
    WIFI_STOP(8),
    ERROR_LOG_STOP(16);

    private final int bit;

    StopFlags(final int bit) {
        this.bit = bit;
    }

    /**
     * One entry per flag: its name, and whether its bit is set in flags.
     */
    public static Map<String, Boolean> toStateMap(final int flags) {
        Map<String, Boolean> states = new HashMap<>();
        for (StopFlags flag : values()) {
            states.put(flag.name(), (flags & flag.bit) != 0);
        }
        return states;
    }
}
