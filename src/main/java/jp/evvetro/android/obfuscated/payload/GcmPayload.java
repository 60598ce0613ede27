/*
 * Mutable holder for a label and an array of keys, set and read through plain accessors with no
 * checks; the array is stored and returned as given.
 */
package jp.evvetro.android.obfuscated.payload;

public final class GcmPayload {
    private String[] keys;
    private String label;

    public GcmPayload() {
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final void setKeys(String[] keys) {
        this.keys = keys;
    }

    public final String[] getKeys() {
        return this.keys;
    }

    public final String getLabel() {
        return this.label;
    }
}
