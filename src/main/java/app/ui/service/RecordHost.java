package app.ui.service;

/**
 * a host
 */
public interface RecordHost<T> {}
