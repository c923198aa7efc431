package app.ota;

import androidx.emoji2.text.EmojiCompat;

/*
 * The app's emoji processing over androidx.emoji2's EmojiCompat. getInstance needs EmojiCompat
 * configured. getMode is EmojiCompat's load state: 0 loading, 1 succeeded, 2 failed, 3 default.
 */
public final class EmojiProcessor {
    public static EmojiProcessor instance;

    public final EmojiCompat compat;

    private EmojiProcessor(EmojiCompat compat) {
        this.compat = compat;
    }

    public static EmojiProcessor getInstance() {
        if (instance == null || instance.compat != EmojiCompat.get()) instance = new EmojiProcessor(EmojiCompat.get());
        return instance;
    }

    public int getMode() {
        return compat.getLoadState();
    }

    public CharSequence process(CharSequence text, int start, int end) {
        return compat.process(text, start, end);
    }

    // Reprocesses the handler's text once loading ends.
    public void attach(EmojiSpanHandler handler) {
        compat.registerInitCallback(handler);
    }
}
