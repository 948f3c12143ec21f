package app.sort;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import u2.l_2;

/** KeyComparator (L8) as NetworkTracker sorts with it: keys in priority order, the first that differs decides. */
@RunWith(RobolectricTestRunner.class)
public class KeyComparatorTest {
    static l_2 field(final int index) {
        return new l_2() {
            @Override public Object f(Object row) { return ((String[]) row)[index]; }
        };
    }

    @Test
    public void ordersByTheFirstKeyThatDiffers() {
        String[] wifiB = {"wifi", "b"};
        String[] wifiA = {"wifi", "a"};
        String[] cell = {"cell", "z"};
        List<String[]> sorted = Arrays.asList(wifiB, cell, wifiA);
        sorted.sort(new KeyComparator(new l_2[]{field(0), field(1)}));
        assertEquals(Arrays.asList(cell, wifiA, wifiB), sorted);
        assertEquals(0, new KeyComparator(new l_2[0]).compare(wifiA, cell));
    }
}
