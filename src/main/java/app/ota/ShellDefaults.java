/*
 * Abstract ShellBase extension that only adds the constant NONE, equal to 0.
 */
package app.ota;

public abstract class ShellDefaults extends ShellBase {
    public static final int NONE = 0;
}
