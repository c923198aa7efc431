/*
 * Builds MainActivity under Robolectric without the explicit mount that ShellTest adds, to check
 * what a failed start check leaves on screen: the overlay visible with the tamper title and body,
 * no retry button, and no WebView created.
 */
package app.rast.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    // No trusted signing digest is present, so the start check fails and the tamper screen shows.
    @Test
    public void startShowsTamperScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorOverlay).getVisibility());
        assertEquals(activity.getString(R.string.error_title_tamper),
                ((TextView) activity.findViewById(R.id.errorTitle)).getText().toString());
        assertEquals(activity.getString(R.string.error_body_tamper),
                ((TextView) activity.findViewById(R.id.errorBody)).getText().toString());
        // The tamper screen offers no retry, and webView stays null.
        assertEquals(View.GONE, activity.findViewById(R.id.retryButton).getVisibility());
        assertNull(activity.webView);
    }
}
