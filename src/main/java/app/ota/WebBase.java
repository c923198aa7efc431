/*
 * Empty abstract class that extends ActionBase and adds no members.
 */
package app.ota;

public abstract class WebBase extends ActionBase {
}
