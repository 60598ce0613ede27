/*
 * Declares access to GeoAreaTag records by tag kind, along with saving raw string rows and
 * checking whether any tags exist.
 */
package jp.evvetro.android.obfuscated.repository;

import android.content.Context;

import java.util.List;

import jp.evvetro.android.obfuscated.model.GeoAreaTag;

public interface TagStore {
    List<GeoAreaTag> getTags(Context context, int tagKind);
    boolean saveTags(Context context, List<List<String>> data);
    boolean hasTags(Context context);
}
