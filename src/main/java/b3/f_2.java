package b3;

import e1.e0_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A compiled regular expression (Kotlin Regex). */
public final class f_2 {
    /** The compiled java.util.regex pattern. */
    public final Pattern d;

    public f_2(String pattern) {
        this.d = Pattern.compile(pattern);
    }

    /** The int only selects this constructor; the pattern is compiled without options. */
    public f_2(int kind, String pattern) {
        this(pattern);
    }

    public f_2(String pattern, Set<g_2> options) {
        int flags = 0;
        for (g_2 option : options) {
            switch (option) {
                case IGNORE_CASE:
                    // As in Kotlin, ignoring case also covers non-ASCII letters.
                    flags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
                    break;
                case DOT_MATCHES_ALL:
                    flags |= Pattern.DOTALL;
                    break;
            }
        }
        this.d = Pattern.compile(pattern, flags);
    }

    /** containsMatchIn: true when the pattern matches somewhere in the input. */
    public boolean a(CharSequence input) {
        return this.d.matcher(input).find();
    }

    /** find: the first match in the input, or null when there is none. */
    public static e0_2 b(f_2 regex, CharSequence input) {
        Matcher matcher = regex.d.matcher(input);
        if (!matcher.find()) {
            return null;
        }
        List<String> groups = new ArrayList<>(matcher.groupCount() + 1);
        for (int i = 0; i <= matcher.groupCount(); i++) {
            String group = matcher.group(i);
            groups.add(group == null ? "" : group);
        }
        return new Match(Collections.unmodifiableList(groups));
    }

    private static final class Match implements e0_2 {
        private final List<String> groupValues;

        Match(List<String> groupValues) {
            this.groupValues = groupValues;
        }

        @Override
        public List<String> G() {
            return this.groupValues;
        }
    }
}
