/*
 * Abstract subclass of ActionBase that declares no members of its own.
 */
package app.ota;

public abstract class BaseAction extends ActionBase {
}
