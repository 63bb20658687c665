package galbetia.matrix;

/**
 * Receives each item pushed to it, one call per item.
 */
public interface MatrixReceiver<T> {
    /**
     * For example, called once for each device that answers a find in LocalDeviceManager.
     */
    void onReceive(T data);
}
