package jp.evvetro.android.obfuscated.config;

import java.util.HashMap;

/**
 * The app config file (app_config.json.gz) as read by AppConfigFetcher.
 */
public final class ServerConfig {

    private final HashMap<String, String> values;

    public ServerConfig(final HashMap<String, String> values) {
        this.values = values;
    }

    /** status_code, 0 if absent. */
    public int getStatus() {
        return toInt(values.get("status_code"));
    }

    /** created, null if absent. */
    public String getCreated() {
        return values.get("created");
    }

    /** geoarea_detect_limit, 0 if absent. */
    public int getGeoareaDetectLimit() {
        return toInt(values.get("geoarea_detect_limit"));
    }

    /** geoarea_polygon_enable, true if absent, as AppConfig's default. */
    public boolean isPolygonEnabled() {
        final String value = values.get("geoarea_polygon_enable");
        // Any value other than "true" (case ignored) reads as false.
        return value == null || Boolean.parseBoolean(value);
    }

    private static int toInt(final String value) {
        // A value that is not a number throws NumberFormatException instead of giving 0.
        return value == null ? 0 : Integer.parseInt(value);
    }
}
