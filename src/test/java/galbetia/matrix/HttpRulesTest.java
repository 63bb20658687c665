/*
 * Checks the SDK's HTTP conventions against a MockWebServer whose replies are queued by hand, one
 * per expected request, in arrival order. Before each test the router property points at that
 * server and the SDK is initialised; ack builds a reply in the form the SDK reads as success. The
 * tests check the signing headers on a signed-in call, how replies become a result or a
 * MatrixError, and that an unreachable server yields error 1999 wrapping an IOException.
 */
package galbetia.matrix;

import static galbetia.matrix.CloudTest.await;
import static galbetia.matrix.CloudTest.failure;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import galbetia.matrix.app.AccountManager;
import galbetia.matrix.app.Matrix;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How calls are signed and replies read, against replies made up here. */
@RunWith(RobolectricTestRunner.class)
public class HttpRulesTest {
    private final MockWebServer server = new MockWebServer();
    private final AccountManager accounts = Matrix.accountManager();

    @Before
    public void start() throws IOException {
        // Listens on loopback on a free port, and a fresh server is made for every test.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("galbetia.router", "http://127.0.0.1:" + server.getPort());
        // Init runs only after the router property names this server's port.
        Matrix.init(RuntimeEnvironment.getApplication(), "galbetia", 7L, 1, 2);
    }

    @After
    public void stop() throws IOException {
        server.shutdown();
    }

    /**
     * Both headers are needed: readsAcksAndErrors shows that the same ack with a JSON content type
     * fails with 1999.
     */
    private static MockResponse ack(String body) {
        return new MockResponse().setHeader("X-Zc-Msg-Name", "X-Zc-Ack")
                .setHeader("Content-Type", "application/x-zc-object").setBody(body);
    }

    @Test
    public void signsUserCallsWithTheAccessToken() throws Exception {
        String expire = "\"2099-01-01 00:00:00\"";
        // The login reply gives user id 5, access token "tok" and a refresh token, with expiry
        // times far in the future.
        server.enqueue(ack("{\"userId\":5,\"token\":\"tok\",\"tokenExpire\":" + expire
                + ",\"refreshToken\":\"ref\",\"refreshTokenExpire\":" + expire + "}"));
        server.enqueue(ack("{}"));
        await(cb -> accounts.login("ann", "pw", cb));
        await(cb -> accounts.changeNickName("Ann", cb));
        // Requests are taken in arrival order, so the first is the login, which carries no user
        // signature.
        assertNull(server.takeRequest().getHeader("X-Zc-User-Signature"));
        RecordedRequest call = server.takeRequest();
        assertEquals("/zc-account/v1/changeNickName", call.getPath());
        assertEquals("galbetia", call.getHeader("X-Zc-Major-Domain"));
        assertEquals("5", call.getHeader("X-Zc-User-Id"));
        assertEquals("300", call.getHeader("X-Zc-Timeout"));
        assertTrue(call.getHeader("X-Zc-Nonce").matches("[A-Za-z0-9]{16}"));
        // The timestamp is in seconds and must lie within a minute of the local clock.
        long timestamp = Long.parseLong(call.getHeader("X-Zc-Timestamp"));
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - timestamp) < 60);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("tok".getBytes("UTF-8"), "HmacSHA1"));
        // The signature is HMAC-SHA1 keyed with the access token over the timeout, timestamp and
        // nonce joined in that order, written as hex padded to 40 digits (160 bits).
        byte[] hmac = mac.doFinal(("300" + timestamp + call.getHeader("X-Zc-Nonce")).getBytes("UTF-8"));
        assertEquals(String.format("%040x", new BigInteger(1, hmac)), call.getHeader("X-Zc-User-Signature"));
    }

    @Test
    public void readsAcksAndErrors() throws Exception {
        server.enqueue(ack("{\"exist\":true}"));
        // A reply without the ack header is read as an error, giving its errorCode and message to
        // the MatrixError.
        server.enqueue(new MockResponse().setBody("{\"errorCode\":3001,\"error\":\"bad account\"}"));
        server.enqueue(ack("{\"exist\":true}").setHeader("Content-Type", "application/json"));
        assertTrue(await(cb -> accounts.checkAccountExist("ann", cb)));
        MatrixError refused = failure(cb -> accounts.checkAccountExist("ann", cb));
        assertEquals(3001, refused.getErrorCode());
        assertEquals("bad account", refused.getMessage());
        // The third reply has the ack header but a JSON content type and fails with 1999.
        assertEquals(1999, failure(cb -> accounts.checkAccountExist("ann", cb)).getErrorCode());
        // An error page (no ack, no JSON), from a service and from the region router
        server.enqueue(new MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>"));
        // The first 502 answers checkAccountExist; the second answers configGlobal once the region
        // router property also points at this server.
        server.enqueue(new MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>"));
        assertEquals(1999, failure(cb -> accounts.checkAccountExist("ann", cb)).getErrorCode());
        System.setProperty("galbetia.region.router", "http://127.0.0.1:" + server.getPort());
        assertEquals(1999, failure(cb -> Matrix.configGlobal("galbetia", 2, "NO", cb)).getErrorCode());
    }

    @Test
    public void reportsANetworkFailure() throws Exception {
        server.shutdown();
        MatrixError error = failure(cb -> accounts.checkAccountExist("ann", cb));
        assertEquals(1999, error.getErrorCode());
        // The network failure keeps the IOException as the MatrixError's cause.
        assertTrue(error.getCause() instanceof IOException);
    }
}
