/*
 * Reacts to each global layout pass by re-syncing or dismissing a spinner or popup held in target.
 * The integer passed first to the constructor decides how target is cast, so a mismatched pair
 * throws ClassCastException on the first layout. Only the spinner case unregisters itself, so it
 * runs once. The popup cases stay registered and run after every layout until removed elsewhere.
 */
package app.ota;

import android.view.View;
import android.view.ViewTreeObserver;

import java.util.Iterator;

// Global layout listener; the kind selects which spinner or popup the target is.
public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final Object target;
    /**
     * Selects the switch case.
     */
    public final int kind;

    public LayoutListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
    public final void onGlobalLayout() {
        switch (this.kind) {
            case 0:
                SpinnerView spinnerView = (SpinnerView) this.target;
                // Shows the spinner's dropdown, with its text direction and alignment, unless it is
                // already showing.
                if (!spinnerView.getInternalPopup().isShowing()) {
                    spinnerView.directionHelper.apply(spinnerView.getTextDirection(), spinnerView.getTextAlignment());
                }
                ViewTreeObserver viewTreeObserver = spinnerView.getViewTreeObserver();
                if (viewTreeObserver != null) {
                    // Removing the listener here makes case 0 run once. If the observer is null,
                    // it stays registered.
                    viewTreeObserver.removeOnGlobalLayoutListener(this);
                    return;
                }
                return;
            case 1:
                PopupAdapter popupAdapter = (PopupAdapter) this.target;
                View anchor = popupAdapter.anchorView;
                // getGlobalVisibleRect also writes the anchor's visible bounds into anchorRect. A
                // detached or fully clipped anchor dismisses the popup; otherwise it is re-shown
                // and repositioned.
                if (!anchor.isAttachedToWindow() || !anchor.getGlobalVisibleRect(popupAdapter.anchorRect)) {
                    popupAdapter.dismiss();
                    return;
                } else {
                    popupAdapter.show();
                    popupAdapter.update();
                    return;
                }
            case 2:
                MenuPopup menuPopup = (MenuPopup) this.target;
                // Nothing happens if the popup is hidden, has no items, or its first item's owner
                // is modal.
                if (!menuPopup.isShowing() || menuPopup.items.size() <= 0 || ((ResultHolder) menuPopup.items.get(0)).owner.modal) {
                    return;
                }
                View menuAnchor = menuPopup.anchorView;
                if (menuAnchor == null || !menuAnchor.isShown()) {
                    menuPopup.dismiss();
                    return;
                } else {
                    // Every item's owner is updated so that all of them follow the anchor's new
                    // layout.
                    Iterator it = menuPopup.items.iterator();
                    while (it.hasNext()) {
                        ((ResultHolder) it.next()).owner.update();
                    }
                    return;
                }
            default:
                ContextPopup contextPopup = (ContextPopup) this.target;
                if (contextPopup.isShowing()) {
                    PopupController popupController = contextPopup.popupController;
                    // Modal controllers are left untouched.
                    if (popupController.modal) {
                        return;
                    }
                    View contextAnchor = contextPopup.anchorView;
                    if (contextAnchor == null || !contextAnchor.isShown()) {
                        contextPopup.dismiss();
                        return;
                    } else {
                        popupController.update();
                        return;
                    }
                }
                return;
        }
    }
}
