/*
 * A listener interface that declares no methods, so implementing it requires nothing.
 */
package app.model;

public interface ModelListener {
}
