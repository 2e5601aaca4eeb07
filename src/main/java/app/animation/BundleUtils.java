/*
 * Reads typed values from a Bundle or an Intent's extras with a fallback default, and writes
 * values through thin wrappers over putString, putInt, putBoolean and putExtra. Readers accept
 * numbers and flags that arrived as strings. Bundle readers parse a String entry directly, while
 * Intent readers first turn every extra into text through extraAsString and then parse it. The
 * read* methods wrap the value in a Result subclass whose found flag tells a stored value apart
 * from the default. Many methods are plain aliases of one another, so a change to one reader's
 * behaviour must be checked against its aliases.
 */
package app.animation;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

import model.Element;

/**
 * Reads and writes parameters in a Bundle or Intent, with defaults.
 * <br>The read methods and getValue also tell whether the key was in the Bundle (found/present).
 */
public class BundleUtils {

    /** A read value; found - the key was in the Bundle. */
    public static class Result {
        /**
         * Each reader fills only its own field: readString sets stringValue, readBoolean sets
         * booleanValue and readInt sets intValue. The other fields keep Java defaults (null,
         * false, 0).
         */
        public boolean found;
        public String stringValue;
        public boolean booleanValue;
        public int intValue;
    }

    /**
     * Adds no fields; readBoolean returns it, so its callers see only the Result fields.
     */
    public static class Value extends Result {
    }

    /** A read string: value is stringValue, present is found. */
    public static class BundleValue extends Value {
        public boolean present;
        public String value;
        /** same as value */
        public String text;
        /** same as intValue */
        public int number;
    }

    // ── Bundle ──────────────────────────────────────────────────────────

    public static String getString(Bundle bundle, String key, String def) {
        // The containsKey check returns def for a missing key without asking the Bundle; a key
        // holding another type still reaches getString.
        if (bundle == null || !bundle.containsKey(key)) return def;
        return bundle.getString(key, def);
    }

