/*
 * Calls the zc-warehouse service. getCloudPublicKey blocks on a request, reads pubKey from the
 * JSON reply and stores it in preferences under the key from getRegionDes. If the key is
 * non-empty, it also passes it to both the AP-mode and smart-mode network config managers.
 * getDeviceInfo sends physicalDeviceId asynchronously and converts the string reply into a
 * DeviceInfo with Gson before calling back.
 */
package galbetia.matrix.app;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.local.MatrixLocal;
import galbetia.matrix.model.DeviceInfo;
import galbetia.matrix.service.MatrixCore;
import galbetia.matrix.service.MatrixService;
import galbetia.matrix.service.ServiceApi;
import galbetia.matrix.service.StringRequest;
import galbetia.matrix.util.PreferencesUtils;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 设备厂商仓管理
 **/
public class WareHouseManager {
    private static final ServiceApi GETCLOUDPUBKEY = new ServiceApi("getCloudPubKey", ServiceApi.AccessType.USER_ACCESS_TOKEN, 1L);
    private static final ServiceApi GET_DEVICE_INFO = new ServiceApi("getDeviceInfo");

    private final MatrixService service;

    WareHouseManager() {
        this.service = new MatrixService("zc-warehouse", 1);
    }

    void getCloudPublicKey() throws MatrixError,JSONException {
        StringRequest getCloudPubKeyRequest = new StringRequest(GETCLOUDPUBKEY,new HashMap<>());
        // Blocks the calling thread until the reply arrives; a service failure propagates to the
        // caller as MatrixError.
        String response = service.request(getCloudPubKeyRequest);
        JSONObject jsonObject = new JSONObject(response);
        // org.json's get throws JSONException when pubKey is absent, and a non-string value fails
        // the cast.
        String pubKey = (String) jsonObject.get("pubKey");
        // The value is stored before the emptiness check, so an empty key still overwrites
        // whatever was saved before.
        PreferencesUtils.putString(Matrix.appContext, MatrixCore.sConfiguration.getRegionDes(), pubKey);
        if (!TextUtils.isEmpty(pubKey)) {
            MatrixLocal.apModeNetConfigManager().setCloudPublicKey(pubKey);
            MatrixLocal.smartModeNetConfigManager().setCloudPublicKey(pubKey);
        }
    }

    public void getDeviceInfo(String source, String physicalDeviceId, final MatrixCallback<DeviceInfo> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("physicalDeviceId", physicalDeviceId);
        StringRequest request = new StringRequest(GET_DEVICE_INFO, source, params);
        service.requestAsync(request, new MatrixCallback<String>() {
            @Override
            public void success(String data) {
                // The conversion happens inside success, so the caller receives a DeviceInfo
                // rather than the raw string.
                callback.success(new Gson().fromJson(data, DeviceInfo.class));
            }

            @Override
            public void error(MatrixError error) {
                callback.error(error);
            }
        });
    }
}
