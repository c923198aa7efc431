/*
 * Runs MainActivity under Robolectric and prints either the error overlay's title and body or the
 * web view's URL, each prefixed "SCREEN: ".
 */
package app.rast.shell;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The README's start command: creates MainActivity as Android would and prints what its screen shows.
@RunWith(RobolectricTestRunner.class)
public class StartTry {
    @Test
    public void start() {
        // setup() takes the activity through create, start and resume, so the views and any
        // startup error overlay exist before the lookups below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View overlay = activity.findViewById(R.id.errorOverlay);
        // A visible overlay means startup reported an error, so its text is printed instead of the
        // page.
        if (overlay.getVisibility() == View.VISIBLE) {
            System.out.println("SCREEN: " + ((TextView) activity.findViewById(R.id.errorTitle)).getText());
            System.out.println("SCREEN: " + ((TextView) activity.findViewById(R.id.errorBody)).getText());
        } else {
            // A null webView prints "(no page)" instead of throwing.
            System.out.println("SCREEN: " + (activity.webView == null ? "(no page)" : activity.webView.getUrl()));
        }
    }
}
