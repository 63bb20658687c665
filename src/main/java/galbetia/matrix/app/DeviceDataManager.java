package galbetia.matrix.app;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.MatrixReceiver;
import galbetia.matrix.service.MatrixService;
import galbetia.matrix.service.ServiceApi;
import galbetia.matrix.service.StringRequest;
import galbetia.matrix.subscription.DeviceTopic;
import galbetia.matrix.subscription.TopicData;
import galbetia.matrix.util.GsonUtil;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The device data manager class. It is responsible for subscribing or unsubscribing property flow
 * and online status flow, receiving property record and invoking callback method once the property
 * or online status are reported by device or disconnected from server.
 *
 */
public class DeviceDataManager extends AbsDataManager implements MatrixReceiver<TopicData> {

    /**
     * Seconds sent as the fast-report timespan. The task repeats every third of it: 180 / 3 = 60
     * s.
     */
    private static final int FAST_REPORT_DURATION = 180;

    private final MatrixService deviceService;

    private List<PropertyReceiver> mPropertyReceivers = new ArrayList<>();
    private List<OnlineStatusListener> mOnlineStatusListeners = new ArrayList<>();

    private Handler mHandler;

    /**
     * Tasks compare by subDomain and device id only, so the set holds at most one entry per
     * device.
     */
    private HashSet<NotifyFastReportTask> mNotifyTasks = new HashSet<>();

    /**
     * Package-private; construction hooks this manager up as the socket manager's device-data
     * receiver.
     */
    DeviceDataManager() {
        Matrix.socketManager().setDeviceDataReceiver(this);
        deviceService = new MatrixService("zc-device-service", 1);
    }

    /**
     * Enable fast report of property record.
     *
     * @param subDomain The SubDomain string.
     * @param logicalId The ID of device.
     * @param interval  The interval of fast report in seconds.
     * @param callback  Callback for the result of fast report.
     */
    public void enableDeviceFastReport(String subDomain, long logicalId, int interval,
                                       MatrixCallback<Void> callback) {

        // The handler is created on first use and bound to the main looper, so every task run and
        // reschedule happens on the main thread.
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }

