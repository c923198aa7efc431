/*
 * Marker interface with no members.
 */
package app.ota;

public interface Tag {
}
