/*
 * Long-press listener that returns MainActivity.isNotEditTextHitTest for the pressed view, which
 * decides whether the long press is consumed.
 */
package app.ota;

import android.view.View;

import app.rast.shell.MainActivity;

public final class LongClickForwarder implements View.OnLongClickListener {
    @Override
    public final boolean onLongClick(View v) {
        return MainActivity.isNotEditTextHitTest(v);
    }
}
