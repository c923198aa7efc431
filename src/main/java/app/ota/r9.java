package app.ota;

import android.os.Handler;
import android.os.Looper;

import androidx.core.os.HandlerCompat;

public final class r9 {
    // An asynchronous handler on the looper.
    public static Handler a(Looper looper) {
        return HandlerCompat.createAsync(looper);
    }
}
