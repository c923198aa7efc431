package app.ota;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

// A cascading menu: one ResultHolder per open level, the first one the root.
public final class MenuPopup {
    public final List<ResultHolder> items = new ArrayList<>();
    public View anchorView;

    public boolean isShowing() {
        return !items.isEmpty() && items.get(0).owner.isShowing();
    }

    public void dismiss() {
        for (ResultHolder holder : items) holder.owner.dismiss();
        items.clear();
    }
}
