package j2;

import java.util.Arrays;
import java.util.List;

/** Array helpers (Kotlin ArraysKt). */
public final class i_2 {
    private i_2() {
    }

    /**
     * joinToString: each byte goes through transform and the results are joined with separator.
     * The trailing int is the default-arguments mask (no prefix, postfix or limit), not an argument.
     */
    public static String V(byte[] array, CharSequence separator, u2.l_2 transform, int mask) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            Byte element = array[i];
            if (transform != null) {
                sb.append((CharSequence) transform.f(element));
            } else {
                sb.append(element);
            }
        }
        return sb.toString();
    }

    /** toList: a copy of the array as a list, sized as CollectionsKt's toList sizes it. */
    public static <T> List<T> W(T[] array) {
        return j_2.i0(Arrays.asList(array));
    }
}
