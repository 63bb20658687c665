package galbetia.matrix.service;

import java.util.HashMap;
import java.util.Map;

/**
 * A call of one service API: its params (sent as the JSON body, or in the URL query when there
 * is raw content), the raw content, its content type and its headers. A request whose API needs
 * a user is signed when it is made, with the user headers MatrixCore's provider gives.
 */
public abstract class MatrixRequest {
    public final ServiceApi api;
    public final Map<String, Object> param;
    public final byte[] content;
    public final String contentType;
    public final Map<String, String> headers = new HashMap<>();

    MatrixRequest(ServiceApi api, String subDomain, Map<String, Object> param, byte[] content, String contentType) {
        this.api = api;
        this.param = param;
        this.content = content;
        this.contentType = contentType;
        // Every request carries the major domain, the API version and the content type. The sub
        // domain header is sent only when one is given.
        headers.put(MatrixHeader.KEY_MAJOR_DOMAIN, MatrixCore.sConfiguration.getDomainName());
        if (subDomain != null)
            headers.put(MatrixHeader.KEY_SUB_DOMAIN, subDomain);
        headers.put(MatrixHeader.KEY_API_VERSION, String.valueOf(api.version));
        headers.put(MatrixHeader.HEADER_CONTENT_TYPE, contentType);
        // The signature's 300 s window starts here, when the request is built, not when it is
        // sent. Requests whose API has no access type are never signed.
        if (api.accessType != null)
            reSignRequest(this, MatrixCore.sHeaderProvider.get(MatrixHeader.KEY_USER_SIGNATURE));
    }

    /**
     * Replaces the user headers of request with the current user id and a new signature made from
     * token, and returns request. Without a token only the user id is sent, and the cloud refuses
     * the call.
     */
    public <T extends MatrixRequest> T reSignRequest(T request, String token) {
        // The user id is replaced even when there is no token, so a re-sign always sends the
        // current user.
        request.headers.put(MatrixHeader.KEY_USER_ID, MatrixCore.sHeaderProvider.get(MatrixHeader.KEY_USER_ID));
        if (token == null || token.isEmpty())
            return request;
        // Each signing draws a new timestamp and nonce, so signing the same request twice gives
        // different headers.
        MatrixSignature signature = new MatrixSignature(token);
        request.headers.put(MatrixHeader.KEY_TIMESTAMP, String.valueOf(signature.timestamp_s));
        request.headers.put(MatrixHeader.KEY_TIMEOUT, String.valueOf(signature.timeout_s));
        request.headers.put(MatrixHeader.KEY_NONCE, signature.nonce);
        request.headers.put(MatrixHeader.KEY_USER_SIGNATURE, signature.signature);
        return request;
    }
}
