package galbetia.matrix.local;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixMessage;

import java.util.Map;

/**
 * SKELETON: the LAN work fills it in.
 */
public class LocalDeviceManager {
    public void updateDeviceToken(Map<String, String> tokens) {
    }

    public void sendDevice(String physicalDeviceId, MatrixMessage message, MatrixCallback<MatrixMessage> callback) {
        throw new UnsupportedOperationException("LAN not written yet");
    }
}
