/*
 * Validates arguments by collecting the offending entries into a comma-separated message and
 * throwing IllegalArgumentException when that message is not empty. checkNoNulls first reports
 * null positions and then looks inside non-null entries for empty collections, maps and strings.
 * failIfNotEmpty is the only place that throws, and appendName adds the separators.
 */
package jp.evvetro.android.obfuscated.util;

import android.text.TextUtils;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Map;

public final class ParamValidator {

    public static void checkNoNulls(Object[] objs) throws IllegalArgumentException {
        try {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < objs.length; i++) {
                if (objs[i] == null) {
                    // Positions are counted from 1. For [a, null, b, null] the message is "No.2,
                    // No.4 Parameter is Null."
                    appendName("No." + (i + 1), sb);
                }
            }
            failIfNotEmpty(sb, " Parameter is Null.");
        } catch (IllegalArgumentException e) {
            throw e;
        }

        try {
            // Reached only when no entry is null, because the null check above throws first.
            ParamValidator.checkNoEmptyObjects(objs);
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    public static void checkNoEmptyStrings(Collection<String> strList) throws IllegalArgumentException {
        if (strList != null) {
            // The builder starts with the collection's class name, so it is never empty. The first
            // null or empty string therefore throws a message such as "java.util.ArrayList
            // Parameter is Empty." A null collection passes.
            StringBuilder sb = new StringBuilder(strList.getClass().getName());
            for (String s : strList) {
                if (TextUtils.isEmpty(s)) {
                    failIfNotEmpty(sb, " Parameter is Empty.");
                }
            }
        }
    }

    private static void checkNoEmptyObjects(Object[] objs) throws IllegalArgumentException {
        StringBuilder sb = new StringBuilder();

        for (Object obj : objs) {
            if (obj != null) {
                ParamValidator.appendEmptyContainers(obj, obj.getClass(), sb);
            }
        }

        ParamValidator.failIfNotEmpty(sb, " Parameter is Empty.");
    }

    private static void appendEmptyContainers(Object obj, Class<?> clazz, StringBuilder sb) {
        // Walks up the superclass chain and checks an entry only when AbstractCollection,
        // AbstractMap or String is among its ancestors. An ArrayList is checked through
        // AbstractList, and a HashMap through AbstractMap.
        while (!clazz.equals(Object.class)) {
            if (clazz.equals(AbstractCollection.class)) {
                Collection<?> collection = (Collection<?>)obj;
                if (collection.size() == 0) {
                    ParamValidator.appendName(obj.getClass().getName(), sb);
                }
            } else if (clazz.equals(AbstractMap.class)) {
                Map<?,?> map = (Map<?,?>)obj;
                if (map.size() == 0) {
                    ParamValidator.appendName(obj.getClass().getName(), sb);
                }
            } else if (clazz.equals(String.class)) {
                String str = (String) obj;
                if (str.length() == 0) {
                    ParamValidator.appendName(obj.getClass().getName(), sb);
                }
            }
            clazz = clazz.getSuperclass();
            if (clazz == null) {
                return;
            }
        }
    }

    private static void failIfNotEmpty(StringBuilder sb, String msg) {
        // An empty builder means nothing failed, and the method returns without throwing.
        if (sb.length() > 0) {
            sb.append(msg);
            throw new IllegalArgumentException(sb.toString());
        }
    }

    private static void appendName(String name, StringBuilder sb) {
        if (sb.length() > 0) {
            sb.append(", ");
        }
        sb.append(name);
    }

}
