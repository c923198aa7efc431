package app.ota;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

// Runs once the activity has a context; ContextSource carries that context.
public interface ContextReadyListener extends OnContextAvailableListener {
    void onReady(ContextSource source);

    @Override
    default void onContextAvailable(Context context) {
        onReady(new ContextSource(context));
    }
}
