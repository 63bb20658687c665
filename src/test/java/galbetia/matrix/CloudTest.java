/*
 * Starts one CloudStandIn per test class on a free port and points the router, region router and
 * gateway system properties at it before any test runs, then re-initialises the SDK before each
 * test with fixed token lifetimes. await turns a callback-style SDK call into a blocking one by
 * running the Robolectric main looper while it polls a queue for the outcome. failure and signUp
 * build on await, and newPhone hands out account numbers that do not repeat across every subclass
 * run in the same JVM.
 */
package galbetia.matrix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import galbetia.matrix.app.AccountManager;
import galbetia.matrix.app.Matrix;
import galbetia.matrix.model.User;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudStandIn;

/** Runs its subclasses' tests against a cloud stand-in of their own, the SDK pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudTest {
    /**
     * LinkedBlockingQueue rejects null elements, so a null success result is queued as this marker
     * and turned back into null by await.
     */
    private static final Object NULL = new Object();
    /**
     * Static and never reset, so numbers from newPhone stay distinct across all subclasses sharing
     * the JVM, even though each class gets a new cloud.
     */
    private static int accounts;
    protected static CloudStandIn cloud;

    @BeforeClass
    public static void startCloud() throws IOException {
        cloud = new CloudStandIn();
        // Port 0 lets the server pick a free port, so the URLs are read only after start and carry
        // that port.
        cloud.start(0);
        // These properties are set once per class, before any initSdk call of that class.
        System.setProperty("galbetia.router", cloud.baseUrl());
        System.setProperty("galbetia.region.router", cloud.baseUrl());
        System.setProperty("galbetia.gateway", cloud.gatewayUrl());
    }

    @AfterClass
    public static void stopCloud() throws IOException {
        cloud.shutdown();
    }

    @Before
    public void initSdk() {
        // Lifetimes are reset before every test (two hours for the access token, thirty days for
        // the refresh token), because a test may shorten them on the shared cloud.
        cloud.setTokenLifetime(TimeUnit.HOURS.toMillis(2), TimeUnit.DAYS.toMillis(30));
        Matrix.init(RuntimeEnvironment.getApplication(), "galbetia", 7L, 1, 2);
    }

    /** Makes the call with a callback and returns its result, or throws its error. */
    @SuppressWarnings("unchecked")
    public static <T> T await(Consumer<MatrixCallback> call) throws Exception {
        LinkedBlockingQueue<Object> outcome = new LinkedBlockingQueue<>();
        call.accept(new MatrixCallback<Object>() {
            @Override
            public void success(Object result) {
                outcome.add(result == null ? NULL : result);
            }

            @Override
            public void error(MatrixError error) {
                outcome.add(error);
            }
        });
        // Waits up to 10 s; each pass first idles the main looper so callbacks posted there can
        // run, then waits 5 ms for an outcome, rethrowing a MatrixError and mapping the NULL
        // marker back to null.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Object result = outcome.poll(5, TimeUnit.MILLISECONDS);
            if (result instanceof MatrixError) throw (MatrixError) result;
            if (result != null) return result == NULL ? null : (T) result;
        }
        throw new AssertionError("No answer within 10 s");
    }

    /** Makes the call and returns the error it must report. */
    protected static MatrixError failure(Consumer<MatrixCallback> call) throws Exception {
        try {
            Object result = await(call);
            fail("Succeeded with " + result);
        } catch (MatrixError expected) {
            return expected;
        }
        return null;
    }

    protected static String newPhone() {
        // The counter is zero-padded to four digits, so the third call returns "13800000003"; past
        // 9999 the padding no longer applies and the number gains a digit.
        return "1380000" + String.format("%04d", ++accounts);
    }

    /** Registers a new user with the verify code the cloud sent; the user stays signed in. */
    protected static User signUp(String phone) throws Exception {
        // This local name hides the static counter field only inside this method.
        AccountManager accounts = Matrix.accountManager();
        await(cb -> accounts.requireVerifyCode(phone, 1, cb));
        // The verify code is read from the cloud only after requireVerifyCode has completed, so
        // the two awaits must stay in this order.
        return await(cb -> accounts.register(phone, null, "secret", cloud.lastVerifyCode(phone), "Ann", cb));
    }
}
