package galbetia.matrix.app;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.service.BinaryRequest;
import galbetia.matrix.service.MatrixService;
import galbetia.matrix.service.ServiceApi;
import galbetia.matrix.service.StringRequest;

/**
 * The HttpInterceptorImpl class. A implementation of HttpInterceptor.
 *
 */
public class HttpInterceptorImpl extends MatrixService.HttpInterceptor {

    /**
     * The method invoked before executing a {@link StringRequest}.
     *
     * @param service    The HTTP service for invoking the request.
     * @param request    The throwing request.
     * @param origin     The origin callback of the request.
     * @return A possibly replaced request for a new request of intercepting implementation version.
     */
    @Override
    public StringRequest start(MatrixService service, StringRequest request, MatrixCallback<String> origin) {
        // Refreshes before sending only when the API needs a user access token and the stored
        // access token has expired. Other requests pass through unchanged.
        if (request.api.accessType != null && request.api.accessType == ServiceApi.AccessType.USER_ACCESS_TOKEN
                && AccountStorage.TokenType.Access.isExpire()) {
            try {
                // The refresh blocks the calling thread until it finishes or throws.
                Matrix.accountManager().updateAccessToken();
            } catch (MatrixError matrixError) {
                origin.error(matrixError);
            }
            // The request is re-signed with the token read back from storage after the refresh.
            request.reSignRequest(request, AccountStorage.TokenType.Access.restore());
        }
        return request;
    }

    /**
     * The method invoked before executing a {@link BinaryRequest}.
     *
     * @param service    The HTTP service for invoking the request.
     * @param request    The throwing request.
     * @param origin     The origin callback of the request.
     * @return A possibly replaced request for a new request of intercepting implementation version.
     */
    @Override
    public BinaryRequest start(MatrixService service, BinaryRequest request, MatrixCallback<byte[]> origin) {
        // Follows the same token rule as the string variant.
        if (request.api.accessType != null && request.api.accessType == ServiceApi.AccessType.USER_ACCESS_TOKEN
                && AccountStorage.TokenType.Access.isExpire()) {
            try {
                Matrix.accountManager().updateAccessToken();
            } catch (MatrixError matrixError) {
                origin.error(matrixError);
            }
            request.reSignRequest(request, AccountStorage.TokenType.Access.restore());
        }
        return request;
    }

    /**
     * A callback method invoked when request execute success
     *
     * @param service  The HTTP service for invoking the request.
     * @param request  A possibly replaced request for a new request of intercepting implementation version.
     * @param origin   The origin callback of the request.
     * @param response the string result of request.
     */
    @Override
    public void success(MatrixService service, StringRequest request, MatrixCallback<String> origin, String response) {
        // Success needs no token handling, so the base behaviour is kept.
        super.success(service, request, origin, response);
    }


    /**
     * A callback method invoked when request execute error
     *
     * @param service    The HTTP service for invoking the request.
     * @param request    A possibly replaced request for a new request of intercepting implementation version.
     * @param origin     The origin callback of the request.
     * @param e          the reason throwed when invoking request.
     */
    @Override
    public void error(MatrixService service, StringRequest request, MatrixCallback<String> origin, MatrixError e) {
        // Error code 3515 triggers a token refresh and a re-signed resend through the same service
        // with the original callback. Any other error goes to the caller unchanged.
        if (e.getErrorCode() == 3515) {
            try {
                Matrix.accountManager().updateAccessToken();
                service.requestAsync(request.reSignRequest(request, AccountStorage.TokenType.Access.restore()), origin);
            } catch (MatrixError matrixError) {
                // If the refresh itself fails, its error is reported in place of the original one.
                origin.error(matrixError);
            }
        } else {
           origin.error(e);
        }
    }

    /**
     * A callback method invoked when request execute success
     *
     * @param service  The HTTP service for invoking the request.
     * @param request  A possibly replaced request for a new request of intercepting implementation version.
     * @param origin   The origin callback of the request.
     * @param response the raw binary result of request.
     */
    @Override
    public void success(MatrixService service, BinaryRequest request, MatrixCallback<byte[]> origin, byte[] response) {
        // Success needs no token handling, so the base behaviour is kept.
        super.success(service, request, origin, response);
    }


    /**
     * A callback method invoked when request execute error
     *
     * @param service    The HTTP service for invoking the request.
     * @param request    A possibly replaced request for a new request of intercepting implementation version.
     * @param origin     The origin callback of the request.
     * @param e          the reason throwed when invoking request.
     */
    @Override
    public void error(MatrixService service, BinaryRequest request, MatrixCallback<byte[]> origin, MatrixError e) {
        // Handles error code 3515 the same way as the string variant.
        if (e.getErrorCode() == 3515) {
            try {
                Matrix.accountManager().updateAccessToken();
                service.requestAsync(request.reSignRequest(request, AccountStorage.TokenType.Access.restore()), origin);
            } catch (MatrixError matrixError) {
               origin.error(matrixError);
            }
        } else {
            origin.error(e);
        }
    }
}
