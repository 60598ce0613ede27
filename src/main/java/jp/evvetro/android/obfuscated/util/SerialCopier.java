/*
 * Makes a deep copy of a Serializable object graph by writing it to an in-memory byte array and
 * reading it back as new objects. A null input returns null.
 */
package jp.evvetro.android.obfuscated.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class SerialCopier {

    public static Object deepCopy(Serializable obj)
            throws IOException, ClassNotFoundException {

        Object copiedObj = null;
        if (obj != null) {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // An object in the graph that is not serializable makes writeObject throw
            // NotSerializableException, which leaves the method as an IOException.
            new ObjectOutputStream(bout).writeObject(obj);
            ByteArrayInputStream bin = new ByteArrayInputStream(bout.toByteArray());
            copiedObj = new ObjectInputStream(bin).readObject();
        }

        return copiedObj;

    }

}
