/*
 * Watches an EditText and passes newly inserted text to the shared EmojiProcessor; only
 * onTextChanged does any work. Depending on the processor's mode, it either processes the changed
 * range at once or attaches an EmojiSpanHandler that is created on first use. reprocessEmoji
 * reprocesses a whole field.
 */
package app.ota;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

public final class SpellCheckTextWatcher implements TextWatcher {
    public final EditText editText;
    /**
     * Starts true; while false, every change is ignored.
     */
    public boolean enabled;
    public EmojiSpanHandler spanHandler;

    public SpellCheckTextWatcher(EditText editText) {
        this.editText = editText;
        this.enabled = true;
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // The method returns early in layout-editor preview, when disabled, when EmojiCompat is
        // not configured, when more characters are removed than added, or when the text is not
        // Spannable.
        if (this.editText.isInEditMode() || !this.enabled || !EmojiCompat.isConfigured() || before > count || !(charSequence instanceof Spannable)) {
            return;
        }
        int mode = EmojiProcessor.getInstance().getMode();
        if (mode != 0) {
            if (mode == 1) {
                // Only the inserted range is processed. For example, pasting 3 characters at index
                // 5 processes 5 to 8.
                EmojiProcessor.getInstance().process((Spannable) charSequence, start, count + start);
                return;
            } else if (mode != 3) {
                return;
            }
        }
        EmojiProcessor emojiProcessor = EmojiProcessor.getInstance();
        // The handler is created once per watcher and reused afterwards.
        if (this.spanHandler == null) {
            this.spanHandler = new EmojiSpanHandler(this.editText);
        }
        emojiProcessor.attach(this.spanHandler);
    }

    // Reprocesses the whole text and restores the selection.
    public static void reprocessEmoji(EditText editText, int emojiCompatMode) {
        // Only mode 1 and fields attached to a window are reprocessed; a null editable is
        // processed with length 0.
        if (emojiCompatMode == 1 && editText != null && editText.isAttachedToWindow()) {
            Editable text = editText.getEditableText();
            int selectionStart = Selection.getSelectionStart(text);
            int selectionEnd = Selection.getSelectionEnd(text);
            EmojiProcessor emojiProcessor = EmojiProcessor.getInstance();
            int length = 0;
            if (text != null) {
                length = text.length();
            }
            emojiProcessor.process(text, 0, length);
            // A negative position means no selection. Both ends are restored when valid, otherwise
            // whichever single end is valid.
            if (selectionStart >= 0 && selectionEnd >= 0) {
                Selection.setSelection(text, selectionStart, selectionEnd);
            } else if (selectionStart >= 0) {
                Selection.setSelection(text, selectionStart);
            } else if (selectionEnd >= 0) {
                Selection.setSelection(text, selectionEnd);
            }
        }
    }
}
