package app.ota;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

// A list popup that follows its anchor: LayoutListener re-shows it while the anchor is visible.
public final class PopupAdapter extends ListPopup {
    public final Rect anchorRect = new Rect();

    public PopupAdapter(Context context, View anchorView) {
        super(context, anchorView);
    }

    public void update() {
        if (isShowing()) show();
    }
}
