/*
 * The short-named callback holder that CallbackRunner and DispatchRunnable call into, written for
 * this project (the activity library's own obfuscated class is not part of its API): c() runs its
 * first action, b() its second.
 */
package androidx.activity;

public final class a {
    public final Runnable first;
    public final Runnable second;

    public a(Runnable first, Runnable second) {
        this.first = first;
        this.second = second;
    }

    public void b() {
        if (second != null) second.run();
    }

    public void c() {
        if (first != null) first.run();
    }
}
