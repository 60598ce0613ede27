/*
 * Declares storage for GeoAreaLocation entries: reading all of them, those for a latitude and
 * longitude, or those of a type, saving raw string rows, and checking whether any exist.
 */
package jp.evvetro.android.obfuscated.repository;

import android.content.Context;

import java.util.List;

import jp.evvetro.android.obfuscated.model.GeoAreaLocation;

public interface BeaconEntryStore {
    List<GeoAreaLocation> getAllEntries(Context context);

    List<GeoAreaLocation> getEntriesNear(Context context, double lat, double lng);

    List<GeoAreaLocation> getEntriesByType(Context context, int type);

    boolean saveEntries(Context context, List<List<String>> data);

    boolean hasEntries(Context context);
}
