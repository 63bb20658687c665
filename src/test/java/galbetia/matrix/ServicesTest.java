/*
 * Exercises the product, firmware, warehouse, blob, feedback and weather services against the
 * cloud that CloudTest starts. boundDevice registers a device under a new physical id, signs up a
 * fresh user and binds the device, so each test that uses it starts with its own signed-in
 * account; the other tests sign up directly. Assertions check values the cloud returns, such as
 * the offered firmware version, and the error codes it reports for an unknown product or blob.
 */
package galbetia.matrix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import galbetia.matrix.app.BlobStoreManager;
import galbetia.matrix.app.DownloadBlob;
import galbetia.matrix.app.Matrix;
import galbetia.matrix.app.UploadBlob;
import galbetia.matrix.ext.FeedbackHelper;
import galbetia.matrix.ext.WeatherHelper;
import galbetia.matrix.model.DeviceInfo;
import galbetia.matrix.model.ProductInfo;
import galbetia.matrix.model.UpgradeRequest;
import galbetia.matrix.model.VersionQuery;
import galbetia.matrix.model.VersionResponse;

import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ServicesTest extends CloudTest {

    /**
     * Returns the id the cloud assigned, which later calls need.
     */
    private long boundDevice(String physicalDeviceId) throws Exception {
        long id = cloud.registerDevice("robot", physicalDeviceId, "aes");
        signUp(newPhone());
        await(cb -> Matrix.bindManager().bindDevice("robot", physicalDeviceId, null, cb));
        return id;
    }

    @Test
    public void listsProducts() throws Exception {
        boundDevice("pd-10");
        List<ProductInfo> products = await(cb -> Matrix.productManager().getAllProducts(cb));
        // Only the "robot" sub-domain is registered, so it is the first product listed.
        assertEquals("robot", products.get(0).sub_domain);
        assertEquals("galbetia", ((ProductInfo) await(cb -> Matrix.productManager().getProduct("robot", cb))).domain);
        // An unknown sub-domain is reported as error 3001.
        assertEquals(3001, failure(cb -> Matrix.productManager().getProduct("lamp", cb)).getErrorCode());
    }

    @Test
    public void upgradesFirmwareAndKeepsDeviceInfo() throws Exception {
        long id = boundDevice("pd-11");
        VersionQuery query = new VersionQuery("robot", VersionQuery.TYPE_MCU).setDeviceId(id);
        VersionResponse offer = await(cb -> Matrix.otaManager().checkVersion(query, cb));
        assertTrue(offer.hasUpgrade());
        assertEquals("1.1.0", offer.targetVersion);
        // Confirms the offered version, after which checkVersion reports it as current and the
        // warehouse record shows it too.
        await(cb -> Matrix.otaManager().confirmUpgrade(new UpgradeRequest("robot", id, "1.1.0", VersionQuery.TYPE_MCU), cb));
        assertEquals("1.1.0", ((VersionResponse) await(cb -> Matrix.otaManager().checkVersion(query, cb))).currentVersion);
        DeviceInfo info = await(cb -> Matrix.wareHouseManager().getDeviceInfo("robot", "pd-11", cb));
        assertEquals("1.1.0", info.devVersion);
        // parseActiveTime reads the activation time from the text sent by the cloud and must give
        // a positive value.
        assertTrue(info.parseActiveTime() > 0);
    }

    @Test
    public void storesBlobs() throws Exception {
        signUp(newPhone());
        BlobStoreManager blobs = Matrix.blobStoreManager();
        List<Integer> progress = Collections.synchronizedList(new ArrayList<>());
        // Collects progress percentages; its error method does nothing because the upload's own
        // callback reports failures.
        MatrixCallback<Integer> percent = new MatrixCallback<Integer>() {
            @Override
            public void success(Integer result) {
                progress.add(result);
            }

            @Override
            public void error(MatrixError error) {
            }
        };
        // 50000 bytes with only the last byte set, so a short or zero-filled download fails the
        // comparison.
        byte[] data = new byte[50000];
        data[49999] = 7;
        String url = await(cb -> blobs.uploadBlob(new UploadBlob("photos", "a.bin"), data, percent, cb));
        assertTrue(url.startsWith(cloud.baseUrl()));
        // The last progress value reported must be 100.
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        assertArrayEquals(data, await(cb -> blobs.downloadBlob(new DownloadBlob("photos", "a.bin"), cb)));
        // Both files sit in the app's cache directory, so no other path is needed.
        File in = new File(RuntimeEnvironment.getApplication().getCacheDir(), "in.txt");
        File out = new File(in.getParentFile(), "out.txt");
        Files.write(in.toPath(), "hello".getBytes());
        await(cb -> blobs.uploadFile(new UploadBlob("docs", "b.txt", UploadBlob.AccessType.PUBLIC), in, null, cb));
        await(cb -> blobs.downloadFile(new DownloadBlob("docs", "b.txt"), out, cb));
        assertEquals("hello", new String(Files.readAllBytes(out.toPath())));
        // Downloading a name that was never uploaded is reported as error 3901.
        assertEquals(3901, failure(cb -> blobs.downloadBlob(new DownloadBlob("docs", "none"), cb)).getErrorCode());
    }

    @Test
    public void takesFeedback() throws Exception {
        signUp(newPhone());
        await(cb -> FeedbackHelper.submitFeedback("robot", "bug", Collections.singletonMap("text", "noisy"), cb));
        File log = new File(RuntimeEnvironment.getApplication().getCacheDir(), "log.txt");
        Files.write(log.toPath(), "log".getBytes());
        String url = await(cb -> FeedbackHelper.uploadAttachment(log, null, cb));
        // The attachment URL returned contains "/feedback/".
        assertTrue(url.contains("/feedback/"));
    }

    @Test
    public void tellsTheWeather() throws Exception {
        signUp(newPhone());
        String current = await(cb -> WeatherHelper.getCurrent(WeatherHelper.TYPE_PM25, "oslo", cb));
        assertTrue(JsonParser.parseString(current).getAsJsonObject().has("pm25"));
        // Asking for 3 days gives an array of 3 entries; asking for 5 hours gives 5, and the last,
        // at index 4, must hold "aqi".
        String days = await(cb -> WeatherHelper.getHistory(WeatherHelper.TYPE_WEATHER, "oslo", 3, TimeUnit.DAYS, cb));
        assertEquals(3, JsonParser.parseString(days).getAsJsonArray().size());
        String hours = await(cb -> WeatherHelper.getHistory(WeatherHelper.TYPE_AQI, "oslo", 5, TimeUnit.HOURS, cb));
        assertTrue(JsonParser.parseString(hours).getAsJsonArray().get(4).getAsJsonObject().has("aqi"));
    }
}
