package app.connect.callback;

/**
 * Marker
 */
public interface Marker {
}
