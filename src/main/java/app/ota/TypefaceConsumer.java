package app.ota;

import android.graphics.Typeface;

// Receives a typeface once it has loaded.
public interface TypefaceConsumer {
    void onTypefaceReady(Typeface typeface);
}
