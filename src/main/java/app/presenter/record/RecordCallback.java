package app.presenter.record;

/**
 * Callback that receives one result of type T.
 */
public interface RecordCallback<T> {
    void onResult(T t);
}
