/*
 * Drives one find and records what it reports. As the receiver, onReceive collects each device and
 * cancels the find once stopAfter devices have been reported. As the callback, success or error
 * releases the latch that await waits on, and error also keeps the MatrixError. start must come
 * before await; otherwise await fails the test when its time runs out.
 */
package galbetia.matrix.local;

import static org.junit.Assert.assertTrue;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.MatrixReceiver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Test helper: one find, the devices it reports, and how it ended; cancels after stopAfter. */
class FindRun implements MatrixReceiver<LocalDevice>, MatrixCallback<Void> {
    /**
     * ID has twelve hex digits and KEY sixteen characters; the device and the manager in the tests
     * share them.
     */
    static final String ID = "0000A1B2C3D4", KEY = "0123456789abcdef";
    /**
     * onReceive adds devices while the test thread reads them, so the list is a concurrent one.
     */
    final List<LocalDevice> found = new CopyOnWriteArrayList<>();
    private final CountDownLatch done = new CountDownLatch(1);
    private final int stopAfter;
    /**
     * Stays null unless the find ended through error().
     */
    volatile MatrixError error;
    AbleFind find;

    /** Every test class that finds devices calls this first (@BeforeClass): LAN on 127.0.0.1. */
    static void lan() {
        System.setProperty("galbetia.lan.broadcast", "127.0.0.1");
        // Domain 7 is the one the tests' devices use; a device in domain 99 is skipped.
        MatrixLocal.init(null, 7);
    }

    FindRun(int stopAfter) {
        this.stopAfter = stopAfter;
    }

    FindRun start(AbleFind find) {
        // find is assigned before execute, so a report that arrives during execute can already
        // call cancel.
        this.find = find;
        find.execute(this);
        return this;
    }

    FindRun await(long ms) throws InterruptedException {
        assertTrue("the find ends", done.await(ms, TimeUnit.MILLISECONDS));
        return this;
    }

    @Override
    public void onReceive(LocalDevice device) {
        found.add(device);
        // The test uses == rather than >=, so cancel is called once, at exactly stopAfter; any
        // later reports are still added.
        if (found.size() == stopAfter) find.cancel();
    }

    @Override
    public void success(Void data) {
        done.countDown();
    }

    @Override
    public void error(MatrixError e) {
        error = e;
        done.countDown();
    }
}
