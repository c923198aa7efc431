/*
 * When the ListPopup closes, it takes the layout listener off its anchor view's ViewTreeObserver
 * so the anchor stops calling it for a popup that is gone.
 */
package app.ota;

import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

public final class PopupDismissListener implements PopupWindow.OnDismissListener {
    public final LayoutListener layoutListener;
    public final ListPopup popup;

    public PopupDismissListener(ListPopup listPopup, LayoutListener layoutListener) {
        this.popup = listPopup;
        this.layoutListener = layoutListener;
    }

    @Override // android.widget.PopupWindow.OnDismissListener
    public final void onDismiss() {
        ViewTreeObserver viewTreeObserver = this.popup.anchorView.getViewTreeObserver();
        // The observer comes from the anchor at dismiss time; if it is null, there is nothing to
        // remove.
        if (viewTreeObserver != null) {
            viewTreeObserver.removeGlobalOnLayoutListener(this.layoutListener);
        }
    }
}
