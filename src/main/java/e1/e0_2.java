package e1;

import java.util.List;

/** One match of a regular expression (Kotlin MatchResult). */
public interface e0_2 {
    /** groupValues: the whole match, then each group ("" for a group that took no part). */
    List<String> G();
}
