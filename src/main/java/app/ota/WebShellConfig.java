/*
 * Final BaseSettings subclass that adds no members.
 */
package app.ota;

public final class WebShellConfig extends BaseSettings {
}
