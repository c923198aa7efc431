/*
 * Pairs a popup controller with the view it belongs to; the showing state and dismissal both go
 * straight to the controller, and the anchor is only stored.
 */
package app.ota;

import android.view.View;

// A context menu popup over one PopupController.
public final class ContextPopup {
    public final PopupController popupController;
    public final View anchorView;

    public ContextPopup(PopupController popupController, View anchorView) {
        this.popupController = popupController;
        this.anchorView = anchorView;
    }

    public boolean isShowing() {
        return popupController.isShowing();
    }

    public void dismiss() {
        popupController.dismiss();
    }
}
