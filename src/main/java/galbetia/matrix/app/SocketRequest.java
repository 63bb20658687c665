/*
 * Builds the JSON message for one socket request. The constructor fills a header map with message
 * name, version, major domain and content type, and sets the sequence id to -1 (INVALID_SEQUENCE).
 * Setters then add sub-domain, signature headers and payload before toJson serializes the whole
 * object with Gson.
 */
package galbetia.matrix.app;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.service.MatrixCore;
import galbetia.matrix.service.MatrixSignature;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

class SocketRequest {
    static final int INIT_SEQUENCE = 0;
    static final int INVALID_SEQUENCE = -1;
    private static final String VERSION = "1.2.0";

    private transient MatrixCallback callback;
    private Object payload;
    private Map<String, Object> header;

    SocketRequest(String msgname) {
        header = new HashMap<>();
        header.put("X-Zc-Msg-Name", msgname);
        header.put("X-Zc-Version", VERSION);
        header.put("X-Zc-Major-Domain", MatrixCore.sConfiguration.getDomainName());
        header.put("Content-Type", "application/json;charset=utf-8");
        // Every request starts at -1 until setSeqId is called again; a later put on the same key
        // replaces the value.
        setSeqId(INVALID_SEQUENCE);
    }

    void setSeqId(int seqId) {
        header.put("X-Zc-Seq-Id", seqId);
    }

    void setSubDomain(String subDomain) {
        header.put("X-Zc-Sub-Domain", subDomain);
    }

    void setSignature(MatrixSignature signature) {
        // The user id is read from stored account data, not taken from the signature, and goes out
        // together with the four signature headers.
        header.put("X-Zc-User-Id", AccountStorage.restoreUserId());
        header.put("X-Zc-Timestamp", signature.timestamp_s);
        header.put("X-Zc-Timeout", signature.timeout_s);
        header.put("X-Zc-Nonce", signature.nonce);
        header.put("X-Zc-User-Signature", signature.signature);
    }

    void setPayload(Object payload) {
        this.payload = payload;
    }

    void setCallback(MatrixCallback callback) {
        this.callback = callback;
    }

    MatrixCallback getCallback() {
        return this.callback;
    }

    String toJson() {
        Gson gson = new Gson();
        // Gson skips the static constants and the transient callback, so the JSON holds only
        // payload and header.
        return gson.toJson(this);
    }
}
