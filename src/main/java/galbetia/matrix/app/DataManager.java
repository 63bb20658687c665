package galbetia.matrix.app;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixReceiver;
import galbetia.matrix.subscription.Topic;
import galbetia.matrix.subscription.TopicData;

import java.util.ArrayList;
import java.util.List;

/**
 * The data manager class. It is responsible for subscription and unsubscription of data flow.
 */
public class DataManager extends AbsDataManager implements MatrixReceiver<TopicData> {
    /**
     * Every receiver gets each TopicData delivered as custom data, in registration order.
     */
    private List<MatrixReceiver<TopicData>> mDataReceivers = new ArrayList<>();

    /**
     * Package-private; construction hooks this manager up as the socket manager's custom-data
     * receiver.
     */
    DataManager() {
        Matrix.socketManager().setCustomDataReceiver(this);
    }

    /**
     * The subscription method.
     *
     * @param topic Subscription topic.
     * @param callback The callback for the result of the subscription.
     */
    @Override
    public void subscribe(Topic topic, MatrixCallback<Void> callback) {
        super.subscribe(topic, callback);
    }

    /**
     * The unsubscription method.
     *
     * @param topic Unsubscription topic.
     * @param callback The callback for the result of the unsubscription.
     */
    @Override
    public void unsubscribe(Topic topic, MatrixCallback<Void> callback) {
        super.unsubscribe(topic, callback);
    }

    /**
     * Register a receiver to receive the custom data.
     *
     * @param receiver The receiver that receives the custom data.
     */
    public void registerDataReceiver(MatrixReceiver<TopicData> receiver) {
        mDataReceivers.add(receiver);
    }

    /**
     * Unregister a receiver that receives the custom data.
     *
     * @param receiver The receiver that receives the custom data.
     */
    public void unregisterDataReceiver(MatrixReceiver<TopicData> receiver) {
        mDataReceivers.remove(receiver);
    }

    @Override
    public void onReceive(TopicData data){
        // Each item is passed unchanged to every receiver. Changing the list from within a
        // callback throws ConcurrentModificationException.
        for (MatrixReceiver<TopicData> receiver : mDataReceivers) {
            receiver.onReceive(data);
        }
    }

}
