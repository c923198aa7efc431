/*
 * SourceListener implementation that only keeps a BaseSettings reference and declares no
 * callbacks.
 */
package app.ota;

public final class SourceHolder implements SourceListener {
    public final BaseSettings source;

    public SourceHolder(BaseSettings baseSettings) {
        this.source = baseSettings;
    }
}
