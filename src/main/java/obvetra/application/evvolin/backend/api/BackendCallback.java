package obvetra.application.evvolin.backend.api;

/**
 * Result callback of the *InBackground calls. Called on their worker thread with the data when the
 * call succeeded, or with the error otherwise.
 */
public interface BackendCallback<T> {
    void done(T data, BackendError e);
}
