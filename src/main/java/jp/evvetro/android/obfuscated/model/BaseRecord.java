package jp.evvetro.android.obfuscated.model;

import java.io.Serializable;

/**
 * The columns every stored record has: _id and the sync columns.
 */
public abstract class BaseRecord implements Serializable {

    public int id;
    public String created;
    public String modified;
    public int ngFlag;
    public String updateClass;
}
