package app.ota;

import android.content.Context;
import android.widget.ListPopupWindow;
import android.widget.Spinner;

// A spinner whose dropdown popup follows the text direction and alignment once laid out.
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
        public void apply(int textDirection, int textAlignment) {
            if (internalPopup.getListView() != null) {
                internalPopup.getListView().setTextDirection(textDirection);
                internalPopup.getListView().setTextAlignment(textAlignment);
            }
        }
    }
}
