package ch.alredex.android.loader;

/**
 * What a loader hands back: either the result, or the exception that stopped it.
 */
public class AsyncTaskLoaderResult<T> {
    private final T result;
    private final Exception exception;

    public AsyncTaskLoaderResult(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public T getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }
}
