package app.ota;

import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

// Once EmojiCompat has loaded, processes the whole text of its EditText.
public final class EmojiSpanHandler extends EmojiCompat.InitCallback {
    public final EditText editText;

    public EmojiSpanHandler(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void onInitialized() {
        SpellCheckTextWatcher.reprocessEmoji(editText, 1);
    }
}
