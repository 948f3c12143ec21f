/*
 * Checks KeyComparator sorting rows with key functions tried in order. The first key whose values
 * differ decides, and with no keys every pair compares equal.
 */
package app.sort;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kotlin.jvm.functions.Function1;

/** KeyComparator as NetworkTracker sorts with it: keys in priority order, the first that differs decides. */
@RunWith(RobolectricTestRunner.class)
public class KeyComparatorTest {
    /**
     * A key function that picks one column of a string-array row.
     */
    static Function1 field(final int index) {
        return new Function1() {
            @Override public Object invoke(Object row) { return ((String[]) row)[index]; }
        };
    }

    @Test
    public void ordersByTheFirstKeyThatDiffers() {
        String[] wifiB = {"wifi", "b"};
        String[] wifiA = {"wifi", "a"};
        String[] cell = {"cell", "z"};
        List<String[]> sorted = Arrays.asList(wifiB, cell, wifiA);
        sorted.sort(new KeyComparator(new Function1[]{field(0), field(1)}));
        // cell sorts first on key 0; the two wifi rows tie there, and key 1 puts "a" before "b".
        assertEquals(Arrays.asList(cell, wifiA, wifiB), sorted);
        // With an empty key array nothing can differ, so even rows that differ in every column
        // compare as 0.
        assertEquals(0, new KeyComparator(new Function1[0]).compare(wifiA, cell));
    }
}
