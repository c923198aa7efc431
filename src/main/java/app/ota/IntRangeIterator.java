/*
 * Read-only iterator over an int progression from first toward last in fixed steps, yielding boxed
 * Integers and rejecting remove.
 */
package app.ota;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntRangeIterator implements Iterator, RangeMarker {
    public final int step;
    public final int end;
    public boolean hasMore;
    public int nextValue;

    public IntRangeIterator(int first, int last, int step) {
        this.step = step;
        this.end = last;
        boolean notEmpty = true;
        // The range is empty when a positive step starts above last, or a zero or negative step
        // starts below it; (5, 1, 1) is empty, while (1, 3, 1) yields 1, 2, 3.
        if (step > 0 ? first > last : first < last) {
            notEmpty = false;
        }
        this.hasMore = notEmpty;
        // For an empty range nextValue is set to last, so the first next() call sees value == end
        // with hasMore false and throws.
        this.nextValue = !notEmpty ? last : first;
    }

    @Override
    public final boolean hasNext() {
        return this.hasMore;
    }

    @Override
    public final Object next() {
        int value = this.nextValue;
        // Termination depends on nextValue landing exactly on end, so last must be reachable from
        // first in whole steps.
        if (value == this.end) {
            if (!this.hasMore) {
                throw new NoSuchElementException();
            }
            this.hasMore = false;
        } else {
            this.nextValue = this.step + value;
        }
        return Integer.valueOf(value);
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
