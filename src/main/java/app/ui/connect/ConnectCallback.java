/*
 * Declares an empty interface in the connect package; it has no methods to implement.
 */
package app.ui.connect;

public interface ConnectCallback {}
