/*
 * Callback contract for a NestedScrollView that receives scroll deltas, the unconsumed remainders,
 * the input type and a consumed array.
 */
package app.ota;

import androidx.core.widget.NestedScrollView;

public interface NestedScrollListener extends ScrollListenerBase {
    void onScrollChange(NestedScrollView scrollView, int dx, int dy, int dxUnconsumed, int dyUnconsumed, int type, int[] consumed);
}
