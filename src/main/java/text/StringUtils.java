/*
 * String helpers that take a CharSequence or String and return new values without changing their
 * input. All the whitespace tests go through CharMatcher, so trim and isBlank agree on what counts
 * as blank.
 */
package text;

import chars.CharMatcher;

import java.util.ArrayList;
import java.util.List;

/** Text helpers with Kotlin semantics (Kotlin StringsKt). Whitespace is Kotlin's isWhitespace (CharMatcher.matches). */
public final class StringUtils {
    private StringUtils() {
    }

    /** The text without leading and trailing whitespace. */
    public static CharSequence trim(CharSequence s) {
        int start = 0;
        // For empty text end is -1, so both loops are skipped and subSequence(0, 0) gives an empty
        // result.
        int end = s.length() - 1;
        while (start <= end && CharMatcher.matches(s.charAt(start))) {
            start++;
        }
        // end >= start stops the second loop from crossing the first. For "  ", the first loop
        // leaves start at 2, this loop never runs with end 1, and the result is empty.
        while (end >= start && CharMatcher.matches(s.charAt(end))) {
            end--;
        }
        return s.subSequence(start, end + 1);
    }

    /** True when the text is empty or only whitespace. */
    public static boolean isBlank(CharSequence s) {
        // Empty text has no char that could fail the test, so it counts as blank.
        for (int i = 0; i < s.length(); i++) {
            if (!CharMatcher.matches(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** True when other occurs in s, comparing chars without case when ignoreCase is set. */
    public static boolean containsText(CharSequence s, CharSequence other, boolean ignoreCase) {
        String text = s.toString();
        String part = other.toString();
        if (!ignoreCase) {
            return text.contains(part);
        }
        // Tries every start position that leaves room for the part. An empty part matches at i =
        // 0, so it is always found, even in empty text.
        for (int i = 0; i + part.length() <= text.length(); i++) {
            if (text.regionMatches(true, i, part, 0, part.length())) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsChar(CharSequence s, char c) {
        return indexOfChar(s, c) >= 0;
    }

    /** The first index of c, or -1. */
    public static int indexOfChar(CharSequence s, char c) {
        return s.toString().indexOf(c);
    }

    public static boolean endsWith(String s, String suffix, boolean ignoreCase) {
        if (!ignoreCase) {
            return s.endsWith(suffix);
        }
        // When suffix is longer than s the offset is negative, and regionMatches then returns
        // false.
        return s.regionMatches(true, s.length() - suffix.length(), suffix, 0, suffix.length());
    }

    /** Null-safe comparison without case: two nulls are equal, null and text are not. */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** The parts between any of the delimiters; empty parts are kept. */
    public static List<String> split(CharSequence s, char[] delimiters) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        // Each delimiter closes a part, so "a,,b" split on ',' gives a, an empty part and b.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            for (char delimiter : delimiters) {
                if (c == delimiter) {
                    parts.add(s.subSequence(start, i).toString());
                    start = i + 1;
                    break;
                }
            }
        }
        // The final add keeps the trailing part, so empty text gives one empty part and "a," gives
        // a and an empty part.
        parts.add(s.subSequence(start, s.length()).toString());
        return parts;
    }

    /** A base-10 long, or null when the text is not one. */
    public static Long toLongOrNull(String s) {
        try {
            // Null, blank text, surrounding spaces and values outside the long range all raise
            // NumberFormatException, so each one gives null.
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A base-10 int, or null when the text is not one. */
    public static Integer toIntOrNull(String s) {
        // As with longs: null, " 5" and values outside the int range all give null.
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
