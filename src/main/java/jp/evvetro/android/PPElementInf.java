package jp.evvetro.android;

/**
 * A detected element (beacon, Wi-Fi spot or geo area) that a tag belongs to.
 */
public interface PPElementInf {

    /** The element's id. */
    String getId();

    /** The element's kind, e.g. "beacon". */
    String getKind();
}
