/*
 * TransformationMethod wrapper that first applies an optional delegate transformation and then,
 * when EmojiProcessor's mode is 1, passes the whole resulting text through EmojiProcessor.process
 * over the range 0 to its length. Focus changes are only forwarded to the delegate.
 */
package app.ota;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

public final class EmojiTransformation implements TransformationMethod {
    public final TransformationMethod delegate;

    public EmojiTransformation(TransformationMethod transformationMethod) {
        this.delegate = transformationMethod;
    }

    @Override
    public final CharSequence getTransformation(CharSequence charSequence, View view) {
        // Edit mode, as in layout previews, returns the text untouched and skips the delegate too.
        if (view.isInEditMode()) {
            return charSequence;
        }
        TransformationMethod transformationMethod = this.delegate;
        if (transformationMethod != null) {
            // The delegate runs first, so its output is what EmojiProcessor processes; a null delegate passes
            // the text through as is.
            charSequence = transformationMethod.getTransformation(charSequence, view);
        }
        // Null text, or any status other than 1, returns the delegated text unchanged.
        if (charSequence != null && EmojiProcessor.getInstance().getMode() == 1) {
            return EmojiProcessor.getInstance().process(charSequence, 0, charSequence.length());
        }
        return charSequence;
    }

    @Override
    public final void onFocusChanged(View view, CharSequence charSequence, boolean focused, int direction, Rect previouslyFocusedRect) {
        TransformationMethod transformationMethod = this.delegate;
        if (transformationMethod != null) {
            transformationMethod.onFocusChanged(view, charSequence, focused, direction, previouslyFocusedRect);
        }
    }
}
