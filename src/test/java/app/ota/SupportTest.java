package app.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    @Test
    public void cam16RoundTripsAndMatchesPublishedRed() {
        for (int argb : new int[]{0xFFFF0000, 0xFF00FF00, 0xFF3366CC, 0xFF808080, 0xFFFFC107}) {
            assertEquals(Integer.toHexString(argb), Integer.toHexString(Cam16Color.fromRgb(argb).toRgb(zc.k)));
        }
        Cam16Color red = Cam16Color.fromRgb(0xFFFF0000);
        assertEquals(27.4, red.hue, 0.5);
        assertEquals(113.4, red.chroma, 1.0);
    }

    @Test
    public void intRangeIteratorYieldsAndStops() {
        List<Object> values = new ArrayList<>();
        IntRangeIterator it = new IntRangeIterator(1, 3, 1);
        while (it.hasNext()) values.add(it.next());
        assertEquals(List.of(1, 2, 3), values);
        IntRangeIterator empty = new IntRangeIterator(5, 1, 1);
        assertFalse(empty.hasNext());
        assertThrows(NoSuchElementException.class, empty::next);
    }
}
