// Part of the local server stand-in (see LocalServer): a minimal JSON reader and writer, so that the
// server needs nothing beyond the JDK. Objects read as LinkedHashMap (key order kept), arrays as
// ArrayList, whole numbers as Long, other numbers as Double.
package localserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes JSON by recursive descent over one string with a shared cursor, pos. value
 * looks at the first non-space character and hands off to object, array or string; otherwise it
 * matches true, false or null, and failing that it scans a number. write recurses over maps, lists
 * and strings, and appends any other value as its string form.
 */
final class Json {
    private final String text;
    private int pos;

    private Json(String text) {
        this.text = text;
    }

    /** Reads one JSON value; malformed text throws IllegalArgumentException. */
    static Object parse(String text) {
        Json json = new Json(text);
        try {
            Object value = json.value();
            if (json.skipSpace() == 0) {
                return value;
            }
        } catch (RuntimeException e) {
            // an overrun or a bad number: reported below as malformed text
        }
        throw new IllegalArgumentException("malformed JSON near offset " + json.pos);
    }

    static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(value, out);
        return out.toString();
    }

    private Object value() {
        char c = skipSpace();
        if (c == '{') {
            return object();
        } else if (c == '[') {
            return array();
        } else if (c == '"') {
            return string();
        }
        for (Object literal : new Object[] {Boolean.TRUE, Boolean.FALSE, null}) {
            String word = String.valueOf(literal);
            if (text.startsWith(word, pos)) {
                pos += word.length();
                return literal;
            }
        }
        int start = pos;
        while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
            pos++;
        }
        String number = text.substring(start, pos);
        // Unlike standard JSON, which sets no size limit, a whole number beyond the Long range
        // makes Long.valueOf throw, so parse reports the text as malformed. For example, -5 reads
        // as Long, while 1.5 and 1e3 read as Double.
        return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : Double.valueOf(number);
    }

    private Map<String, Object> object() {
        Map<String, Object> map = new LinkedHashMap<>();
        pos++;
        if (skipSpace() == '}') {
            pos++;
            return map;
        }
        while (true) {
            if (skipSpace() != '"') {
                throw new IllegalArgumentException();
            }
            String key = string();
            if (skipSpace() != ':') {
                throw new IllegalArgumentException();
            }
            pos++;
            map.put(key, value());
            char c = skipSpace();
            pos++;
            if (c == '}') {
                return map;
            } else if (c != ',') {
                throw new IllegalArgumentException();
            }
        }
    }

    private List<Object> array() {
        List<Object> list = new ArrayList<>();
        pos++;
        if (skipSpace() == ']') {
            pos++;
            return list;
        }
        while (true) {
            list.add(value());
            char c = skipSpace();
            pos++;
            if (c == ']') {
                return list;
            } else if (c != ',') {
                throw new IllegalArgumentException();
            }
        }
    }

    private String string() {
        StringBuilder out = new StringBuilder();
        pos++;
        while (true) {
            char c = text.charAt(pos++);
            if (c == '"') {
                return out.toString();
            } else if (c != '\\') {
                out.append(c);
                continue;
            }
            char escaped = text.charAt(pos++);
            int index = "bfnrt".indexOf(escaped);
            if (index >= 0) {
                out.append("\b\f\n\r\t".charAt(index));
            } else if (escaped == 'u') {
                out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                pos += 4;
            } else {
                out.append(escaped);
            }
        }
    }

    /** Skips white space; returns the next character, or 0 at the end of the text. */
    private char skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        return pos < text.length() ? text.charAt(pos) : 0;
    }

    private static void write(Object value, StringBuilder out) {
        if (value instanceof Map) {
            out.append('{');
            String separator = "";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(separator);
                write(String.valueOf(entry.getKey()), out);
                out.append(':');
                write(entry.getValue(), out);
                separator = ",";
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            String separator = "";
            for (Object item : (List<?>) value) {
                out.append(separator);
                write(item, out);
                separator = ",";
            }
            out.append(']');
        } else if (value instanceof String) {
            out.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        } else {
            out.append(value);
        }
    }
}
