/*
 * Immutable grouping of a LaunchRequest, a WebSession and an int of flags, all set once in the
 * constructor.
 */
package app.ota;

public final class ResultHolder {
    public final LaunchRequest owner;
    public final WebSession session;
    public final int flags;

    public ResultHolder(LaunchRequest launchRequest, WebSession webSession, int flags) {
        this.owner = launchRequest;
        this.session = webSession;
        this.flags = flags;
    }
}
