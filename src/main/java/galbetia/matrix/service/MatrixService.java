package galbetia.matrix.service;

import galbetia.matrix.MatrixCallback;

import java.util.Map;

/**
 * SKELETON: the SDK core work fills it in.
 */
public class MatrixService {
    public MatrixService(String name, int version) {
    }

    public void requestAsync(String apiName, Map<String, Object> params, MatrixCallback<String> callback) {
        throw new UnsupportedOperationException("SDK core not written yet");
    }
}
