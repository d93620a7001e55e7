// Part of the stand-in of the app's backend for tests and local runs: a small JSON reader and
// writer (objects as LinkedHashMap, arrays as ArrayList, whole numbers as Long, others as Double).
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
    /** A JSON object. */
    static final class Obj extends LinkedHashMap<String, Object> {
        Obj() { }

        Obj(Map<String, Object> m) { super(m); }
    }

    private final String s;
    private int i;

    private Json(String s) { this.s = s; }

    static Object parse(String text) {
        Json j = new Json(text);
        Object v = j.value();
        j.ws();
        if (j.i < j.s.length()) throw j.bad();
        return v;
    }

    private IllegalArgumentException bad() { return new IllegalArgumentException("bad JSON at " + i); }

    private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

    private char next() { if (i >= s.length()) throw bad(); return s.charAt(i++); }

    private Object value() {
        ws();
        if (i >= s.length()) throw bad();
        char c = s.charAt(i);
        if (c == '{' || c == '[') {
            boolean obj = c == '{';
            Obj m = new Obj();
            List<Object> l = new ArrayList<>();
            i++;
            ws();
            if (i < s.length() && s.charAt(i) == (obj ? '}' : ']')) { i++; return obj ? m : l; }
            do {
                if (obj) { ws(); String k = str(); ws(); if (next() != ':') throw bad(); m.put(k, value()); }
                else l.add(value());
                ws();
                c = next();
            } while (c == ',');
            if (c != (obj ? '}' : ']')) throw bad();
            return obj ? m : l;
        }
        if (c == '"') return str();
        for (String w : new String[] {"true", "false", "null"})
            if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : (Object) w.equals("true"); }
        int st = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String n = s.substring(st, i);
        if (n.isEmpty()) throw bad();
        // Unlike standard JSON, a leading plus sign and leading zeros are accepted here: "+1"
        // becomes the Double 1.0 and "01" the Long 1.
        return n.matches("-?\\d{1,18}") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
    }

    private String str() {
        if (next() != '"') throw bad();
        StringBuilder b = new StringBuilder();
        for (char c; (c = next()) != '"'; ) {
            // Unlike standard JSON, raw control characters such as a newline are kept as they are,
            // and an unknown escape such as \x gives its letter instead of an error.
            if (c != '\\') { b.append(c); continue; }
            c = next();
            if (c == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
            else b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
        }
        return b.toString();
    }

    static String write(Object v) { StringBuilder b = new StringBuilder(); write(b, v); return b.toString(); }

    private static void write(StringBuilder b, Object v) {
        if (v instanceof Map) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                b.append(sep);
                sep = ",";
                quote(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (v instanceof Collection) {
            b.append('[');
            String sep = "";
            for (Object o : (Collection<?>) v) { b.append(sep); sep = ","; write(b, o); }
            b.append(']');
        } else if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) b.append("null");
            else if (d == Math.rint(d) && Math.abs(d) < 1e15) b.append((long) d);
            else b.append(d);
        } else if (v instanceof CharSequence) quote(b, v.toString());
        else b.append(v);
    }

    private static void quote(StringBuilder b, String s) {
        b.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        b.append('"');
    }
}