        // The task runs at once and then re-posts itself as described in run. A task already there
        // for this device stops and gives way to it, so that disable finds the one that runs.
        NotifyFastReportTask task = new NotifyFastReportTask(subDomain, logicalId, interval, callback);
        for (NotifyFastReportTask old : mNotifyTasks) {
            if (old.equals(task)) {
                old.stop();
            }
        }
        mNotifyTasks.remove(task);
        mNotifyTasks.add(task);
        mHandler.post(task);
    }

    /**
     * Disable fast report of property record.
     *
     * @param subDomain The SubDomain string.
     * @param logicalId The ID of device.
     * @param callback  Callback for the result of disabling fast report.
     */
    public void disableDeviceFastReport(String subDomain, long logicalId, MatrixCallback<Void> callback) {
        if (mHandler == null) {
            return;
        }
        NotifyFastReportTask removeTask = null;
        // Matches on subDomain and device id only. At most one entry can match because the set
        // uses the same equality.
        for (NotifyFastReportTask task : mNotifyTasks) {
            if (task.subDomain.equals(subDomain) && task.deviceId == logicalId) {
                task.stop();
                removeTask = task;
                break;
            }
        }
        if (removeTask != null) {
            mNotifyTasks.remove(removeTask);
        }
        // Reports success whether or not a task was found.
        callback.success(null);
    }

    /**
     * Disable all the fast reports.
     */
    public void disableAllDeviceFastReport() {
        if (mHandler == null) {
            return;
        }
        // The set is cleared after the loop so it is not modified while being iterated.
        for (NotifyFastReportTask task : mNotifyTasks) {
            task.stop();
        }
        mNotifyTasks.clear();
    }

    /**
     * Subscribe to the property flows of the device.
     *
     * @param subDomain The SubDomain string.
     * @param logicalId The ID of device.
     * @param callback  The callback for the result of subscription.
     */
    public void subscribeProperty(String subDomain, long logicalId, MatrixCallback<Void> callback) {
        subscribe(DeviceTopic.property(subDomain, logicalId), callback);
    }

    /**
     * Unsubscribe a property flow.
     *
     * @param subDomain The SubDomain string.
     * @param logicalId The ID of device.
     * @param callback  The callback for the result of unsubscription.
     */
    public void unsubscribeProperty(String subDomain, long logicalId, MatrixCallback<Void> callback) {
        unsubscribe(DeviceTopic.property(subDomain, logicalId), callback);
    }

    /**
     * Unsubscribe all the property flows from we have subscribed.
     */
    public void unsubscribeAllProperty() {
        // This is the same type string that onReceive dispatches on for property data.
        unsubscribeAllType("zc-property");
    }

    /**
     * Register a property receiver to receive property record.
     *
     * @param receiver The property receiver.
     */
    public void registerPropertyReceiver(PropertyReceiver receiver) {
        mPropertyReceivers.add(receiver);
    }

    /**
     * Unregister a property receiver.
     *
     * @param receiver The property receiver.
     */
    public void unregisterPropertyReceiver(PropertyReceiver receiver) {
        mPropertyReceivers.remove(receiver);
    }

    /**
     * Subscribe the online status of a device.
     *
     * <p>The online status are:
     * <ul>
     * <li>True: The device is online.</li>
     * <li>False: The device is offline.</li>
     * </ul>
     *
     * @param subDomain The SubDomain string.
     * @param logicalId The ID of device.
     * @param callback  The callback for the result of subscription.
     */
    public void subscribeOnlineStatus(String subDomain, long logicalId, MatrixCallback<Void> callback) {
        subscribe(DeviceTopic.status(subDomain, logicalId), callback);
    }

    /**
     * Unsubscribe the online status of a device.
     *
     * @param subDomain The SubDomain string.
     * @param logicalId The ID of device.
     * @param callback  The callback for the result of unsubscription.
     */
    public void unsubscribeOnlineStatus(String subDomain, long logicalId, MatrixCallback<Void> callback) {
        unsubscribe(DeviceTopic.status(subDomain, logicalId), callback);
    }

    /**
     * Unsubscribe all the online status flows from we have subscribed.
     */
    public void unsubscribeAllOnlineStatus() {
        unsubscribeAllType("zc-status");
    }

    /**
     * Register a online status listener.
     *
     * @param listener The online status listener.
     */
    public void registerOnlineStatusListener(OnlineStatusListener listener) {
        mOnlineStatusListeners.add(listener);
    }

    /**
     * Unregister a online status listener.
     *
     * @param listener The online status listener.
     */
    public void unregisterOnlineStatusListener(OnlineStatusListener listener) {
        mOnlineStatusListeners.remove(listener);
    }

    @Override
    public void onReceive(TopicData data) {
        // Types other than status and property are ignored. The topic key is parsed as a decimal
        // logical id, and a non-numeric key throws NumberFormatException.
        switch (data.getType()) {
            case "zc-status": {
                // The online flag is read from the "online" field of the value JSON.
                boolean online = GsonUtil.parseBoolean(data.getValue(), "online");
                for (OnlineStatusListener listener : mOnlineStatusListeners) {
                    listener.onStatusChanged(data.getSubDomain(), Long.valueOf(data.getKey()), online);
                }
                break;
            }
            case "zc-property": {
                for (PropertyReceiver receiver : mPropertyReceivers) {
                    receiver.onPropertyReceive(data.getSubDomain(), Long.valueOf(data.getKey()), data.getValue());
                }
                break;
            }
        }
    }

    /**
     * An interface defined to caught the property change.
     */
    public interface PropertyReceiver {

        /**
         * Receive the property change of a device.
         *
         * @param subDomain The SubDomain string.
         * @param logicalId The ID of device.
         * @param data      The property data.
         */
        void onPropertyReceive(String subDomain, long logicalId, String data);
    }

    /**
     * An interface defined to caught the online status change of a device.
     */
    public interface OnlineStatusListener {

        /**
         * The change of online status listener.
         *
         * @param subDomain The SubDomain string.
         * @param logicalId The ID for device.
         * @param online    The new online status .
         */
        void onStatusChanged(String subDomain, long logicalId, boolean online);
    }

    /**
     * Keeps one device's fast report alive by calling notifyFastReport repeatedly. The caller's
     * callback hears only the first result.
     */
    private class NotifyFastReportTask implements Runnable {

        private final String subDomain;
        private final long deviceId;
        private final int interval;
        private MatrixCallback<Void> callback;
        /**
         * Set when the task is disabled or replaced. A renewal still on its way then re-posts the
         * task, which stops at its next run.
         */
        private boolean stopped;

        public NotifyFastReportTask(String subDomain, long deviceId, int interval, MatrixCallback<Void> callback) {
            this.subDomain = subDomain;
            this.deviceId = deviceId;
            this.interval = interval;
            this.callback = callback;
        }

        /**
         * Cancels the pending post and every later run.
         */
        void stop() {
            mHandler.removeCallbacks(this);
            stopped = true;
        }

        @Override
        public void run() {
            if (stopped) {
                return;
            }
            Map<String, Object> params = new HashMap<>();
            params.put("logicalId", deviceId);
            params.put("interval", interval);
            // Each request asks for FAST_REPORT_DURATION seconds of fast report at the given
            // interval.
            params.put("timespan", FAST_REPORT_DURATION);

            StringRequest request = new StringRequest(new ServiceApi("notifyFastReport"), subDomain, params);
            deviceService.requestAsync(request, new MatrixCallback<String>() {
                @Override
                public void success(String result) {
                    // The callback is cleared after the first result, so later renewals are
                    // silent.
                    if (callback != null) {
                        callback.success(null);
                        callback = null;
                    }
                    if (mHandler != null) {
                        // Re-posts after 180 / 3 = 60 s, which is 60000 ms, as long as the handler
                        // exists.
                        mHandler.postDelayed(NotifyFastReportTask.this, TimeUnit.SECONDS.toMillis(FAST_REPORT_DURATION / 3));
                    }
                }

                @Override
                public void error(MatrixError e) {
                    // A failing first request is reported and not rescheduled. A failing renewal
                    // is retried after 60 s without notice.
                    if (callback != null) {
                        callback.error(e);
                        callback = null;
                    } else {
                        if (mHandler != null) {
                            mHandler.postDelayed(NotifyFastReportTask.this, TimeUnit.SECONDS.toMillis(FAST_REPORT_DURATION / 3));
                        }
                    }

                }
            });
        }

        /**
         * Equality ignores interval and callback, so the set entry can be found and removed by
         * subDomain and device id alone.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            NotifyFastReportTask that = (NotifyFastReportTask) o;

            if (deviceId != that.deviceId) return false;
            return subDomain.equals(that.subDomain);
        }

        @Override
        public int hashCode() {
            int result = subDomain.hashCode();
            // Folds the 64-bit id into 32 bits the way Long.hashCode does; for example, deviceId 5
            // contributes 5.
            result = 31 * result + (int) (deviceId ^ (deviceId >>> 32));
            return result;
        }
    }
}
