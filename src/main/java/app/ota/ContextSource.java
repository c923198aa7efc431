/*
 * Carries the context that ContextReadyListener receives once the activity has one.
 */
package app.ota;

import android.content.Context;

public final class ContextSource {
    public final Context context;

    public ContextSource(Context context) {
        this.context = context;
    }
}
