package j2;

import collect.EmptyList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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

    /** toList: a copy of the array as a list. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> W(T[] array) {
        switch (array.length) {
            case 0:
                return (List<T>) EmptyList.INSTANCE;
            case 1:
                return Collections.singletonList(array[0]);
            default:
                return new ArrayList<>(Arrays.asList(array));
        }
    }
}
