package app.ota;

import android.content.Context;
import android.view.View;

// The popup window of a ContextPopup; a modal one is not moved with its anchor.
public final class PopupController extends ListPopup {
    public boolean modal;

    public PopupController(Context context, View anchorView) {
        super(context, anchorView);
    }

    public void update() {
        if (isShowing()) show();
    }
}
