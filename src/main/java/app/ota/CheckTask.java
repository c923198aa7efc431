package app.ota;

import org.json.JSONObject;

/*
 * The update check that OtaUpdater.startCheck queues on its worker: fetch the signed config from
 * the verified mirrors and apply it. A manual check that gets no config reports "error" with a
 * message for update-status. The checking flag is always cleared, and then onDone, if given, runs.
 */
public final class CheckTask implements Runnable {
    public final OtaUpdater updater;
    public final boolean manual;
    public final Runnable onDone;

    public CheckTask(OtaUpdater updater, boolean manual, Runnable onDone) {
        this.updater = updater;
        this.manual = manual;
        this.onDone = onDone;
    }

    @Override
    public void run() {
        try {
            JSONObject config = updater.fetchSignedConfig(updater.verifiedConfigMirrors(), ActionBase.configPubKeys());
            if (config != null) {
                updater.applyConfig(config);
            } else if (manual) {
                updater.status = "error";
                updater.statusDetail = "no verified update config could be fetched";
            }
        } catch (Exception e) {
            if (manual) {
                updater.status = "error";
                updater.statusDetail = String.valueOf(e.getMessage());
            }
        } finally {
            updater.checking.set(false);
            if (onDone != null) onDone.run();
        }
    }
}
