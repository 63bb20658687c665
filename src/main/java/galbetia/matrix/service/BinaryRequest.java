package galbetia.matrix.service;

import java.util.Map;

/**
 * A request that sends raw content, its params going into the URL query, and whose reply is raw
 * bytes.
 */
public class BinaryRequest extends MatrixRequest {

    public BinaryRequest(ServiceApi api, String subDomain, Map<String, Object> param, byte[] content) {
        // Sent with MatrixHeader.TYPE_STREAM as its type.
        super(api, subDomain, param, content, MatrixHeader.TYPE_STREAM);
    }
}
