package galbetia.matrix.service;

import galbetia.matrix.MatrixProvider;

/**
 * Holds what every request needs: the configuration, the provider of the user headers (asked for
 * "X-Zc-User-Id" and for "X-Zc-User-Signature", the access token) and the interceptor that wraps
 * each call.
 */
public class MatrixCore {
    /**
     * These are null until init runs. A MatrixRequest reads them in its constructor, so init must
     * come before the first request is built.
     */
    public static Configuration sConfiguration;
    static MatrixProvider<String, String> sHeaderProvider;
    static MatrixService.HttpInterceptor sInterceptor;

    private MatrixCore() {
    }

    /**
     * Later calls replace all three for requests built or started after them.
     */
    public static void init(Configuration configuration, MatrixProvider<String, String> headerProvider,
                            MatrixService.HttpInterceptor interceptor) {
        sConfiguration = configuration;
        sHeaderProvider = headerProvider;
        sInterceptor = interceptor;
    }
}
