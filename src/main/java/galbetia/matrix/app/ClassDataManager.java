package galbetia.matrix.app;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixReceiver;
import galbetia.matrix.subscription.ClassTopic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The class data manager class. It is responsible for subscribing or unsubscribing class data
 * flow.
 */
public class ClassDataManager extends AbsDataManager implements MatrixReceiver<ClassData> {

    /**
     * Receivers are called in registration order; a receiver added twice is called twice.
     */
    private List<ClassDataReceiver> mClassReceivers = new ArrayList<>();

    /**
     * Package-private; construction hooks this manager up as the socket manager's class-data
     * receiver.
     */
    ClassDataManager(){
        Matrix.socketManager().setClassDataReceiver(this);
    }
    /**
     * An interface defined to receive class data.
     */
    public interface ClassDataReceiver {

        /**
         * This method would be called when one piece of class data coming.
         *
         * @param className The name of custom class.
         * @param opType    The operating type of custom data.
         * @param data      The record data.
         */
        void onReceive(String className, int opType, String data);
    }
    /**
     * subscribe the custom class data flow
     * <p>Do not call this method again if the subscription is success
     *
     * @param className the name of class
     * @param params    the params of class needed by ensure unique, the params required by
     *                  the backend, the data would be subscribe only if the params are all
     *                  right
     */
    public void subscribe(String className, Map<String, Object> params, int opType,
                          MatrixCallback<Void> callback) {
        // The topic is built from all three values, so unsubscribe needs the same className,
        // params and opType to address the same flow.
        super.subscribe(ClassTopic.format(className, params, opType), callback);
    }

    /**
     * unsubscribe the custom class data flow
     *
     * @param className the class name
     * @param params    the params of class needed by ensure unique, the params required by
     *                  the backend, the data would be subscribe only if the params are all
     *                  right
     */
    public void unsubscribe(String className, Map<String, Object> params, int opType,
                            MatrixCallback<Void> callback) {
        super.unsubscribe(ClassTopic.format(className, params, opType), callback);
    }
    /**
     * Register a receiver to receive the custom class data.
     *
     * @param receiver The receiver that receives the custom class data.
     */
    public void registerDataReceiver(ClassDataReceiver receiver){
        mClassReceivers.add(receiver);
    }

    /**
     * Unregister a receiver that receives the custom class data.
     *
     * @param receiver The receiver to unregister.
     */
    public void unregisterDataReceiver(ClassDataReceiver receiver) {
        // Removes only the first matching entry.
        mClassReceivers.remove(receiver);
    }

    @Override
    public void onReceive(ClassData data) {
        // This loop walks a plain ArrayList, so registering or unregistering from inside onReceive
        // throws ConcurrentModificationException.
        for (ClassDataReceiver receiver : mClassReceivers) {
            receiver.onReceive(data.getClassName(), data.getOpType(), data.getData());
        }
    }
}
