/*
 * One Runnable type that carries several unrelated jobs, chosen by kind, each reading its own
 * target and payload types. Kind 0 downloads an APK update, checks its SHA-256 and signer, and
 * then re-posts itself as kind 1, which launches the package installer. Kinds 2 to 5 run a task
 * under a releasable lock, register a back-invoker observer, tear down a WebView once, and
 * schedule a delayed toast. Any other kind hands a Typeface to a consumer. All the branches share
 * one outer catch that rethrows failures unchanged.
 */
package app.ota;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedDispatcher;
import androidx.core.content.FileProvider;
import androidx.core.os.HandlerCompat;
import androidx.profileinstaller.ProfileInstallerInitializer;

import app.rast.shell.MainActivity;
import app.rast.shell.R;

import java.io.File;
import java.util.Iterator;
import java.util.Random;

public final class DispatchRunnable implements Runnable {
    /**
     * Selects the switch branch, and that branch fixes what target and payload must be cast to; a
     * mismatched pair fails with ClassCastException.
     */
    public final int kind;
    public final Object target;
    public final Object payload;

    public DispatchRunnable(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        try {
            Object payload = this.payload;
            Object target = this.target;
            switch (this.kind) {
                case 0:
                    ApkUpdater apkUpdater = (ApkUpdater) target;
                    ApkUpdateInfo apkUpdateInfo = (ApkUpdateInfo) payload;
                    try {
                        MainActivity mainActivity = apkUpdater.activity;
                        Handler handler = apkUpdater.handler;
                        // When the check reports blocked, nothing is downloaded; the failure toast
                        // is posted and the finally block still clears busy.
                        if (CharUtils.checkAllowed(mainActivity).blocked) {
                            handler.post(new ToastPost(apkUpdater, R.string.toast_apk_update_failed));
                        } else {
                            // mkdirs' result is ignored; if the directory can't be made, the later
                            // file operations fail and end on the failure toast.
                            File updateDir = new File(mainActivity.getCacheDir(), "apk_updates");
                            updateDir.mkdirs();
                            // Final and temp names both include the version, so downloads go to
                            // the .tmp file and only a completed, hash-matched file is ever
                            // renamed onto the final name.
                            File apkFile = new File(updateDir, "rast-update-" + apkUpdateInfo.versionCode + ".apk");
                            File tmpFile = new File(updateDir, "rast-update-" + apkUpdateInfo.versionCode + ".apk.tmp");
                            boolean isFile = apkFile.isFile();
                            String expectedHash = apkUpdateInfo.sha256;
                            // Reuse a cached APK whose hash matches; otherwise try each download URL in turn
                            boolean ready = isFile && RescueUtils.sha256HexOfFile(apkFile).equalsIgnoreCase(expectedHash);
                            // URLs are tried in list order; the loop stops at the first one whose
                            // download matches the expected hash and renames into place.
                            if (!ready) {
                                Iterator iterator = apkUpdateInfo.urls.iterator();
                                while (iterator.hasNext()) {
                                    // 41943040 equals 40 × 1024 × 1024 and is passed unchanged to
                                    // every attempt.
                                    if (OtaUpdater.downloadFile((String) iterator.next(), tmpFile, 41943040L)) {
                                        if (RescueUtils.sha256HexOfFile(tmpFile).equalsIgnoreCase(expectedHash)) {
                                            // The stale final file is removed first so that
                                            // renameTo can put the new download in its place.
                                            if (apkFile.exists()) {
                                                apkFile.delete();
                                            }
                                            if (tmpFile.renameTo(apkFile)) {
                                                ready = true;
                                                break;
                                            }
                                        }
                                        // The temp file is removed after a hash mismatch or a
                                        // failed rename, so the next URL starts from an empty
                                        // file.
                                        tmpFile.delete();
                                    }
                                }
                            }
                            if (!ready) {
                                handler.post(new ToastPost(apkUpdater, R.string.toast_apk_update_failed));
                            } else {
                                String signerDigest = apkUpdateInfo.signerDigest;
                                // A blank signer digest from the update info falls back to the
                                // value built from ActionBase.key and ActionBase.salt.
                                if (StringUtils.isBlank(signerDigest)) {
                                    signerDigest = RescueUtils.xorToString(ActionBase.key, ActionBase.salt);
                                }
                                if (!CharUtils.verifyApk(mainActivity, apkFile, signerDigest)) {
                                    // A rejected APK is deleted so that a later run can't reuse it
                                    // through the cached-hash shortcut.
                                    apkFile.delete();
                                    handler.post(new ToastPost(apkUpdater, R.string.toast_apk_verify_failed));
                                } else {
                                    // The authority is the package name plus ".fileprovider" and
                                    // must match a FileProvider declared under that authority.
                                    Uri uriForFile = FileProvider.getUriForFile(mainActivity, mainActivity.getPackageName() + ".fileprovider", apkFile);
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(uriForFile, "application/vnd.android.package-archive");
                                    // The read grant lets the installer read the content URI.
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // The launch is handed to the updater's handler as kind 1 and
                                    // is not started from the thread running this branch.
                                    handler.post(new DispatchRunnable(apkUpdater, 1, intent));
                                }
                            }
                        }
                    } catch (Exception e) {
                        apkUpdater.handler.post(new ToastPost(apkUpdater, R.string.toast_apk_update_failed));
                    } finally {
                        // Runs on every path, including the blocked case and exceptions, so busy
                        // is always cleared once this job ends.
                        apkUpdater.busy.set(false);
                    }
                    break;
                case 1:
                    ApkUpdater apkUpdater2 = (ApkUpdater) target;
                    Intent intent2 = (Intent) payload;
                    try {
                        apkUpdater2.activity.startActivity(intent2);
                        break;
                    } catch (Exception e) {
                        // If startActivity throws, for example because no app handles the intent,
                        // a short toast is shown on the activity.
                        Toast.makeText(apkUpdater2.activity, R.string.toast_apk_update_failed, Toast.LENGTH_SHORT).show();
                        break;
                    }
                case 2:
                    Runnable runnable = (Runnable) payload;
                    ReleasableLock releasableLock = (ReleasableLock) target;
                    // getClass() forces a NullPointerException for a null lock before the task
                    // runs, so a task never runs without a lock to release.
                    releasableLock.getClass();
                    try {
                        runnable.run();
                    } finally {
                        // The lock is released even when the task throws, and the exception still
                        // propagates.
                        releasableLock.release();
                    }
                    return;
                case 3:
                    BackInvokerObserver.addObserverForBackInvoker((LifecycleState) target, (OnBackPressedDispatcher) payload);
                    return;
                case 4:
                    WebView webView = (WebView) payload;
                    NavigationState navigationState = (NavigationState) target;
                    // The destroyed flag makes the teardown happen at most once for a given
                    // NavigationState, however many times this is posted.
                    if (!navigationState.destroyed) {
                        navigationState.destroyed = true;
                        try {
                            webView.stopLoading();
                            // A default WebViewClient replaces the current one before destroy,
                            // which detaches the previous client.
                            webView.setWebViewClient(new WebViewClient());
                            webView.destroy();
                        } catch (Exception e) {
                        }
                    }
                    return;
                case 5:
                    ((ProfileInstallerInitializer) target).getClass();
                    int sdkInt = Build.VERSION.SDK_INT;
                    Handler mainHandler = sdkInt >= Build.VERSION_CODES.P ? HandlerCompat.createAsync(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                    Random random = new Random();
                    // Math.max(1000, 1) is 1000, so jitter is 0 to 999 and the delay falls between
                    // 5000 and 5999 ms.
                    int jitter = random.nextInt(Math.max(1000, 1));
                    long delay = jitter + 5000;
                    mainHandler.postDelayed(new ToastAction((Context) payload, 1), delay);
                    return;
                default:
                    ((TypefaceConsumer) target).onTypefaceReady((Typeface) payload);
                    break;
            }
        } catch (Throwable throwable) {
            // run() can't declare checked exceptions, so sneakyThrow rethrows any Throwable as the
            // same object without wrapping it.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Generic erasure turns the cast to T into a no-op, so the throwable is thrown unchanged; the
     * RuntimeException return type only lets callers write throw, and the method never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
