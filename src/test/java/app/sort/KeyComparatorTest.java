package app.sort;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import u2.l_2;

/** KeyComparator (L8) as NetworkTracker sorts with it: keys in priority order, null keys first. */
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
        String[] none = {null, "y"};
        List<String[]> sorted = j2.j_2.f0(Arrays.asList(wifiB, cell, wifiA, none),
                new KeyComparator(new l_2[]{field(0), field(1)}));
        assertEquals(Arrays.asList(none, cell, wifiA, wifiB), sorted);
        assertEquals(0, new KeyComparator(new l_2[0]).compare(wifiA, cell));
    }
}