    public static int getInt(Bundle bundle, String key, int def) {
        if (bundle == null) return def;
        // bundle.get returns the raw object of any type, so a String entry is caught here before
        // the typed getInt, which would not parse text.
        Object v = bundle.get(key);
        // tab parameters carry numbers as strings too
        if (v instanceof String) {
            try {
                // trim allows padding, so " 42 " gives 42; "4x" or "" throws and gives def.
                return Integer.parseInt(((String) v).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        // Reached for an Integer entry, a missing key (v is null) or any other type; the last two
        // give def.
        return bundle.getInt(key, def);
    }

    public static boolean getBoolean(Bundle bundle, String key, boolean def) {
        if (bundle == null) return def;
        // A String entry goes through Boolean.parseBoolean, so only "true" in any letter case
        // gives true. Any other text, including "yes" or "1", gives false rather than def; a
        // missing key falls to getBoolean and gives def.
        Object v = bundle.get(key);
        // flags come as "true"/"false" strings too
        return (v instanceof String) ? Boolean.parseBoolean(((String) v).trim()) : bundle.getBoolean(key, def);
    }

    public static void putString(Bundle bundle, String key, String value) {
        bundle.putString(key, value);
    }

    public static void putBundleString(Bundle bundle, String key, String value) {
        bundle.putString(key, value);
    }

    public static void putInt(Bundle bundle, String key, int value) {
        bundle.putInt(key, value);
    }

    public static void putBoolean(Bundle bundle, String key, boolean value) {
        bundle.putBoolean(key, value);
    }

    /** Without the key: def, and present/found false. */
    public static BundleValue readString(Bundle bundle, String key, String def) {
        BundleValue v = new BundleValue();
        // found is computed once and copied into present and the value fields below, so these
        // aliases always agree.
        v.found = bundle != null && bundle.containsKey(key);
        v.present = v.found;
        // Even when found, the result can be def if the stored entry is not a String.
        v.value = v.found ? bundle.getString(key, def) : def;
        v.stringValue = v.value;
        v.text = v.value;
        return v;
    }

    public static BundleValue getValue(Bundle bundle, String key, String def) {
        return readString(bundle, key, def);
    }

    public static Value readBoolean(Bundle bundle, String key, boolean def) {
        Value v = new Value();
        v.found = bundle != null && bundle.containsKey(key);
        // A missing key yields def with no lookup; a found key goes through getBoolean and its
        // string parsing.
        v.booleanValue = v.found ? getBoolean(bundle, key, def) : def;
        return v;
    }

    public static BundleValue readInt(Bundle bundle, String key, int def) {
        BundleValue v = new BundleValue();
        v.found = bundle != null && bundle.containsKey(key);
        v.present = v.found;
        // As in getInt, an unparsable string still yields def while found stays true: "abc" gives
        // found true and intValue def.
        v.intValue = v.found ? getInt(bundle, key, def) : def;
        v.number = v.intValue;
        return v;
    }

    // ── Intent ──────────────────────────────────────────────────────────

    public static void putString(Intent intent, String key, String value) {
        intent.putExtra(key, value);
    }

    public static void putExtraString(Intent intent, String key, String value) {
        intent.putExtra(key, value);
    }

    public static void putStringExtra(Intent intent, String key, String value) {
        intent.putExtra(key, value);
    }

    public static void putIntentString(Intent intent, String key, String value) {
        intent.putExtra(key, value);
    }

    public static void putInt(Intent intent, String key, int value) {
        intent.putExtra(key, value);
    }

    public static void putIntExtra(Intent intent, String key, int value) {
        intent.putExtra(key, value);
    }

    public static void putIntentInt(Intent intent, String key, int value) {
        intent.putExtra(key, value);
    }

    public static void putBoolean(Intent intent, String key, boolean value) {
        intent.putExtra(key, value);
    }

    // ── Extras as strings ───────────────────────────────────────────────
    /** The extra as a string (strings, numbers, flags); null - no such extra. */
    private static String extraAsString(Bundle extras, String key) {
        // A missing extras Bundle or key gives null, and so does a key stored with a null value.
        if ((extras == null) || !extras.containsKey(key)) return null;
        Object v = extras.get(key);
        // String.valueOf gives the text form of any type: Integer 5 gives "5" and Boolean true
        // gives "true".
        return (v != null) ? String.valueOf(v) : null;
    }

    /** Copies the intent's extra key into map, as a string, when it is there. */
    public static void copyExtra(Intent intent, HashMap<String, String> map, String key) {
        copyFromBundle((intent != null) ? intent.getExtras() : null, map, key);
    }

    public static void copyFromIntent(Intent intent, HashMap<String, String> map, String key) {
        copyExtra(intent, map, key);
    }

    public static void copyFromBundle(Bundle bundle, HashMap<String, String> map, String key) {
        String v = extraAsString(bundle, key);
        // Only a present, non-null extra is written, so an existing map entry for key survives
        // when the extra is absent.
        if (v != null) map.put(key, v);
    }

    /** The bundle's content for the log: "{key=value, ...}". */
    public static String describe(Bundle bundle) {
        if (bundle == null) return "null";
        StringBuilder sb = new StringBuilder("{");
        for (String k : bundle.keySet()) {
            // The length test is true from the second entry on, since the builder then holds more
            // than "{". A bundle with a=1 and b=x gives "{a=1, b=x}" in keySet order, and an empty
            // one gives "{}".
            if (sb.length() > 1) sb.append(", ");
            sb.append(k).append('=').append(bundle.get(k));
        }
        return sb.append('}').toString();
    }

    public static String dump(Bundle bundle) {
        return describe(bundle);
    }

    public static String getIntentString(Intent intent, String key, String def) {
        return getStringExtra(intent, key, def);
    }

    public static String getStringExtra(Intent intent, String key, String def) {
        String v = extraAsString((intent != null) ? intent.getExtras() : null, key);
        return (v != null) ? v : def;
    }

    public static int getIntExtra(Intent intent, String key, int def) {
        // Going through the text form lets both an int extra and a numeric string parse: 12, "12"
        // and " 12 " all give 12.
        String v = getStringExtra(intent, key, null);
        if (v == null) return def;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static boolean getBooleanExtra(Intent intent, String key, boolean def) {
        String v = getStringExtra(intent, key, null);
        // An int extra 1 becomes "1" and parses to false, not def; only an extra whose text is
        // "true" in any case gives true.
        return (v != null) ? Boolean.parseBoolean(v.trim()) : def;
    }

    public static boolean getBoolean(Intent intent, String key, boolean def) {
        return getBooleanExtra(intent, key, def);
    }

    public static void putExtra(Intent intent, String key, String value) {
        intent.putExtra(key, value);
    }

    public static void putExtra(Intent intent, String key, int value) {
        intent.putExtra(key, value);
    }

    public static int getInt(Intent intent, String key, int def) {
        // Unlike getIntExtra, this reads only an int extra through Intent.getIntExtra, so a string
        // "12" gives def.
        return intent != null ? intent.getIntExtra(key, def) : def;
    }

    public static String getString(Intent intent, String key, String def) {
        // Only a String extra is returned; other types and missing keys fall to def.
        String v = intent != null ? intent.getStringExtra(key) : null;
        return v != null ? v : def;
    }

    public static void putBooleanExtra(Intent intent, String key, boolean value) {
        intent.putExtra(key, value);
    }

    /** Puts the element as a "type:id" reference. */
    public static void putExtra(Intent intent, String key, Element element) {
        // A null element writes an empty string rather than leaving the key out, so readers see
        // the key present with "" as its text.
        intent.putExtra(key, element != null ? Element.formatRef(element.getType(), element.getId()) : "");
    }
}
