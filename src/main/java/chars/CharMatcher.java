/*
 * One static predicate that the text helpers use to decide which chars count as whitespace when
 * trimming or testing for blankness.
 */
package chars;

/** Whitespace test for host names (Kotlin Char.isWhitespace()). */
public final class CharMatcher {
    private CharMatcher() {
    }

    /** True for a whitespace or space-separator char, which no DNS host may contain. */
    public static boolean matches(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }
}
