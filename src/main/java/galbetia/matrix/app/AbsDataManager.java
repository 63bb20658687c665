/*
 * Records which topics a data manager has subscribed to on the shared socket manager, so the
 * subscriptions can be replayed after a reconnect. subscribe and unsubscribe update the local set
 * and then forward the call to Matrix.socketManager(). unsubscribeAllType picks the topics of one
 * type, or all of them for a null type, and unsubscribes each one. onConnected subscribes every
 * recorded topic again. Each method that touches the set is synchronized on the instance.
 */
package galbetia.matrix.app;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.subscription.Topic;

import java.util.HashSet;
import java.util.Set;

class AbsDataManager implements SocketManager.ConnectionListener {
    private Set<Topic> mTopics = new HashSet<>();

    AbsDataManager() {
        // Registration happens once per instance, in the constructor, so onConnected can replay
        // the set without any further setup.
        Matrix.socketManager().addConnectionListener(this);
    }

    protected synchronized void subscribe(Topic topic, MatrixCallback<Void> subscribeCallback) {
        this.mTopics.add(topic);
        Matrix.socketManager().subscribe(topic, subscribeCallback);
    }

    protected synchronized void unsubscribe(Topic topic, MatrixCallback<Void> unsubscribeCallback) {
        this.mTopics.remove(topic);
        Matrix.socketManager().unsubscribe(topic, unsubscribeCallback);
    }

    public synchronized void unsubscribeAll() {
        this.unsubscribeAllType(null);
    }

    protected synchronized void unsubscribeAllType(String type) {
        HashSet<Topic> unsubscribeTopics = new HashSet<>();
        if (type != null) {
            for (Topic topic : mTopics) {
                if (type.equals(topic.getType())) {
                    unsubscribeTopics.add(topic);
                }
            }
            // Matches are collected first and removed in a second loop, since removing from
            // mTopics while iterating it would throw ConcurrentModificationException.
            for (Topic topic : unsubscribeTopics) {
                mTopics.remove(topic);
            }
        } else{
            unsubscribeTopics.addAll(mTopics);
            mTopics.clear();
        }

        MatrixCallback<Void> callback = new MatrixCallback<Void>() {
            @Override
            public void error(MatrixError error) {}

            @Override
            public void success(Void result) {}
        };
        // unsubscribe removes the topic again, which now does nothing, and re-enters this object's
        // lock, which Java allows; each outcome is dropped by the empty callback.
        for (Topic topic : unsubscribeTopics) {
            this.unsubscribe(topic, callback);
        }
    }

    @Override
    public synchronized void onConnected() {
        // Re-subscribes everything after a reconnect, under the lock that subscribe and
        // unsubscribe take, since it runs on the socket's thread.
        for (Topic topic : mTopics) {
            Matrix.socketManager().subscribe(topic, new MatrixCallback<Void>() {
                @Override
                public void error(MatrixError error) {}

                @Override
                public void success(Void result) {}
            });
        }
    }

    @Override
    public void onDisconnected() {}
}
