/*
 * Builds requests that carry no raw content, since content is always passed as null; the shorter
 * constructors default to no sub-domain header and then to the TYPE_ZC_OBJECT content type.
 */
package galbetia.matrix.service;

import java.util.Map;

/**
 * A request whose reply is JSON text.
 */
public class StringRequest extends MatrixRequest {

    public StringRequest(ServiceApi api, Map<String, Object> param) {
        this(api, null, param);
    }

    public StringRequest(ServiceApi api, String subDomain, Map<String, Object> param) {
        this(api, subDomain, param, MatrixHeader.TYPE_ZC_OBJECT);
    }

    public StringRequest(ServiceApi api, String subDomain, Map<String, Object> param, String contentType) {
        super(api, subDomain, param, null, contentType);
    }
}
