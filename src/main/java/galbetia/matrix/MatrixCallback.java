package galbetia.matrix;

/**
 * Receives the outcome of an asynchronous call: exactly one of success or error.
 */
public interface MatrixCallback<T> {
    void success(T result);

    /**
     * Called instead of success, never after it.
     */
    void error(MatrixError error);
}
