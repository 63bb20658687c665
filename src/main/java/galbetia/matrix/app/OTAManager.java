/*
 * Sends upgrade checks and confirmations to the zc-ota service, version 1. Each method builds a
 * parameter map from its request object and sends it asynchronously as a `checkUpdate` or
 * `confirmUpdate` call, scoped to that object's `subDomain`. `checkVersion` maps the JSON reply
 * onto a `VersionResponse` before calling back. `confirmUpgrade` passes its callback to a
 * `DelegateCallback`, which receives the reply. Instances come only from `Matrix.otaManager()`,
 * through the package-private constructor.
 */
package galbetia.matrix.app;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.model.UpgradeRequest;
import galbetia.matrix.model.VersionQuery;
import galbetia.matrix.model.VersionResponse;
import galbetia.matrix.service.MatrixService;
import galbetia.matrix.service.ServiceApi;
import galbetia.matrix.service.StringRequest;
import galbetia.matrix.util.DelegateCallback;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class OTAManager {
    private final MatrixService service;
    /**
     * Static API descriptors shared by every instance; each names one call of the service.
     */
    private static final ServiceApi CHECK_UPDATE = new ServiceApi("checkUpdate");
    private static final ServiceApi CONFIRM_UPDATE = new ServiceApi("confirmUpdate");

    OTAManager() {
        service = new MatrixService("zc-ota", 1);
    }

    public void checkVersion(VersionQuery query, final MatrixCallback<VersionResponse> callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("deviceId", query.deviceId);
        // Only `version` is left out when null; `deviceId`, `otaType`, `channel` and `batch` are
        // put in the map whatever their values.
        if (query.version != null)
            param.put("version", query.version);
        param.put("otaType", query.otaType);
        param.put("channel", query.channel);
        param.put("batch", query.batch);
        StringRequest request = new StringRequest(CHECK_UPDATE, query.subDomain, param);
        service.requestAsync(request, new MatrixCallback<String>() {
            @Override
            public void success(String s) {
                // The whole reply string is mapped onto `VersionResponse`; unlike
                // `ProductManager`, no wrapper key is unwrapped first.
                callback.success(new Gson().fromJson(s, VersionResponse.class));
            }

            @Override
            public void error(MatrixError error) {
                callback.error(error);
            }
        });
    }

    public void confirmUpgrade(UpgradeRequest request, MatrixCallback<Void> callback) {
        Map<String, Object> param = new HashMap<>();
        // Unlike `checkVersion`, no version, channel or batch is sent here.
        param.put("deviceId", request.deviceId);
        param.put("targetVersion", request.targetVersion);
        param.put("otaType", request.otaType);
        StringRequest stringRequest = new StringRequest(CONFIRM_UPDATE, request.subDomain, param);
        // The reply is not parsed here; the `DelegateCallback`, built around the caller's
        // callback, reports the result to it.
        service.requestAsync(stringRequest, new DelegateCallback(callback));
    }
}
