package jp.evvetro.android.obfuscated.session;

/**
 * What a scan did to a session.
 */
public enum TransitionType {
    /**
     * Declaration order fixes ordinal() and values(); reordering changes both.
     */
    ARRIVE,
    SIGHT,
    DEPART
}
