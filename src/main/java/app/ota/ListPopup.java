package app.ota;

import android.content.Context;
import android.view.View;
import android.widget.ListPopupWindow;

// A list popup shown below its anchor view.
public class ListPopup extends ListPopupWindow {
    public View anchorView;

    public ListPopup(Context context, View anchorView) {
        super(context);
        this.anchorView = anchorView;
        setAnchorView(anchorView);
    }
}
