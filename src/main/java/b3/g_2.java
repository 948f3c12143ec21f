package b3;

/** Options for b3.f_2 (Kotlin RegexOption). */
public enum g_2 {
    IGNORE_CASE,
    DOT_MATCHES_ALL
}
