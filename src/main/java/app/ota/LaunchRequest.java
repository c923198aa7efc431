package app.ota;

// A shown popup window: modal ones are left alone by the layout listener, others follow their anchor.
public class LaunchRequest extends android.widget.ListPopupWindow {
    public boolean modal;

    public LaunchRequest(android.content.Context context) {
        super(context);
    }

    public void update() {
        if (isShowing()) show();
    }
}
