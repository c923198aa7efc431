/*
 * Calls the component's build on each call and returns its result unchanged.
 */
package app.ota;

public final class Factories {
    public static Object create(HostComponent host) {
        return host.build();
    }
}
