package galbetia.matrix.util;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;

/**
 * Takes a call's reply text and reports only its outcome to a Void callback.
 */
public class DelegateCallback implements MatrixCallback<String> {
    private final MatrixCallback<Void> delegate;

    public DelegateCallback(MatrixCallback<Void> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void success(String result) {
        // The reply text is discarded.
        delegate.success(null);
    }

    @Override
    public void error(MatrixError error) {
        delegate.error(error);
    }
}
