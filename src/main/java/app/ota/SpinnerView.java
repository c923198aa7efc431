package app.ota;

import android.content.Context;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.Spinner;

// A spinner whose dropdown popup is shown with its text direction and alignment once laid out.
public final class SpinnerView extends Spinner {
    public final ListPopupWindow internalPopup;
    public final DirectionHelper directionHelper = new DirectionHelper();

    public SpinnerView(Context context) {
        super(context);
        internalPopup = new ListPopupWindow(context);
    }

    public ListPopupWindow getInternalPopup() {
        return internalPopup;
    }

    public final class DirectionHelper {
        // Shows the dropdown under the spinner, its list in that text direction and alignment.
        public void apply(int textDirection, int textAlignment) {
            internalPopup.setAnchorView(SpinnerView.this);
            if (getAdapter() instanceof ListAdapter) internalPopup.setAdapter((ListAdapter) getAdapter());
            internalPopup.show();
            internalPopup.getListView().setTextDirection(textDirection);
            internalPopup.getListView().setTextAlignment(textAlignment);
        }
    }
}
